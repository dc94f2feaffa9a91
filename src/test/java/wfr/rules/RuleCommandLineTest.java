package wfr.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RuleCommandLineTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Runs main and gives what it printed: System.out, then System.err. */
	private static String[] main(String... args) throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		// UTF-8 is used for both writing and decoding, and autoflush leaves nothing unwritten.
		System.setOut(new PrintStream(o, true, "UTF-8"));
		System.setErr(new PrintStream(e, true, "UTF-8"));
		try {
			RuleCommandLine.main(args);
		} finally {
			// Restored in finally, so later tests keep the real streams even if main throws.
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] { o.toString("UTF-8"), e.toString("UTF-8") };
	}

	@Test
	public void mainStopsWhereItReadsTheSettingsFile() throws Exception {
		// the key=value separator is hidden (found at 0): "a=b" names the settings file "=b", which is not there
		String[] printed = main("a=b");
		// main prints the exception's message to System.err instead of throwing it.
		assertEquals("\n", printed[0]);
		assertEquals("Cannot invoke \"org.jdom.Document.getRootElement()\" because the return value of "
				+ "\"wfr.util.Functions.parseXML(String, String, boolean)\" is null\n", printed[1]);
	}

	@Test
	public void mainRefusesMissingSettingsAndAFileItCannotParse() throws Exception {
		// the four settings it needs are listed, each under its hidden name
		assertEquals("\n\n\n\n\n", main()[1]);
		File settings = folder.newFile("run.xml");
		Files.write(settings.toPath(), "<run/>".getBytes("UTF-8"));
		// a file that is there: the parser is given a property under a hidden name
		String err = main("=" + settings.getPath())[1];
		assertTrue(err, err.startsWith(" property not recognized for SAX driver"));
	}
}
