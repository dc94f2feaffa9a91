package wfr.sys.HTMLInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;

import wfr.WebAppServer;
import wfr.com.SystemFixture;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.com.WFRXMLSystem;
import wfr.database.DBConnection;
import wfr.sys.WFRData;
import wfr.util.WFRConfig;

public class HTMLInterfaceLogonTest {
	/**
	 * A web-flow rule call opens the caller's session on the system it names (HTMLInterface.getInstance,
	 * past the check for a system code), which loads the system through WFRLoader.getWFR: no definition
	 * file of SYS is in the systems folder, so the session is refused before any logon.
	 */
	@Test
	public void sessionIsRefusedForASystemWithoutDefinition() throws Exception {
		// The parameter with the empty name carries the system code SYS.
		HttpURLConnection connection = WebAppServer.open("/logon.rule?=SYS&locale=en_US");
		// The refusal comes back as a servlet failure with status 500.
		assertEquals(500, connection.getResponseCode());
		String body = WebAppServer.body(connection);
		assertTrue(body, body.contains("ServletException: [ERROR_SYSTEM_NOT_FOUND]"));
		assertTrue(body, body.contains("at wfr.web.ExternalRulesServlet.process("));
	}

	/**
	 * At logon the user's shortcuts are read from the user's file: one to a form the system no longer has is
	 * left out, and the shortcuts after it stay.
	 */
	@Test
	public void shortcutToAMissingFormIsLeftOut() throws Exception {
		WFRSystem sys = SystemFixture.unloaded(WFRXMLSystem.class);
		SystemFixture.set(WFRSystem.class, sys, "code", "TST");
		// With no forms, the first shortcut's form code 99 matches nothing.
		SystemFixture.set(WFRSystem.class, sys, "forms", new HashMap<String, WFRForm>());
		SystemFixture.set(WFRSystem.class, sys, "formsByGuid", new HashMap<String, WFRForm>());
		// The constructor that takes a system is reached through reflection.
		Constructor<HTMLInterface> constructor = HTMLInterface.class.getDeclaredConstructor(WFRSystem.class);
		constructor.setAccessible(true);
		HTMLInterface htmli = constructor.newInstance(sys);
		DBConnection connection = SystemFixture.connect();
		SystemFixture.set(WFRSystem.class, sys, "db", connection);
		WFRData data = new WFRData(sys);
		SystemFixture.set(HTMLInterface.class, htmli, "data", data);
		// The login, which is also part of the shortcuts file's name.
		SystemFixture.set(HTMLInterface.class, htmli, "user", "ana");
		// the file's name is the configuration folder, the system's code and the user's login, joined by hidden strings
		File file = new File(WFRConfig.configDir() + "TST" + "ana");
		Files.write(file.toPath(), ("<list><wfr.com.WFRShortcut><id>gone</id><forManager>false</forManager><code>99</code>"
				+ "<type>FORM</type></wfr.com.WFRShortcut><wfr.com.WFRShortcut><id>kept</id><forManager>false</forManager>"
				+ "</wfr.com.WFRShortcut></list>").getBytes(StandardCharsets.UTF_8));
		try {
			String shortcuts = new HTMLShortcut(htmli).toString();
			// Nothing comes before kept, so the dropped shortcut leaves no gap.
			assertTrue(shortcuts, shortcuts.startsWith("kept"));
			assertFalse(shortcuts, shortcuts.contains("gone"));
		} finally {
			// The file is in the shared configuration folder, so it is removed whatever the
			// outcome.
			file.delete();
			data.close();
			connection.closeConnection();
		}
	}
}
