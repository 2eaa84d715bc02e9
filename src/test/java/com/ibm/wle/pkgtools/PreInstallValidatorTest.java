/*
 * Checks that PreInstallValidator compares the fix's version.txt with the installed one and prints
 * an error only when one of the fix's APARs is already installed. In both cases it rewrites the
 * fix's version line as the installed APARs followed by the fix's APARs, joined by a comma.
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

public class PreInstallValidatorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void warnsOnlyWhenAFixAparIsAlreadyInstalled() throws Exception {
		File install = write(new File(tmp.getRoot(), "install/version.txt"), "8.5.0.0 (JR1,JR2;JR3)").getParentFile();
		File content = tmp.newFolder("content");
		File version = write(new File(content, "version.txt"), "8.5.0.0 (JR2;JR3)");

		assertEquals("Error : Some APARs are already installed.\n",
				run(PreInstallValidator.class, install.getPath(), content.getPath()));
		// The merge happens even after the error, so JR2;JR3 appears twice in the list.
		assertEquals("8.5.0.0 (JR1,JR2;JR3,JR2;JR3)\n", read(version));

		write(version, "8.5.0.0 (JR4;JR5)");
		assertEquals("", run(PreInstallValidator.class, install.getPath(), content.getPath()));
		assertEquals("8.5.0.0 (JR1,JR2;JR3,JR4;JR5)\n", read(version));
	}
}
