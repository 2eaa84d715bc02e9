package com.ibm.wle.pkgtools;

import static com.ibm.wle.pkgtools.TestFiles.read;
import static com.ibm.wle.pkgtools.TestFiles.run;
import static com.ibm.wle.pkgtools.TestFiles.write;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.wle.pkgtools.metadata.APAR;
import com.ibm.wle.pkgtools.metadata.APARInstallation;

public class FixMetadataUpdaterUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File build;
	private File content;
	private File deploy;
	private File readme;

	@Before
	public void setUp() throws Exception {
		build = tmp.newFolder("build");
		content = tmp.newFolder("content");
		deploy = tmp.newFolder("deploy");
		// The placeholder line is replaced by one "id : description" line per APAR that has an id,
		// followed by an empty line.
		readme = write(new File(tmp.getRoot(), "readme.txt"), "Title", "<id : description>", "End");
		APARInstallation installation = new APARInstallation();
		installation.setFixPack("8.5.0.0");
		installation.getApar().add(apar("JR1", "First fix"));
		// This entry has an empty id, and the assertions show it appears in neither version.txt
		// nor the readme.
		installation.getApar().add(apar("", "No id"));
		installation.getApar().add(apar("JR2", "Second fix"));
		MetadataUtil.write(installation, build.getPath());
	}

	private static APAR apar(String id, String description) {
		APAR apar = new APAR();
		apar.setId(id);
		apar.setDescription(description);
		return apar;
	}

	@Test
	public void writesTheAparsIntoVersionAndReadme() throws Exception {
		TestFiles.conf(build, "85.patch.types=common", "85.patch.statics=version.txt");
		File version = write(new File(content, "version.txt"), "8.5.0.0 (JR0)");

		// In the fix mode ("false") the list in parentheses is replaced by the APAR ids joined by
		// ';', giving JR1;JR2, and the empty id is skipped.
		run(FixMetadataUpdaterUtil.class, build.getPath(), content.getPath(), readme.getPath(), deploy.getPath(), "false");

		assertEquals("8.5.0.0 (JR1;JR2)\n", read(version));
		assertEquals("Title\nJR1 : First fix\nJR2 : Second fix\n\nEnd\n\n", read(readme));
	}

	@Test
	public void fixPackStampsTheBuildIdAndCopiesTheDeployVersion() throws Exception {
		TestFiles.conf(build, "85.patch.types=common", "85.patch.statics=static_buildIdentifier.properties");
		// content.properties maps the static item to its path under content, which is how the tool
		// reaches the build id file.
		write(new File(build, "content.properties"),
				"static_buildIdentifier.properties=/properties/static_buildIdentifier.properties");
		File buildId = write(new File(content, "properties/static_buildIdentifier.properties"), "product.name=x",
				"product.version.buildId=B100");
		write(new File(deploy, "version.txt"), "8.5.0.1 (JR9)");

		// In the fix pack mode ("true") product.version.buildId becomes JR1, the first APAR id,
		// and version.txt is copied from the deploy tree instead of being rewritten.
		run(FixMetadataUpdaterUtil.class, build.getPath(), content.getPath(), readme.getPath(), deploy.getPath(), "true");

		assertEquals("product.name=x\nproduct.version.buildId=JR1\n\n", read(buildId));
		assertEquals("8.5.0.1 (JR9)\n", read(new File(content, "version.txt")));
	}
}
