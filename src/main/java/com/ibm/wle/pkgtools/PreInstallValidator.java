/*
 * Compares the APARs already installed with those in the fix content, reports any overlap, and
 * writes a consolidated list into the content's version file. The installed list is first read
 * from the install directory itself. If that read throws IOException, it is read from the
 * authoring environment subdirectory instead. Exit status 1 follows only when both reads fail.
 */
package com.ibm.wle.pkgtools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PreInstallValidator {

	private static final String AUTHORING_ENVIRONMENT_DIR = "Lombardi Authoring Environment";

	public static void main(String[] args) throws Exception {
		if (args == null || args.length < 2) {
			System.out
					.println("Arg required, we need two args: <installDirectory> <contentDirectory>");
			System.exit(1);
		}

		String installDirPath = args[0];
		String contentDirPath = args[1];
		try {
			List<String> installed = VersionUtil.getAparList(installDirPath);
			validateVersion(installed, contentDirPath);

		} catch (IOException ioe) {
			try {
				String authoringEnvPath = installDirPath + File.separator
						+ AUTHORING_ENVIRONMENT_DIR;
				List<String> installedAEVersions = VersionUtil
						.getAparList(authoringEnvPath);
				validateVersion(installedAEVersions, contentDirPath);
			} catch (IOException ioe1) {
				System.out.println("Error reading installed APARs in location : " + installDirPath
						+ ".");
				System.exit(1);
			}

		}
	}

	private static void validateVersion(List<String> installed,
			String contentDirPath) throws Exception {

		List<String> fixed = VersionUtil.getAparList(contentDirPath);
		// An overlap only prints a message; the version file is still written and the run does not
		// fail.
		if (!validate(installed, fixed)) {
			System.out.println("Error : Some APARs are already installed.");
		}

		writeConsolidatedAparsToVersionFile(installed, fixed, contentDirPath);
	}

	/**
	 * Returns false at the first fixed APAR already installed; an empty fixed list gives true.
	 */
	private static boolean validate(List<String> installed, List<String> fixed) {
		for (String apar : fixed) {
			if (installed.contains(apar)) {
				return false;
			}
		}
		return true;
	}

	private static void writeConsolidatedAparsToVersionFile(
			List<String> installed, List<String> fixed, String contentDirPath)
			throws Exception {
		try {
			List<String> consolidatedApars = new ArrayList<String>();
			// Installed ids come first, then all fixed ids joined into one cumulative entry, and
			// the whole list is delimited again.
			consolidatedApars.addAll(installed);
			consolidatedApars.add(VersionUtil.delimitCumulativeApars(fixed));

			String apars = VersionUtil.delimitApars(consolidatedApars);
			VersionUtil.writeAparsToVersion(contentDirPath, apars);
		} catch (IOException ioe) {
			// The original IOException and its message are dropped.
			throw new Exception(
					"Error writing consolidated list of Apars to the version file.");
		}

	}
}
