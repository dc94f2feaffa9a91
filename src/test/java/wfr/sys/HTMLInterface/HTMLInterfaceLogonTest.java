package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.junit.Test;

import wfr.WebAppServer;

public class HTMLInterfaceLogonTest {
	/**
	 * A web-flow rule call opens the caller's session on the system it names (HTMLInterface.getInstance),
	 * which first loads the messages: their bundle's name is hidden, so the session stops there.
	 */
	@Test
	public void sessionStopsAtTheHiddenMessageBundle() throws Exception {
		HttpURLConnection connection = WebAppServer.open("/logon.rule?=SYS");
		assertEquals(500, connection.getResponseCode());
		String body = WebAppServer.body(connection);
		assertTrue(body, body.contains("at wfr.sys.HTMLInterface.HTMLInterface.getInstance("));
		assertTrue(body, body.contains("MissingResourceException: Can&apos;t find bundle for base name , locale"));
	}
}
