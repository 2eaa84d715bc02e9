/*
 * Runs CumulativeiFixDeltaGenerator end to end against a properties file that lists work items
 * with their APAR, description and changed paths, and maps snapshot names to work item numbers.
 * Each test reads the diff.properties the tool writes, sorted, together with the APAR metadata
 * read back through MetadataUtil from the same folder. The tests show that only the work items
 * after the baseline count, up to the tip, and that a path added and then deleted inside that
 * range drops out.
 */
package com.ibm.wle.pkgtools;

import static com.ibm.wle.pkgtools.TestFiles.run;
import static com.ibm.wle.pkgtools.TestFiles.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.wle.pkgtools.metadata.APAR;
import com.ibm.wle.pkgtools.metadata.APARInstallation;

public class CumulativeiFixDeltaGeneratorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		// generate sets this system property to tell the tool where its data file is; clearing it
		// keeps one test's file from reaching later tests in the same JVM.
		System.clearProperty("rtc.repository");
	}

	/**
	 * Runs the generator against the stand-in's data; returns the sorted diff lines.
	 */
	private List<String> generate(String release, String sourceTip, String baseline, String prerequisites,
			String exclusions, String installed) throws Exception {
		File data = write(tmp.newFile(), "acme.workitems=1, 2, 3, 4", "acme.snapshot.s1=1", "acme.snapshot.s3=3",
				"workitem.1.apar=JR1", "workitem.1.description=One", "workitem.1.changes=M /src/A.java",
				"workitem.2.apar=JR2", "workitem.2.description=Two", "workitem.2.changes=M /src/A.java, A /src/T.java, A /src/B.java",
				"workitem.3.apar=JR3", "workitem.3.description=Three", "workitem.3.changes=D /src/T.java, D /src/C.java, M /src/d/",
				"workitem.4.apar=JR4", "workitem.4.description=Four", "workitem.4.changes=M /src/D.java");
		System.setProperty("rtc.repository", data.getPath());
		// Arguments in the order the tool reads them: output folder, user, password, release,
		// source tip, baseline, workspace, the key prefix of the data file, then prerequisites,
		// exclusions and installed APARs as comma lists.
		run(CumulativeiFixDeltaGenerator.class, tmp.getRoot().getPath(), "user", "secret", release, sourceTip, baseline,
				"ws", "acme", prerequisites, exclusions, installed);
		List<String> lines = FileUtils.readLines(new File(tmp.getRoot(), "diff.properties"), "UTF-8");
		// Sorting makes the comparison independent of the order in which the generator writes its
		// lines.
		Collections.sort(lines);
		return lines;
	}

	private static List<String> ids(List<APAR> apars) {
		List<String> ids = new ArrayList<String>();
		for (APAR apar : apars) {
			ids.add(apar.getId());
		}
		return ids;
	}

	@Test
	public void cumulativeFixTakesTheWorkItemsAfterTheBaseline() throws Exception {
		// Baseline 1 and tip 2 select only work item 2, so its three changes come out and JR2 is
		// the only APAR, while JR0 is both the prerequisite and the installed APAR.
		List<String> diff = generate("8.5.0.0", "2", "1", "JR0", "JR8,JR9", "JR0");

		assertEquals(Arrays.asList("A /src/B.java", "A /src/T.java", "M /src/A.java"), diff);
		APARInstallation metadata = (APARInstallation) MetadataUtil.read(tmp.getRoot());
		assertEquals("8.5.0.0", metadata.getFixPack());
		assertEquals(Arrays.asList("JR2"), ids(metadata.getApar()));
		assertEquals("Two", metadata.getApar().get(0).getDescription());
		assertEquals(Arrays.asList("JR0"), metadata.getDependencies().getPrerequisite());
		assertEquals(Arrays.asList("JR8", "JR9"), metadata.getDependencies().getExclusionRequisite());
		assertEquals(Arrays.asList("JR0"), ids(metadata.getInstalledApar()));
	}

	@Test
	public void fixPackBetweenSnapshotsDropsAPathAddedThenDeleted() throws Exception {
		// Snapshots s1 and s3 map to items 1 and 3, so the range is items 2 and 3: T.java, added
		// by 2 and deleted by 3, disappears, C.java stays deleted, the directory line M /src/d/ is
		// absent, and the APARs come newest first.
		List<String> diff = generate("8.5.0.1", "s3", "s1", "", "", "");

		assertEquals(Arrays.asList("A /src/B.java", "D /src/C.java", "M /src/A.java"), diff);
		APARInstallation metadata = (APARInstallation) MetadataUtil.read(tmp.getRoot());
		assertEquals("8.5.0.1", metadata.getFixPack());
		assertEquals(Arrays.asList("JR3", "JR2"), ids(metadata.getApar()));
	}
}
