package wfr.com.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import wfr.com.WFRDBSystem;
import wfr.com.WFRMakerReport;
import wfr.com.WFRMenuMakerReport;
import wfr.com.WFRReport;
import wfr.com.WFRReportFactory;
import wfr.com.SystemFixture;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.rules.WFRRuleManager;
import wfr.util.WFRConfig;

/** Reports as a form's print button, a menu or an action ask for them: WFRDBSystem.getReport, then WFRReportFactory. */
public class ReportTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A WFRDBSystem behind the licence: loading one stops at loadSystem (no passport is free) and at its hidden SQL, so
	 * it is made as deserialization makes it (WFRSystem's own constructor) and given its code, connection and rule manager.
	 */
	public static WFRSystem loadedSystem(String code, File configFolder) throws Exception {
		DBConnection db = SystemFixture.connect();
		WFRConfig.setContext(configFolder.getPath());
		WFRSystem sys = SystemFixture.unloaded(WFRDBSystem.class);
		SystemFixture.set(WFRSystem.class, sys, "code", code);
		SystemFixture.set(WFRSystem.class, sys, "realCode", code.substring(0, 3));
		SystemFixture.set(WFRSystem.class, sys, "db", db);
		SystemFixture.set(WFRSystem.class, sys, "ruleManager", new WFRRuleManager(sys));
		return sys;
	}

	@Test
	public void formPrintStopsAtHiddenNames() throws Exception {
		WFRSystem sys = loadedSystem("ABC1", folder.getRoot());
		DBConnection db = sys.getNewDBConnection();
		// no report files: read by code or by name from the database, whose query text is hidden ("" given a parameter)
		for (String report : new String[] { "5", "Sales" }) {
			try {
				sys.getReport(report, db);
				fail(report);
			} catch (SQLException expected) {
			}
		}
		// the system's report files folder: the report folder is asked of System.getProperty("")
		new File(folder.getRoot(), "abc1").mkdir();
		try {
			sys.getReport("5", db);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("key can't be empty", e.getMessage());
		}
		db.closeConnection();
	}

	@Test
	public void reportReloadedByNameIsReadAgainByCode() throws Exception {
		WFRSystem sys = loadedSystem("ABC1", folder.getRoot());
		WFRReport stale = new WFRReport(sys, new StringBuffer());
		stale.setId("5");
		stale.setName("Sales");
		SystemFixture.set(WFRSystem.class, sys, "reports", new HashMap<String, Object>(Collections.singletonMap("5", stale)));
		SystemFixture.set(WFRSystem.class, sys, "reportsByName", new HashMap<String, Object>(Collections.singletonMap("Sales", stale)));
		DBConnection db = sys.getNewDBConnection();
		assertSame(stale, sys.getReport("5", db));
		sys.reloadReport("Sales");
		try {
			sys.getReport("5", db);
			fail();
		} catch (SQLException expected) {
		}
		db.closeConnection();
	}

	@Test
	public void everyContentMakesAMakerReport() throws Exception {
		// the kinds are told apart by prefixes whose text is hidden: the first ("") starts every content
		assertEquals(WFRMakerReport.class, WFRReportFactory.getInstance(null, new StringBuffer("<jasperReport name=\"r\"/>")).getClass());
	}

	@Test
	public void makerReportMenuEscapesItsDescriptionInTheLink() throws Exception {
		WFRSystem sys = SystemFixture.unloaded(WFRDBSystem.class);
		SystemFixture.set(WFRSystem.class, sys, "code", "ABC1");
		// the link's parts and the escapes are hidden strings: code, report code and the description without its quotes
		assertEquals("ABC17Sales 2024", new WFRMenuMakerReport(sys, 3, 7, "Sales \"2024\"").jsLink());
	}
}
