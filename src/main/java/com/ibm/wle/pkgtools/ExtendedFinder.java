/*
 * Searches an installation tree for files named in a configured find list and writes what it finds
 * to three property-style outputs. main reads the configuration and creates an empty match set for
 * each find path in finds. findFilesInDir then walks the tree and descends into archives, nested
 * archives and extensionless entries of .twx files. It records each hit with its size and md5, and
 * it can add a mirrored copy under a second install prefix. After the walk, static targets are
 * added and class matches are narrowed by path suffix; at jar patch level, matches are grouped by
 * their jar. For each entry, main writes the md5 agreement to the result text, the shortest
 * candidate path to the source text and all paths to the target text. Finally it deletes the
 * temporary extraction tree.
 */
package com.ibm.wle.pkgtools;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * This tool is used to find all files in one Wle installation which have name same to a file in a package.
 * It takes the base directory and the config directory as arguments; the list of files to search for
 * and the other parameters come from the config. The finding result is saved in the configured
 * result, source and target files.
 * 
 * Now the tool uses simple matching: it just matches file names.
 *
 */
public class ExtendedFinder {

	/**
	 * Keyed by each normalized find path, including any leading "+" or "-", in config order. The
	 * keys must exist before the walk, because matchFile tests every key and the walk adds
	 * mirrored clones under an item's key. Insertion order sets the output order and decides which
	 * class matches survive the suffix filter.
	 */
	private LinkedHashMap<String, Set<MatchedItem>> finds = new LinkedHashMap<String, Set<MatchedItem>>();
	/**
	 * Archive types passed to Utils.includeZipFile to decide which files and entries are opened
	 * and searched.
	 */
	private Set<String> zipFilesTypes = new HashSet<String>();
	/**
	 * Path prefixes tested by isExcluded against root-relative paths starting with "/"; paths
	 * inside an archive carry a ">" after the archive name.
	 */
	private String[] excludes;
	/**
	 * Prefixes that override excludes: a path under any of them is never skipped.
	 */
	private String[] includes;

	/**
	 * When false, map returns null for every match, so no mirrored matches are added. When true,
	 * pspcPc and pspcPs must be non-null because map calls startsWith on them.
	 */
	private boolean pspcMap = false;
	private String[] pspcMapExcludes;
	/**
	 * The two path prefixes that map swaps for each other.
	 */
	private String pspcPc, pspcPs;
	private String zipFileExclusionName;
	private String[] classFileExclusionNames;

	/**
	 * One occurrence of a find target. Equality and hash use only file, so a set keeps the first
	 * item for a path and ignores later ones with the same path, such as a mirrored clone equal to
	 * a direct hit.
	 */
	private static class MatchedItem implements Cloneable {
		// full file name: /Portal/a/b/c
		String file;
		/**
		 * Key in finds that this item matched; the walk files the mirrored copy under the same
		 * key.
		 */
		String itemKey;
		/**
		 * Size in bytes. For a zip entry it comes from ZipEntry.getSize, which is -1 when the
		 * archive does not record it; static matches keep 0.
		 */
		long size = 0;
		/**
		 * For an archive entry, the size and md5 of the archive holding it; these describe the jar
		 * when matches are grouped by jar.
		 */
		long parentSize = 0;
		String md5 = "";
		String parentMd5 = "";
		/**
		 * True for targets taken from the patch-static config. Such items carry no md5 and are
		 * left out of the md5 comparison.
		 */
		boolean staticMatch = false;

		@Override
		public String toString() {
			// This is the form each value line of the result text shows: path, size and md5 joined
			// by colons.
			return file + ":" + size + ":md5-" + md5;
		}

		@Override
		public int hashCode() {
			return file.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (obj.getClass() != getClass()) {
				return false;
			}
			return file.equals(((MatchedItem) obj).file);
		}
		
		/**
		 * A shallow copy is enough because every field is a string or a primitive; map then
		 * reassigns file on the copy only.
		 */
		@Override
		public MatchedItem clone() {
			try {
				return (MatchedItem)super.clone();
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException(e);
			} 
		}
	}

	/**
	 * Runs the whole search. It needs a base directory and a config directory and exits with
	 * status 1 when they are missing, when no find files are configured, or when writing the
	 * outputs fails.
	 */
	public static void main(String[] args) throws IOException {
		if (args == null || args.length < 2) {
			System.out.println("Arg required, we need one arg" + "1: <baseDir> <configDir>!");
			System.exit(1);
		}

		String baseDir = args[0];
		String confDir = args[1];

		Config conf = new Config(confDir, baseDir);

		String searchDir = conf.getFindRefInstallation();

		ExtendedFinder finder = new ExtendedFinder();

		// init
		// find list
		String[] files = conf.getFindFiles();
		finder.classFileExclusionNames = conf.getClassFileExclusionNames();
		if (files == null || files.length == 0) {
			System.out.println("'No find files found.");
			System.exit(1);
		}

		List<String> filteredFiles = Utils.filterExclusionFiles(files, finder.classFileExclusionNames);

		Map<String, String> fileNameMap = new HashMap<String, String>();
		for (String file : filteredFiles) {
			// Backslashes are normalized so keys and match paths both use "/".
			file = file.replace("\\", "/");
			String[] parts = file.split("/");

			if (parts.length > 0) {
				String part = parts[parts.length - 1];
				// A name with no directory part has its prefix already.
				if (parts.length > 1 && file.startsWith("+")) {
					// For example, "+com/a/Foo.class" gets the display name "+Foo.class" and
					// "-lib/x.jar" gets "-x.jar", so the add or delete marker stays on the short
					// name.
					part = "+" + part;
				} else if (parts.length > 1 && file.startsWith("-")) {
					part = "-" + part;
				}
				fileNameMap.put(file, part);
			}
			// Every find gets an empty set up front so that matchFile can test it and the walk can
			// add to it.
			finder.finds.put(file, new LinkedHashSet<MatchedItem>());
		}

		// exclude list
		finder.excludes = conf.getFindExcludes();
		finder.includes = conf.getFindIncludes();
		finder.pspcMap = conf.isPspcMap();
		finder.pspcPc = conf.getPspcPc();
		finder.pspcPs = conf.getPspcPs();
		finder.pspcMapExcludes = conf.getPspcMapExcludes();

		String[] zfiles = conf.getZipFileTypes();
		if (zfiles != null) {
			for (String zf : zfiles) {
				finder.zipFilesTypes.add(zf);
			}
		}
		finder.zipFileExclusionName = conf.getZipFileExclusionName();

		// Extraction root, named from the nanosecond clock and relative to the working directory.
		// Archive entries are unpacked below it, and it is removed at the end.
		File tmp = new File(String.valueOf(System.nanoTime()));
		File root = new File(searchDir);

		System.out.println("Searching please wait...");
		// The path starts empty, so every recorded path begins with "/" relative to root.
		finder.findFilesInDir(tmp, "", root);

		// add statics
		String[] statics = conf.getPatchStatics();
		if (statics != null) {
			for (String patchStatic : statics) {
				// split source and target
				String source = conf.getPatchStaticSource(patchStatic);
				String[] matches = conf.getListValue(conf.getPatchStaticTarget(patchStatic));

				// A static source is shown under its static key, and its set replaces whatever the
				// walk found for that key. When the target list is null, only the display name is
				// recorded and any walk results stay.
				fileNameMap.put(source, patchStatic);
				if (matches != null) {
					Set<MatchedItem> matchedItems = new LinkedHashSet<ExtendedFinder.MatchedItem>();
					finder.finds.put(source, matchedItems);
					for (String match : matches) {
						MatchedItem item = new MatchedItem();
						item.file = match;
						item.staticMatch = true;
						matchedItems.add(item);
					}
				}
			}
		}

		StringBuilder resultsb = new StringBuilder();
		StringBuilder sourcesb = new StringBuilder();
		StringBuilder targetsb = new StringBuilder();
		boolean saved = false;
		try {
			Map<String, JarMatch> jars = new LinkedHashMap<String, ExtendedFinder.JarMatch>();
			Set<MatchedItem> deleteJars = new HashSet<ExtendedFinder.MatchedItem>();
			for (Map.Entry<String, Set<MatchedItem>> en : finder.finds.entrySet()) {
				String name = fileNameMap.get(en.getKey());
				String file = en.getKey();
				// filter class files
				List<MatchedItem> filteredItems = new ArrayList<MatchedItem>(en.getValue());
				// Case-insensitive check of the configured patch level; only "jar" turns on
				// grouping by jar.
				boolean jarLevel = "jar".equalsIgnoreCase(conf.getPatchLevel());
				if (name.endsWith(".class")) {
					int preNum = 0;
					for (MatchedItem cur : en.getValue()) {
						// Keeps only the matches with the longest common tail with the find path.
						// For key "com/a/Foo.class", "/x/l.jar>/com/a/Foo.class" scores 15 and
						// "/y/b/Foo.class" scores 10, so only the first stays. A better match
						// found later drops the earlier ones with an INFO line; weaker later ones
						// are dropped silently.
						int curNum = countMatchNum(cur.file, file);
						if (preNum == 0 || preNum < curNum) {
							if (preNum != 0) {
								for (MatchedItem mi : filteredItems) {
									System.out.println("INFO: Item have been omitted, because it prabably not a real match, filtered: " + mi.file);
								}
							}
							filteredItems = new ArrayList<MatchedItem>();
							preNum = curNum;
							filteredItems.add(cur);
						} else if (preNum == curNum) {
							filteredItems.add(cur);
						}
					}
				}

				// filter jar files
				// when patch level is jar, any one match in a single jar will omit all other matches
				// including matches in other jars, so matches in jars is temporarily suspended.
				boolean includedInJars = false;
				// Each match that is a jar, or lies inside one, moves into a JarMatch keyed by the
				// jar's file name alone, so same-named jars in different directories share one
				// entry. A jar matched under a "-" find goes to the delete check instead and stays
				// in this find's own list. Matches outside jars also stay here.
				if (jarLevel) {
					ArrayList<MatchedItem> tmpItems = new ArrayList<ExtendedFinder.MatchedItem>();
					for (MatchedItem mi : filteredItems) {
						MatchedItem jarItem = null;
						if (mi.file.endsWith(".jar")) {
							if(name.startsWith("-")){
								deleteJars.add(mi);
							} else {
								jarItem = mi;
							}
						} else {
							String container = Utils.getContainer(mi.file);
							if (container != null && container.endsWith("jar")) {
								// The new item stands for the container jar and takes the entry's
								// parentSize and parentMd5, so the jar section compares archives,
								// not entries.
								jarItem = new MatchedItem();
								// container also should be considered jar
								jarItem.file = container;
								jarItem.size = mi.parentSize;
								jarItem.md5 = mi.parentMd5;
								jarItem.staticMatch = mi.staticMatch;
							}
						}

						if (jarItem != null) {
							String jarFileName = Utils.getFileName(jarItem.file);
							JarMatch jarMatch = jars.get(jarFileName);
							if (jarMatch == null) {
								jarMatch = new JarMatch(jarFileName);
								jars.put(jarFileName, jarMatch);
							}
							jarMatch.includedItems.add(mi);
							jarMatch.includedNames.add(name);
							jarMatch.jarItems.add(jarItem);
							includedInJars = true;
						} else {
							tmpItems.add(mi);
						}
					}
					filteredItems = tmpItems;
				}

				// The source candidate is the shortest path not under /tw_web_files/. fileMatch
				// stays true only while every non-static item's md5 equals, ignoring case, the
				// first non-empty md5 seen; firstMd5 keeps being replaced while it is empty.
				String minFile = null;
				boolean fileMatch = true;
				String firstMd5 = "";
				boolean allStatic = true;
				for (MatchedItem cur : filteredItems) {
					allStatic = allStatic && cur.staticMatch;

					if (!cur.file.startsWith("/tw_web_files/")) {
						if (minFile == null) {
							minFile = cur.file;
						} else if (minFile.length() > cur.file.length()) {
							minFile = cur.file;
						}
					}

					if (firstMd5.equals("")) {
						firstMd5 = cur.md5;
					} else {
						if (!cur.staticMatch && !firstMd5.equalsIgnoreCase(cur.md5)) {
							fileMatch = false;
						}
					}
				}

				// A find with no matches left reports NoMatchFound, unless its matches went to the
				// jar section.
				if (filteredItems.size() == 0) {
					if (!includedInJars) {
						resultsb.append("#" + name);
						resultsb.append("\tNoMatchFound.\n\n");
					}
					continue;
				}

				// When every match lies under /tw_web_files/, the first one becomes the source.
				if (minFile == null) {
					minFile = filteredItems.iterator().next().file;
				}

				resultsb.append("#" + name);
				if (allStatic) {
					resultsb.append("\tStaticMatch\n");
				} else {
					resultsb.append("\tMD5Match:" + fileMatch + "\n");
				}

				searchDir = searchDir.replace("\\", "/");
				if (searchDir.endsWith("//")) {
					searchDir = searchDir.substring(0, searchDir.length() - 1);
				}
				// Entries are written as properties with continued lines: "name=" is followed by
				// one value per line, and the values are separated by commas. Names starting with
				// "-" get no source line.
				resultsb.append(name + "=");
				targetsb.append(name + "=");
				if (!name.startsWith("-")) {
					sourcesb.append(name + "=" + minFile + "\n");
				}

				boolean first = true;
				for (MatchedItem f : filteredItems) {
					if (!first) {
						resultsb.append(",");
						targetsb.append(",");
					}
					resultsb.append(" \\\n");
					targetsb.append(" \\\n");

					resultsb.append(f);
					targetsb.append(f.file);
					first = false;
				}

				resultsb.append("\n");
				resultsb.append("\n");
				targetsb.append("\n");
				targetsb.append("\n");
				sourcesb.append("\n");
			}

			// check delete jar
			for (MatchedItem deleteJar : deleteJars) {
				// Warns for each jar marked for deletion that also appears as the container of a
				// patched match; the outputs are left unchanged.
				for (JarMatch jm : jars.values()) {
					for (MatchedItem mi : jm.jarItems) {
						if (mi.file.equals(deleteJar.file)) {
							System.out.println("WARNING: try to patch jar which marked as delete -- " + mi.file);
						}
					}
				}
			}

			// build jar info
			for (Map.Entry<String, JarMatch> me : jars.entrySet()) {
				// Applies the same summary as above to the container jars; the name here is the
				// jar's file name.
				JarMatch jarMatch = me.getValue();
				String name = me.getKey();
				Set<MatchedItem> jarItems = jarMatch.jarItems;

				String minFile = null;
				boolean fileMatch = true;
				String firstMd5 = "";
				boolean allStatic = true;
				for (MatchedItem cur : jarItems) {
					allStatic = allStatic && cur.staticMatch;
					if (!cur.file.startsWith("/tw_web_files/")) {
						if (minFile == null) {
							minFile = cur.file;
						} else if (minFile.length() > cur.file.length()) {
							minFile = cur.file;
						}
					}
					if (firstMd5.equals("")) {
						firstMd5 = cur.md5;
					} else {
						if (!cur.staticMatch && !firstMd5.equalsIgnoreCase(cur.md5)) {
							fileMatch = false;
						}
					}
				}

				if (minFile == null) {
					minFile = jarItems.iterator().next().file;
				}

				resultsb.append("#" + name);
				if (allStatic) {
					resultsb.append("\tStaticMatch; included items: ");
				} else {
					resultsb.append("\tMD5Match:" + fileMatch + "; included items: ");
				}

				boolean flag = false;
				// Lists the display names of every find matched inside this jar, separated by
				// commas.
				for (String iname : jarMatch.includedNames) {
					if (flag) {
						resultsb.append(", ");
					}
					resultsb.append(iname);
					flag = true;
				}
				resultsb.append("\n");
				searchDir = searchDir.replace("\\", "/");
				if (searchDir.endsWith("//")) {
					searchDir = searchDir.substring(0, searchDir.length() - 1);
				}
				resultsb.append(name + "=");
				targetsb.append(name + "=");
				if (!name.startsWith("-")) {
					sourcesb.append(name + "=" + minFile + "\n");
				}
				boolean first = true;
				for (MatchedItem f : jarItems) {
					if (!first) {
						resultsb.append(",");
						targetsb.append(",");
					}
					resultsb.append(" \\\n");
					targetsb.append(" \\\n");

					resultsb.append(f);
					targetsb.append(f.file);
					first = false;
				}
				// The grouped original matches follow as comment lines, so the result text shows
				// what led to each jar.
				resultsb.append("\n#Matches included:\n");
				for (MatchedItem mi : jarMatch.includedItems) {
					resultsb.append("#").append(mi.file).append("\n");
				}
				resultsb.append("\n");
				resultsb.append("\n");
				targetsb.append("\n");
				targetsb.append("\n");
				sourcesb.append("\n");
			}

			// The three files are written only after both sections are built. An IOException
			// leaves saved false, so the process exits with 1 after cleanup.
			File resultFile = conf.getResultConfigFile();
			File sourceFile = conf.getSourceConfigFile();
			File targetFile = conf.getTargetConfigFile();
			Utils.printFile(resultFile, resultsb);
			Utils.printFile(sourceFile, sourcesb);
			Utils.printFile(targetFile, targetsb);
			System.out.println("The finding result have been saved in: " + resultFile + ", " + sourceFile + ", " + targetFile);
			saved = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			if (isWin()) {
				// Removes the extraction tree with the platform's recursive delete; the command is
				// started but not waited for.
				Runtime.getRuntime().exec(new String[] { "cmd", "/C", "rd", "/s", "/q", tmp.getAbsolutePath() });
			} else {
				Runtime.getRuntime().exec(new String[] { "rm", "-rf", tmp.getAbsolutePath() });
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		if (!saved) {
			System.exit(1);
		}
	}

	/**
	 * Any os.name containing "win", in any letter case, counts as Windows.
	 */
	private static boolean isWin() {
		String os = System.getProperty("os.name").toLowerCase();
		if (os.indexOf("win") >= 0) {
			return true;
		}

		return false;
	}

	/**
	 * Walks dir2Find depth-first. path is the root-relative path so far and tmpDir the matching
	 * place under the extraction root. A missing, non-directory or unreadable directory is
	 * skipped, and an excluded child is skipped together with its subtree.
	 */
	private void findFilesInDir(File tmpDir, String path, File dir2Find) {
		if (!dir2Find.exists()) {
			return;
		}
		if (!dir2Find.isDirectory()) {
			return;
		}

		String[] cs = dir2Find.list();
		if (cs == null) {
			System.out.println("WARNING: Directory skipped, it cannot be read: " + dir2Find);
			return;
		}
		for (String c : cs) {
			File cf = new File(dir2Find, c);
			if (isExcluded(c, path)) {
				continue;
			}
			List<MatchedItem> items = matchFile(c, path);
			if (items.size() > 0) {
				for (MatchedItem item : items) {
					// Size and md5 are set on the object matchFile already placed in finds. If md5
					// fails it stays empty, which can turn fileMatch false in the summary.
					item.size = cf.length();
					try {
						item.md5 = Utils.md5(cf);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// The mirrored copy is filed under the same key. map returns null when mapping
					// is off or the path is under neither prefix or is map-excluded.
					MatchedItem mappedItem = map(item);
					if (mappedItem != null) {
						finds.get(mappedItem.itemKey).add(mappedItem);
					}
				}
			}
			if (cf.isDirectory()) {
				findFilesInDir(new File(tmpDir, c), path + "/" + c, cf);
			} else if (Utils.includeZipFile(c, zipFilesTypes, zipFileExclusionName)) {
				// Archive contents get a path ending in ">", so an entry reads like
				// "/lib/a.jar>/com/a/Foo.class".
				findFilesInZip(new File(tmpDir, c), path + "/" + c + ">", cf);
			}
		}
	}

	/**
	 * Searches one archive, matching and excluding entries by their full name inside it. Any
	 * IOException stops the rest of this archive with a warning, and the archive is closed in
	 * every case.
	 */
	private void findFilesInZip(File tmpDir, String path, File zipFile) {
		// The archive's md5 is computed once, at its first matching entry, and shared by all its
		// matches as parentMd5.
		String md5 = null;
		ZipFile zip = null;
		try {
			zip = new ZipFile(zipFile);
			Enumeration<? extends ZipEntry> ens = zip.entries();
			while (ens.hasMoreElements()) {
				ZipEntry en = ens.nextElement();
				String name = en.getName();
				if (isExcluded(name, path)) {
					continue;
				}
				// Resolved against tmpDir, a name such as "../x" would land outside the extraction
				// root, so that entry is neither matched nor unpacked. The ".tmp" form is checked
				// too, since that is the file actually written.
				if (!isWithinDir(tmpDir, new File(tmpDir, name)) || !isWithinDir(tmpDir, new File(tmpDir, name + ".tmp"))) {
					System.out.println("WARNING: Zip entry skipped, its path leaves the extraction directory: " + name + " in " + zipFile);
					continue;
				}

				List<MatchedItem> items = matchFile(name, path);
				if (items.size() > 0) {
					for (MatchedItem item : items) {
						item.size = en.getSize();
						// Each matching entry is unpacked to its name plus ".tmp" and hashed; when
						// it matches several keys, it is unpacked again for each.
						File tmpFile = Utils.makeFile(tmpDir, en.getName() + ".tmp");
						Utils.saveZipEntry(zip, en, tmpFile);
						try {
							item.md5 = Utils.md5(tmpFile);
							if (md5 == null) {
								md5 = Utils.md5(zipFile);
							}
							item.parentMd5 = md5;
						} catch (GeneralSecurityException e) {
							e.printStackTrace();
						}
						item.parentSize = zipFile.length();
						MatchedItem mappedItem = map(item);
						if (mappedItem != null) {
							finds.get(mappedItem.itemKey).add(mappedItem);
						}
					}
				}

				if (!en.isDirectory()) {
					if (Utils.includeZipFile(en.getName(), zipFilesTypes, zipFileExclusionName)) {
						File tmpFile = Utils.makeFile(tmpDir, en.getName() + ".tmp");
						Utils.saveZipEntry(zip, en, tmpFile);
						// A nested archive gets its own subtree under tmpDir and a path with
						// another ">", e.g. "/lib/a.ear>/b.jar>".
						findFilesInZip(new File(tmpDir, en.getName()), path + "/" + en.getName() + ">", tmpFile);
					}
				}

				// entries without an extension inside a .twx may themselves be zip archives
				String ln = name;
				int idx = name.lastIndexOf("/");
				if (idx >= 0) {
					ln = name.substring(idx + 1, name.length());
				}
				// Only the last name segment is checked for a dot. The entry is unpacked and
				// searched only when Utils.isZipFile accepts the unpacked file.
				if (zipFile.getName().endsWith(".twx") && ln.indexOf(".") < 0) {
					File tmpFile = Utils.makeFile(tmpDir, en.getName() + ".tmp");
					Utils.saveZipEntry(zip, en, tmpFile);
					if (Utils.isZipFile(tmpFile)) {
						findFilesInZip(new File(tmpDir, en.getName()), path + "/" + en.getName() + ">", tmpFile);
					}
				}
			}

		} catch (IOException e) {
			System.out.println("WARNING: Error occurred while handling zip file: " + zipFile);
			e.printStackTrace();
		} finally {
			Utils.close(zip);
		}
	}

	/**
	 * Compares canonical paths, so ".." is resolved first. Adding the separator keeps "/tmp/ab"
	 * from counting as inside "/tmp/a".
	 */
	private static boolean isWithinDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String target = file.getCanonicalPath();
		return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Uses a plain substring test: a name that Utils.isFile accepts matches every find key
	 * containing it, so one name can match several keys. Each hit is added to its key's set here
	 * and returned, so the caller fills in size and md5 on the same object.
	 */
	private List<MatchedItem> matchFile(String name, String path) {
		List<MatchedItem> matchItems = new ArrayList<ExtendedFinder.MatchedItem>();
        String fn = (path + File.separator + name).replace('\\', '/');
		for (Map.Entry<String, Set<MatchedItem>> me : finds.entrySet()) {
			String file = me.getKey();
			boolean isFile = Utils.isFile(name);
			if (isFile && (file.contains(name))) {
				MatchedItem item = new MatchedItem();
				item.itemKey = me.getKey();
				item.file = fn;
				me.getValue().add(item);
				matchItems.add(item);
			}
		}

		return matchItems;
	}

	/**
	 * Includes win over excludes. With exclude "/a" and include "/a/b", "/a/b/c" is kept and
	 * "/a/x" is skipped; both are plain prefix tests.
	 */
	private boolean isExcluded(String name, String path) {
		String fn = (path + File.separator + name).replace('\\', '/');
		if (includes != null) {
			for (String ex : includes) {
				if (fn.startsWith(ex)) {
					return false;
				}
			}
		}
		if (excludes != null) {
			for (String ex : excludes) {
				if (fn.startsWith(ex)) {
					return true;
				}
			}
		}

		return false;
	}

	// number of equal trailing characters of both strings
	private static int countMatchNum(String str1, String str2) {
		// For example, "x/Foo.class" and "y/Foo.class" give 10 for "/Foo.class". Equal strings
		// give their length, and an empty string gives 0.
		int re = 0;
		int i = 1;
		while (i <= str1.length() && i <= str2.length()) {
			if (str1.charAt(str1.length() - i) == str2.charAt(str2.length() - i)) {
				re++;
			} else {
				break;
			}
			i++;
		}

		return re;
	}

	/**
	 * Mirrors a match between the two prefixes: with pspcPc "/PC" and pspcPs "/PS",
	 * "/PC/lib/a.jar" becomes "/PS/lib/a.jar". Exclusion prefixes are tested against the original
	 * path, and the pspcPc branch is tried first.
	 */
	private MatchedItem map(MatchedItem from) {
		if (!pspcMap) {
			return null;
		}

		if (from.file.startsWith(pspcPc)) {
			if (pspcMapExcludes != null) {
				for (String ex : pspcMapExcludes) {
					if (from.file.startsWith(ex)) {
						return null;
					}
				}
			}

			MatchedItem re = from.clone();
			re.file = pspcPs + from.file.substring(pspcPc.length());
			return re;
		} else if (from.file.startsWith(pspcPs)) {
			if (pspcMapExcludes != null) {
				for (String ex : pspcMapExcludes) {
					if (from.file.startsWith(ex)) {
						return null;
					}
				}
			}
			MatchedItem re = from.clone();
			re.file = pspcPc + from.file.substring(pspcPs.length());
			return re;
		}
		return null;
	}

	/**
	 * Collects, for one jar file name, the container jars, the display names of finds matched
	 * inside them and those original matches. Equality uses jarName only.
	 */
	private static class JarMatch {
		String jarName;
		Set<MatchedItem> jarItems = new LinkedHashSet<MatchedItem>();
		Set<String> includedNames = new LinkedHashSet<String>();
		Set<MatchedItem> includedItems = new LinkedHashSet<MatchedItem>();

		public JarMatch(String jarName) {
			this.jarName = jarName;
		}

		@Override
		public int hashCode() {
			return jarName.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (obj.getClass() != getClass()) {
				return false;
			}
			return jarName.equals(((JarMatch) obj).jarName);
		}
	}
}
