package wfr.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import wfr.com.WFRSystem;
import wfr.com.report.ReportTest;

/** Code generation as the administration's compile and WAR generation start it: new SystemCodeGenerator(system). */
public class CodeGenerationTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void generatorStopsLoadingItsClass() throws Exception {
		WFRSystem sys = ReportTest.loadedSystem("ABC1", folder.getRoot());
		try {
			new SystemCodeGenerator(sys);
			// The failure comes from class initialization, so only the first load in a JVM throws
			// ExceptionInInitializerError. Later loads get NoClassDefFoundError.
			fail();
		} catch (ExceptionInInitializerError e) {
			// its static fields ask Functions.isDotNetPlatform(), which reads System.getProperty("")
			assertEquals("key can't be empty", e.getCause().getMessage());
		}
	}

	/**
	 * The timeout turns a pool that never drains into a failure instead of a hung build.
	 */
	@Test(timeout = 30000)
	public void poolTakesEveryQueuedRule() throws Exception {
		WFRSystem sys = ReportTest.loadedSystem("ABC1", folder.getRoot());
		// Two workers share three rules queued before start, so at least one worker must take more
		// than one rule.
		CompilationPool pool = new CompilationPool(sys.getNewDBConnection(), sys, 2);
		for (String rule : new String[] { "Rule1", "Rule2", "Rule3" })
			pool.compile(rule, folder.getRoot().getPath());
		pool.start();
		pool.waitDone(false);
		// each job takes a rule until none is left: its source is not read (hidden SQL) and javac is not reached
		// (WebrunCompiler reads System.getProperty("")); the job logs that and takes the next
		assertEquals(1f, pool.progress(), 0f);
		// No job got far enough to write into the folder.
		assertEquals(0, folder.getRoot().list().length);
	}
}
