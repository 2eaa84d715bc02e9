/*
 * Checks how Config reads a config directory built by TestFiles.conf: which patch version and
 * patch types it picks, how it maps app paths between their exploded and archived forms, how it
 * merges the find list, and how it expands target entries. Each test writes properties into a
 * temporary folder, builds a Config from that folder's path and asserts on its getters.
 */
package com.ibm.wle.pkgtools;

import static com.ibm.wle.pkgtools.TestFiles.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void patchVersionIsTheLongestPrefixWithPatchTypesAndStaticsWin() throws Exception {
		// The conf statics have keys for 8 and 85, so the longest prefix of release 857 that has
		// patch types is 85, which gives type b.
		File conf = TestFiles.conf(tmp.newFolder(), "hotfix.release=8.5.7", "8.patch.types=a", "85.patch.types=b");
		File base = tmp.newFolder();
		write(new File(base, "static.properties"), "hotfix.release=8.5.7", "85.patch.types=b", "857.patch.types=c");

		Config fromConf = new Config(conf.getPath(), null);
		assertEquals("8.5.7", fromConf.getHotfixRelease());
		assertEquals("85", fromConf.getPatchVersion());
		assertArrayEquals(new String[] { "b" }, fromConf.getPatchTypes());

		// With a base directory its static.properties is used instead of the conf statics, and
		// because it has 857.patch.types the full 857 wins, with type c.
		Config fromBase = new Config(conf.getPath(), base.getPath());
		assertEquals("857", fromBase.getPatchVersion());
		assertArrayEquals(new String[] { "c" }, fromBase.getPatchTypes());
	}

	@Test
	public void otherFormOfAppPatch() throws Exception {
		Config conf = new Config(TestFiles.conf(tmp.getRoot(), "85.patch.types=a", "85.app.dirs=/apps").getPath(), null);

		// The mapping goes both ways: foo.war> loses the '>' marker, a bare foo gains .war and the
		// marker, and an exploded foo.ear keeps its suffix and gains the marker.
		assertEquals("/apps/foo.war/x/A.class", conf.getOtherFormOfAppPatch("/apps/foo.war>/x/A.class"));
		assertEquals("/apps/foo.war>/x/A.class", conf.getOtherFormOfAppPatch("/apps/foo/x/A.class"));
		assertEquals("/apps/foo.ear>/x/A.class", conf.getOtherFormOfAppPatch("/apps/foo.ear/x/A.class"));
	}

	@Test
	public void findFilesAreStaticsThenTheAnalyzeResultWithoutRepeats() throws Exception {
		File dir = TestFiles.conf(tmp.getRoot(), "85.patch.types=a", "85.find.statics=version.txt,b/B.class");
		// The analyze result holds a blank line and repeats a/A.class, and b/B.class already comes
		// from find.statics; the result lists the statics first and then the result lines in
		// order, skipping blanks and repeats and keeping the '-' as part of the name.
		write(new File(dir, "diff.analyze.result"), "a/A.class", "", "b/B.class", "-c/C.class", "a/A.class");

		String[] files = new Config(dir.getPath(), null).getFindFiles();

		assertEquals(Arrays.asList("version.txt", "b/B.class", "a/A.class", "-c/C.class"), Arrays.asList(files));
	}

	@Test
	public void targetConfigInExplodeModeBothListsTheOtherFormFirst() throws Exception {
		File dir = TestFiles.conf(tmp.getRoot(), "85.patch.types=a", "85.app.dirs=/apps", "85.explode.mode=both");
		// The backslash-continued value gives Foo.class two paths; with explode.mode=both the
		// exploded form of the /apps path is put before it, while /lib/a.jar> lies outside the app
		// dir and stays single.
		write(new File(dir, "target.properties"), "Foo.class= \\", "/apps/shop.war>/WEB-INF/Foo.class, \\",
				"/lib/a.jar>/Foo.class");

		Config conf = new Config(dir.getPath(), null);

		assertEquals(Arrays.asList("/apps/shop.war/WEB-INF/Foo.class", "/apps/shop.war>/WEB-INF/Foo.class",
				"/lib/a.jar>/Foo.class"), conf.getTargetConfig().get(new Config.PatchItem("Foo.class")));
	}
}
