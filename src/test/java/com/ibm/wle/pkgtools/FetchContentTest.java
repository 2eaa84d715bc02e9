/*
 * Runs FetchContent to copy the items named in source.properties out of a deploy tree into a
 * content folder, opening the nested archives along each path, then checks the copied files and
 * the content config the tool writes. setUp makes the config and the deploy tree and only names
 * the content and scratch folders; fetch writes the source lines and runs the tool with those four
 * paths.
 */
package com.ibm.wle.pkgtools;

import static com.ibm.wle.pkgtools.TestFiles.read;
import static com.ibm.wle.pkgtools.TestFiles.run;
import static com.ibm.wle.pkgtools.TestFiles.sorted;
import static com.ibm.wle.pkgtools.TestFiles.write;
import static com.ibm.wle.pkgtools.TestFiles.zip;
import static com.ibm.wle.pkgtools.TestFiles.zipBytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FetchContentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File conf;
	private File deploy;
	private File content;
	private File scratch;

	@Before
	public void setUp() throws Exception {
		conf = TestFiles.conf(tmp.newFolder("conf"), "85.patch.types=common");
		deploy = tmp.newFolder("deploy");
		// content and scratch are named but not created, so the tests see only what the tool
		// makes, and scratch must be gone after a run.
		content = new File(tmp.getRoot(), "content");
		scratch = new File(tmp.getRoot(), "scratch");
	}

	private Config fetch(String... sourceLines) throws Exception {
		write(new File(conf, "source.properties"), sourceLines);
		run(FetchContent.class, conf.getPath(), deploy.getPath(), content.getPath(), scratch.getPath());
		return new Config(conf.getPath(), null);
	}

	private static List<String> names(File dir) {
		// list gives names in file system order, so they are sorted for a stable comparison; on a
		// missing directory it returns null and the sort throws.
		String[] names = dir.list();
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	@Test
	public void fetchesEachNonDeleteItemFromTheDeployTree() throws Exception {
		write(new File(deploy, "version.txt"), "8.5.0.0 (JR1)");
		// The class sits in a jar inside a war; the fetched copy lands under a path in which each
		// archive becomes a directory and the '>' markers are dropped.
		zip(new File(deploy, "apps/shop.war"), "WEB-INF/lib/shop.jar", zipBytes("com/acme/Foo.class", "foo",
				"com/acme/Foo$1.class", "inner", "com/acme/FooBar.class", "other"));

		// Foo.class brings its inner class Foo$1 but not FooBar, which only shares the prefix; the
		// '-' item is a deletion, so nothing is fetched for it and it is left out of the content
		// config.
		Config c = fetch("version.txt=/version.txt", "Foo.class=/apps/shop.war>/WEB-INF/lib/shop.jar>/com/acme/Foo.class",
				"-Old.class=/apps/shop.war>/WEB-INF/lib/shop.jar>/com/acme/Old.class");

		assertEquals("8.5.0.0 (JR1)\n", read(new File(content, "version.txt")));
		File classes = new File(content, "apps/shop.war/WEB-INF/lib/shop.jar/com/acme");
		assertEquals(Arrays.asList("Foo$1.class", "Foo.class"), names(classes));
		assertEquals("foo", read(new File(classes, "Foo.class")));
		assertEquals("{Foo.class=[/apps/shop.war/WEB-INF/lib/shop.jar/com/acme/Foo.class], version.txt=[/version.txt]}",
				sorted(c.getContentConfig()));
		assertFalse(scratch.exists());
	}

	@Test
	public void classOutsideAnyArchiveTakesItsInnerClasses() throws Exception {
		// Outside any archive the same rule applies: inner classes are picked from the same
		// directory by the name followed by '$'.
		File dir = new File(deploy, "web/classes/com/acme");
		write(new File(dir, "Foo.class"), "foo");
		write(new File(dir, "Foo$1.class"), "inner");
		write(new File(dir, "FooBar.class"), "other");

		Config c = fetch("Foo.class=/web/classes/com/acme/Foo.class");

		assertEquals(Arrays.asList("Foo$1.class", "Foo.class"), names(new File(content, "web/classes/com/acme")));
		assertEquals("{Foo.class=[/web/classes/com/acme/Foo.class]}", sorted(c.getContentConfig()));
	}

	@Test
	public void directoriesInAndOutsideArchives() throws Exception {
		zip(new File(deploy, "apps/shop.war"), "WEB-INF/conf/a.xml", "a", "WEB-INF/conf/sub/b.xml", "b",
				"WEB-INF/other.xml", "o");
		write(new File(deploy, "web/images/a.png"), "a");
		write(new File(deploy, "web/images/sub/b.png"), "b");
		write(new File(deploy, "web/js/sub/b.js"), "b");

		// A trailing '/' fetches only the direct files of a directory, so conf/sub, images/sub and
		// WEB-INF/other.xml stay behind, while '//' copies the whole tree, subfolders included.
		fetch("conf/=/apps/shop.war>/WEB-INF/conf/", "images/=/web/images/", "js//=/web/js//");

		assertEquals(Arrays.asList("a.xml"), names(new File(content, "apps/shop.war/WEB-INF/conf")));
		assertEquals(Arrays.asList("a.png"), names(new File(content, "web/images")));
		// read returns the text plus the newline that write appended.
		assertEquals("b\n", read(new File(content, "web/js/sub/b.js")));
	}
}
