/*
 * Turns a patch configuration into two Ant XML files: a setup file that defines a directory
 * property and an availability property for each patch type, and a patch script with backup,
 * restore and patch targets. Targets are built per include directory, then grouped per patch type,
 * then gathered under top-level backup, restore and patch targets. A target path may name nested
 * archives separated by ">". These paths are built into a tree of PatchTask nodes rooted at
 * ${teamworks.home}, and each inner node writes unzip, child patches, zip and cleanup in that
 * order. Patch-script output goes through the shared pwScriptFile writer, which genScript opens
 * before any helper prints.
 */
package com.ibm.wle.pkgtools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScriptGenerator {
	private PrintWriter pwScriptFile;
	private PrintWriter pwSetupFile;
	private String resultFile;
	private String setupFile;
	/**
	 * Maps each patch item to its target paths, where ">" separates an archive from an entry
	 * inside it.
	 */
	private Map<Config.PatchItem, List<String>> targetMap;
	/**
	 * Maps each patch item to content paths that are appended to ${content.home}; when an item has
	 * several, each leaf picks the one whose text overlaps its last segment.
	 */
	private Map<Config.PatchItem, List<String>> contentMap;
	/**
	 * Built only when explodeModeBoth is set, so every call site of underAppDir, getApp and
	 * getAppPropName checks that flag first; both the raw and the wrapped form of an app dir map
	 * to the same "a<i>" prefix.
	 */
	private Map<String, String> appDirsMap;
    
	/**
	 * The order of this array sets the order of the per-type targets. Each entry is looked up in
	 * patchTypeIncludes and its list is iterated.
	 */
	private String[] patchTypes;
	private Map<String, List<String>> patchTypeIncludes = new HashMap<String, List<String>>();//for example, {'process':['/runtime/processapps', '/runtime/adapters']}
	private LinkedHashSet<String> allIncludes = new LinkedHashSet<String>();                  //for example: ['/runtime/processapps', '/runtime/adapters']
	/**
	 * Holds only the includes that accepted at least one target; insertion order is the order in
	 * which the per-include targets are written.
	 */
	private LinkedHashSet<String> actualIncludes = new LinkedHashSet<String>();               //for example: ['/runtime/processapps']
	private Map<String, String> dirTypeMap = new HashMap<String, String>();             //for example: {'/runtime/processapps':'processapps'}
    
	/**
	 * Counts up as archive nodes are created, so each one gets its own numbered folder under
	 * ${tmp.dir}/unzip.
	 */
	private int tmpCount = 0;
	/**
	 * Numbers the "a<n>.exists" properties written by copy and copyDir; an Ant property keeps its
	 * first value, so every existence check needs a fresh name.
	 */
	private int acount = 0;
	/**
	 * PatchTask.genScript compares a node's parent with this root to find top-level nodes, which
	 * are the ones that get the per-app guard.
	 */
	private PatchTask rootTask;
	private boolean explodeModeBoth;

	/**
	 * One path to back up and restore: dir chooses copyDir over copy, and add marks a path the
	 * patch creates, so backup skips it and restore deletes it.
	 */
	public static class BackupItem {
		boolean dir = false;
		boolean add = false;
		String file;
	
		public BackupItem(String file, boolean isDir, boolean addFile) {
			if(file == null)throw new IllegalArgumentException();
			this.file = file;
			this.dir = isDir;
			this.add = addFile;
		}
		@Override
		public String toString() {
			return file;
		}
		/**
		 * Hash and equality use only the path, so a HashSet keeps the first item added for a path
		 * and ignores the flags of later duplicates.
		 */
		@Override
		public int hashCode() {
			return file.hashCode();
		}
		@Override
		public boolean equals(Object o){
			//equal only if both objects have the same class and the same file.
			if (this == o)
				return true;
			if (o == null)
				return false;
			if (o.getClass() != BackupItem.class)
				return false;
			BackupItem other = (BackupItem) o;
			return file.equals(other.file);
		}
	}
	
	/**
	 * Writes its outputs into resultDir as auto_patch.xml and install_setup.xml.
	 */
	public ScriptGenerator(String resultDir, Config conf){
		this.resultFile = resultDir + "/auto_patch.xml";
		this.setupFile = resultDir + "/install_setup.xml";
		this.targetMap = conf.getTargetConfig();
		this.contentMap = conf.getContentConfig();
		this.patchTypes = conf.getPatchTypes();
		this.explodeModeBoth = conf.isExplodeModeBoth();
		
		//following for example, {'process':['/runtime/processapps', '/runtime/adapters']}
		Map<String, Config.PatchType> typeMap = conf.getPatchTypesMap();
		// Each type adds its own id dir and its include dirs to allIncludes; the set drops a dir
		// that several types share.
		for(Map.Entry<String, Config.PatchType> me: typeMap.entrySet()) {
			Config.PatchType type = me.getValue();
			String dir = type.getId();
			dirTypeMap.put(dir, type.getName());

			String[] value = type.getIncludes();
			patchTypeIncludes.put(type.getName(), Arrays.asList(value));
			allIncludes.add(dir);//for example: ['/runtime/processapps', '/runtime/adapters']
			allIncludes.addAll(Arrays.asList(value));
		}
		// wrapFile reads dirTypeMap, so that map must be complete before this loop runs, which the
		// loop above ensures.
		if(explodeModeBoth){
			String[] appDirs = conf.getAppDirs();
			appDirsMap = new HashMap<String, String>();
			for(int i=0; i<appDirs.length; i++){
				String dir = appDirs[i];
				//append "a" in order to avoid the problem of starting with a number for variable property names
				appDirsMap.put(dir, "a"+i);
				//also register the app dir in the '${type.dir}' form that wrapFile gives its files
				String wdir = wrapFile(dir + "/");
				// Example: app dir "/runtime/processapps" with a type of that id named processapps
				// gives "${processapps.dir}/"; after the trailing slash is cut, both
				// "/runtime/processapps" and "${processapps.dir}" map to "a0". genSetup matches
				// raw targets, while patch and backup paths arrive in the wrapped form.
				appDirsMap.put(wdir.substring(0, wdir.length() - 1), "a"+i);
			}
		}
	}

	/**
	 * One node of the archive tree: an inner node (taskMap set) is a directory or archive that is
	 * unzipped, and a leaf (taskMap null) is one file, dir or class that is copied or deleted.
	 */
	class PatchTask{
		String fullTargetFile;//"${tmp.dir}/unzip/2/sca.zip>/de*.class"
		String patchContent;
		String targetFile;
		PatchTask parentTask;//parent
		String shortFile;//only for dir
		boolean needUnzip = true;
		/**
		 * Overwritten each time a later target passes through this node, so a shared node keeps
		 * the last number handed out; it is read only when the script is written.
		 */
		int tmpIdx;//only for dir
		//following are available for leaf
		private Config.PatchItem name;//only for leaf
		//following are available for nonleaf, null for leaf
		Map<String, PatchTask> taskMap;//leaf or subdir
		public PatchTask(PatchTask parentTask, String targetFile) {
			//nonLeaf
			this.taskMap = new LinkedHashMap<String, PatchTask>();
			this.parentTask = parentTask;
			this.targetFile = targetFile;
		}
		private PatchTask(Config.PatchItem name, String fullTargetFile, String patchContent, String targetFile, PatchTask parentTask) {
			//leaf
			this.patchContent = patchContent;
			this.targetFile = targetFile;
			this.parentTask = parentTask;
			this.fullTargetFile = fullTargetFile;
			this.name = name;
		}
		//for example: /profilesHome/profiles>/test2>/SCA_Module_processapp1_1.0.0.000.jar>/deployed_apps.ear
		void acceptSubTask(Config.PatchItem name, String target, List<String> patchContents) {
			// Splitting on ">" gives one segment per archive level; for example,
			// "${profiles.dir}/test2>/app.jar>/de.class" yields two inner nodes and one leaf.
			acceptSubTask(name, target, target.split("\\>"), patchContents, 0);
		}
		private void acceptSubTask(Config.PatchItem name, String target, String[] dirs, List<String> patchContents, int idx) {
			PatchTask cur = this;
			// Walks down from this node, reusing or creating an inner node for each segment but
			// the last, and hangs the leaf on the last segment.
			while(idx < dirs.length){
				if(idx == dirs.length -1){
					//leaf
					PatchTask leaf = null;
					if(name.isDelete()){
						//a delete has no content to patch from
						leaf = new PatchTask(name, target, null, dirs[idx], cur);
					} else if(patchContents.size() > 1){
						//pick the content matching this leaf
						for(String patchContent : patchContents){
							// A content matches when either string contains the other; if several
							// match, the last one in the list is kept, and if none match, the null
							// check below throws.
							if(patchContent.contains(dirs[idx]) || dirs[idx].contains(patchContent)){
								leaf = new PatchTask(name, target, patchContent, dirs[idx], cur);
							}
						}
					} else {
						// With exactly one content, it is used without a match check, so a
						// non-delete item needs at least one content entry.
						leaf = new PatchTask(name, target, patchContents.get(0), dirs[idx], cur);
					}
					// The same item on the same segment under the same parent is a fatal conflict;
					// different items on one file get different keys.
					PatchTask subTask = cur.taskMap.get(name+":"+dirs[idx]);
					if(subTask != null){
						throw new RuntimeException("Fatal error, task conflicted: " + target + ", " + this.patchContent);
					}
					if(leaf == null){
						throw new RuntimeException("Fatal error, no patch content matches: " + target);
					}
					cur.taskMap.put(name+":"+dirs[idx], leaf);
				} else {
					//sub dir
					PatchTask subTask = cur.taskMap.get(dirs[idx]);
					if(subTask == null){
						subTask = new PatchTask(cur, dirs[idx]);
						// shortFile is the text after the first "/", for example "test2" from
						// "${profiles.dir}/test2" or "app.jar" from "/app.jar"; it names this
						// node's unzip folder.
						int idxf = subTask.targetFile.indexOf("/");
						if(idxf >= 0)subTask.shortFile = subTask.targetFile.substring(idxf+1, subTask.targetFile.length());
						else subTask.shortFile = subTask.targetFile;
					}
					if(idx < dirs.length - 2){
						subTask.needUnzip = true;
					}
					// Pre-increment, so numbers start at 1.
					subTask.tmpIdx = ++tmpCount;
					cur.taskMap.put(dirs[idx], subTask);
					cur = subTask;
				}
				idx++;
			}
		}
		//patchTarget   profiles>test2>SCA_Module_processapp1_1.0.0.000.ear>/deployed_.ear
		//patchDir      ${tmp.dir}/unzip/0/test2
		public void genScript(){
			// The target is the parent's patch dir plus this segment, so children of an archive
			// resolve inside the folder it was unzipped into.
			String patchTarget = getPatchTarget();
			// Only top-level nodes are wrapped. Nested nodes are already inside their ancestor's
			// block, and the property is set by the setup file only when the app exists in the
			// layout that its ex or unex suffix names.
			if(explodeModeBoth && this.parentTask == rootTask && underAppDir(patchTarget)){
				//only patch when the app is present in this layout
				pwScriptFile.println("<if>");
				pwScriptFile.println("<isset property=\""+getAppPropName(patchTarget)+"\"/>");
				pwScriptFile.println("<then>");
			}
			if(taskMap == null){
				//leaf
				comment("Patch file: "+fullTargetFile.replace(">", "")+"");

				// Class items act on the target's parent dir, using Name.class and Name$*.class
				// for nested classes; dir items handle a whole tree and other items handle one
				// file.
				if(name.isDelete()){
					if(name.isClazz()){
						deleteClass(Utils.getParent(patchTarget), name.getClazzShortName());
					} else if(name.isDir()){
						deleteDirVerbose(patchTarget);
					} else {
						deleteFile(patchTarget);
					}
				}else if(name.isClazz()){
					// The class source is the parent dir of the content path, matching the parent
					// dir of the target.
					copyClass(Utils.getParent(patchTarget), Utils.getParent("${content.home}"+this.patchContent), name.getClazzShortName());
				} else if(name.isDir()){
					copyDir(patchTarget, "${content.home}"+this.patchContent, true);
				} else {
					copy(patchTarget, "${content.home}"+this.patchContent, true);
				}
			} else {
				//sub dir
				if(needUnzip){
					comment("Unzip the container file which need to be updated: " + patchTarget);
					unzip(getPatchDir(), patchTarget);
				} 
				Iterator<String> taskKeyIt = taskMap.keySet().iterator();
				while(taskKeyIt.hasNext()){
					taskMap.get(taskKeyIt.next()).genScript();
				}
				if(needUnzip){
					comment("Zip the updated container file.");
					zip(getPatchDir(), patchTarget);
				} else {
					comment("Updated the container file directly.");
					zip(getPatchDir(), patchTarget);
				}
				deleteDir(getPatchDir());
			}
			if(explodeModeBoth && this.parentTask == rootTask && underAppDir(patchTarget)){
				pwScriptFile.println("</then>");
				pwScriptFile.println("</if>");
			}
		}
		
		//can be used only for dir
		public String getPatchDir(){
			if(parentTask == null){
				//sub dir root
				return this.targetFile;
			} else {
				return "${tmp.dir}/unzip/"+tmpIdx+"/" + shortFile;
			}
		}
		
		/**
		 * Example: the top-level node "${processapps.dir}/p1.ear" gives
		 * "${teamworks.home}${processapps.dir}/p1.ear"; the root has no parent, so it is never
		 * asked.
		 */
		public String getPatchTarget(){
			return parentTask.getPatchDir() + this.targetFile;
		}
		/**
		 * Inner nodes render as "{child, child}(target)" and leaves as their full target; a length
		 * of 1 means only "{" has been written, so no comma goes before the first child.
		 */
		public String toString(){
			if(taskMap != null) {
				StringBuilder sb = new StringBuilder();
				Iterator<PatchTask> it = taskMap.values().iterator();
				sb.append("{");
				while(it.hasNext()) {
					if(sb.length() != 1)sb.append(", ");
					PatchTask c = it.next();
					sb.append(c);
				}
				sb.append("}").append("(").append(this.targetFile).append(")");
				return sb.toString();
			} else {
				return fullTargetFile;
			}
		}
	}
	
	/**
	 * For each type, writes "<name>.dir" holding its id dir and "<name>.available", which is set
	 * when that dir exists under ${teamworks.home}; the script's ".required" conditions test these
	 * properties.
	 */
	private void genSetup() throws FileNotFoundException {
		pwSetupFile = new PrintWriter(setupFile);
		startProject(pwSetupFile);
		
		for(Map.Entry<String, String> me: dirTypeMap.entrySet()) {
			pwSetupFile.println("<property name=\""  + me.getValue() + ".dir" + "\" value=\"" + me.getKey() + "\" />");
			available(pwSetupFile, "${teamworks.home}/${" + me.getValue() + ".dir}", me.getValue() + ".available");
		}
		if(explodeModeBoth){
			Set<String> appProps = new HashSet<String>();
			// Example: target "/runtime/processapps/processapp1/1.0.0.000.ear" under app dir
			// "/runtime/processapps" gives app "/processapp1/1.0.0.000.ear" and prefix
			// "/runtime/processapps". The app is exploded, so "a0.processapp1.ex" is set when the
			// directory ${teamworks.home}/runtime/processapps/processapp1 exists.
			for(Map.Entry<Config.PatchItem, List<String>> me: targetMap.entrySet()) {
				List<String> value = me.getValue();
				for(String target : value){
					if(underAppDir(target)){
						//one availability property per app, telling whether it is exploded or archived
						String app = getApp(target);
						String prefix = target.substring(0, target.length() - app.length());
						boolean isExploded = isAppExploded(app);
						String appName = getAppName(app);
						String appProp = getAppPropName(target);
						// Set.add returns false on a repeat, so each property is written once even
						// when many targets share an app.
						if(appProps.add(appProp)){
								pwSetupFile.println("<available property=\"" + appProp + "\" type=\"" + (isExploded ? "dir" : "file") + "\" file=\"${teamworks.home}" + prefix + "/"+appName+"\"/>");
						}
					}
				}
			}
		}
		endProject(pwSetupFile);
		pwSetupFile.flush();
		pwSetupFile.close();
	}

	//app, for example, /processapp1/1.0.0.000.ear
	//app, for example: /processapp1
	private static boolean isAppExploded(String app){
		if(app.startsWith("/"))app = app.substring(1);
		int idx1 = app.indexOf(">");
		int idx2 = app.indexOf("/");
		if(idx1 >=0 && idx2 > idx1)return false;
		else if(idx2 >= 0)return true;
		return false;
	}
	//app, for example, /processapp1/1.0.0.000.ear
	//app, for example: /processapp1
	private static String getAppName(String app){
		if(app.startsWith("/"))app = app.substring(1);
		int idx1 = app.indexOf(">");
		int idx2 = app.indexOf("/");
		if(idx1 >=0 && idx2 > idx1)return app.substring(0, idx1);
		else if(idx2 >= 0)return app.substring(0, idx2);
		return app;
	}
	
	//file  /adapters/bcadapter/1.0.0">/de*.class
	private String getApp(String file){
		if(file.startsWith("${teamworks.home}")) 
			file = file.substring("${teamworks.home}".length());
		for(String dir : appDirsMap.keySet()){
			if(file.startsWith(dir))return file.substring(dir.length());
		}
		return null;
	}
	//file:  /adapters/bcadapter/1.0.0">/de*.class
	private String getAppPropName(String file){
		if(file.startsWith("${teamworks.home}")) 
			file = file.substring("${teamworks.home}".length());
		String app = null;
		String appDir = null;
		for(String dir : appDirsMap.keySet()){
			if(file.startsWith(dir)){
				app = file.substring(dir.length());
				appDir = appDirsMap.get(dir);
				break;
			}
		}
		if(app == null)return null;
		return appDir + "." + getAppName(app) + (isAppExploded(app) ? ".ex" : ".unex");
	}
	//file:  /adapters/bcadapter/1.0.0">/de*.class
	public boolean underAppDir(String file){
		if(file.startsWith("${teamworks.home}")) 
			file = file.substring("${teamworks.home}".length());
		for(String dir : appDirsMap.keySet()){
			if(file.startsWith(dir))return true;
		}
		return false;
	}
	
	//generate the whole script: setup file, then backup, restore and patch targets.
	public void genScript() throws IOException {
		genSetup();
		
		pwScriptFile = new PrintWriter(resultFile);
		startProject(pwScriptFile);
		
		Set<BackupItem> backupList = new HashSet<BackupItem>();
		
		//backup
		for(Config.PatchItem name : targetMap.keySet()){
			List<String> fileList = targetMap.get(name);
			if(fileList == null)continue;
			for(String file : fileList){
				// For "a.ear>/x.class", only "a.ear" is backed up, as a plain file that was not
				// added, because the whole archive is rewritten; only single-segment paths keep
				// the item's add and dir flags.
				String[] rfs = file.split("\\>");//remote File Set
				boolean add = false;
				boolean dir = false;
				if(rfs.length == 1){
					add = name.isAdd();
					dir = name.isDir();
				}
				if(rfs.length >= 1){
					file = rfs[0];
				}
				backupList.add(new BackupItem(wrapFile(file), dir, add));
			}
		}
		
		rootTask = new PatchTask(null, "${teamworks.home}");

		for(Config.PatchItem name : targetMap.keySet()){
			List<String> fileList = targetMap.get(name);
			if(fileList == null)continue;
			List<String> patchContents = contentMap.get(name);
			for(String file : fileList){
				// Include "/" accepts only top-level files such as "/x.txt" and does not end the
				// loop; any other include accepts a file under it and ends the loop. A file under
				// no include gets no patch step, though it stays in the backup list.
				for(String include : allIncludes){
					if(include.trim().equals("/")){
						if(file.substring(1).indexOf("/") < 0){
							//inc is /, and no child
							actualIncludes.add(include);
							rootTask.acceptSubTask(name, wrapFile(file), patchContents);
						}
					} else if(file.startsWith(include+"/")){
						actualIncludes.add(include);
						rootTask.acceptSubTask(name, wrapFile(file), patchContents);
						break;
					}
				}
			}
		}
		// A type's own id dir is written as ${name.dir}; cons collects the types whose include
		// list holds this include, and the nickname turns "/runtime/processapps" into
		// "_runtime_processapps".
		for(String include : actualIncludes){
			String dir = include;
			if(dirTypeMap.containsKey(dir)) {
				dir = "${" + dirTypeMap.get(dir) + ".dir}";
			}
			List<String> cons = new ArrayList<String>();
			for(Map.Entry<String, List<String>> me : patchTypeIncludes.entrySet()) {
				if(me.getValue().contains(include)) {
					cons.add(me.getKey());
				}
			}
			include = include.replace(" ", "").replace("/","_");
			genSubTargets(dir, cons, include, backupList, rootTask);
		}

		List<String> outdepends = new ArrayList<String>();
		// Example: type "process" with used include "/runtime/processapps" gets "backup-process"
		// depending on "backup_runtime_processapps", the name genSubTargets gave that target.
		// Types with no used include get no targets and are left out of the top-level ones.
		for(String type : patchTypes) {
			List<String> includes = patchTypeIncludes.get(type);
			List<String> depends = new ArrayList<String>();
			for(String include : includes) {
				if(actualIncludes.contains(include)) depends.add(include.replace("/","_"));
			}
			if(depends.size() > 0) {
				target("backup-" + type, "backup", depends) ;
				target("restore-" + type, "restore", depends);
				target("patch-" + type, "patch", depends);
				outdepends.add(type);
			}
		}
		// The top-level targets depend on the per-type ones, for example "backup" on
		// "backup-process"; with no used types they are written as empty targets.
		target("backup", "backup-", outdepends);
		target("restore", "restore-", outdepends);
		target("patch", "patch-", outdepends);
		
		endProject(pwScriptFile);
		pwScriptFile.flush();
		pwScriptFile.close();
	}
	
	//taskDir: /profilesHome/profiles
	private void genSubTargets(String taskDir, List<String> cons, String taskNickName, Set<BackupItem> backupList, PatchTask task){
		String taskPath = taskDir + "/";//for example: /profilesHome/profiles/
		if(taskDir.equals("/")) {
			taskPath = "/";
		}
		// "<nick>.required" is set when any listed type's ".available" property from the setup
		// file is set; with no types the empty or is false in Ant, so the three targets are
		// skipped.
		String ifcon = taskNickName + ".required";
		pwScriptFile.println("<condition property=\"" + ifcon + "\">");
		pwScriptFile.println("<or>");
		for(String con : cons) {
			pwScriptFile.println("<isset property=\"" + con + ".available\"/>");
		}
		pwScriptFile.println("</or>");
		pwScriptFile.println("</condition>");

		startTarget("backup" + taskNickName, ifcon);

		Iterator<BackupItem> bi = backupList.iterator();
		while(bi.hasNext()) {
			BackupItem pair = bi.next();
			if(pair.add) {
				continue;
			}
			String file = pair.file;//remoteFile
			//if inc /   and    not sub dir, then pass
			if(taskPath.equals("/") && file.substring(1).indexOf("/") >= 0) continue;	
			if(!file.startsWith(taskPath)) continue;
			if(explodeModeBoth && underAppDir(file)){
				pwScriptFile.println("<if>");
				pwScriptFile.println("<isset property=\"" + getAppPropName(file) + "\"/>");
				pwScriptFile.println("<then>");
			}
			// Copies from the install into ${backup.home} without overwrite, so a backup that
			// already exists from an earlier run is kept.
			if(pair.dir) {
				copyDir("${backup.home}" + file, "${teamworks.home}" + file, false);
			} else {
				copy("${backup.home}" + file, "${teamworks.home}" + file, false);
			}
			if(explodeModeBoth && underAppDir(file)){
				pwScriptFile.println("</then>");
				pwScriptFile.println("</if>");
			}
		}
		endTarget();
		
		startTarget("restore" + taskNickName, ifcon);

		bi = backupList.iterator();
		while(bi.hasNext()) {
			BackupItem pair = bi.next();
			String file = pair.file;//remoteFile
			//if inc /   and    not sub dir, then pass
			if(taskPath.equals("/") && file.substring(1).indexOf("/") >= 0) continue;	
			if(!file.startsWith(taskPath)) continue;
			if(explodeModeBoth && underAppDir(file)){
				pwScriptFile.println("<if>");
				pwScriptFile.println("<isset property=\"" + getAppPropName(file) + "\"/>");
				pwScriptFile.println("<then>");
			}
			// Paths the patch added are deleted; all others are copied back from ${backup.home}
			// with overwrite.
			if(pair.add) {
				if(pair.dir) {
					deleteDirVerbose("${teamworks.home}" + file);
				} else {
					deleteFile("${teamworks.home}" + file);
				}
			} else {
				if(pair.dir) {
					copyDir("${teamworks.home}" + file, "${backup.home}" + file, true);
				} else {
					copy("${teamworks.home}" + file, "${backup.home}" + file, true);
				}
			}
			if(explodeModeBoth && underAppDir(file)){
				pwScriptFile.println("</then>");
				pwScriptFile.println("</if>");
			}
		}
		endTarget();
		
		// Applies only when the include is literally "/language-packs" and some item has id
		// manageLanguagePacks.xml. The extra target is written here, between targets, because Ant
		// targets cannot nest; the patch target calls it at its end.
		boolean tagManageLanguagePacks = taskDir.equals("/language-packs") && includeManageLanguagePack();
		if (tagManageLanguagePacks) {
			genScriptOfManageLanguagePack(taskDir);
		}
		
		startTarget("patch" + taskNickName, ifcon);
		Iterator<String> taskKeyIt = task.taskMap.keySet().iterator();
		while(taskKeyIt.hasNext()){
			String taskKey = taskKeyIt.next();
			//leaf keys are "name:target", strip the name part
			String taskTarget = taskKey;
			if(taskKey.indexOf(":") >= 0){
				taskTarget = taskKey.substring(taskKey.indexOf(":")+1);
			}
			// Root "/" again keeps only top-level entries, using the key with the item name
			// removed.
			if(taskPath.equals("/") && taskTarget.substring(1).indexOf("/") >= 0) {
				continue;
			}
			if(!taskTarget.startsWith(taskPath))continue;
			
			PatchTask ctask = task.taskMap.get(taskKey);
			// A leaf is patched in place under ${teamworks.home}, so no temporary folder is
			// needed.
			if(ctask.taskMap == null){//current task is a leaf.
				ctask.genScript();
			} else {
				//Create the temporary directory, then execute, delete to save space.
				mkdir("${tmp.dir}/unzip");
				ctask.genScript();
				deleteDir("${tmp.dir}/unzip");
			}
			println();
		}
		
		if (tagManageLanguagePacks) {
			pwScriptFile.println("<antcall target=\"install_manageLanguagePacks\"/>");
		}
		
		endTarget();
	}
	
	/**
	 * The text goes into the XML comment without escaping.
	 */
	private void comment(String comment){
		pwScriptFile.println("<!-- " + comment + "-->");
	}
	private void deleteDir(String dir){
		pwScriptFile.println("<delete dir=\"" + dir + "\"/>");
	}
	/**
	 * The pattern covers the class file and its nested classes, for example Foo.class and
	 * Foo$Bar.class.
	 */
	private void deleteClass(String dir, String className){
		String includes = className + ".class," + className + "$*.class";
		pwScriptFile.println("<delete verbose=\"true\">");
		pwScriptFile.println("<fileset dir=\"" + dir + "\" includes=\"" + includes + "\"/>");
		pwScriptFile.println("</delete>");
	}
	private void deleteDirVerbose(String dir){
		pwScriptFile.println("<delete dir=\"" + dir + "\" verbose=\"true\" deleteonexit=\"true\"/>");
	}
	private void deleteFile(String file){
		pwScriptFile.println("<delete file=\"" + file + "\" verbose=\"true\" deleteonexit=\"true\"/>");
	}
	private void mkdir(String dir){
		pwScriptFile.println("<mkdir dir=\"" + dir + "\"/>");
	}
	private void available(PrintWriter pw, String dir, String prop) {
		pw.println("<available file=\"" + dir + "\" type=\"dir\" property=\"" + prop + "\" />");
	}
	private void target(String name, String dependsPrefix, List<String> depends) {
		StringBuilder sb = new StringBuilder();
		name = name.replace(" ", "");
		for(String de : depends) {
			if(sb.length() != 0) sb.append(", ");
			de = de.replace(" ", "");
			sb.append(dependsPrefix + de);
		}
		if(sb.length() == 0) {
			pwScriptFile.println("<target name=\"" + name + "\"/>");
		} else {
			pwScriptFile.println("<target name=\"" + name + "\" depends=\"" + sb + "\"/>");
		}
		pwScriptFile.println();
	}
	private void startTarget(String name){
		pwScriptFile.println("<target name=\"" + name + "\">");
	}
	private void startTarget(String name, String con){
		pwScriptFile.println("<target name=\"" + name + "\" if=\"" + con + "\">");
	}
	private void endTarget(){
		pwScriptFile.println("</target>");
		pwScriptFile.println();
	}
	/**
	 * The destination comes first. With overwrite false, the copy runs only when the destination
	 * is missing, tested through a property name used nowhere else.
	 */
	private void copy(String tofile, String file, boolean overwrite){
		if(overwrite)
			pwScriptFile.println("<copy tofile=\"" + tofile + "\" preservelastmodified=\"true\" file=\"" + file + "\" overwrite=\"true\" verbose=\"true\"/>");
		else {
			//copy only when the target does not exist yet
			String prop = "a"+acount+".exists";
			acount++;
			pwScriptFile.println("<available file=\"" + tofile + "\" property=\"" + prop + "\"/>");
			pwScriptFile.println("<if>");
			pwScriptFile.println("<not><isset property=\"" + prop + "\"/></not>");
			pwScriptFile.println("<then>");
			pwScriptFile.println("<copy tofile=\"" + tofile + "\" preservelastmodified=\"true\" overwrite=\"true\" file=\"" + file + "\" verbose=\"true\"/>");
			pwScriptFile.println("</then>");
			pwScriptFile.println("</if>");
		}
	}
	private void copyClass(String toDir, String dir, String className){
		String includes = className + ".class," + className + "$*.class";
		pwScriptFile.println("<copy todir=\"" + toDir + "\" preservelastmodified=\"true\" overwrite=\"true\" verbose=\"true\">");
		pwScriptFile.println("<fileset dir=\"" + dir + "\" includes=\"" + includes + "\"/>");
		pwScriptFile.println("</copy>");
	}
	/**
	 * Both branches share the fileset and the closing copy tag; only the guarded branch opens the
	 * if block, so only it closes one.
	 */
	private void copyDir(String toDir, String dir, boolean overwrite){
		if(overwrite)
			pwScriptFile.println("<copy todir=\"" + toDir + "\" preservelastmodified=\"true\" overwrite=\"true\" verbose=\"true\">");
		else {
			//copy only when the target does not exist yet
			String prop = "a"+acount+".exists";
			acount++;
			pwScriptFile.println("<available file=\"" + toDir + "\" property=\"" + prop + "\"/>");
			pwScriptFile.println("<if>");
			pwScriptFile.println("<not><isset property=\"" + prop + "\"/></not>");
			pwScriptFile.println("<then>");
			pwScriptFile.println("<copy todir=\"" + toDir + "\" preservelastmodified=\"true\" overwrite=\"true\" verbose=\"true\">");
		}
		pwScriptFile.println("<fileset dir=\"" + dir + "\"/>");
		pwScriptFile.println("</copy>");
		if(!overwrite) {
			pwScriptFile.println("</then>");
			pwScriptFile.println("</if>");
		}
	}
	private void unzip(String dest, String src){
		pwScriptFile.println("<unzip dest=\"" + dest + "\" src=\"" + src + "\" overwrite=\"true\"/>");
	}
	private void zip(String basedir, String destfile){
		// With update set to false, Ant rebuilds the archive from the folder instead of merging
		// into the existing one.
		pwScriptFile.println("<zip basedir=\"" + basedir + "\" destfile=\"" + destfile + "\" update=\"false\"/>");
	}
	private void println(){
		pwScriptFile.println();
	}
	private void startProject(PrintWriter pw){
		pw.println("<?xml version=\"1.0\"?>");
		pw.println("<project>");
	}
	private void endProject(PrintWriter pw){
		pw.println("</project>");
	}
	/**
	 * Marks which ASCII characters replaceSpecial4Reg escapes; characters at or above 128 are
	 * never marked.
	 */
	private static boolean[] SPECIAL_CHAR_ARRAY = new boolean[128];
	private static String SPECIAL_CHARS = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
	static {
		for(int i=0; i<SPECIAL_CHARS.length(); i++) {
			SPECIAL_CHAR_ARRAY[SPECIAL_CHARS.charAt(i)] = true;
		}
	}
	/**
	 * Puts a backslash before each ASCII punctuation mark, so the text is literal both as a regex
	 * and as a replacement, where "$" would otherwise start a group reference; "${x.dir}" becomes
	 * "\$\{x\.dir\}".
	 */
	private String replaceSpecial4Reg(String in) {
		if(in == null) return null;
		StringBuilder sb = new StringBuilder();
		int t = in.length();
		for(int i=0; i<t; i++) {
			char c = in.charAt(i);
			if(c < 128 && c >=0 && SPECIAL_CHAR_ARRAY[c]) {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}
	/**
	 * Replaces a leading type dir with "${name.dir}", so "/runtime/processapps/p1.ear" becomes
	 * "${processapps.dir}/p1.ear"; the match on dir plus "/" keeps "/runtime/processapps2" from
	 * matching. A path with a single slash, or one under no type dir, is returned unchanged.
	 */
	private String wrapFile(String file) {
		for(String dir : dirTypeMap.keySet()) {
			if(file.substring(1).indexOf("/") < 0) {
				return file;
			}
			if(file.startsWith(dir + "/")) {
				file = file.replaceFirst(replaceSpecial4Reg(dir), replaceSpecial4Reg("${" + dirTypeMap.get(dir) + ".dir}"));
				return file;
			}
		}
		return file;
	}
	
	/**
	 * True when any patch item has the id manageLanguagePacks.xml.
	 */
	private boolean includeManageLanguagePack() {
		for (Map.Entry<Config.PatchItem, List<String>> item : targetMap.entrySet()) {
			Config.PatchItem patch = item.getKey();
			if (patch.getId().equals("manageLanguagePacks.xml")) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Uses the first target of the matching item as the antfile path under ${teamworks.home}. It
	 * loads install.properties and runs install-language-packs in the language-packs dir, and
	 * because inheritall is false it passes only language.packs.
	 */
	private void genScriptOfManageLanguagePack(String dir) {
		String file = null;
		for (Map.Entry<Config.PatchItem, List<String>> item : targetMap.entrySet()) {
			Config.PatchItem patch = item.getKey();
			List<String> value = item.getValue();
			if (patch.getId().equals("manageLanguagePacks.xml")) {
				file = value.get(0);
				break;
			}
		}
		
		startTarget("install_manageLanguagePacks");
		pwScriptFile.println("<property file=\"${teamworks.home}/install/install.properties\" />");
		pwScriptFile.println("<ant antfile=\"${teamworks.home}" + file + "\" dir=\"${teamworks.home}/language-packs/\" target=\"install-language-packs\" inheritall=\"false\">");
		pwScriptFile.println("<property name=\"language.packs\" value=\"${language.packs}\"/>");
		pwScriptFile.println("</ant>");
		endTarget();
	}

	/**
	 * Entry main.
	 * 
	 * @param args <configDir>
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		// Reads only args[0], which serves as both the config dir and the output dir, so the
		// generated XML files are written next to the config.
		if(args == null || args.length < 1) {
			System.out.println("Arg required, we need two args: <configDir>!");
			System.exit(1);
		}
		
		String confDir = args[0];
		ScriptGenerator sg = new ScriptGenerator(confDir, new Config(confDir, null));
		sg.genScript();
	}
}
