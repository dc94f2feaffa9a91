/*
 * Checks CachedResultSet, the paged result set that getResultSet2 returns, on a seven-row table
 * rebuilt for every test. The tests walk it forwards and backwards, delete, insert and edit rows,
 * and limit it by page count or row count. They compare a cursor kept open with one that a pooled
 * connection reopens for each page, and check that a connection set to trim strings gives a
 * TrimResultSet.
 */
package wfr.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import wfr.com.WFRMetaData;

@RunWith(DataRunner.class)
public class ResultSetTest {
	private DBConnection db;
	private String t = DataRunner.table();

	@Before
	public void create() throws Exception {
		// The 3 matches the paging expected below: rows 1 to 3 are page 0, rows 4 to 6 are page 1
		// and row 7 is page 2, which gives "0001112".
		db = DataRunner.connect(false, 3);
		db.executeQuery("create table " + t + " (id integer primary key, name varchar(20), code char(5))");
		// The code column is char(5), so the stored 'c1' comes back padded to five characters,
		// which the trimming test relies on.
		for (int i = 1; i <= 7; i++)
			db.executeQuery("insert into " + t + " values (" + i + ", 'n" + i + "', 'c" + i + "')");
	}

	@After
	public void drop() throws Exception {
		db.executeQuery("drop table " + t);
		db.closeConnection();
	}

	/**
	 * The first column of every remaining row is joined into one string, for example "1234", so
	 * that row order can be compared in a single assert.
	 */
	private static String ids(ResultSet rs) throws Exception {
		StringBuilder s = new StringBuilder();
		while (rs.next())
			s.append(rs.getInt(1));
		return s.toString();
	}

	@Test
	public void cachedResultSetPagesThroughTheRows() throws Exception {
		CachedResultSet rs = db.getResultSet2("select id, name from " + t + " order by id");
		StringBuilder pages = new StringBuilder();
		while (rs.next()) {
			// Because the rows are ordered by id starting from 1, each row number equals its id.
			assertEquals(rs.getInt("id"), rs.getRow());
			pages.append(rs.page());
		}
		assertEquals("0001112", pages.toString());
		assertTrue(rs.isAfterLast());
		assertTrue(rs.previous() && rs.isLast() && rs.getInt(1) == 7);
		assertTrue(rs.absolute(2) && rs.getInt(1) == 2 && rs.page() == 0);
		assertTrue(rs.previous() && !rs.previous() && rs.isBeforeFirst());
		assertTrue(rs.absolute(5) && "n5".equals(rs.getString("name")));
		// There are only seven rows, so row 8 cannot be reached.
		assertFalse(rs.absolute(8));
		assertTrue(rs.first() && rs.getInt(1) == 1);
		// deleting a row that is not the first of its page stays on that page
		assertTrue(rs.absolute(5));
		rs.deleteRow();
		assertEquals(1, rs.page());
		// After deleting id 5, the cursor is on id 4, the row before it.
		assertEquals(4, rs.getInt(1));
		rs.close();

		// With at most two pages of three rows, only ids 1 to 6 are read. With the limit back at
		// 0, the explicit maximum of 4 alone caps the rows.
		db.setMaxPages(2);
		assertEquals("123456", ids(db.getResultSet2("select id from " + t + " order by id")));
		db.setMaxPages(0);
		assertEquals("1234", ids(db.getResultSet2("select id from " + t + " order by id", 4)));
	}

	@Test
	public void pooledConnectionReopensTheCursorForEachPage() throws Exception {
		DBConnection pooled = DataRunner.connect(true, 3);
		ResultSet kept = db.getResultSet2("select name from " + t + " order by id");
		ResultSet reopened = pooled.getResultSet2("select name from " + t + " order by id");
		// Row 4 is on page 1, which is not read until after this update. The kept cursor still
		// gives the old "n4", while the pooled one runs the query again for that page and sees
		// "new".
		db.executeQuery("update " + t + " set name = 'new' where id = 4");
		for (int i = 0; i < 4; i++) {
			kept.next();
			reopened.next();
		}
		assertEquals("n4", kept.getString(1));
		assertEquals("new", reopened.getString(1));
		kept.close();
		reopened.close();
		pooled.closeConnection();
	}

	@Test
	public void rowInsertedInTheCacheIsNotReadAgain() throws Exception {
		CachedResultSet rs = db.getResultSet2("select id, name from " + t + " order by id");
		rs.next();
		rs.moveToInsertRow();
		rs.updateInt("id", 5);
		rs.updateString("name", "n5");
		// The expected order puts the inserted id 5 after the first page's rows 1 to 3, and it is
		// not returned a second time when page 1 is read.
		assertTrue(rs.insertRow(Arrays.asList(new WFRMetaData("id", "id", 1, null, null)), null, null));
		assertEquals(5, rs.getInt(1));
		rs.beforeFirst();
		assertEquals("1235467", ids(rs));
		rs.close();
	}

	@Test
	public void editKeepsTheOldValuesUntilCancelled() throws Exception {
		CachedResultSet rs = db.getResultSet2("select id, name from " + t + " order by id");
		rs.next();
		// Writing the value a field already holds, "n1", does not count as a change.
		rs.updateString("name", "n1");
		assertFalse(rs.changed());
		rs.updateString("name", "x");
		rs.updateString("name", "y");
		// The column name is matched regardless of case, and the old value stays the first one,
		// "n1", through both updates.
		assertTrue(rs.changed("NAME") && rs.checkChanged("name", "y"));
		assertEquals("n1", rs.getOldObject("name"));
		rs.cancelRowUpdates();
		assertEquals("n1", rs.getString("name"));
		assertFalse(rs.changed());
		rs.close();
	}

	@Test
	public void trimmedConnectionTrimsItsStrings() throws Exception {
		DBConnection.DBConnectionProperties p = db.getProperties();
		// The trimming setting gives a TrimResultSet: getString removes the char(5) padding, while
		// getObject keeps it.
		p.trimstr = true;
		DBConnection trim = new DBConnection(p);
		ResultSet rs = trim.getResultSet("select code from " + t + " where id = 1");
		assertTrue(rs instanceof TrimResultSet && rs.next());
		assertEquals("c1", rs.getString(1));
		assertEquals("c1   ", rs.getObject(1));
		DBConnection.close(rs);
		trim.closeConnection();
	}
}
