/*
 * Runs ScriptGenerator on a target config and a content config and checks fragments of the two Ant
 * files it writes, install_setup.xml and auto_patch.xml. generate writes the statics,
 * target.properties and content.properties into one temporary folder and returns both files
 * joined, so assertHas can find a fragment in either. The tests cover archive patching, deletions,
 * restore targets, directory backup, apps that may be installed exploded or archived, and the
 * follow-up target for language packs.
 */
package com.ibm.wle.pkgtools;

import static com.ibm.wle.pkgtools.TestFiles.read;
import static com.ibm.wle.pkgtools.TestFiles.run;
import static com.ibm.wle.pkgtools.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptGeneratorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Returns install_setup.xml followed by auto_patch.xml.
	 */
	private String generate(String[] target, String[] content, String... staticLines) throws Exception {
		File conf = TestFiles.conf(tmp.getRoot(), staticLines);
		write(new File(conf, "target.properties"), target);
		write(new File(conf, "content.properties"), content);
		run(ScriptGenerator.class, conf.getPath());
		return read(new File(conf, "install_setup.xml")) + read(new File(conf, "auto_patch.xml"));
	}

	private static void assertHas(String xml, String part) {
		// The fragment goes into the failure message, because contains alone does not say what was
		// missing.
		assertTrue("missing: " + part, xml.contains(part));
	}

	@Test
	public void patchesAJarOnceAndDeletesItemsAndPlainFiles() throws Exception {
		// Foo.class and Old.class live in the same a.jar, under /lib, the id of the common type,
		// so its paths are written relative to ${common.dir}.
		String xml = generate(new String[] { "Foo.class= \\", "/lib/a.jar>/com/acme/Foo.class", "", "-Old.class= \\",
				"/lib/a.jar>/com/acme/Old.class", "", "-old.html= \\", "/web/old.html", "", "images/= \\", "/web/images/" },
				new String[] { "Foo.class=/lib/a.jar/com/acme/Foo.class", "images/=/web/images/" },
				"85.patch.types=common", "85.common.id=/lib", "85.common.includes=/lib,/web");

		assertHas(xml, "<property name=\"common.dir\" value=\"/lib\" />");
		// Splitting on "<unzip " gives two pieces for one occurrence, so the jar is unzipped only
		// once for both its added and its deleted class.
		assertEquals(2, xml.split("<unzip ").length);
		assertHas(xml, "<unzip dest=\"${tmp.dir}/unzip/2/a.jar\" src=\"${teamworks.home}${common.dir}/a.jar\"");
		// The includes pattern Foo$*.class takes the inner classes along with the class; the
		// delete below removes Old and its inner classes the same way.
		assertHas(xml, "<copy todir=\"${tmp.dir}/unzip/2/a.jar/com/acme\" preservelastmodified=\"true\" overwrite=\"true\" "
				+ "verbose=\"true\">\n<fileset dir=\"${content.home}/lib/a.jar/com/acme\" includes=\"Foo.class,Foo$*.class\"/>");
		assertHas(xml, "<delete verbose=\"true\">\n<fileset dir=\"${tmp.dir}/unzip/2/a.jar/com/acme\" "
				+ "includes=\"Old.class,Old$*.class\"/>");
		assertHas(xml, "<zip basedir=\"${tmp.dir}/unzip/2/a.jar\" destfile=\"${teamworks.home}${common.dir}/a.jar\"");
		// A plain file outside any archive is deleted directly, with no unzip step.
		assertHas(xml, "<delete file=\"${teamworks.home}/web/old.html\" verbose=\"true\" deleteonexit=\"true\"/>");
		// Each include directory gets its own restore target, guarded by a _<dir>.required
		// property, that copies the files back from the backup home.
		assertHas(xml, "<target name=\"restore_lib\" if=\"_lib.required\">\n<copy tofile=\"${teamworks.home}${common.dir}/a.jar\" "
				+ "preservelastmodified=\"true\" file=\"${backup.home}${common.dir}/a.jar\"");
		assertHas(xml, "<target name=\"restore_web\" if=\"_web.required\">\n<copy tofile=\"${teamworks.home}/web/old.html\" "
				+ "preservelastmodified=\"true\" file=\"${backup.home}/web/old.html\"");
		// The patch target depends on one patch-<type> target for each patch type.
		assertHas(xml, "<target name=\"patch\" depends=\"patch-common\"/>");
		// a second backup run keeps the first backup of a dir
		assertHas(xml, "/></not>\n<then>\n<copy todir=\"${backup.home}/web/images/\"");
	}

	@Test
	public void explodeModeBothGuardsEachFormOfAnApp() throws Exception {
		// In both mode the app may be installed either way, so available probes it: as a directory
		// sets a0.shop.war.ex, as a file a0.shop.war.unex.
		String xml = generate(new String[] { "Bar.class= \\", "/pc/apps/shop.war>/WEB-INF/classes/Bar.class" },
				new String[] { "Bar.class=/pc/apps/shop.war/WEB-INF/classes/Bar.class" },
				"85.patch.types=pc", "85.pc.id=/pc", "85.pc.includes=/pc", "85.app.dirs=/pc/apps", "85.explode.mode=both");

		assertHas(xml, "<available property=\"a0.shop.war.ex\" type=\"dir\" file=\"${teamworks.home}/pc/apps/shop.war\"/>");
		assertHas(xml, "<available property=\"a0.shop.war.unex\" type=\"file\" file=\"${teamworks.home}/pc/apps/shop.war\"/>");
		// The archived form is backed up and unzipped only under the unex guard, and the exploded
		// folder is patched only under the ex guard, so whichever form exists gets patched.
		assertHas(xml, "<if>\n<isset property=\"a0.shop.war.unex\"/>\n<then>\n<available file=\"${backup.home}${pc.dir}/apps/shop.war\"");
		assertHas(xml, "<if>\n<isset property=\"a0.shop.war.ex\"/>\n<then>\n<!-- Patch file: ${pc.dir}/apps/shop.war/WEB-INF/"
				+ "classes/Bar.class-->\n<copy todir=\"${teamworks.home}${pc.dir}/apps/shop.war/WEB-INF/classes\"");
		assertHas(xml, "<if>\n<isset property=\"a0.shop.war.unex\"/>\n<then>\n<!-- Unzip the container file which need to be "
				+ "updated: ${teamworks.home}${pc.dir}/apps/shop.war-->");
	}

	@Test
	public void explodeModeBothGuardsAppsUnderATypeDirOfTwoSegments() throws Exception {
		// Here the type id /runtime/apps has two segments and equals the app dir, so the app path
		// becomes ${apps.dir}/shop.war, and the same guards must still wrap it.
		String xml = generate(new String[] { "Bar.class= \\", "/runtime/apps/shop.war>/WEB-INF/classes/Bar.class" },
				new String[] { "Bar.class=/runtime/apps/shop.war/WEB-INF/classes/Bar.class" }, "85.patch.types=apps",
				"85.apps.id=/runtime/apps", "85.apps.includes=/runtime/apps", "85.app.dirs=/runtime/apps",
				"85.explode.mode=both");

		assertHas(xml, "<if>\n<isset property=\"a0.shop.war.unex\"/>\n<then>\n<available file=\"${backup.home}${apps.dir}/shop.war\"");
		assertHas(xml, "<if>\n<isset property=\"a0.shop.war.ex\"/>\n<then>\n<!-- Patch file: ${apps.dir}/shop.war/WEB-INF/");
		assertHas(xml, "<if>\n<isset property=\"a0.shop.war.unex\"/>\n<then>\n<!-- Unzip the container file");
	}

	@Test
	public void languagePackTargetRunsAfterItsPatches() throws Exception {
		// manageLanguagePacks.xml gets its own install target that runs the script with the
		// install properties, and the patch target calls it through antcall after the copy.
		String xml = generate(new String[] { "manageLanguagePacks.xml= \\", "/language-packs/manageLanguagePacks.xml" },
				new String[] { "manageLanguagePacks.xml=/language-packs/manageLanguagePacks.xml" },
				"85.patch.types=common", "85.common.id=/lib", "85.common.includes=/language-packs");

		assertHas(xml, "<target name=\"install_manageLanguagePacks\">\n<property file=\"${teamworks.home}/install/install.properties\" />\n"
				+ "<ant antfile=\"${teamworks.home}/language-packs/manageLanguagePacks.xml\" dir=\"${teamworks.home}/language-packs/\" "
				+ "target=\"install-language-packs\" inheritall=\"false\">");
		assertHas(xml, "file=\"${content.home}/language-packs/manageLanguagePacks.xml\" overwrite=\"true\" verbose=\"true\"/>\n\n"
				+ "<antcall target=\"install_manageLanguagePacks\"/>\n</target>");
	}
}
