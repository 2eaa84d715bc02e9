/*
 * Command-line tool that gathers the changed files of a set of APARs and writes two outputs into
 * the configuration directory: the APAR installation metadata, and diff.properties, which lists
 * lines of "A", "M" or "D" followed by a file path. main starts the platform, logs in, and fetches
 * APAR details either cumulatively from numeric work-item ids or as a delta between two snapshots.
 * It then hands them to processWorkItemChanges, which merges the file changes per path and writes
 * through the static writer out. main opens out before any write call and closes it at the end.
 */
package com.ibm.wle.pkgtools;

import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.teamcity.rtc.AparDetail;
import com.ibm.teamcity.rtc.ChangedFileItem;
import com.ibm.teamcity.rtc.RTCChangeBuilder;
import com.ibm.wle.pkgtools.metadata.APAR;
import com.ibm.wle.pkgtools.metadata.APARInstallation;
import com.ibm.wle.pkgtools.metadata.Dependencies;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class CumulativeiFixDeltaGenerator {

	/**
	 * Shared by main and write, and set once per run, so the class handles one output file at a
	 * time.
	 */
	private static BufferedWriter out;

	private static final String JAZZ_URL = "https://rtc.example:8052/jazz";
	private static final String DIFF_FILE = "diff.properties";

	/**
	 * Expects eleven positional arguments: confDir, username, password, release, sourceTip,
	 * baseline, workspace, component, and then the comma-separated prerequisite,
	 * exclusion-requisite and installed APAR lists.
	 */
	public static void main(String[] args) {
		String confDir = args[0];
		String username = args[1];
		String password = args[2];
		String release = args[3];
		String sourceTip = args[4];
		String baseline = args[5];
		String workspace = args[6];
		String component = args[7];
		String prerequisiteApars = args[8];
		String exclusionRequisiteApars = args[9];
		String installedApars = args[10];

		TeamPlatform.startup();
		RTCChangeBuilder rtcChangeBuilder = new RTCChangeBuilder();
		try {
			FileWriter fileStream = new FileWriter(new File(confDir, DIFF_FILE));
			out = new BufferedWriter(fileStream);

			rtcChangeBuilder.loginAndInitializeWorkspace(JAZZ_URL, username,
					password, workspace);
			List<AparDetail> aparDetailList = new ArrayList<AparDetail>();
			Integer baselineWorkItemId = null;
			try {
				if (sourceTip != null && baseline != null) {
					// Precond: sourceTip consists of comma separated active
					// workitems, baseline is a valid workitem id
					StringTokenizer strTokenizer = new StringTokenizer(sourceTip,
							",");
					List<Integer> workitemIdList = new ArrayList<Integer>();
					while (strTokenizer.hasMoreElements())
						workitemIdList.add(Integer.parseInt(strTokenizer
								.nextToken()));

					// A non-numeric token in sourceTip or baseline throws NumberFormatException
					// and switches to the snapshot delta below. For example, sourceTip "101,102"
					// with baseline "90" stays cumulative.
					baselineWorkItemId = Integer.parseInt(baseline);

					aparDetailList.addAll(rtcChangeBuilder
							.getCumulativeAparChanges(component, workitemIdList,
									baselineWorkItemId));
				}
			} catch (NumberFormatException nfe) {
				// non-cumulative case where baseline and snapshot are provided
				// instead of consolidated list of ids of best subsequent succeeding 
				// release and corresponding latest active workitem
				String currSnapshot = sourceTip, fromSnapshot = baseline;
				// The same two arguments are reused as snapshot names, with sourceTip as the
				// current one and baseline as the starting one.
				aparDetailList.addAll(rtcChangeBuilder.getFixPackDeltaChanges(component,
						fromSnapshot, currSnapshot));
			}
			
			CumulativeiFixDeltaGenerator iFixGen = new CumulativeiFixDeltaGenerator();
			iFixGen.processWorkItemChanges(release, aparDetailList, confDir, prerequisiteApars,
					exclusionRequisiteApars, installedApars);

			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// On a failure the lines written so far are flushed and the file is released.
			Utils.close(out);
			rtcChangeBuilder.logout();
		}
	}

	/**
	 * Builds the APARInstallation for the release: one APAR entry per detail in input order, plus
	 * the dependency and installed-APAR lists. It writes this through MetadataUtil and then emits
	 * one line for each file change that remains in the map.
	 */
	private void processWorkItemChanges(String release,
			List<AparDetail> aparDetailList, String confDir, String prerequisiteApars, String exclusionRequisiteApars, String installedApars) throws Exception {
		Map<String, ChangedFileItem> changesMap = new HashMap<String, ChangedFileItem>();
		APARInstallation aparInstallation = new APARInstallation();
		aparInstallation.setFixPack(release);

		List<APAR> aparList = aparInstallation.getApar();
		for (AparDetail aparDetail : aparDetailList) {
			APAR apar = new APAR();
			apar.setId(aparDetail.getAparId());
			apar.setDescription(aparDetail.getAparDescription());
			aparList.add(apar);
			for (ChangedFileItem changedFile : aparDetail.getChangedFiles()) {
				String filePath = changedFile.getFilePath();
				// The first change seen for a path is the one kept; a later change never replaces
				// it.
				ChangedFileItem latestFileChange = changesMap.get(filePath);
				if (latestFileChange == null) {
					changesMap.put(filePath, changedFile);
				} else {
					// The later item's type is passed first. When it is 1 and the stored type is
					// 16, the path is dropped entirely; any other pairing keeps the stored entry.
					if (!keepLatestChanges(changedFile.getChangeType(), latestFileChange.getChangeType())) {
						changesMap.remove(filePath);
					}
				}
			}
		}

		/* Setup dependencies entity */
		Dependencies dependencies = new Dependencies();
		List<String> prereqs = dependencies.getPrerequisite();
		if(prerequisiteApars != "") {
			// StringTokenizer skips empty tokens, so "A,,B" yields two entries. Tokens are not
			// trimmed.
			StringTokenizer strTokenizer = new StringTokenizer(prerequisiteApars,
				",");
			while (strTokenizer.hasMoreElements())
				prereqs.add((String) strTokenizer.nextElement());			
		}
		
		List<String> exclusionReqs = dependencies.getExclusionRequisite();
		if(exclusionRequisiteApars != "") {
			StringTokenizer strTokenizer = new StringTokenizer(exclusionRequisiteApars,
				",");
			while (strTokenizer.hasMoreElements())
				exclusionReqs.add((String) strTokenizer.nextElement());
		}
		aparInstallation.setDependencies(dependencies);
		
		/* Setup installedApars entity */
		List<APAR> installedAparList = aparInstallation.getInstalledApar();
		if(installedApars != "") {
			StringTokenizer strTokenizer = new StringTokenizer(installedApars,
					",");
			while (strTokenizer.hasMoreElements()) {
				APAR apar = new APAR();
				apar.setId((String) strTokenizer.nextElement());
				installedAparList.add(apar);
			}
		}
		
		/* Write APARInstallation with collated list of install/uninstall requisites and installed Apars */
		MetadataUtil.write(aparInstallation, confDir);

		// Iterates in HashMap order, so the diff lines have no fixed order. Type 1 writes "A", 2
		// writes "M" and 16 writes "D"; any other type writes nothing.
		for (ChangedFileItem changedFileItem : changesMap.values()) {
			int kind = changedFileItem.getChangeType();
			String filePath = changedFileItem.getFilePath();

			switch (kind) {
			case 1:
				write("A", filePath);
				break;
			case 2:
				write("M", filePath);
				break;
			case 16:
				write("D", filePath);
				break;
			default:
				break;
			}
		}
	}

	private void write(String changeType, String filePath) {
		try {
			// Paths ending in "/" produce no line. A write error is printed, and the caller's loop
			// continues.
			if (!filePath.endsWith("/")) {
				out.write(changeType + " " + filePath);
				out.newLine();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/* Returns:	true:	Keep existing changeType
	 * 			false:	changeType and filePath for this file change is a No-op 
	 */
	private boolean keepLatestChanges(int oldChangeType, int newChangeType) {
		// Only the pair (1, 16) cancels. As called from processWorkItemChanges, a path first seen
		// with type 16 and later with type 1 is removed.
		if (oldChangeType == 1 && newChangeType == 16) {
			return false;
		}
		
		return true;
	}
}
