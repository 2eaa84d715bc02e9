/*
 * Runs ExtendedFinder against a reference installation built in a temporary folder, then reads its
 * outputs back through a Config on the same directory. The find helper writes a config of fixed
 * lines plus each test's statics and an analyze result, so a test only varies the reference files
 * and the find list. The tests cover where matches are found (plain files, nested archives, twx
 * entries), what is excluded, how several class matches are narrowed down, jar-level patching,
 * mapping between the pc and ps trees, static overrides, and that searched archives get closed.
 */
package com.ibm.wle.pkgtools;

import static com.ibm.wle.pkgtools.TestFiles.read;
import static com.ibm.wle.pkgtools.TestFiles.run;
import static com.ibm.wle.pkgtools.TestFiles.sorted;
import static com.ibm.wle.pkgtools.TestFiles.write;
import static com.ibm.wle.pkgtools.TestFiles.zip;
import static com.ibm.wle.pkgtools.TestFiles.zipBytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.management.UnixOperatingSystemMXBean;

public class ExtendedFinderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Root of the reference installation, made fresh for each test; find passes its path as
	 * find.ref.installation.
	 */
	private File ref;

	@Before
	public void setUp() throws Exception {
		ref = tmp.newFolder("ref");
	}

	/**
	 * Runs the finder on the reference installation with a config of the given lines and find list.
	 */
	private Config find(String[] analyzeResult, String... staticLines) throws Exception {
		// TemporaryFolder.newFolder throws if the named folder already exists, so find can run
		// only once per test.
		File dir = tmp.newFolder("conf");
		// Fixed lines set file-level patching, the archive suffixes searched, the name marker that
		// excludes an archive, and the class name left out; a test line that repeats a key, such
		// as patch.level=jar, comes later and wins.
		List<String> lines = new ArrayList<String>(Arrays.asList("find.ref.installation=" + ref.getPath(),
				"patch.level=file", "zip.file.typs=jar,war,twx", "zip.file.exclusion.name=.nopatch.",
				"class.file.exclusion.names=package-info", "85.patch.types=common"));
		lines.addAll(Arrays.asList(staticLines));
		TestFiles.conf(dir, lines.toArray(new String[0]));
		write(new File(dir, "diff.analyze.result"), analyzeResult);
		// The same directory is given for both arguments, so the tool writes its outputs where the
		// returned Config reads them.
		run(ExtendedFinder.class, dir.getPath(), dir.getPath());
		return new Config(dir.getPath(), null);
	}

	@Test
	public void findsTheChangedFilesInTheReferenceInstallation() throws Exception {
		write(new File(ref, "version.txt"), "8.5.0.0 (JR1)");
		write(new File(ref, "logs/version.txt"), "old");
		zip(new File(ref, "lib/a.jar"), "com/acme/Foo.class", "foo", "com/acme/Old.class", "old",
				"com/acme/package-info.class", "info");

		// A leading '-' marks a deleted class and '+' an added one, and classes are looked up by
		// file name inside a.jar. Old.class gets a target as a deletion but no source, New.class
		// is missing from the reference and is only reported as NoMatchFound, package-info is left
		// out by the exclusion, and logs/version.txt is left out by find.excludes.
		Config conf = find(new String[] { "src/com/acme/Foo.class", "-src/com/acme/Old.class",
				"+src/com/acme/New.class", "src/com/acme/package-info.class" }, "85.find.statics=version.txt",
				"85.find.excludes=/logs");

		assertEquals("{-Old.class=[/lib/a.jar>/com/acme/Old.class], Foo.class=[/lib/a.jar>/com/acme/Foo.class], "
				+ "version.txt=[/version.txt]}", sorted(conf.getTargetConfig()));
		assertEquals("{Foo.class=[/lib/a.jar>/com/acme/Foo.class], version.txt=[/version.txt]}",
				sorted(conf.getSourceConfig()));
		assertTrue(read(conf.getResultConfigFile()).contains("#+New.class\tNoMatchFound.\n"));
	}

	@Test
	public void searchesNestedArchivesAndTwxEntriesButNotExcludedArchives() throws Exception {
		// The war holds a jar that holds the class, and the twx entry files/abc is searched as an
		// archive even without an archive suffix; each level of the reported path is joined with
		// '>'. The same class in b.nopatch.jar is skipped because of the exclusion marker.
		zip(new File(ref, "apps/shop.war"), "WEB-INF/lib/shop.jar", zipBytes("com/acme/Bar.class", "bar"));
		zip(new File(ref, "pa/app.twx"), "files/abc", zipBytes("com/acme/Baz.class", "baz"), "files/readme", "text");
		zip(new File(ref, "lib/b.nopatch.jar"), "com/acme/Bar.class", "bar");

		Config conf = find(new String[] { "src/com/acme/Bar.class", "src/com/acme/Baz.class" });

		assertEquals("{Bar.class=[/apps/shop.war>/WEB-INF/lib/shop.jar>/com/acme/Bar.class], "
				+ "Baz.class=[/pa/app.twx>/files/abc>/com/acme/Baz.class]}", sorted(conf.getTargetConfig()));
	}

	@Test
	public void closesEveryArchiveItSearches() throws Exception {
		// Forty archives each give one match; the descriptor count may grow by fewer than 20, so
		// archives must not stay open after they are searched.
		for (int i = 0; i < 40; i++) {
			zip(new File(ref, "lib/a" + i + ".jar"), "com/acme/Foo.class", "foo");
		}
		// The cast only works on a JVM whose OS bean implements this Unix interface.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long open = os.getOpenFileDescriptorCount();

		find(new String[] { "src/com/acme/Foo.class" });

		assertTrue(os.getOpenFileDescriptorCount() - open < 20);
	}

	@Test
	public void classFilterKeepsTheMatchesWithTheLongestCommonTail() throws Exception {
		// There are three candidates: the two plain files share the whole searched path as their
		// tail, the jar entry only com/acme/Foo.class, so the jar match is dropped, and
		// lib/o.class does not match the name.
		write(new File(ref, "web/com/acme/Foo.class"), "a");
		write(new File(ref, "x/web/com/acme/Foo.class"), "b");
		zip(new File(ref, "lib/a.jar"), "com/acme/Foo.class", "c");
		write(new File(ref, "lib/o.class"), "d");

		Config conf = find(new String[] { "web/com/acme/Foo.class" });

		assertEquals("{Foo.class=[/web/com/acme/Foo.class, /x/web/com/acme/Foo.class]}", sorted(conf.getTargetConfig()));
		assertTrue(read(conf.getResultConfigFile()).contains("#Foo.class\tMD5Match:false\n"));
	}

	@Test
	public void jarLevelPatchesTheJarsHoldingTheMatches() throws Exception {
		zip(new File(ref, "lib/a.jar"), "com/acme/Foo.class", "foo", "com/acme/Old.class", "old");
		write(new File(ref, "web/Page.class"), "page");

		// With patch.level=jar the matches in a.jar become one item named after the jar, whose
		// result line lists the class items it covers, the deletion included; Page.class, outside
		// any archive, stays a file item.
		Config conf = find(new String[] { "src/com/acme/Foo.class", "-src/com/acme/Old.class", "web/Page.class" },
				"patch.level=jar");

		assertEquals("{Page.class=[/web/Page.class], a.jar=[/lib/a.jar]}", sorted(conf.getTargetConfig()));
		assertEquals("{Page.class=[/web/Page.class], a.jar=[/lib/a.jar]}", sorted(conf.getSourceConfig()));
		assertTrue(read(conf.getResultConfigFile()).contains("#a.jar\tMD5Match:true; included items: Foo.class, -Old.class\n"));
	}

	@Test
	public void pcPsMappingAddsTheOtherProfileUnlessExcluded() throws Exception {
		zip(new File(ref, "pc/lib/a.jar"), "com/acme/Foo.class", "foo");
		write(new File(ref, "ps/web/Bar.class"), "bar");
		write(new File(ref, "pc/logs/Baz.class"), "baz");

		// With mapping on, every match under /pc also gets its twin under /ps and the other way
		// round, even where the twin is absent from the reference, except for matches under
		// /pc/logs, which is excluded from mapping.
		Config conf = find(new String[] { "src/com/acme/Foo.class", "web/Bar.class", "logs/Baz.class" },
				"85.pspc.map=true", "85.pspc.pc=/pc", "85.pspc.ps=/ps", "85.pspc.map.excludes=/pc/logs");

		assertEquals("{Bar.class=[/pc/web/Bar.class, /ps/web/Bar.class], Baz.class=[/pc/logs/Baz.class], "
				+ "Foo.class=[/pc/lib/a.jar>/com/acme/Foo.class, /ps/lib/a.jar>/com/acme/Foo.class]}",
				sorted(conf.getTargetConfig()));
	}

	@Test
	public void staticPatchReplacesTheFoundMatches() throws Exception {
		write(new File(ref, "found/b.properties"), "b");

		// b.properties is found under /found, but the static target list replaces that match and
		// is reported as StaticMatch; the source config holds only one of the two listed paths.
		Config conf = find(new String[] { "src/A.class" }, "85.find.statics=b.properties",
				"85.patch.statics=b.properties", "85.patch.static.source.b.properties=b.properties",
				"85.patch.static.target.b.properties=/other/b.properties,/p/b.properties");

		assertEquals("{b.properties=[/other/b.properties, /p/b.properties]}", sorted(conf.getTargetConfig()));
		assertEquals("{b.properties=[/p/b.properties]}", sorted(conf.getSourceConfig()));
		assertTrue(read(conf.getResultConfigFile()).contains("#b.properties\tStaticMatch\n"));
	}
}
