/*
 * Tests WFRLoader and WFREFile on system definitions: a file whose reading fails inside
 * fileDescrypt, lookups by an empty or unknown code, and hotDeploy noticing changes in the systems
 * folder.
 */
package wfr.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import wfr.com.WFREFile;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WebrunException;
import wfr.util.WFRConfig;

public class SystemLoadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void definitionFileStopsAtItsHiddenKey() throws Exception {
		File file = folder.newFile("ABC.wfre");
		Files.write(file.toPath(), "<wfre/>".getBytes("UTF-8"));
		// The constructor must throw; the top frame must be fileDescrypt.
		try {
			new WFREFile(file);
			fail();
		} catch (ArrayIndexOutOfBoundsException e) {
			assertEquals("fileDescrypt", e.getStackTrace()[0].getMethodName());
		}
		// For the same file, createWFREFile answers null instead of passing the exception on.
		assertNull(WFRLoader.createWFREFile(file));
	}

	@Test
	public void loadsOnFirstUseOnlyKnownSystems() throws Exception {
		// An empty code is refused before any lookup, and an unknown one as not found.
		assertEquals(ExceptionMessage.ERROR_SPECIFY_SYSTEM_CODE, refusal(""));
		assertEquals(ExceptionMessage.ERROR_SYSTEM_NOT_FOUND, refusal("ABC"));
		// After ABC is removed, it is neither loaded nor reloadable, and reloadSystem answers the
		// not-started message.
		WFRLoader.removeWFRE("ABC");
		assertNull(WFRLoader.getSystem("ABC"));
		assertEquals("[INFO_SYSTEM_NOT_STARTED]", WFRLoader.reloadSystem("ABC"));
	}

	@Test
	public void hotDeployNoticesChangesOfTheSystemsFolder() throws Exception {
		// with no servlet context the systems folder is "null" in the working directory
		File dir = new File(String.valueOf(WFRConfig.systemsDir()));
		boolean made = dir.mkdir();
		File file = new File(dir, "ABC.wfre");
		try {
			assertTrue(WFRLoader.systemsList().isEmpty());
			Files.write(file.toPath(), "<wfre/>".getBytes("UTF-8"));
			// True when the folder changed since the last call: first the new file, then nothing,
			// then the rewritten file.
			assertTrue(WFRLoader.hotDeploy());
			assertFalse(WFRLoader.hotDeploy());
			Files.write(file.toPath(), "<wfre></wfre>".getBytes("UTF-8"));
			assertTrue(WFRLoader.hotDeploy());
			// the file extension is hidden: no file is taken as a system definition
			assertTrue(WFRLoader.systemsList().isEmpty());
		} finally {
			file.delete();
			if (made)
				dir.delete();
		}
	}

	private static ExceptionMessage refusal(String code) throws Exception {
		try {
			WFRLoader.getWFR(code);
		} catch (WebrunException e) {
			return e.getLabelMessage();
		}
		// Null when getWFR returns normally, which makes the caller's assertEquals fail.
		return null;
	}
}
