/*
 * Checks how DBConnection saves a result set as an XML file and reads it back through
 * XMLResultSet, against a live PostgreSQL table. Each test gets its own table with two rows, id 1
 * named 'a' and id 2 with a null name, and points the connection's metadata cache at a temporary
 * folder. The table is dropped and the connection closed after each test. One test strips the text
 * the writer puts before the root element so the reader accepts the file; the other switches the
 * metadata cache on and shows its reads and writes fail.
 */
package wfr.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import com.thoughtworks.xstream.io.StreamException;

@RunWith(DataRunner.class)
public class XMLCacheTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private DBConnection db;
	/**
	 * JUnit builds a new instance per test, so each test gets a fresh table name.
	 */
	private String t = DataRunner.table();
	private String sql;

	@Before
	public void create() throws Exception {
		db = DataRunner.connect(false, -1);
		db.executeQuery("create table " + t + " (id serial primary key, name varchar(20))");
		// On a new table the serial column numbers these rows 1 and 2; the null name is what the
		// last read checks.
		db.executeQuery("insert into " + t + " (name) values ('a'), (null)");
		db.setMetadataCacheFolder(folder.getRoot().getPath());
		// Ordering by id fixes the row order that the assertions walk through.
		sql = "select id, name from " + t + " order by id";
	}

	@After
	public void drop() throws Exception {
		db.executeQuery("drop table " + t);
		db.closeConnection();
	}

	@Test
	public void cacheFileStartsWithTheHiddenHeaderThatTheReaderRefuses() throws Exception {
		File file = new File(folder.getRoot(), "cache.xml");
		db.saveResultSetForMetadata(db.getResultSet(sql), file);
		// ISO-8859-1 maps each byte to one char, so writing the trimmed text back with it keeps
		// the other bytes unchanged.
		String xml = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
		assertTrue(xml.startsWith("ISO-8859-1<" + XMLResultSet.class.getName() + ">"));
		try {
			new XMLResultSet(file);
			fail("read a file with text before its root");
		} catch (StreamException e) {
		}

		// Dropping only the leading charset text leaves the root element first, which XMLResultSet
		// accepts.
		Files.write(file.toPath(), xml.substring("ISO-8859-1".length()).getBytes("ISO-8859-1"));
		ResultSet rs = new XMLResultSet(file);
		ResultSetMetaData md = rs.getMetaData();
		assertEquals(2, md.getColumnCount());
		// Column 2 keeps its label, VARCHAR type and table name, and the serial column 1 reads as
		// auto-increment.
		assertArrayEquals(new Object[] { "name", Types.VARCHAR, t, true }, new Object[] { md.getColumnLabel(2), md.getColumnType(2), md.getTableName(2), md.isAutoIncrement(1) });
		assertTrue(rs.next() && rs.getInt("id") == 1 && "a".equals(rs.getString(2)));
		assertTrue(rs.next() && rs.getString("name") == null && !rs.next());
	}

	@Test
	public void metadataCacheOfTheConnectionStopsAtItsHiddenFileName() throws Exception {
		// With both cache flags off, the rows come from the database and nothing is written to the
		// folder.
		ResultSet rs = db.getResultSet4Metadata(sql);
		assertTrue(rs.next() && rs.getInt(1) == 1);
		DBConnection.close(rs);
		assertFalse(folder.getRoot().list().length > 0);

		// With saving on, writing the cache ends in FileNotFoundException.
		db.setSaveMetadataCache(true);
		try {
			db.getResultSet4Metadata(sql);
			fail("wrote the cache over its own folder");
		} catch (FileNotFoundException e) {
		}
		db.setUseMetadataCache(true);
		try {
			db.getResultSet4Metadata(sql);
			fail("read the cache folder as a file");
		} catch (StreamException e) {
			// XStream wraps the failed open in a StreamException.
			assertTrue(e.getCause() instanceof FileNotFoundException);
		}
		// The overload given false still returns a row while both cache flags are on.
		assertTrue(db.getResultSet4Metadata(sql, false).next());
	}
}
