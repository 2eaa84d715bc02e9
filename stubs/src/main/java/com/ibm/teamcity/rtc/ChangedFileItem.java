/*
 * Stand-in for the change-server client library, which no registry serves: one changed file of a
 * work item, as the stand-in RTCChangeBuilder reads it from its data file.
 */
package com.ibm.teamcity.rtc;

public class ChangedFileItem {
	private String filePath;
	private int changeType;

	public ChangedFileItem(String filePath, int changeType) {
		this.filePath = filePath;
		this.changeType = changeType;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * 1 for an add, 2 for a modify, 16 for a delete.
	 */
	public int getChangeType() {
		return changeType;
	}
}
