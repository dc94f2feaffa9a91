/*
 * Checks how licence data is refused in three places. Two system kinds run loadSystem with
 * passport texts of the wrong length, WFRSerial gets missing, short and lower-case keys, and
 * checkSerial runs at logon with an empty and a named customer. Refusals are told apart by the
 * WFRException's label or, where processing stops deeper, by the method in the stack trace.
 */
package wfr.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRSystemExpired;

public class LicenceTest {
	/**
	 * Twenty-five distinct letters, used as a well-formed serial key and, lowercased, as a refused
	 * one.
	 */
	private static final String SERIAL = "ABCDEFGHIJKLMNOPQRSTUVWXY";

	@Test
	public void loadSystemRefusesEveryPassport() throws Exception {
		for (WFRSystem system : new WFRSystem[] { SystemFixture.unloaded(CommandLineSystem.class), SystemFixture.unloaded(WFRDBSystem.class) }) {
			WebrunProperties properties = new WebrunProperties();
			for (String check : new String[] { SERIAL.substring(1), "" }) { // a passport's length (24), any other
				properties.put("", check); // the properties are read under hidden names
				try {
					system.loadSystem(properties);
					fail(check);
				} catch (WFRException e) {
					assertEquals(ExceptionMessage.ERROR_INVALID_VERSION, e.getLabelMessage());
				}
			}
			properties.put("", SERIAL);
			// After the two refusals, the same system object accepts the full serial without
			// throwing.
			system.loadSystem(properties);
			assertFalse(system.freePassport); // a serial is left to checkSerial at logon
		}
	}

	@Test
	public void serialRefusesWrongKeys() throws Exception {
		WFRSerial serial = new WFRSerial();
		serial.setCodigoSistema("ABC");
		assertEquals(ExceptionMessage.ERROR_SERIAL_NUMBER_NOT_FOUND, refusal(serial, null));
		assertEquals(ExceptionMessage.ERROR_INVALID_OR_MODIFIED_SERIAL_NUMBER, refusal(serial, "ABC"));
		// Each refusal comes as WFRSystemExpired whose label names the cause: no key, a
		// three-letter key, then the serial in lower case.
		assertEquals(ExceptionMessage.ERROR_SERIAL_NUMBER_FAILED, refusal(serial, SERIAL.toLowerCase()));
		// a well-formed key stops at its check digits, padded with a hidden string
		try {
			serial.setChaveSerial(SERIAL);
			fail();
		} catch (StringIndexOutOfBoundsException e) {
			assertTrue(stopsIn(e, "calcNumChk"));
		}
		assertNull(serial.getDataValidade());
	}

	@Test
	public void checkSerialRefusesAtLogon() throws Exception {
		CommandLineSystem system = SystemFixture.unloaded(CommandLineSystem.class);
		system.realCode = "ABC";
		system.check = SERIAL;
		system.SQLLimitDate = "SELECT current_date";
		DBConnection connection = SystemFixture.connect();
		try {
			// A query giving NULL stands for a customer with no name.
			system.SQLEntityData = "SELECT NULL";
			try {
				system.checkSerial(connection);
				fail();
			} catch (WFRException e) {
				assertEquals(ExceptionMessage.ERROR_EMPTY_CUSTOMER_NAME_NOT_ALLOWED, e.getLabelMessage());
			}
			// the entity's code is a digest whose algorithm name is hidden
			system.SQLEntityData = "SELECT 'ACME'";
			try {
				system.checkSerial(connection);
				fail();
			} catch (StringIndexOutOfBoundsException e) {
				assertTrue(stopsIn(e, "codificaNomeEntidade"));
			}
		} finally {
			connection.closeConnection();
		}
	}

	/**
	 * Returns the label of the refusal, or null when setChaveSerial accepts the key; any other
	 * exception reaches the test.
	 */
	private static ExceptionMessage refusal(WFRSerial serial, String key) throws Exception {
		try {
			serial.setChaveSerial(key);
		} catch (WFRSystemExpired e) {
			return e.getLabelMessage();
		}
		return null;
	}

	/**
	 * True when any frame is the named method of WFRSerial, so the test pins where the exception
	 * arose and not just its type.
	 */
	private static boolean stopsIn(Throwable e, String method) {
		return Arrays.stream(e.getStackTrace()).anyMatch(f -> f.getClassName().equals(WFRSerial.class.getName()) && f.getMethodName().equals(method));
	}
}
