package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.Test;

import wfr.WebAppServer;

public class HTMLInterfaceLogonTest {
	/**
	 * A web-flow rule call opens the caller's session on the system it names (HTMLInterface.getInstance,
	 * past the check for a system code), which loads the system through WFRLoader.getWFR: no definition
	 * file of SYS is in the systems folder, so the session is refused before any logon.
	 */
	@Test
	public void sessionIsRefusedForASystemWithoutDefinition() throws Exception {
		HttpURLConnection connection = WebAppServer.open("/logon.rule?=SYS&locale=en_US");
		assertEquals(500, connection.getResponseCode());
		String body = WebAppServer.body(connection);
		assertTrue(body, body.contains("ServletException: [ERROR_SYSTEM_NOT_FOUND]"));
		assertTrue(body, body.contains("at wfr.web.ExternalRulesServlet.process("));
	}
}
