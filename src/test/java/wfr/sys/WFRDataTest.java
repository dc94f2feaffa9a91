/*
 * Runs WFRData against a PostgreSQL table that is built fresh for each test. create makes a
 * one-row table with a serial id, a varchar name and a bytea column, wraps a command-line system
 * whose connection, code and access are set by reflection, and opens a cached result set on that
 * row. drop closes the result set and data, then drops the table and closes the connection. The
 * tests check permission answers, how statements are built, cached inserts and the binary cache.
 * count confirms afterwards that no failed statement changed the table.
 */
package wfr.sys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.postgresql.util.PSQLException;

import wfr.com.CommandLineSystem;
import wfr.com.SystemFixture;
import wfr.com.WFRAccess;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRMenuItem;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.com.WebrunProperties;
import wfr.database.CachedResultSet;
import wfr.database.DBConnection;
import wfr.database.DataRunner;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;

@RunWith(DataRunner.class)
public class WFRDataTest {

	/** A command-line system begun behind the steps of its loading that the hidden strings stop: connection, code, access. */
	@SuppressWarnings("unchecked")
	private static WFRSystem loaded(DBConnection connection) throws Exception {
		// The system comes from SystemFixture.unloaded, so the fields that loading would set are
		// written directly: each pair names a private field of WFRSystem and the value it gets.
		WFRSystem sys = SystemFixture.unloaded(CommandLineSystem.class);
		for (Object[] field : new Object[][] { { "db", connection }, { "code", "TST" }, { "realCode", "TST" } }) {
			Field f = WFRSystem.class.getDeclaredField((String) field[0]);
			f.setAccessible(true);
			f.set(sys, field[1]);
		}
		// Puts a WFRAccess on the test connection into the system's access map, so getAccess in
		// the permission test finds one.
		Field access = WFRSystem.class.getDeclaredField("access");
		access.setAccessible(true);
		((Map<String, WFRAccess>) access.get(sys)).put("", new WFRAccess(sys, connection));
		return sys;
	}

	/** Form 7 on the test's table, keyed by id, with or without its insert, edit and delete buttons. */
	static class Form extends WFRForm {
		/**
		 * Sets only the table, the code 7, the single primary key id and the three button flags;
		 * the binary cache keys in the last test end in this code 7.
		 */
		Form(String table, boolean buttons) {
			this.table = table;
			code = 7;
			primaryKeys.add(new WFRMetaData("id", "id", 1, null, null));
			img_include = img_alter = img_delete = buttons;
		}
		/**
		 * None of the tests builds components, reads properties or writes the log, so these return
		 * null or do nothing.
		 */
		protected List<WFRComponent> createComponentsList() { return null; }
		protected WebrunProperties createFormProperties() { return null; }
		protected void updateLog(boolean logable, DBConnection connection) {}
	}

	private DBConnection db;
	/**
	 * Evaluated once per test, because JUnit builds a new instance for each test method.
	 */
	private String t = DataRunner.table();
	private WFRData data;
	private CachedResultSet rs;

	@Before
	public void create() throws Exception {
		db = DataRunner.connect(false, -1);
		db.executeQuery("create table " + t + " (id serial primary key, name varchar(20), data bytea)");
		db.executeQuery("insert into " + t + " (name, data) values ('a', '\\x0102')");
		data = new WFRData(loaded(db));
		// Reads through data's own connection rather than db, and stands on the only row (id 1
		// from the new serial, name 'a', bytes 1,2) that the tests update, delete and read.
		rs = data.connection().getResultSet2("select id, name, data from " + t + " order by id");
		rs.next();
	}

	@After
	public void drop() throws Exception {
		// The result set and data are closed before the table is dropped, and db is closed last
		// because the drop runs through it.
		rs.close();
		data.close();
		db.executeQuery("drop table " + t);
		db.closeConnection();
	}

	/**
	 * Counts through db, not data's connection; every test that calls it expects 1, which shows
	 * that the failed insert or delete left the table as create made it.
	 */
	private int count() throws Exception {
		ResultSet c = db.getResultSet("select count(*) from " + t);
		c.next();
		int n = c.getInt(1);
		DBConnection.close(c);
		return n;
	}

	@Test
	public void userNotLoggedHasTheDefaultPermissionOfAMenu() throws Exception {
		WFRAccess access = data.getSystem().getAccess();
		// assertSame, not equals: a menu with no user must hand back the very default permission
		// object held by the system's access.
		assertSame(access.getDefaultPermission(), new WFRMenuItem(data.getSystem()).getPermission(null, access));
	}

	@Test
	public void searchStopsAtTheHiddenSystemCodeParameter() throws Exception {
		try {
			// The message is checked for the code TST on both sides of the letter s, which is how
			// the statement text reaches PostgreSQL.
			data.search(null, "select id from " + t, null, "AND", true, data.connection());
			fail("ran a query the system code is put into between every letter");
		} catch (PSQLException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("TSTsTST"));
		}
	}

	@Test
	public void cachedInsertTakesTheChangedFieldsAndStopsAtTheHiddenKeywords() throws Exception {
		// The record starts with no fields, so getInsertSQL refuses with
		// ERROR_AT_LEAST_ONE_FIELD_WITH_DATA.
		WFRFormData record = new WFRFormData(rs, null, new Form(t, true), data, null);
		try {
			record.getInsertSQL();
			fail("insert without fields");
		} catch (WFRException e) {
			assertEquals(ExceptionMessage.ERROR_AT_LEAST_ONE_FIELD_WITH_DATA, e.getLabelMessage());
		}
		// id is added with the trailing true, and getAutoincField then reports it; it gives no
		// value, so getValues lists only name's.
		record.add("id", null, null, true);
		record.add("name", "b", null);
		// changeValue finds name even though it is given NAME in capitals, and replaces b with c.
		record.changeValue("NAME", "c");
		assertEquals(Arrays.asList("c"), record.getValues());
		assertEquals("id", record.getAutoincField().field);
		// The built insert is only the table name followed by the field name, with no keywords
		// between them.
		assertEquals(t + "name", record.getInsertSQL());
		assertTrue(record.executeTrigger("_BEFORE_INS"));

		rs.moveToInsertRow();
		rs.updateString("name", "c");
		// cacheInsert holds the row back instead of sending it, so getString already reads c while
		// the table still has one row.
		assertTrue(rs.cacheInsert(record) && rs.isCached());
		assertEquals("c", rs.getString("name"));
		try {
			// Applying the cache sends the insert without keywords; PostgreSQL rejects it, and
			// count shows that no row was added.
			rs.applyCachedUpdates(data.connection(), new PrintWriter(new StringWriter()));
			fail("applied an insert without its keywords");
		} catch (PSQLException e) {
		}
		assertEquals(1, count());
	}

	@Test
	public void deleteAndUpdateNeedTheFormsButtonsThenDeleteStopsAtTheHiddenKeywords() throws Exception {
		// Every call on this proxied request returns null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> null);
		try {
			// With its buttons off the form denies both delete and update with
			// ERROR_DENIED_ACTION_PERMISSION.
			data.doDelete(new Form(t, false), rs, request, null, true, false);
			fail("deleted without the form's button");
		} catch (WFRException e) {
			assertEquals(ExceptionMessage.ERROR_DENIED_ACTION_PERMISSION, e.getLabelMessage());
		}
		try {
			data.doUpdate(new Form(t, false), rs, request, null, false);
			fail("updated without the form's button");
		} catch (WFRException e) {
			assertEquals(ExceptionMessage.ERROR_DENIED_ACTION_PERMISSION, e.getLabelMessage());
		}
		// With its buttons on, update passes the check and returns a record from the current row
		// that holds one item, id 1.
		WFRFormData updated = data.doUpdate(new Form(t, true), rs, request, null, false);
		assertEquals(1, updated.getItems().size());
		assertEquals(1, updated.getValue("id"));
		try {
			// Delete now gets past the permission check and fails in the database, so the row is
			// still counted below.
			data.doDelete(new Form(t, true), rs, request, null, true, false);
			fail("deleted without the statement's keywords");
		} catch (PSQLException e) {
		}
		assertEquals(1, count());
	}

	@Test
	public void binaryFieldKeepsItsOriginalBytesUntilRolledBack() throws Exception {
		Form form = new Form(t, true);
		// The second write replaces the new bytes, while the original entry keeps the table's 1,2
		// from before the first write.
		data.writeBytesToStream("data", new byte[] { 9 }, form, rs);
		data.writeBytesToStream("data", new byte[] { 8 }, form, rs);
		assertArrayEquals(new byte[] { 8 }, rs.getBytes("data"));
		// the key is the field, the hidden separator and the form's code
		assertArrayEquals(new byte[] { 1, 2 }, data.getOriginalData().getBytes("data7"));
		assertArrayEquals(new byte[] { 8 }, data.getNewData().getBytes("data7"));
		// Copying the original bytes back into the data column and then rolling back the new entry
		// restores 1,2 and removes the key from the new data.
		data.getOriginalData().updateResultSet("data7", rs, "data");
		data.getNewData().rollBack("data7", false);
		assertArrayEquals(new byte[] { 1, 2 }, rs.getBytes("data"));
		assertFalse(data.getNewData().existsBytes("data7"));
	}
}
