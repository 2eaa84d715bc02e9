/*
 * Small helpers for the tests: write and read UTF-8 text, build zip archives that may nest, lay
 * out a config directory, print a patch item map in a stable form, and call a tool's main while
 * capturing its standard output. A test usually calls conf first, adds data files with write or
 * zip, runs the tool, and then reads the outputs back.
 */
package com.ibm.wle.pkgtools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Files and runs for the tests: text files, archives, a config directory and a tool's main.
 */
class TestFiles {

	static File write(File file, String... lines) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			// Every line, the last one too, ends in '\n', so read returns the text with a trailing
			// newline, as many assertions expect.
			sb.append(line).append("\n");
		}
		// FileUtils creates missing parent directories, so a path such as logs/version.txt needs
		// no mkdirs.
		FileUtils.writeStringToFile(file, sb.toString(), "UTF-8");
		return file;
	}

	static String read(File file) throws IOException {
		return FileUtils.readFileToString(file, "UTF-8");
	}

	/**
	 * An archive of name and content pairs; a content is a String or the bytes of another archive.
	 */
	static byte[] zipBytes(Object... entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// Entries alternate name and content; an odd count makes entries[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry((String) entries[i]));
			Object content = entries[i + 1];
			// byte[] content lets one archive be stored as an entry of another, such as a jar
			// inside a war.
			zip.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes("UTF-8"));
		}
		// Closing writes the end of the archive, so the bytes form a valid zip only after this
		// call.
		zip.close();
		return bytes.toByteArray();
	}

	static void zip(File file, Object... entries) throws IOException {
		FileUtils.writeByteArrayToFile(file, zipBytes(entries));
	}

	/**
	 * A config directory: conf.properties names the files of release 8.5.0.0, static.properties
	 * holds the given lines.
	 */
	static File conf(File dir, String... staticLines) throws IOException {
		// Only the release and the names of the diff, result, source, target and content files are
		// fixed here; each test's own keys go into static.properties.
		write(new File(dir, "conf.properties"), "hotfix.release=8.5.0.0", "diff.result=diff.result",
				"diff.analyze.result=diff.analyze.result", "diff.analyze.pending=diff.analyze.pending",
				"result.config.file=result.properties", "source.config.file=source.properties",
				"target.config.file=target.properties", "content.config.file=content.properties");
		write(new File(dir, "static.properties"), staticLines);
		return dir;
	}

	/**
	 * A patch item config as text, items and their lists sorted.
	 */
	static String sorted(Map<Config.PatchItem, List<String>> config) {
		// A TreeMap orders items by id and each list is copied and sorted, so the text does not
		// depend on the order in which the tool found paths; two items with the same id would
		// collapse into one.
		Map<String, List<String>> re = new TreeMap<String, List<String>>();
		for (Map.Entry<Config.PatchItem, List<String>> entry : config.entrySet()) {
			List<String> files = new ArrayList<String>(entry.getValue());
			Collections.sort(files);
			re.put(entry.getKey().getId(), files);
		}
		return re.toString();
	}

	/**
	 * Runs a tool's main and returns what it printed.
	 */
	static String run(Class<?> tool, String... args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// The capture stream flushes automatically, and finally restores the original stream even
		// when main throws.
		System.setOut(new PrintStream(out, true));
		try {
			// main is static, so the target is null; the cast to Object passes args as the single
			// parameter instead of spreading it as varargs.
			tool.getMethod("main", String[].class).invoke(null, (Object) args);
		} catch (InvocationTargetException e) {
			// Reflection wraps whatever main throws, so the cause is rethrown to let tests see the
			// tool's own exception.
			throw (Exception) e.getCause();
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}
}
