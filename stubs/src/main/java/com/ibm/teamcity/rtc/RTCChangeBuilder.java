/*
 * Stand-in for the change-server client library, which no registry serves. It stands for the
 * server by reading the server's data from the properties file named by the system property
 * "rtc.repository":
 *   <component>.workitems=1000, 1001, 1002     work items in delivery order, oldest first
 *   <component>.snapshot.<name>=1001           the last work item in that snapshot
 *   workitem.<id>.apar=JR50001
 *   workitem.<id>.description=Text of the APAR
 *   workitem.<id>.changes=A /src/a/New.java, M /src/a/B.java, D /src/a/Old.java
 * The sign-in is not checked and no server is contacted.
 */
package com.ibm.teamcity.rtc;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class RTCChangeBuilder {
	private static final String WORKITEMS = ".workitems";
	private static final String SNAPSHOT = ".snapshot.";

	private Properties data;
	private Map<String, List<Integer>> workItems = new HashMap<String, List<Integer>>();
	private Map<String, Integer> snapshots = new HashMap<String, Integer>();

	/**
	 * Loads the data file and parses its work item ids, so a bad id fails here.
	 */
	public void loginAndInitializeWorkspace(String repositoryUrl, String user, String password, String workspace)
			throws IOException {
		String file = System.getProperty("rtc.repository");
		if (file == null) {
			throw new IOException("No repository data: set the system property rtc.repository");
		}
		data = new Properties();
		FileInputStream in = new FileInputStream(file);
		try {
			data.load(in);
		} finally {
			in.close();
		}
		for (String key : data.stringPropertyNames()) {
			String value = data.getProperty(key).trim();
			try {
				if (key.endsWith(WORKITEMS)) {
					List<Integer> ids = new ArrayList<Integer>();
					for (String id : value.split("\\s*,\\s*")) {
						ids.add(Integer.valueOf(id));
					}
					workItems.put(key.substring(0, key.length() - WORKITEMS.length()), ids);
				} else if (key.contains(SNAPSHOT)) {
					snapshots.put(key, Integer.valueOf(value));
				}
			} catch (NumberFormatException e) {
				throw new IOException("Bad work item id in " + file + ": " + key + "=" + value);
			}
		}
	}

	/**
	 * The component's work items delivered after the baseline, up to the latest-delivered of the
	 * given ids, newest first.
	 */
	public List<AparDetail> getCumulativeAparChanges(String component, List<Integer> workItemIds,
			Integer baselineWorkItemId) {
		List<Integer> items = getWorkItems(component);
		int last = -1;
		for (Integer id : workItemIds) {
			last = Math.max(last, indexOf(items, id));
		}
		return getChanges(items, indexOf(items, baselineWorkItemId), last);
	}

	/**
	 * The component's work items delivered after the fromSnapshot's last one, up to the
	 * toSnapshot's, newest first.
	 */
	public List<AparDetail> getFixPackDeltaChanges(String component, String fromSnapshot, String toSnapshot) {
		List<Integer> items = getWorkItems(component);
		return getChanges(items, indexOf(items, getSnapshot(component, fromSnapshot)),
				indexOf(items, getSnapshot(component, toSnapshot)));
	}

	public void logout() {
		data = null;
	}

	private List<AparDetail> getChanges(List<Integer> items, int after, int upTo) {
		List<AparDetail> re = new ArrayList<AparDetail>();
		for (int i = upTo; i > after; i--) {
			String prefix = "workitem." + items.get(i) + ".";
			List<ChangedFileItem> changes = new ArrayList<ChangedFileItem>();
			String value = data.getProperty(prefix + "changes", "").trim();
			if (value.length() > 0) {
				for (String change : value.split("\\s*,\\s*")) {
					changes.add(new ChangedFileItem(change.substring(1).trim(), getChangeType(change.charAt(0))));
				}
			}
			re.add(new AparDetail(data.getProperty(prefix + "apar"), data.getProperty(prefix + "description"), changes));
		}
		return re;
	}

	private static int getChangeType(char c) {
		switch (c) {
		case 'A':
			return 1;
		case 'M':
			return 2;
		case 'D':
			return 16;
		default:
			throw new IllegalArgumentException("Unknown change type: " + c);
		}
	}

	private List<Integer> getWorkItems(String component) {
		List<Integer> items = workItems.get(component);
		if (items == null) {
			throw new IllegalArgumentException("Unknown component: " + component);
		}
		return items;
	}

	private Integer getSnapshot(String component, String name) {
		Integer id = snapshots.get(component + SNAPSHOT + name);
		if (id == null) {
			throw new IllegalArgumentException("Unknown snapshot of " + component + ": " + name);
		}
		return id;
	}

	private static int indexOf(List<Integer> items, Integer id) {
		int idx = items.indexOf(id);
		if (idx < 0) {
			throw new IllegalArgumentException("Unknown work item: " + id);
		}
		return idx;
	}
}
