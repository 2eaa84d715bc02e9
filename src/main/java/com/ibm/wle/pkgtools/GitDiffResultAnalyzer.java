/*
 * Sorts a git name-status listing into two files. Java sources, renamed to their .class paths, go
 * to the result file, and every other path goes to the pending file. Each written line is prefixed
 * "+" for added, "-" for deleted, and nothing for modified.
 */
package com.ibm.wle.pkgtools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GitDiffResultAnalyzer {
    /**
     * Accepts only a status letter M, A or D, whitespace, then a path; lines of any other form are
     * silently skipped.
     */
    private static Pattern p = Pattern.compile("^(M|A|D)\\s+(.+)$");

    public static void analyze(File diff, File result, File pending) throws IOException {
	BufferedReader br = null;
	PrintWriter re = null;
	PrintWriter pe = null;
	try {
	    re = new PrintWriter(new FileWriter(result));
	    pe = new PrintWriter(new FileWriter(pending));
	    br = new BufferedReader(new FileReader(diff));

	    String l = null;
	    while ((l = br.readLine()) != null) {
		Matcher m = p.matcher(l.trim());
		if (m.find()) {
		    String type = m.group(1);
		    String file = m.group(2);

		    if (file.endsWith(".java")) {
			// The path prefix is kept, e.g. "src/a/B.java" becomes "src/a/B.class".
			file = file.substring(0, file.length() - 5) + ".class";
			if (type.equals("M")) { // modified
			    re.println(file);
			}
			if (type.equals("A")) { // add
			    re.println("+" + file);
			}
			if (type.equals("D")) {
			    re.println("-" + file); // deleted
			}
		    } else {
			// pending
			if (type.equals("M")) { // modified
			    pe.println(file);
			}
			if (type.equals("A")) { // add
			    pe.println("+" + file);
			}
			if (type.equals("D")) {
			    pe.println("-" + file); // deleted
			}
		    }
		}
	    }
	    System.out.println("File need to be found is listed in: " + result);
	    System.out.println("File need to be decided hot to patch is listed in: " + pending);

	} finally {
	    // All three are closed in the finally block, even when opening a later one failed.
	    Utils.close(re);
	    Utils.close(pe);
	    Utils.close(br);
	}

    }

    public static void main(String[] args) throws IOException {

	if (args == null || args.length < 2) {
	    System.out.println("Arg required, we need two args: <baseDir> <configFile>");
	    System.exit(1);
	}

	String baseDir = args[0];
	String confDir = args[1];
	// The diff input and both outputs are resolved against the config directory.
	Config conf = new Config(confDir, baseDir);

	analyze(new File(conf.getConfDir(), conf.getDiffResult()),
		new File(conf.getConfDir(), conf.getDiffAnalyzeResult()),
		new File(conf.getConfDir(), conf.getDiffAnalyzePending()));

    }

}
