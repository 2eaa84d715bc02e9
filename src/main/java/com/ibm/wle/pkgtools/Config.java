/*
 * Loads the tool's settings from conf.properties and static.properties into one Properties object
 * and answers typed lookups against it. Plain settings use fixed keys. Release-specific settings
 * are looked up under a prefix that getPatchVersion picks from hotfix.release, through a chain of
 * WrappedConfig names joined by dots. Comma-separated values are split by getListValue. Three side
 * files named in the settings are parsed into maps keyed by PatchItem, whose id markers flag add,
 * delete, directory and class entries. The prefix can only be resolved after the properties are
 * loaded, and setPatchVersion replaces it.
 */
package com.ibm.wle.pkgtools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class Config {
	/**
	 * Reads the markers of an entry id: a leading "+" sets add, "-" sets delete, a trailing "/"
	 * sets dir, "//" sets both dir and recursive, and ".class" sets clazz. The id is kept
	 * unchanged, markers included.
	 */
	public static class PatchItem {
		private String id;
		private boolean add;
		private boolean delete;
		private boolean dir;
		private boolean recursive;
		private boolean clazz;

		public PatchItem(String id) {
			this.id = id;
			if (id.startsWith("+")) {
				this.add = true;
			}
			if (id.startsWith("-")) {
				this.delete = true;
			}
			if (id.endsWith("/")) {
				this.dir = true;
			}
			if (id.endsWith("//")) {
				this.recursive = true;
			}
			if (id.endsWith(".class")) {
				this.clazz = true;
			}
		}

		public String getId() {
			return id;
		}

		public boolean isAdd() {
			return add;
		}

		public boolean isDelete() {
			return delete;
		}

		public boolean isDir() {
			return dir;
		}

		public boolean isRecursive() {
			return recursive;
		}

		public boolean isClazz() {
			return clazz;
		}

		/**
		 * Strips one leading add or delete marker and the ".class" suffix, so "+com/a/Foo.class"
		 * gives "com/a/Foo". Items that are not classes throw instead.
		 */
		public String getClazzShortName() {
			if (!clazz) {
				throw new RuntimeException();
			}
			String re = id;
			if (add || delete) {
				re = re.substring(1);
			}
			return re.substring(0, re.length() - (".class").length());
		}

		/**
		 * Identity is the full id including its marker, so "+a" and "-a" are distinct map keys.
		 */
		@Override
		public int hashCode() {
			return id.hashCode();
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null)
				return false;
			if (o.getClass() != getClass())
				return false;
			return id.equals(((PatchItem) o).id);
		}

		@Override
		public String toString() {
			return id;
		}
	}

	/**
	 * A node in a dotted property-name chain. A root named "85" with a child "fix" reads keys such
	 * as "85.fix.id" from the shared configProps.
	 */
	private class WrappedConfig {
		WrappedConfig parent;
		String name;

		private WrappedConfig(String name, WrappedConfig parent) {
			this.name = name;
			this.parent = parent;
		}

		public String getName() {
			return name;
		}

		private String getFullName() {
			if (parent == null) {
				return name;
			}
			return parent.getFullName() + "." + name;
		}

		public String getPropertyValue(String childName) {
			return configProps.getProperty(getFullName() + "." + childName);
		}
	}

	/**
	 * A patch type named under the current patch-version root. Its id and includes are read on
	 * first use and cached, so later property changes are not seen.
	 */
	public class PatchType extends WrappedConfig {
		private String id;
		private String[] includes;

		private Set<String> includesSet = null;

		public PatchType(String name, WrappedConfig version) {
			super(name, version);
		}

		public String getId() {
			if (id == null) {
				id = getPropertyValue("id");
			}
			return id;
		}

		public String[] getIncludes() {
			if (includes == null) {
				includes = getListValue(getPropertyValue("includes"));
			}
			return includes;
		}

		/**
		 * Tests for an exact string match against the includes list, which is built into a set on
		 * the first call.
		 */
		public boolean includesDir(String dir) {
			if (includesSet == null) {
				includesSet = new HashSet<String>();
				String[] ins = getIncludes();
				for (String in : ins) {
					includesSet.add(in);
				}
			}
			return includesSet.contains(dir);
		}
	}

	private Properties configProps = null;
	private File confDir = null;
	/**
	 * Root of the release-specific lookups; its name is the resolved patch version prefix.
	 */
	private WrappedConfig patchConfig = null;

	public Config(String confDir, String baseDir) throws IOException {
		this.confDir = new File(confDir);

		// Static settings are loaded second, and putAll overwrites conf.properties values that
		// have the same key. They come from baseDir when one is given, else from confDir.
		File confFile = new File(confDir, "conf.properties");
		File staticFile = null;
		if (baseDir == null) {
			staticFile = new File(confDir, "static.properties");
		} else {
			staticFile = new File(baseDir, "static.properties");
		}

		configProps = Utils.loadProperties(confFile);
		configProps.putAll(Utils.loadProperties(staticFile));
		// Must follow the loading, since getPatchVersion reads hotfix.release from configProps.
		patchConfig = new WrappedConfig(getPatchVersion(), null);

	}

	public File getConfDir() {
		return confDir;
	}

	public String getFindRefInstallation() {
		return configProps.getProperty("find.ref.installation");
	}

	public String getPatchLevel() {
		return configProps.getProperty("patch.level");
	}

	public String getDiffAnalyzePending() {
		return configProps.getProperty("diff.analyze.pending");
	}

	public String getDiffResult() {
		return configProps.getProperty("diff.result");
	}

	public String getDiffAnalyzeResult() {
		return configProps.getProperty("diff.analyze.result");
	}

	public String[] getZipFileTypes() {
		return getListPropValue("zip.file.typs");
	}

	public String getZipFileExclusionName() {
		return configProps.getProperty("zip.file.exclusion.name");
	}

	public String[] getClassFileExclusionNames() {
		return getListPropValue("class.file.exclusion.names");
	}

	/**
	 * Release-specific getters resolve keys as "<patchVersion>.<key>", e.g. "85.find.excludes". A
	 * missing key yields null, and the list getters then return null.
	 */
	public String[] getFindExcludes() {
		return getListValue(patchConfig.getPropertyValue("find.excludes"));
	}

	public String[] getFindIncludes() {
		return getListValue(patchConfig.getPropertyValue("find.includes"));
	}

	public boolean isPspcMap() {
		return Boolean.parseBoolean(patchConfig.getPropertyValue("pspc.map"));
	}

	public String[] getPspcMapExcludes() {
		return getListValue(patchConfig.getPropertyValue("pspc.map.excludes"));
	}

	public String getPspcPc() {
		return patchConfig.getPropertyValue("pspc.pc");
	}

	public String getPspcPs() {
		return patchConfig.getPropertyValue("pspc.ps");
	}

	public String[] getPatchStatics() {
		return getListValue(patchConfig.getPropertyValue("patch.statics"));
	}

	public String[] getFindStatics() {
		return getListValue(patchConfig.getPropertyValue("find.statics"));
	}

	public String getPatchStaticSource(String source) {
		return patchConfig.getPropertyValue("patch.static.source." + source);
	}

	public String getPatchStaticTarget(String target) {
		return patchConfig.getPropertyValue("patch.static.target." + target);
	}

	/**
	 * Cached result of getFindFiles; it is set only after a complete read.
	 */
	private String[] findFiles = null;

	/**
	 * Combines the find.statics entries with each non-blank line of the diff.analyze.result file
	 * under confDir. The LinkedHashSet drops duplicates while keeping first-seen order, so statics
	 * come first. Lines are kept untrimmed.
	 */
	public String[] getFindFiles() throws IOException {
		if (findFiles == null) {
			String find = getDiffAnalyzeResult();

			BufferedReader br = null;
			try {
				Set<String> mid = new LinkedHashSet<String>();

				String[] statics = getFindStatics();
				if (statics != null) {
					for (String staticFind : statics) {
						mid.add(staticFind);
					}
				}

				br = new BufferedReader(new FileReader(new File(getConfDir(),
						find)));
				String l = null;
				while ((l = br.readLine()) != null) {
					if (!l.trim().equals("")) {
						mid.add(l);
					}
				}

				findFiles = mid.toArray(new String[0]);
			} finally {
				Utils.close(br);
			}
		}

		return findFiles;
	}

	public String[] getSrcChangeExcludes() {
		return getListPropValue("src.change.excludes");
	}

	public File getContentConfigFile() {
		return new File(confDir, configProps.getProperty("content.config.file"));
	}

	public File getSourceConfigFile() {
		return new File(confDir, configProps.getProperty("source.config.file"));
	}

	public File getTargetConfigFile() {
		return new File(confDir, configProps.getProperty("target.config.file"));
	}

	public File getResultConfigFile() {
		return new File(confDir, configProps.getProperty("result.config.file"));
	}

	/**
	 * Builds a fresh map on each call, keyed by type name, with every type parented on the current
	 * patchConfig.
	 */
	public Map<String, PatchType> getPatchTypesMap() {
		Map<String, PatchType> re = new HashMap<String, PatchType>();
		String[] types = getPatchTypes();
		for (String type : types) {
			PatchType pt = new PatchType(type, patchConfig);
			re.put(type, pt);
		}

		return re;
	}

	public String[] getPatchTypes() {
		return getListValue(patchConfig.getPropertyValue("patch.types"));
	}

	public String[] getAppDirs() {
		return getListValue(patchConfig.getPropertyValue("app.dirs"));
	}

	public String getExplodeMode() {
		return patchConfig.getPropertyValue("explode.mode");
	}

	public boolean isExplodeModeBoth() {
		return "both".equals(patchConfig.getPropertyValue("explode.mode"));
	}

	/**
	 * Returns null when the file is absent or cannot be read. Each key becomes a PatchItem and
	 * each value a fixed-size list from Arrays.asList.
	 */
	public Map<PatchItem, List<String>> getContentConfig() {
		File file = getContentConfigFile();
		if (file.exists()) {
			try {
				Properties props = Utils.loadFormattedProperties(file);
				Map<PatchItem, List<String>> re = new HashMap<PatchItem, List<String>>();
				for (Map.Entry<Object, Object> entry : props.entrySet()) {
					String[] files = getListValue((String) entry.getValue());
					List<String> rfiles = Arrays.asList(files);
					re.put(new PatchItem((String) entry.getKey()), rfiles);
				}

				return re;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Same parsing as getContentConfig, applied to the source config file.
	 */
	public Map<PatchItem, List<String>> getSourceConfig() {
		File file = getSourceConfigFile();
		if (file.exists()) {
			try {
				Properties props = Utils.loadFormattedProperties(file);
				Map<PatchItem, List<String>> re = new HashMap<PatchItem, List<String>>();
				for (Map.Entry<Object, Object> entry : props.entrySet()) {
					String[] files = getListValue((String) entry.getValue());
					List<String> rfiles = Arrays.asList(files);
					re.put(new PatchItem((String) entry.getKey()), rfiles);
				}

				return re;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Like getContentConfig, but each list is an ArrayList so that the extra app-dir forms can be
	 * inserted.
	 */
	public Map<PatchItem, List<String>> getTargetConfig() {
		File file = getTargetConfigFile();
		boolean explodedModeBoth = isExplodeModeBoth();
		if (file.exists()) {
			try {
				Properties props = Utils.loadFormattedProperties(file);
				Map<PatchItem, List<String>> re = new HashMap<PatchItem, List<String>>();

				String[] appDirs = getAppDirs();

				for (Map.Entry<Object, Object> entry : props.entrySet()) {
					String[] files = getListValue((String) entry.getValue());
					List<String> rfiles = new ArrayList<String>();
					// In "both" explode mode, a file under an app dir is listed in its other form
					// first, where it has one, and then as given.
					for (String f : files) {
						if (explodedModeBoth && underAppDir(f, appDirs)) {
							String other = getOtherFormOfAppPatch(f);
							// An empty result means the path had no "/" after its app dir, so only
							// the given form is listed.
							if (other.length() > 0) {
								rfiles.add(other);
							}
						}
						rfiles.add(f);
					}
					re.put(new PatchItem((String) entry.getKey()), rfiles);
				}

				return re;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Reads an unprefixed top-level key, unlike the patchConfig lookups.
	 */
	private String[] getListPropValue(String propName) {
		return getListValue((String) configProps.get(propName));
	}

	/**
	 * Splits on commas and trims whitespace around each comma only, so "a , b,c" gives [a, b, c].
	 * Trailing empty items are dropped by split, and an empty string gives one empty item.
	 */
	public String[] getListValue(String value) {
		if (value == null) {
			return null;
		}

		return value.split("\\s*,\\s*");
	}

	public String getHotfixRelease() {
		return (String) configProps.get("hotfix.release");
	}

	private String patchVersion;

	/**
	 * For release "8.5.7" the loop tries "857", "85", then "8", joining the parts without dots,
	 * and keeps the first prefix that has a patch.types key. If none matches, the value stays null
	 * and the search reruns on the next call.
	 */
	public String getPatchVersion() {
		if (patchVersion == null) {
			String rel = getHotfixRelease();
			String[] subs = rel.split("\\.");

			// Try the longest release prefix first that has patch types configured
			for (int i = 0; i < subs.length; i++) {
				String tmp = "";
				for (int j = 0; j < subs.length - i; j++) {
					tmp = tmp + subs[j];
				}

				if (configProps.getProperty(tmp + ".patch.types") != null) {
					patchVersion = tmp;
					break;
				}
			}
		}
		return patchVersion;
	}

	/**
	 * Replaces the root so that later lookups use the new prefix. PatchType objects made earlier
	 * keep their old parent.
	 */
	public void setPatchVersion(String patchVersion) {
		this.patchVersion = patchVersion;
		patchConfig = new WrappedConfig(this.patchVersion, null);
	}

	/**
	 * Toggles an app path between its ">" form and its plain form. With app dir "apps":
	 * "apps/a.war>/x" becomes "apps/a.war/x", "apps/a/x" becomes "apps/a.war>/x", and
	 * "apps/a.ear/x" becomes "apps/a.ear>/x". The character right after the dir is skipped as a
	 * separator.
	 */
	public String getOtherFormOfAppPatch(String f) {
		String dir = getAppDir(f, getAppDirs());
		String app = f.substring(dir.length() + 1);

		int idx1 = app.indexOf(">");
		int idx2 = app.indexOf("/");

		// A ">" counts only when it lies before the first "/", that is, inside the first segment.
		if (idx1 >= 0 && idx2 > idx1) {
			return dir + "/" + app.substring(0, idx1) + app.substring(idx1 + 1);
		}

		if (idx2 < 0) {
			return "";
		}

		String appName = app.substring(0, idx2);

		// A first segment without a dot gets ".war>" appended; a segment with a dot gets only ">".
		if (appName.indexOf(".") < 0) {
			return dir + "/" + app.substring(0, idx2) + ".war>"
					+ app.substring(idx2);
		}

		return dir + "/" + app.substring(0, idx2) + ">" + app.substring(idx2);
	}

	/**
	 * Returns the first entry, in array order, that is a plain string prefix of the path, so "app"
	 * also matches "apps/x". Returns "" when none matches.
	 */
	public static String getAppDir(String file, String[] appDirs) {
		for (String dir : appDirs) {
			if (file.startsWith(dir)) {
				return dir;
			}
		}

		return "";
	}

	/**
	 * Same prefix test as getAppDir, answering only whether any entry matches.
	 */
	public static boolean underAppDir(String file, String[] appDirs) {
		for (String dir : appDirs) {
			if (file.startsWith(dir)) {
				return true;
			}
		}

		return false;

	}
}
