/*
 * Runs the flow job controller once on an unloaded system and checks, from what it logs to
 * standard error, where it stops.
 */
package wfr.com;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FlowJobTest {
	@Test
	public void controllerStopsAtItsHiddenQuery() throws Exception {
		CommandLineSystem system = SystemFixture.unloaded(CommandLineSystem.class);
		system.code = system.realCode = "ABC";
		system.db = SystemFixture.connect();
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// Standard error is swapped for a buffer and restored in finally, so later tests keep the
		// console.
		System.setErr(new PrintStream(log, true));
		try {
			new FlowJobController(system).run();
		} finally {
			System.setErr(err);
			system.db.closeConnection();
		}
		// the due-rules query is hidden (empty): binding the system's first parameter fails, no FlowJob starts
		assertTrue(log.toString().contains("PSQLException: The column index is out of range: 1, number of columns: 0."));
	}
}
