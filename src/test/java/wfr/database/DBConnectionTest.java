/*
 * Checks DBConnection against a live PostgreSQL database reached through DataRunner. Each test
 * gets a new unpooled connection and a scratch table, created before the test and dropped after
 * it. The tests cover the main entry point, how refused logins are reported, transactions shared
 * with a subconnection, a commit refused by a deferred constraint, generated keys, and how a
 * pooled connection is held while nested work is open. Row counts are often read through a second
 * connection, so only committed rows are seen.
 */
package wfr.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.ResultSet;
import java.util.Arrays;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.postgresql.util.PSQLException;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;

public class DBConnectionTest {
	private DBConnection db;
	/**
	 * JUnit builds a new instance for each test method, so this name is taken once per test, and
	 * create and drop both use it.
	 */
	private String t = DataRunner.table();

	@Before
	public void create() throws Exception {
		// The first argument is false, so this connection is not pooled; the pooled case is
		// checked separately against DBPool.
		db = DataRunner.connect(false, -1);
		db.executeQuery("create table " + t + " (id serial primary key, name varchar(20))");
	}

	@After
	public void drop() throws Exception {
		// The drop runs before the close because it needs this same connection, and @After runs it
		// even when the test fails.
		db.executeQuery("drop table " + t);
		db.closeConnection();
	}

	/**
	 * The count is read through the connection passed in, so passing the separate connection
	 * `other` shows only what other sessions can see.
	 */
	private int count(DBConnection c) throws Exception {
		ResultSet rs = c.getResultSet("select count(*) from " + t);
		rs.next();
		int n = rs.getInt(1);
		DBConnection.close(rs);
		return n;
	}

	@Test
	public void mainPrintsItsHiddenBannerAndStopsAtItsHiddenDriverClass() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a buffer so main's output can be checked, and the finally
		// block puts it back even though main is expected to throw.
		System.setOut(new PrintStream(printed, true));
		try {
			DBConnection.main(new String[0]);
			fail("main connected");
		} catch (ClassNotFoundException e) {
			assertEquals("", e.getMessage());
		} finally {
			System.setOut(out);
		}
		// Together these checks mean main printed only whitespace, starting with a line separator,
		// before it failed.
		assertTrue(printed.toString().startsWith(System.lineSeparator()));
		assertEquals("", printed.toString().trim());
	}

	@Test
	public void refusedConnectionGivesTheConfiguredMessage() throws Exception {
		DBConnection.DBConnectionProperties p = db.getProperties();
		p.password = "wrong";
		try {
			new DBConnection(p);
			fail();
		} catch (PSQLException e) {
		}
		// Once a fail message is configured, the driver's PSQLException no longer escapes; the
		// exception carries the configured text instead.
		p.connectionFailMessage = "refused";
		try {
			new DBConnection(p);
			fail();
		} catch (Exception e) {
			assertEquals("refused", e.getMessage());
		}
		// With database authentication on, the refusal becomes WFRUserNotLogged, and the
		// configured message moves to its cause.
		p.dbAuthentication = true;
		try {
			new DBConnection(p);
			fail();
		} catch (WFRUserNotLogged e) {
			assertEquals("refused", e.getCause().getMessage());
		}
	}

	@Test
	public void transactionRollsBackToItsSavepointWithSubconnectionsAndCommits() throws Exception {
		DBConnection other = DataRunner.connect(false, -1);
		// `other` only reads counts, while `child` is registered under the key "child" so that db
		// can reach it by that key.
		DBConnection child = db.createSubconnection("child", DataRunner.connect(false, -1));
		assertSame(child, db.getSubconnection("child"));
		assertSame(db, db.getSubconnection(""));
		try {
			db.getSubconnection("none");
			fail();
		} catch (WFRException e) {
			assertEquals(ExceptionMessage.ERROR_UNDEFINED_CONNECTION_KEY, e.getLabelMessage());
		}
		// This links db's transaction calls to its subconnections, which is why starting db's
		// transaction also starts child's, as the next asserts check.
		db.controlSubConnectionsTransactions(true);
		// a rollback with no transaction keeps the connection's autocommit
		db.rollbackTransaction();
		assertTrue(db.getAutoCommit());
		assertTrue(db.startTransaction());
		assertTrue(db.hasStartedTransaction() && child.hasStartedTransaction());
		db.executeQuery("insert into " + t + " (name) values ('a')", false);
		child.executeQuery("insert into " + t + " (name) values ('b')", false);
		// Both inserts are uncommitted, so the other session counts 0, and after the rollback it
		// still counts 0 because neither row was kept.
		assertEquals(0, count(other));
		assertTrue(db.rollbackTransaction());
		assertEquals(0, count(other));
		assertTrue(db.getAutoCommit() && !db.hasStartedTransaction());

		// The row 'c' stays invisible to `other` until the commit, and then the count becomes 1.
		db.startTransactionIfNecessary();
		db.executeQuery("insert into " + t + " (name) values ('c')", false);
		assertTrue(db.hasStartedTransaction());
		assertEquals(0, count(other));
		assertTrue(db.commitTransaction());
		assertEquals(1, count(other));

		// When transactions are not supported, startTransaction reports false instead of opening
		// one.
		db.setSupportTransaction(false);
		assertFalse(db.startTransaction());
		other.closeConnection();
	}

	@Test
	public void commitRefusedByTheDatabaseFailsTheUpdate() throws Exception {
		// Because the unique check is deferred, inserting the two duplicate rows succeeds and the
		// check only fails at commit time.
		db.executeQuery("alter table " + t + " add unique (name) deferrable initially deferred");
		// With autocommit off, executeQuery(..., true) has to commit by itself. The failure at
		// commit must come back as ERROR_RECORD_UPDATE_FAILED, and the count of 0 afterwards shows
		// that neither row was kept.
		db.setAutoCommit(false);
		try {
			db.executeQuery("insert into " + t + " (name) values ('a'), ('a')", true);
			fail("a refused commit was taken for done");
		} catch (WFRException e) {
			assertEquals(ExceptionMessage.ERROR_RECORD_UPDATE_FAILED, e.getLabelMessage());
		} finally {
			// Autocommit is restored before the count below and before the drop in @After.
			db.setAutoCommit(true);
		}
		assertEquals(0, count(db));
	}

	@Test
	public void insertGivesTheGeneratedKeyAndGenIDStopsAtItsHiddenSelect() throws Exception {
		// The serial ids 1 and 2 come back as the key of column "id" whether the buffer argument
		// is given or null. With no key column the result is null, yet the third row is still
		// inserted, for a count of 3.
		assertEquals(1, db.execInsertStatement("insert into " + t + " (name) values (?)", t, "id", Arrays.asList("a"), new StringBuffer()));
		assertEquals(2, db.execInsertStatement("insert into " + t + " (name) values (?)", t, "id", Arrays.asList("b"), null));
		assertNull(db.execInsertStatement("insert into " + t + " (name) values (?)", t, null, Arrays.asList("c"), null));
		assertEquals(3, count(db));
		// a select that fails gives no key, as the generator's branch does
		assertEquals("", db.getGenID("", t, "id"));
		assertEquals("", db.getGenID("G_" + t, t, "id"));
	}

	@Test
	public void pooledConnectionIsHeldUntilItsLastRequesterEnds() throws Exception {
		DBConnection pooled = DataRunner.connect(true, -1);
		// The pool's map key is the JDBC URL joined with two more strings, so the test rebuilds it
		// exactly in order to find the data source.
		String id = "jdbc:postgresql://localhost:5432/wfr" + "wfr" + "wfr";
		// Opening the pooled connection does not create the data source; the first query below
		// does.
		assertFalse(DBPool.dataSources.containsKey(id));
		assertEquals(0, count(pooled));
		BasicDataSource ds = (BasicDataSource) DBPool.dataSources.get(id);
		assertEquals(1, ds.getNumActive());
		// Work is counted by name: after "page" ends, "rule" is still open, so the connection
		// stays active. Only the last endWork gives it back to the pool.
		pooled.beginWork("page");
		pooled.beginWork("rule");
		pooled.endWork("page");
		assertEquals(1, ds.getNumActive());
		pooled.endWork("rule");
		assertEquals(0, ds.getNumActive());
		assertEquals(0, count(pooled));
		pooled.closeConnection();
		assertEquals(0, ds.getNumActive());
		// Closing the pool by its key also removes it from the shared map.
		DBPool.close(id);
		assertFalse(DBPool.dataSources.containsKey(id));
	}
}
