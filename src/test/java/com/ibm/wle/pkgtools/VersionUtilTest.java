/*
 * Tests VersionUtil's handling of the APAR list kept in brackets on the first line of version.txt:
 * reading it, joining lists with ';' or ',', and rewriting the bracket in place. Each test builds
 * version.txt in the TemporaryFolder root and passes either that root's path or the file itself.
 */
package com.ibm.wle.pkgtools;

import static com.ibm.wle.pkgtools.TestFiles.read;
import static com.ibm.wle.pkgtools.TestFiles.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VersionUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aparListOfAVersionLine() throws Exception {
		// Only the first line's bracket is read; the empty item between the commas is expected to
		// vanish, ';' does not split, so JR2;JR3 stays one entry, and JR9 on the second line is
		// ignored.
		write(new File(tmp.getRoot(), "version.txt"), "8.5.0.0 (JR1,,JR2;JR3) build 1", "8.5.0.1 (JR9)");

		assertEquals(Arrays.asList("JR1", "JR2;JR3"), VersionUtil.getAparList(tmp.getRoot().getPath()));
	}

	@Test
	public void cumulativeAndPlainDelimiting() {
		// Cumulative APARs join with ';'.
		assertEquals("JR1;JR2", VersionUtil.delimitCumulativeApars(Arrays.asList("JR1", "JR2")));
		// Plain joining uses ',' and leaves the ';' inside an entry as it is.
		assertEquals("JR0,JR1;JR2", VersionUtil.delimitApars(Arrays.asList("JR0", "JR1;JR2")));
		// An empty list gives an empty string.
		assertEquals("", VersionUtil.delimitCumulativeApars(new ArrayList<String>()));
	}

	@Test
	public void writeAparsReplacesTheBracketedPartOfTheFirstLine() throws Exception {
		File version = write(new File(tmp.getRoot(), "version.txt"), "8.5.0.0 (JR1) build 1", "more");

		VersionUtil.writeAparsToVersion(tmp.getRoot().getPath(), "JR7;JR8");

		// Only the bracket's content changes; the rest of the first line stays, the second line is
		// dropped and the file ends in a newline.
		assertEquals("8.5.0.0 (JR7;JR8) build 1\n", read(version));

		write(version, "8.5.0.0 ()");
		// The overload taking the File fills an empty bracket as well.
		VersionUtil.writeAparsToVersion(version, "JR7");
		assertEquals("8.5.0.0 (JR7)\n", read(version));

		write(version, "8.5.0.0 (0)");
		// Bracket content that is not an APAR id, here 0, is replaced too.
		VersionUtil.writeAparsToVersion(version, "JR7");
		assertEquals("8.5.0.0 (JR7)\n", read(version));
	}
}
