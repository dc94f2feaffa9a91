/*
 * Checks that any path below /forbidden answers 403 in the deployed application.
 */
package wfr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ForbiddenServletTest {
	@Test
	public void answersForbidden() throws Exception {
		assertEquals(403, WebAppServer.open("/forbidden/anything").getResponseCode());
	}
}
