/*
 * Checks the two tools that read a git name-status listing: GitDiffResultParser prints bare file
 * names grouped by status, and GitDiffResultAnalyzer splits diff.result into the class list and
 * the pending list that later steps read.
 */
package com.ibm.wle.pkgtools;

import static com.ibm.wle.pkgtools.TestFiles.read;
import static com.ibm.wle.pkgtools.TestFiles.run;
import static com.ibm.wle.pkgtools.TestFiles.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GitDiffTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void parserPrintsBareNamesByStatus() throws Exception {
		// The rename line R100 carries two paths and is missing from the output, so only A, M and
		// D are reported, in the order added, modified, deleted, and each with its file name only.
		File listing = write(tmp.newFile(), "M\tsrc/a/Foo.java", "A\tsrc/a/New.java", "A\tNew.txt",
				"D\tweb/old.html", "R100\tsrc/a/X.java\tsrc/a/Y.java");

		String out = run(GitDiffResultParser.class, listing.getPath());

		assertEquals("added: New.java, New.txt\nmodified: Foo.java\ndeleted: old.html\n", out);
	}

	@Test
	public void analyzerSplitsJavaChangesFromOthers() throws Exception {
		File conf = TestFiles.conf(tmp.getRoot(), "85.patch.types=common");
		// .java paths become .class, with '+' for added and '-' for deleted, and other files go to
		// the pending list with the same marks; the line with spaces instead of a tab is still
		// read, and status X is dropped.
		write(new File(conf, "diff.result"), "M\tsrc/a/Foo.java", "A\tsrc/a/New.java", "D\tsrc/a/Old.java",
				"M\tweb/index.html", "A  web/new.html", "D\tweb/old.html", "X\tsrc/a/Other.java");

		run(GitDiffResultAnalyzer.class, conf.getPath(), conf.getPath());

		assertEquals("src/a/Foo.class\n+src/a/New.class\n-src/a/Old.class\n",
				read(new File(conf, "diff.analyze.result")));
		assertEquals("web/index.html\n+web/new.html\n-web/old.html\n", read(new File(conf, "diff.analyze.pending")));
	}
}
