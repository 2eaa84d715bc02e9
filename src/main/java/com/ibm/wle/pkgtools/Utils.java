/*
 * Reads and writes small files for packaging work: plain and loosely formatted property files,
 * text dumps, zip entries copied to disk and MD5 digests, plus string helpers for slash-separated
 * paths where ">" separates a container from the path inside it. Each stream-handling method opens
 * and closes its own streams in a finally block, so callers pass Files and get no open handles
 * back. The methods share no state. removeSuffix is reused by the property reader, and getFileName
 * is reused by isFile.
 */
package com.ibm.wle.pkgtools;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Hex;

/**
 * some utility methods
 * 
 */
public class Utils {
	
	/**
	 * Uses the standard Properties.load parsing, and the stream is closed even when loading
	 * throws.
	 */
	public static Properties loadProperties(final File file) throws IOException {
		FileInputStream fIn = null;
		try {
			final Properties re = new Properties();
			fIn = new FileInputStream(file);
			re.load(fIn);
			return re;
		}finally {
			if(fIn != null) {
				fIn.close();
			}
		}
	}
	
	public static Properties loadProperties(final String file) throws IOException {
		return Utils.loadProperties(new File(file));
	}
	
	/**
	 * Reads a loose key=value format. A line with "=" starts an entry, a non-blank line without
	 * "=" is appended to the current value (or skipped before the first entry), and blank lines
	 * are skipped. A repeated key has its values joined with a comma, so "a=x" then "a=y" gives
	 * "x,y".
	 */
	public static Properties loadFormattedProperties(final File file) throws IOException {
		BufferedReader reader = null;
		
		try {
			final Properties re = new Properties();
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			String entryName = null;
			StringBuilder entryValueSb = null;
			boolean newEntry = false;
			boolean firstEntry = true;
			while((line = reader.readLine()) != null) {
				if(line.contains("=")) {
					//start processing a new entry
					newEntry = true;
				}else if(line.trim().length() > 0 && entryValueSb != null){
					//concatenate
					entryValueSb.append(removeSuffix(line));
					newEntry = false;
				}else {
					newEntry = false;
				}
				// An entry is stored only when the next "=" line starts, so the last entry has to
				// be stored after the loop.
				if(newEntry) {
					if(!firstEntry) {
						//store the previous entry
						String existingValue = re.getProperty(entryName);
						if(existingValue != null) {
							//get the value and append the existing entry
							final String currStr = entryValueSb.toString();
							final StringBuilder tmpSb = new StringBuilder(existingValue);
							tmpSb.append(",");
							tmpSb.append(currStr);
							entryValueSb = new StringBuilder();
							entryValueSb.append(tmpSb);
						}
						re.put(entryName, entryValueSb.toString());
					}
					final int equalsIndex = line.indexOf("=");
					// The key is everything before the first "=" and is kept untrimmed, so "k = v"
					// stores key "k " and value " v".
					entryName = line.substring(0, equalsIndex);
					entryValueSb = new StringBuilder();
					entryValueSb.append(removeSuffix(line.substring(equalsIndex + 1)));
					firstEntry = false;
				}
			}
			// The last entry joins a repeated key's values too; a file with no entry gives none.
			if(!firstEntry) {
				final String lastValue = re.getProperty(entryName);
				re.put(entryName, lastValue == null ? entryValueSb.toString() : lastValue + "," + entryValueSb);
			}
			return re;
		} finally {
			if(reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * Strips a trailing " \\" continuation marker, so "abc \\" becomes "abc"; a line without it
	 * comes back unchanged.
	 */
	public static String removeSuffix(final String line) {
		if(line.endsWith(" \\")) {
			return line.substring(0, line.indexOf(" \\"));
		}else{
			return line;
		}
	}
	
	/**
	 * Creates any missing parent directories, then an empty file; an existing file is left as it
	 * is and still returned.
	 */
	public static File makeFile(final File dir, final String name) throws IOException {
		final File f = new File(dir, name);
		final File p = f.getParentFile();
		if(p != null) {
			p.mkdirs();
		}
		f.createNewFile();
		return f;
	}
	
	public static File makeDir(final File dir, final String name) throws IOException {
		final File f = new File(dir, name);
		f.mkdirs();
		return f;
	}
	
	public static void printFile(final File file, final StringBuilder sb) throws IOException {
		printFile(file, sb, false);
	}
	
	/**
	 * With append false the file is overwritten; println adds a line separator after the text.
	 */
	public static void printFile(final File file, final StringBuilder sb, boolean append) throws IOException {
		file.createNewFile();
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileOutputStream(file, append));
			pw.println(sb);
			pw.flush();
		} finally {
			if(pw != null) {
				pw.close();
			}
		}
	}
	
	/**
	 * Copies the entry in 4096-byte chunks; out is overwritten, and both streams are closed even
	 * when copying fails.
	 */
	public static void saveZipEntry(final ZipFile zip, final ZipEntry en, final File out) throws IOException {
		FileOutputStream fos = null;
		InputStream zis = null;
		try {
			fos = new FileOutputStream(out);
			zis = zip.getInputStream(en);
			int size = 0;
			final byte[] buf = new byte[4096];
			while((size = zis.read(buf)) > 0) {
				fos.write(buf, 0, size);
			}
			fos.flush();
		} finally {
			if(fos != null) {
				fos.close();
			}
			if(zis != null){
				zis.close();
			}
		}
	}

	/**
	 * Compares the text after the last dot, lowercased, so the set must hold lowercase suffixes:
	 * "lib.JAR" matches "jar". A name without a dot gives false.
	 */
	public static boolean isZipFile(String name, Set<String> zipFilesTypes) {
		int idx = name.lastIndexOf(".");
		if( idx >= 0) {
			String suffix = name.substring(idx + 1, name.length());
			return zipFilesTypes.contains(suffix.toLowerCase());
		}
		return false;
	}
	
	/**
	 * Returns true if the file opens as a zip archive; any IOException, including one for a
	 * missing file, gives false.
	 */
	public static boolean isZipFile(File file) {
		try {
			ZipFile zip = new ZipFile(file);
			zip.entries();
			zip.close();
			return true;
		}catch(IOException e) {
			//discard
			return false;
		}
	}

	public static boolean includeZipFile(String name,
			Set<String> zipFileTypes, String zipFileExclusionName) {
		if( Utils.isZipFile(name, zipFileTypes) && !name.contains(zipFileExclusionName)) {
			return true;
		}
		return false;
	}

	/**
	 * Closes without checking for null at the call site and swallows IOException; md5 uses it in
	 * its finally block.
	 */
	public static void close(final Closeable handle) {
		if (handle != null) {
			try {
				handle.close();
			} catch (final IOException ioe) {
				//discard
			}
		}
	}
	
	/**
	 * "a/b/c.txt" gives "a/b"; a path with no "/" gives null.
	 */
	public static String getParent(final String file) {
		if(file == null) {
			return null;
		}
		final int idx = file.lastIndexOf("/");
		if( idx < 0) {
			return null;
		}
		return file.substring(0,idx);
	}
	
	/**
	 * One trailing "/" is dropped first, so "a/b/" gives "b".
	 */
	public static String getFileName(final String file) {
		if( file == null) {
			return null;
		}
		String tmp = file;
		if( tmp.endsWith("/")) {
			tmp = tmp.substring(0, tmp.length() - 1);
		}
		final int idx = tmp.lastIndexOf("/");
		if(idx < 0) {
			return tmp;
		}
		return tmp.substring(idx + 1);
	}
	
	/**
	 * Returns the digest as 32 hex characters; reads of zero bytes are skipped.
	 */
	public static String md5(final File file) throws IOException, GeneralSecurityException {
		final MessageDigest md = MessageDigest.getInstance("MD5");
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			final byte [] buf = new byte[4096];
			int num = 0;
			while ((num = fis.read(buf)) != -1) {
				if(num == 0){
					continue;
				}
				md.update(buf , 0, num);
			}
			final byte [] digested = md.digest();
			return new String(Hex.encodeHex(digested));
		} finally {
			Utils.close(fis);
		}
	}

	/**
	 * Returns the text before the last ">", so "x.zip>y/z.txt" gives "x.zip"; a path without ">"
	 * gives null.
	 */
	public static String getContainer(final String file) {
		if( file == null) {
			return null;
		}
		final int idx = file.lastIndexOf(">");
		if( idx < 0) {
			return null;
		}
		return file.substring(0,idx);
	}

	/**
	 * Treats a path as a file when its last segment has a dot after its first character: "a/b.txt"
	 * is true, while ".project" and "dir" are false.
	 */
	public static boolean isFile(final String file) {
		final String fileName = getFileName(file);
		int extIndex = fileName.indexOf(".");
		if( extIndex > 0 ){
			return true;
		}
		return false;
	}

	/**
	 * Keeps the input order and drops each file that contains any exclusion as a substring.
	 */
	public static List<String> filterExclusionFiles( String[] files,
			String[] excludeFiles) {
		final List<String> filteredFiles = new ArrayList<String>();
		for( String file : files){
			boolean excludeFlag = false;
			for( String excludeFile : excludeFiles){
				if( file.contains(excludeFile)){
					excludeFlag = true;
					break;
				}
			}
			if( !excludeFlag ){
				filteredFiles.add(file);
			}
		}
		return filteredFiles;
	}
	
	/**
	 * Prints the MD5 of one fixed file path.
	 */
	public static void main(String [] args) throws IOException, GeneralSecurityException {
		System.out.println(Utils.md5(new File("D:\\lib\\DBDriver\\Oracle9\\ojdbc14.jar")));
		
	}

}
