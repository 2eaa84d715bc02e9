/*
 * Copies every source path listed in the config, except delete items, from the deploy directory
 * into the target directory, and records an "item=targetPath" line for each path in the content
 * config file. A path can reach into nested archives through ">" separators. Its first segment is
 * a file under the deploy directory, each middle segment is an entry extracted to a ".tmp" file in
 * the temp directory that becomes the next archive, and the last segment is the content to copy.
 * Directory, class and plain-file items each take their own branch, and the temp directory is
 * deleted at the end even when the run fails.
 */
package com.ibm.wle.pkgtools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

public class FetchContent {
    /**
     * Holds the characters backslash, slash, colon, asterisk, question mark, double quote,
     * less-than, greater-than and pipe, already escaped for regex use; matchClassFiles places them
     * in a negated character class so inner-class suffixes cannot contain them.
     */
    public static String SPECIAL_CHARS = "\\\\\\/\\:\\*\\?\\\"\\<\\>\\|";

    public static void main(String[] args) throws IOException {

	if (args == null || args.length < 4) {
	    System.out.println("Arg required, we need four args: <configFile>, <deployDir>, <targetDir> and <tmpDir>!");
	    System.exit(1);
	}

	String confDir = args[0];
	String deployDir = args[1];
	String targetDir = args[2];
	String tmpDir = args[3];

	Config conf = new Config(confDir, null);

	PrintWriter pw = null;
	ZipFile zip = null;
	File tmp = new File(tmpDir);
	try {
	    pw = new PrintWriter(conf.getContentConfigFile());
	    File content = new File(targetDir);

	    Map<Config.PatchItem, List<String>> source = conf.getSourceConfig();

	    for (Config.PatchItem patchItem : source.keySet()) {
		if (patchItem.isDelete()) {
		    continue;
		}

		List<String> srcFiles = source.get(patchItem);
		for (String srcFile : srcFiles) {

		    // Windows separators become "/" so the path can be split and compared with zip entry
		    // names, which use "/".
		    srcFile = srcFile.replace("\\", "/");
		    // The archive chain becomes directories in the target, e.g.
		    // "/a.ear>/lib/b.jar>/x.class" becomes "/a.ear/lib/b.jar/x.class".
		    String targetFile = srcFile.replace(">", "");

		    // replace removes every "/.." in the path, not just the leading one, e.g. "/../x/y"
		    // becomes "/x/y".
		    if (targetFile.startsWith("/..")) targetFile = targetFile.replace("/..", "");
		    
		    // For "/a.ear>/lib/b.jar>/x.class" this gives ["/a.ear", "/lib/b.jar", "/x.class"];
		    // each segment keeps its leading slash, which is why it is stripped with substring(1)
		    // before matching entry names.
		    String[] zips = srcFile.split("\\>");
		    String contentFile = zips[zips.length - 1];

		    if (zips.length > 1) {
			// need to unzip:
			File zipf = new File(deployDir, zips[0]);
			for (int j = 1; j < zips.length; j++) {
			    // Each pass opens the archive currently held in zipf; the finally block also
			    // closes zip in case an exception leaves it open.
			    zip = new ZipFile(zipf);
			    File tf = null;

			    if (j == zips.length - 1) {// target
				if (patchItem.isDir()) {
				    tf = Utils.makeDir(content, targetFile);

				    Enumeration<? extends ZipEntry> ens = zip.entries();
				    ZipEntry zen = null;
				    while (ens.hasMoreElements()) {
					zen = ens.nextElement();
					// Directory entries are skipped, and files are selected by prefix against the
					// segment without its leading slash.
					if (!zen.isDirectory() && zen.getName().startsWith(contentFile.substring(1))) {
					    // Strips the directory prefix; for contentFile "/res/" and entry
					    // "res/a/b.txt", cfn is "a/b.txt", which a non-recursive item skips
					    // because it contains "/".
					    String cfn = zen.getName().substring(contentFile.length() - 1);
					    if (!patchItem.isRecursive() && cfn.contains("/"))
						continue;

					    File ttf = Utils.makeFile(tf, cfn);
					    Utils.saveZipEntry(zip, zen, ttf);
					    System.out.println(ttf);
					}
				    }
				} else if (patchItem.isClazz()) {
				    // Class files go into the target's parent directory under their bare file
				    // names.
				    String parent = Utils.getParent(targetFile);
				    tf = Utils.makeDir(content, parent);

				    Enumeration<? extends ZipEntry> ens = zip.entries();
				    while (ens.hasMoreElements()) {
					ZipEntry en = ens.nextElement();
					String enName = en.getName();
					if (matchClassFiles(enName, contentFile.substring(1))) {
					    File ttf = Utils.makeFile(tf, Utils.getFileName(enName));
					    Utils.saveZipEntry(zip, en, ttf);
					    System.out.println(ttf);
					}
				    }
				} else {
				    tf = Utils.makeFile(content, targetFile);
				    // The entry name is the segment without its leading slash.
				    ZipEntry zen = zip.getEntry(zips[j].substring(1, zips[j].length()));
				    Utils.saveZipEntry(zip, zen, tf);
				    System.out.println(tf);
				}
			    } else {
				// An intermediate archive is extracted under the temp dir, e.g. "/lib/b.jar"
				// becomes "lib/b.jar.tmp" there.
				tf = Utils.makeFile(tmp, zips[j] + ".tmp");
				ZipEntry zen = zip.getEntry(zips[j].substring(1, zips[j].length()));
				Utils.saveZipEntry(zip, zen, tf);
				// The extracted file becomes the archive that the next pass opens.
				zipf = tf;
			    }

			    zip.close();
			}

		    } else {
			// not zip
			File src = new File(deployDir, zips[zips.length - 1]);

			// With no ">" in the path, src and target use the same relative path, under the deploy
			// and target directories.
			File target = new File(content, targetFile);
			if (patchItem.isDir()) {
			    if (patchItem.isRecursive()) {
				FileUtils.copyDirectory(src, target);
				System.out.println(target);
			    } else {
				// A non-recursive copy takes only the plain files directly inside src;
				// subdirectories are ignored.
				File[] subs = src.listFiles();
				for (File sub : subs) {
				    if (sub.isFile()) {
					File tsub = new File(target, sub.getName());
					FileUtils.copyFile(sub, tsub);
					System.out.println(tsub);
				    }
				}
			    }
			} else if (patchItem.isClazz()) {
			    String clazzFileName = Utils.getFileName(targetFile);
			    File parent = new File(content, Utils.getParent(targetFile));
			    // Scans the source file's own directory so that the inner-class files next to it
			    // are copied too.
			    File[] subs = src.getParentFile().listFiles();
			    for (File sub : subs) {
				String fname = sub.getName();
				if (matchClassFiles(fname, clazzFileName)) {
				    File tsub = new File(parent, fname);
				    FileUtils.copyFile(sub, tsub);
				    System.out.println(tsub);
				}
			    }
			} else {
			    FileUtils.copyFile(src, target);
			    System.out.println(target);
			}

		    }

		    // write config
		    pw.println(patchItem + "=" + targetFile);
		}
	    }

	    pw.flush();

	} finally {
	    if (pw != null) {
		pw.close();
	    }
	    // the archive open when a fetch failed
	    Utils.close(zip);

	    // Removes all intermediate archives extracted during the run.
	    FileUtils.deleteDirectory(tmp);
	}
    }

    /**
     * For "com/x/Foo.class" the pattern accepts "com/x/Foo.class" and "com/x/Foo$Bar$1.class" but
     * not "com/x/FooBar.class"; String.matches needs the whole name to match.
     */
    private static boolean matchClassFiles(String name, String classFileName) {
	// matches the class file itself and its inner classes (Name$Inner.class)
	String className = classFileName.substring(0, classFileName.length() - ".class".length());
	return name.matches("(^|\\/)" + className + "(\\$[^" + SPECIAL_CHARS + "]*)*\\.class$");

    }
}
