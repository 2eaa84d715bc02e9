/*
 * Stand-in for the change-server client library, which no registry serves: the APAR of one work
 * item and the files it changed, as the stand-in RTCChangeBuilder reads them from its data file.
 */
package com.ibm.teamcity.rtc;

import java.util.List;

public class AparDetail {
	private String aparId;
	private String aparDescription;
	private List<ChangedFileItem> changedFiles;

	public AparDetail(String aparId, String aparDescription, List<ChangedFileItem> changedFiles) {
		this.aparId = aparId;
		this.aparDescription = aparDescription;
		this.changedFiles = changedFiles;
	}

	public String getAparId() {
		return aparId;
	}

	public String getAparDescription() {
		return aparDescription;
	}

	public List<ChangedFileItem> getChangedFiles() {
		return changedFiles;
	}
}
