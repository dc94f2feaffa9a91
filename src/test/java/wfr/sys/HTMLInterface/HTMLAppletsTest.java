package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import wfr.sys.HTMLInterface.HTMLDigitalCapture.DigitalCaptureErrors;

/** Each applet run as a browser runs it: created, given its page's parameters, then init and start. */
public class HTMLAppletsTest {
	static {
		// a browser has a display (no window is opened here)
		System.setProperty("java.awt.headless", "false");
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ByteArrayOutputStream console = new ByteArrayOutputStream();

	/** The browser's part: the page gives every parameter the value "true" (their names are hidden: ""). */
	private static <A extends Applet> A load(A applet) throws Exception {
		// The same URL serves as both document base and code base.
		final URL codeBase = new URL("http://localhost/wfr/");
		applet.setStub(new AppletStub() {
			public boolean isActive() {
				return true;
			}

			public URL getDocumentBase() {
				return codeBase;
			}

			public URL getCodeBase() {
				return codeBase;
			}

			public String getParameter(String name) {
				return name.isEmpty() ? "true" : null;
			}

			public AppletContext getAppletContext() {
				// An applet that asks for its context gets null.
				return null;
			}

			public void appletResize(int width, int height) {
			}
		});
		return applet;
	}

	/** Runs an applet's step with its console (System.out and System.err) kept in console. */
	private void onConsole(Runnable step) {
		PrintStream out = System.out;
		PrintStream err = System.err;
		// Autoflush makes everything printed reach console before it is read.
		PrintStream capture = new PrintStream(console, true);
		System.setOut(capture);
		System.setErr(capture);
		try {
			step.run();
		} finally {
			// Restored in finally so a failing step leaves later output going to the real streams.
			System.setOut(out);
			System.setErr(err);
		}
	}

	/**
	 * The capture applet first reads the operating system's name to place the reader's library (a hidden
	 * property name: it stops there); the capture behind it ends in DEVICE_INIT_FAILED, no reader's library being here.
	 */
	@Test
	public void fingerprintCaptureFindsNoReader() throws Exception {
		final HTMLDigitalCaptureApplet applet = load(new HTMLDigitalCaptureApplet());
		onConsole(new Runnable() {
			public void run() {
				applet.init();
				// init and start print their failures instead of throwing, so only the console
				// shows them.
				applet.start();
			}
		});
		String text = console.toString();
		assertTrue(text, text.contains("java.lang.IllegalArgumentException: key can't be empty"));
		assertTrue(text, text.contains("at wfr.sys.HTMLInterface.HTMLDigitalCaptureApplet.so("));

		HTMLDigitalCapture capture = new HTMLDigitalCapture(folder.getRoot().getPath());
		// The error is registered first; capture then reports it with the linkage failure as its
		// cause.
		capture.addError(DigitalCaptureErrors.DEVICE_INIT_FAILED, "no reader");
		try {
			capture.capture(1, 1000);
			fail("captured without a reader");
		} catch (Exception e) {
			assertEquals("no reader", e.getMessage());
			assertTrue(e.getCause() instanceof LinkageError);
		}
	}

	/** The report runner first places its library below a folder whose property name is hidden: it stops there. */
	@Test
	public void localReportStopsAtTheHiddenFolder() throws Exception {
		final HTMLLocalReportApplet applet = load(new HTMLLocalReportApplet());
		onConsole(new Runnable() {
			public void run() {
				applet.init();
				applet.start();
			}
		});
		String text = console.toString();
		assertTrue(text, text.contains("at wfr.sys.HTMLInterface.HTMLLocalReportApplet.extractLib("));
		// The message is printed on a line of its own, apart from the exception's name.
		assertTrue(text, text.contains(System.lineSeparator() + "key can't be empty" + System.lineSeparator()));
	}

	/**
	 * The printer applet starts the COM bridge, whose library is absent here (its self-test needs the bridge
	 * too); the driver's queries answer what the printer stand-in gives, joined as the page reads them.
	 */
	@Test
	public void fiscalPrinterAnswersFromTheDriver() throws Exception {
		HTMLBematechPrinterApplet applet = load(new HTMLBematechPrinterApplet());
		try {
			// init fails with an UnsatisfiedLinkError that names the jacob library.
			applet.init();
			fail("the COM bridge started");
		} catch (UnsatisfiedLinkError e) {
			assertTrue(e.getMessage(), e.getMessage().contains("jacob"));
		}
		try {
			// start fails as well, and any LinkageError is accepted.
			applet.start();
			fail("the self-test ran without the COM bridge");
		} catch (LinkageError e) {
		}
		// Even after both failures the status is answered: three digits, each 0 here.
		assertEquals("000", applet.retornoImpressora());
	}
}
