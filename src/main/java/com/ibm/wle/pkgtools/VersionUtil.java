package com.ibm.wle.pkgtools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * <p>
 * This is the version util to operate the version file of WLE project
 * </p>
 *
 */
public class VersionUtil {
	private static final String VERSION_FILE = "version.txt";
	
	/**
	 * 
	 * <p>
	 * The apar part of the version string is enclosed by "(" and ")"
	 * </p>
	 *
	 */
	private static final String START_BRACKET = "(";
	private static final String CLOSE_BRACKET = ")";
	
	/**
	 * 
	 * <p>
	 * This is the comma delimiter with no whitespace contained, 
	 * used in the apar part of version string for this project
	 * </p>
	 *
	 */
	public static final String APAR_DELIM = ",";
	
	/**
	 * <p>
	 * This is the semicolon delimiter with no whitespace contained, used in 
	 * the apar part of version string for this project to represent the cumulative APARs
	 * </p>
	 *
	 */
	public static final String CUMULATIVE_APAR_DELIM = ";";
	
	/**
	 * 
	 * @param versionFile version.txt file path
	 * @param newApars the apars to be set
	 * @throws IOException
	 */
	public static void writeAparsToVersion(final File versionFile,
			final String newApars) throws IOException {
		// Only the first line is read, and printFile truncates the file, so any further lines are
		// not kept.
		final String version = getVersion(versionFile);
		final StringBuilder versionSb = new StringBuilder();
		// Only the text between the brackets, as getApars finds it, is swapped for the new APARs.
		versionSb.append(version.substring(0, version.indexOf(START_BRACKET) + START_BRACKET.length()));
		versionSb.append(newApars);
		versionSb.append(version.substring(version.indexOf(CLOSE_BRACKET)));

		Utils.printFile(versionFile, versionSb);
	}
	
	/**
	 * 
	 * @param versionDir directory containing the version.txt file
	 * @param newApars the apars to be set
	 * @throws IOException
	 */
	public static void writeAparsToVersion(final String versionDir, final String newApars) throws IOException {
		final File versionFile = new File(versionDir, VERSION_FILE);
		writeAparsToVersion(versionFile, newApars);
	}

	/**
	 * Get the apars section from the version.
	 * @param version the version to be processed.
	 * @return apars in a String.
	 * @throws IOException
	 */
	public static String getApars(final String version) throws IOException {
		// Text between the first "(" and the first ")"; "8.0 (A1,A2)" gives "A1,A2". A line
		// without ")" throws StringIndexOutOfBoundsException.
		return version.substring(version.indexOf(START_BRACKET) + START_BRACKET.length(),
				version.indexOf(CLOSE_BRACKET));
	}

	/**
	 * Get the APAR id list from version.txt in the version directory.
	 * @param versionDir Version dir.
	 * @return A list of APAR id.[APAR ID, APAR ID, ...]
	 * @throws IOException 
	 */
	public static List<String> getAparList(final String versionDir) throws IOException{
		final File versionFile = new File(versionDir, VERSION_FILE);
		final List<String> aparList = new ArrayList<String>();
		final String apars = getApars(getVersion(versionFile));
		// StringTokenizer skips empty tokens, so "A1,,A2" yields two entries.
		final StringTokenizer versionTokenizer = new StringTokenizer(apars, APAR_DELIM);
		while(versionTokenizer.hasMoreTokens()){
			aparList.add(versionTokenizer.nextToken());
		}
		return aparList;
	}

	/**
	 * Delimit list of APARs with semicolon(;) into String.
	 * @param aparList APARs to be delimited with semicolon.
	 * @return A String of APAR id.[APAR ID;APAR ID;...]
	 */
	public static String delimitCumulativeApars(final List<String> aparList) {		
		return delimitApars(aparList, CUMULATIVE_APAR_DELIM);
	}
	/**
	 * Delimit list of APARs with comma(,) into String.
	 * @param consolidatedApars APARs to be delimited with comma.
	 * @return A String of APAR id.[APAR ID,APAR ID,...]
	 */
	public static String delimitApars(final List<String> consolidatedApars) {		
		return delimitApars(consolidatedApars, APAR_DELIM);
	}
	/**
	 * Delimit APARs into String in provided delimiter.
	 * @param apars APARs to be delimited.
	 * @param delimiter used to delimit APARs.
	 * @return A String of APAR id.[APAR ID|APAR ID|...]
	 */
	private static String delimitApars(final List<String> apars, final String delimiter) {		
		// Each APAR is followed by the delimiter, then the last character is cut. This relies on
		// one-character delimiters: [A1, A2] with ";" gives "A1;A2;" and then "A1;A2". No APARs
		// give "".
		final StringBuilder delimitedAparBuilder = new StringBuilder();
		for (final String apar : apars) {
			delimitedAparBuilder.append(apar);
			delimitedAparBuilder.append(delimiter);
		}
		final String delimitedApars = delimitedAparBuilder.toString();
		//Removing the last delimiter
		return delimitedApars.substring(0, Math.max(delimitedApars.length()-1, 0));
	}

	/**
	 * Returns only the first line, or null for an empty file.
	 */
	private static String getVersion(File versionFile) throws IOException {
		final BufferedReader versionReader = new BufferedReader(new FileReader(
				versionFile));
		try {
			return versionReader.readLine();
		} finally {
			Utils.close(versionReader);
		}
	}

	/**
	 * Copy version.txt to target directory and use the same name with source directory.
	 * @param sourceDir The source version directory.
	 * @param targetDir The target version directory.
	 * @throws IOException 
	 */
	public static void copyVersionFile(final String sourceDir,
			final String targetDir) throws IOException {
		// Copies only the first line; the target file is overwritten.
		final File srcVersionFile = new File(sourceDir, VERSION_FILE);
		final BufferedReader sourceVersionReader = new BufferedReader(
				new FileReader(srcVersionFile));
		final String sourceVersion;
		try {
			sourceVersion = sourceVersionReader.readLine();
		} finally {
			Utils.close(sourceVersionReader);
		}
		final File targetVersionFile = new File(targetDir, VERSION_FILE);
		final StringBuilder versionSb = new StringBuilder();
		versionSb.append(sourceVersion);
		Utils.printFile(targetVersionFile, versionSb);
	}

}
