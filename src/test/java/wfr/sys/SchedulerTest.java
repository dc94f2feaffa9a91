/*
 * Checks that a WFRScheduler built with 20 removes, from the generated reports folder, a file last
 * changed eleven minutes ago and keeps one last changed nine minutes ago.
 */
package wfr.sys;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import wfr.util.WFRConfig;

public class SchedulerTest {
	@Test
	public void removesReportsOlderThanTenMinutes() throws Exception {
		// with no servlet context the generated reports folder is "null" in the working directory
		File dir = new File(String.valueOf(WFRConfig.reportsGeneratedDir()));
		// mkdir gives false when the folder already exists, so the finally block removes the
		// folder only if this test created it.
		boolean made = dir.mkdir();
		File old = new File(dir, "old.pdf"), recent = new File(dir, "recent.pdf");
		try {
			assertTrue(old.createNewFile() && recent.createNewFile());
			old.setLastModified(System.currentTimeMillis() - 11 * 60 * 1000);
			recent.setLastModified(System.currentTimeMillis() - 9 * 60 * 1000);
			new WFRScheduler(20);
			// Waits at most 100 polls of 20 ms, about two seconds, and stops as soon as the old
			// file is gone.
			for (int i = 0; i < 100 && old.exists(); i++)
				Thread.sleep(20);
			assertFalse(old.exists());
			assertTrue(recent.exists());
		} finally {
			old.delete();
			recent.delete();
			if (made)
				dir.delete();
		}
	}
}
