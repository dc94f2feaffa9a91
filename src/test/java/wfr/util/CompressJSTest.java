/*
 * Runs CompressJS as Ant would on a short script, then checks that the output is smaller than the
 * source, still names addNumbers, and when run by Rhino leaves result at 42.
 */
package wfr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.DemuxOutputStream;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mozilla.javascript.Context;

public class CompressJSTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void compressesAFileAsAnAntTask() throws Exception {
		String source = "// adds two numbers\nfunction addNumbers(first, second) {\n"
				+ "    var total = first + second;\n    return total;\n}\n\nvar result = addNumbers(20, 22);\n";
		File src = tmp.newFile("lib.js");
		Files.write(src.toPath(), source.getBytes(StandardCharsets.UTF_8));
		File dest = new File(tmp.getRoot(), "out/lib.js");

		// as Ant's launcher runs a task: the project takes System.out and hands it back to the running task
		Project project = new Project();
		project.init();
		CompressJS task = new CompressJS();
		task.setProject(project);
		task.setFile(src);
		task.setTofile(dest);
		PrintStream out = System.out;
		// The task's output goes to the project while perform runs; the finally block restores
		// System.out for the tests that follow.
		System.setOut(new PrintStream(new DemuxOutputStream(project, false)));
		try {
			task.perform();
		} finally {
			System.setOut(out);
		}

		assertTrue(dest.exists());
		assertTrue(dest.length() < src.length());
		String compressed = new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8);
		assertTrue(compressed.contains("addNumbers"));
		// The source sets result to 20 + 22, so a delta of 0 demands exactly 42.
		assertEquals(42.0, run(compressed), 0);
	}

	private static double run(String js) {
		Context cx = Context.enter();
		try {
			// Appending result makes it the script's last value; toNumber turns that into a
			// double.
			return Context.toNumber(cx.evaluateString(cx.initStandardObjects(), js + "\nresult;", "lib.js", 1, null));
		} finally {
			// Pairs the Context.enter above so the thread holds no Rhino context after the run.
			Context.exit();
		}
	}
}
