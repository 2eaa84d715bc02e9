/*
 * Tests Utils' text and path rules: a properties loader that joins continued lines and merges
 * repeated keys, container lookup for nested-archive paths, archive selection by extension and
 * exclusion marker, and file-name filtering. Each test writes its input with TestFiles.write into
 * a new file from the TemporaryFolder rule, so tests share no files and JUnit removes them
 * afterwards.
 */
package com.ibm.wle.pkgtools;

import static com.ibm.wle.pkgtools.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void formattedPropertiesJoinContinuationsAndRepeatedKeys() throws Exception {
		// Key a is expected as x,y,z: the two continued lines and the blank line between them join
		// into x,y, and the later a=z is appended after a comma.
		Properties props = Utils.loadFormattedProperties(write(tmp.newFile(), "a= \\", "x, \\", "", "y",
				"b=1=2", "c=p", "a=z", "c=q"));

		assertEquals("x,y,z", props.getProperty("a"));
		// Only the first '=' splits key from value, so b keeps 1=2.
		assertEquals("1=2", props.getProperty("b"));
		// Repeated keys join in file order, p then q.
		assertEquals("p,q", props.getProperty("c"));
	}

	@Test
	public void formattedPropertiesWithNoEntry() throws Exception {
		// A file of blank or whitespace lines gives no entries, and a line with no '=' such as
		// stray is skipped without failing the load.
		assertTrue(Utils.loadFormattedProperties(write(tmp.newFile(), "", " ")).isEmpty());
		assertEquals("{a=x}", Utils.loadFormattedProperties(write(tmp.newFile(), "stray", "a=x")).toString());
	}

	@Test
	public void archivePaths() {
		// The container is everything before the last '>', the innermost archive that holds the
		// class.
		assertEquals("/a.ear>/lib/b.jar", Utils.getContainer("/a.ear>/lib/b.jar>/c/D.class"));
		// With no '>' there is no container, so null.
		assertNull(Utils.getContainer("/lib/D.class"));

		Set<String> types = new HashSet<String>(Arrays.asList("jar", "war"));
		// The extension match ignores case (A.JAR against jar), a name holding the marker is
		// rejected despite a listed extension, and an unlisted extension is rejected.
		assertTrue(Utils.includeZipFile("A.JAR", types, ".nopatch."));
		assertFalse(Utils.includeZipFile("a.nopatch.jar", types, ".nopatch."));
		assertFalse(Utils.includeZipFile("a.ear", types, ".nopatch."));
	}

	@Test
	public void fileNames() {
		// Expected true for a name with an extension, false for a name starting with a dot and for
		// a path ending in '/'.
		assertTrue(Utils.isFile("a/b.txt"));
		assertFalse(Utils.isFile("a/.project"));
		assertFalse(Utils.isFile("a/bin/"));

		// Names containing any exclusion string are dropped: package-info directly and FooTest
		// through Test., so only a/Foo.class remains.
		assertEquals(Collections.singletonList("a/Foo.class"), Utils.filterExclusionFiles(
				new String[] { "a/package-info.class", "a/Foo.class", "b/FooTest.class" },
				new String[] { "package-info", "Test." }));
	}
}
