package wfr.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import wfr.WebAppServer;

/**
 * The web entry points, by HTTP as a browser or an outside caller sends them, each asking for English
 * (?locale=en_US: without it the default locale is read from the configuration, whose folder setting has a
 * hidden name). The messages' bundle has no texts, so each message answers as [KEY]. Where an entry stops at
 * a hidden string, the tests check the frames it passed to get there.
 */
public class WebJobsTest {

	@BeforeClass
	public static void firstRequestSetsTheContext() throws Exception {
		// An unknown action answers 404.
		assertEquals(404, WebAppServer.open("/action/NoSuchAction").getResponseCode());
	}

	@Test
	public void controllerCreatesTheActionItNames() throws Exception {
		// each constructor loads the system's HTMLInterface: WFRLoader reads the configuration (configDir reads
		// System.getProperty("")); Controller.handleException logs that and answers it, but its user-message
		// pattern is hidden (an empty pattern has no group)
		for (String action : new String[] { "JspAction", "UploadMultipleFilesAction", "WebcamCaptureAction" }) {
			PrintStream err = System.err;
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			// Autoflush makes sure the whole stack trace is in the log before it is read; the
			// finally restores the real System.err.
			System.setErr(new PrintStream(log, true));
			try {
				// JspAction is reached by GET; the upload and webcam actions are sent a multipart
				// POST of two files.
				answers(action.equals("JspAction") ? get("/action/JspAction")
						: multipart("/action/" + action + "?=FORM&", "file0", "a.txt", "one", "file1", "b.txt", "two"),
						500, "IndexOutOfBoundsException: No group 1", "at wfr.web.Controller.handleException(");
			} finally {
				System.setErr(err);
			}
			for (String frame : new String[] { "wfr.util.WFRConfig.configDir", "wfr.sys.WFRLoader.getWFR",
					"wfr.sys.HTMLInterface.HTMLInterface.getInstance", "wfr.web.actions." + action + ".<init>" })
				assertTrue(frame, log.toString().contains("at " + frame + "("));
		}
	}

	@Test
	public void pageControllerRunsItsActionBeforeTheBody() throws Exception {
		answers(get("/page.jsp"), 500, "at wfr.web.Controller.handleException(", "at wfr.tags.JSPControllerTag.doStartTag(");
	}

	@Test
	public void adminPageChecksTheAdministratorsLogon() throws Exception {
		answers(get("/admin.jsp"), 200, "wfr.exceptions.WFRAccessDenied",
				"at wfr.sys.HTMLInterface.HTMLAdminInterface.checkAccess(", "[LABEL_ADMINISTRATION]");
	}

	@Test
	public void tagsAndFunctions() throws Exception {
		// toHTML drops the characters whose entities are hidden strings and numbers those past 0x9F
		answers(WebAppServer.open("/tags.jsp?text=%3Cb%3Ea%26%C3%A9%3C%2Fb%3E"), 200, "<p>ba233;/b</p>");
		answers(get("/tags.jsp?part=message&text=x"), 200, "<p>[LABEL_OK]</p>");
		answers(get("/tags.jsp?part=message-param&text=x"), 500, "JspException: [ERROR_UNDEFINED_MESSAGE_TAG]");
		// the script tag's text is hidden: its language and the source remain
		answers(get("/tags.jsp?part=import&text=x.js"), 200, "JavaScript1.2x.js");
		answers(get("/tags.jsp?part=import"), 500, "JspException: [ERROR_UNDEFINED_FILE_PATH]");
		// the locale of the messages: the bundle is the base one
		answers(get("/tags.jsp?part=locale"), 200, "<p></p>\n</body>");
	}

	@Test
	public void downloadReadsItsSettingsFirst() throws Exception {
		// The message is escaped for HTML, so its apostrophe appears as &apos;.
		answers(get("/download?=notes.txt&"), 500, "key can&apos;t be empty", "at wfr.util.WFRConfig.configDir(",
				"at wfr.web.Download.doGet(");
	}

	@Test
	public void externalRuleLoadsTheSystemItNames() throws Exception {
		answers(get("/Hello.rule"), 500, "[ERROR_SPECIFY_SYSTEM_CODE]", "at wfr.web.ExternalRulesServlet.process(");
		// with a code (?=SYS) it opens the caller's session: HTMLInterfaceLogonTest
	}

	@Test
	public void forbiddenAccessFilterAnswers403() throws Exception {
		answers(get("/forbidden-access/page.html"), 403, "[INFO_FORBIDDEN_ACCESS]");
	}

	@Test
	public void filterTestAddsItsParametersAndMirrorsThePath() throws Exception {
		Path mirror = WebAppServer.webapp().resolve("wfr/filter-test/docs");
		// The mirror folder must not exist beforehand, so that its creation below proves the
		// filter made it.
		assertFalse(Files.exists(mirror));
		HttpURLConnection request = WebAppServer.open("/filter-test/docs/a.html");
		assertEquals(404, request.getResponseCode());
		// The filter adds its header and the folder even though the page itself answers 404.
		assertEquals("wfr", request.getHeaderField("X-Filter-Test"));
		assertTrue(Files.isDirectory(mirror));
	}

	@Test
	public void autoTestIsForbiddenOutsideTheContainersRoles() throws Exception {
		answers(get("/autotest"), 403, "[INFO_FORBIDDEN_ACCESS]");
	}

	/** Opens a path asking for English. */
	private static HttpURLConnection get(String path) throws Exception {
		// A path ending in "&" already has its separator. For example, "/download?=notes.txt&"
		// becomes "/download?=notes.txt&locale=en_US"; "/page.jsp" becomes
		// "/page.jsp?locale=en_US".
		return WebAppServer.open(path + (path.endsWith("&") ? "" : path.contains("?") ? "&" : "?") + "locale=en_US");
	}

	/** Checks an answer's status and that its body holds each text; gives the body. */
	private static String answers(HttpURLConnection request, int status, String... texts) throws Exception {
		assertEquals(status, request.getResponseCode());
		String body = WebAppServer.body(request);
		for (String text : texts)
			assertTrue(text + " in " + body, body.contains(text));
		return body;
	}

	/** A multipart/form-data POST of files; parts are field name, file name and content. */
	private static HttpURLConnection multipart(String path, String... parts) throws Exception {
		StringBuilder body = new StringBuilder();
		// The parts come in threes, so their count must be a multiple of 3.
		for (int i = 0; i < parts.length; i += 3)
			body.append("--b\r\nContent-Disposition: form-data; name=\"").append(parts[i]).append('"')
					.append("; filename=\"").append(parts[i + 1]).append("\"\r\n\r\n").append(parts[i + 2]).append("\r\n");
		HttpURLConnection request = get(path);
		request.setDoOutput(true);
		request.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		// "--b--" closes the body. Writing to the output stream turns the request into a POST.
		request.getOutputStream().write(body.append("--b--\r\n").toString().getBytes("UTF-8"));
		return request;
	}
}
