package wfr.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import wfr.WebAppServer;

/**
 * The web entry points, by HTTP as a browser or an outside caller sends them. The messages' bundle has a
 * hidden name, so Resources' static init throws MissingResourceException: each entry answers 500 where it
 * first asks for its messages, and the tests check the frames it passed to get there.
 */
public class WebJobsTest {

	@BeforeClass
	public static void firstRequestSetsTheContext() throws Exception {
		// WFRConfig.setContext: configDir reads System.getProperty("") and fails; its reset stops in Resources
		stops(WebAppServer.open("/action/JspAction"), "wfr.util.WFRConfig.setContext", "wfr.web.Controller.service");
	}

	@Test
	public void controllerCreatesTheActionItNames() throws Exception {
		assertEquals(404, WebAppServer.open("/action/NoSuchAction").getResponseCode());
		// each constructor opens the session, then loads the system's HTMLInterface, which needs Resources;
		// the failure goes to Controller.handleException, which needs them too
		HttpURLConnection[] requests = { WebAppServer.open("/action/JspAction"),
				multipart("/action/UploadMultipleFilesAction?=FORM", "file0", "a.txt", "one", "file1", "b.txt", "two"),
				multipart("/action/WebcamCaptureAction?=KEY", "capture", "capture.jpg", "jpeg") };
		for (HttpURLConnection request : requests) {
			stops(request, "wfr.web.Controller.handleException", "wfr.web.Controller.service");
			assertTrue(request.getHeaderField("Set-Cookie").startsWith("JSESSIONID="));
		}
	}

	@Test
	public void pageControllerRunsItsActionBeforeTheBody() throws Exception {
		stops(WebAppServer.open("/page.jsp"), "wfr.sys.HTMLInterface.HTMLInterface.getInstance",
				"wfr.tags.JSPControllerTag.doStartTag");
	}

	@Test
	public void adminPageAsksForItsMessagesFirst() throws Exception {
		stops(WebAppServer.open("/admin.jsp"), "wfr.tags.JSPAdminControllerTag.doTag");
	}

	@Test
	public void tagsAndFunctions() throws Exception {
		// toHTML drops the characters whose entities are hidden strings and numbers those past 0x9F
		HttpURLConnection page = WebAppServer.open("/tags.jsp?text=%3Cb%3Ea%26%C3%A9%3C%2Fb%3E");
		assertEquals(200, page.getResponseCode());
		assertTrue(WebAppServer.body(page).contains("<p>ba233;/b</p>"));
		stops(WebAppServer.open("/tags.jsp?part=message&text=x"), "wfr.tags.MessageTag.doTag");
		stops(WebAppServer.open("/tags.jsp?part=message-param&text=x"), "wfr.tags.MessageParamTag.doTag");
		stops(WebAppServer.open("/tags.jsp?part=import&text=x.js"), "wfr.tags.ImportTag.doTag");
		stops(WebAppServer.open("/tags.jsp?part=locale"), "wfr.tags.JspFunctionsTag.locale");
	}

	@Test
	public void downloadAsksForItsMessagesFirst() throws Exception {
		stops(WebAppServer.open("/download?=notes.txt"), "wfr.web.Download.doGet");
	}

	@Test
	public void externalRuleLoadsTheSystemItNames() throws Exception {
		// no system code: SystemNotFoundException, whose message needs Resources
		String body = stops(WebAppServer.open("/Hello.rule"), "wfr.web.ExternalRulesServlet.process");
		assertFalse(body.contains("HTMLInterface.getInstance"));
		// with a code (?=SYS) it opens the caller's session: HTMLInterfaceLogonTest
	}

	@Test
	public void forbiddenAccessFilterAsksForItsMessage() throws Exception {
		stops(WebAppServer.open("/forbidden-access/page.html"), "wfr.web.ForbiddenAccessFilter.doFilter");
	}

	@Test
	public void filterTestAddsItsParametersAndMirrorsThePath() throws Exception {
		Path mirror = WebAppServer.webapp().resolve("wfr/filter-test/docs");
		assertFalse(Files.exists(mirror));
		HttpURLConnection request = WebAppServer.open("/filter-test/docs/a.html");
		assertEquals(404, request.getResponseCode());
		assertEquals("wfr", request.getHeaderField("X-Filter-Test"));
		assertTrue(Files.isDirectory(mirror));
	}

	@Test
	public void autoTestAsksForItsMessagesFirst() throws Exception {
		stops(WebAppServer.open("/autotest"), "wfr.web.test.AutoTestServlet.doGet");
	}

	/** Checks the 500 of a request that stopped at Resources after passing the given frames; gives the body. */
	private static String stops(HttpURLConnection request, String... frames) throws Exception {
		assertEquals(500, request.getResponseCode());
		String body = WebAppServer.body(request);
		assertTrue(body, body.contains("java.util.MissingResourceException: Can&apos;t find bundle for base name , locale"));
		for (String frame : frames)
			assertTrue(frame, body.contains("at " + frame + "("));
		return body;
	}

	/** A multipart/form-data POST of files; parts are field name, file name and content. */
	private static HttpURLConnection multipart(String path, String... parts) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < parts.length; i += 3)
			body.append("--b\r\nContent-Disposition: form-data; name=\"").append(parts[i]).append('"')
					.append("; filename=\"").append(parts[i + 1]).append("\"\r\n\r\n").append(parts[i + 2]).append("\r\n");
		HttpURLConnection request = WebAppServer.open(path);
		request.setDoOutput(true);
		request.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		request.getOutputStream().write(body.append("--b--\r\n").toString().getBytes("UTF-8"));
		return request;
	}
}
