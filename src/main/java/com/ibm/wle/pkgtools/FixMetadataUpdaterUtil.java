/*
 * Reads the APAR list from metadata.xml in the build directory and stamps it into the fix content
 * in three steps: the optional build id file, then the version file, then the readme. The build id
 * file is rewritten only when it appears among the config's patch statics. Its path is the first
 * path of the content config entry with that id, appended to the content directory. In the readme,
 * the placeholder line is replaced by one "id : description" line per APAR. The program exits with
 * status 1 when the first APAR has no id or no APAR has one.
 */
package com.ibm.wle.pkgtools;

import com.ibm.wle.pkgtools.metadata.APAR;
import com.ibm.wle.pkgtools.metadata.APARInstallation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class FixMetadataUpdaterUtil {

	/**
	 * Placeholder in the readme, matched only when it fills a whole line exactly.
	 */
	private static final String ID_DESC_PAIR = "<id : description>";
	/**
	 * Ends each "id : description" pair; StringTokenizer treats each character here as a separate
	 * delimiter, so it is a single one.
	 */
	private static final String NEWLINE_DELIM = "\n";

	private static final String BUILD_ID = "static_buildIdentifier.properties";
	private static final String PRODUCT_VERSION_BUILD_ID = "product.version.buildId";

	public static void main(String[] args) throws Exception {
		if (args == null || args.length < 5) {
			System.out
					.println("Arg required, we need two args: <versionFileDirectory> <buildDirectory> <readmeFilePath> <deployDirectory> <isFixPackRelease>");
			System.exit(1);
		}

		String buildDirPath = args[0];
		String contentDirPath = args[1];
		String readmeFilePath = args[2];
		String deployDirPath = args[3];
		String isFixPackReleaseFlag = args[4];

		Config conf = new Config(buildDirPath, null);
		try {
			File buildDir = new File(buildDirPath);
			File readmeFile = new File(readmeFilePath);

			Map<Config.PatchItem, List<String>> content = conf.getContentConfig();
			// The cast assumes the root element of metadata.xml unmarshals to APARInstallation.
			APARInstallation aparInstallation = (APARInstallation) MetadataUtil
					.read(buildDir);

			String[] patchStatics = conf.getPatchStatics();
			boolean patchBuildId = false;
			for (String patchStatic : patchStatics) {
				if (patchStatic.equals(BUILD_ID)) {
					patchBuildId = true;
				}
			}

			if (patchBuildId) {
				String buildIdFilePath = null;
				for (Map.Entry<Config.PatchItem, List<String>> contentEntry : content
						.entrySet()) {
					if (contentEntry.getKey().getId().equals(BUILD_ID)) {
						// Only the first path is used; it is appended to contentDirPath with no
						// separator, so one of the two must supply it.
						buildIdFilePath = contentEntry.getValue().get(0);
						break;
					}
				}

				if (buildIdFilePath != null) {
					File buildIdFile = new File(contentDirPath
							+ buildIdFilePath);
					BufferedReader buildIdReader = new BufferedReader(
							new FileReader(buildIdFile));

					String buildIdLine = null;
					StringBuilder buildIdSb = new StringBuilder();
					while ((buildIdLine = buildIdReader.readLine()) != null) {
						int index = buildIdLine
								.indexOf(PRODUCT_VERSION_BUILD_ID);
						// indexOf finds the key anywhere in the line, not only at its start.
						if (index != -1) {
							// The text after the first "=" is replaced by the first APAR id. For
							// example, "product.version.buildId=B123" with id "JR50000" becomes
							// "product.version.buildId=JR50000".
							int equalsIndex = buildIdLine.indexOf("=");
							// Only the first APAR is used; if the line has no "=", substring(0, 0)
							// leaves just the id.
							APAR apar = aparInstallation.getApar().get(0);
							if (apar.getId() != null) {
								buildIdSb.append(buildIdLine.substring(0, equalsIndex + 1)
										+ apar.getId());
							} else {
								System.out
										.println("ERROR : The APAR for this fix doesn't have a corresponding RETAIN ID. Please verify the APAR in RTC before proceeding to package the fix.");
								System.exit(1);
							}
						} else {
							buildIdSb.append(buildIdLine);
						}
						// A newline is added after each line, so the rewritten file always ends
						// with one.
						buildIdSb.append("\n");
					}

					Utils.printFile(buildIdFile, buildIdSb);
					buildIdReader.close();
				}
			}

			List<String> aparList = new ArrayList<String>();
			StringBuilder aparIdAndDescSb = new StringBuilder();
			for (APAR apar : aparInstallation.getApar()) {
				// APARs with a null or empty id are left out of both the version list and the
				// readme text.
				if (apar.getId() != null && apar.getId().length() > 0) {
					aparList.add(apar.getId());
					aparIdAndDescSb.append(apar.getId() + " : "
							+ apar.getDescription() + NEWLINE_DELIM);
				}
			}

			String aparIdsAndDescriptions = aparIdAndDescSb.toString();
			// Every appended pair contains a non-empty id, so this exits exactly when no APAR had
			// an id.
			if (aparList.size() == 0
					|| aparIdsAndDescriptions.trim().length() == 0) {
				System.out
						.println("*******************************************************************");
				System.out
						.println("ERROR : There exists no APAR's with a RETAIN ID and/or summary. Please verify the APARs in RTC before proceeding to package the fix.");
				System.out
						.println("*******************************************************************");
				System.exit(1);
			}

			// Only the exact string "true" selects copying the version file; any other value
			// writes the cumulative APAR ids instead.
			if (isFixPackReleaseFlag.equals("true")) {
				VersionUtil.copyVersionFile(deployDirPath, contentDirPath);
			} else {
				String apars = VersionUtil.delimitCumulativeApars(aparList);
				VersionUtil.writeAparsToVersion(contentDirPath, apars);
			}

			BufferedReader readmeReader = new BufferedReader(new FileReader(
					readmeFile));

			String readmeLine = null;
			StringBuilder readmeSb = new StringBuilder();
			while ((readmeLine = readmeReader.readLine()) != null) {
				if (readmeLine.equals(ID_DESC_PAIR)) {
					// StringTokenizer drops empty tokens, and a description containing a newline
					// is split across several readme lines.
					StringTokenizer strTokenizer = new StringTokenizer(aparIdsAndDescriptions, NEWLINE_DELIM);
					while (strTokenizer.hasMoreTokens()) {
						String str = strTokenizer.nextToken();
						readmeSb.append(str);
						readmeSb.append("\n");
					}
				} else {
					readmeSb.append(readmeLine);
				}
				// The placeholder branch already ends each pair with a newline, so its expansion
				// is followed by one extra blank line.
				readmeSb.append("\n");
			}

			Utils.printFile(readmeFile, readmeSb);

			readmeReader.close();

		} catch (IOException ioe) {
			// Only IOExceptions are wrapped; the new exception carries the original message text
			// but not the exception as its cause.
			throw new Exception(
					"Error updating version and readme files with fix metadata. "
							+ ioe.getMessage());
		}
	}

}
