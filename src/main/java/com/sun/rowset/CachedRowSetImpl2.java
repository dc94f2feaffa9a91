/*
 * Wraps one JDK CachedRowSet made by RowSetProvider's default factory and forwards every ResultSet
 * call to it, adding the ways the rows get in: from another ResultSet, from a PagedResultSet, from
 * lists of values with column names and SQL types, and from key and value pairs. The list-based
 * fills all end in the protected populate(metaData, rows), which wraps the rows in a throwaway
 * proxy cursor and hands it to the rowset's own populate(ResultSet). The only state kept beside
 * the rowset is a count of rows deleted through deleteRow, which size() subtracts. Every populate
 * and close sets that count back to zero.
 */
package com.sun.rowset;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import wfr.database.PagedResultSet;
import wfr.database.XMLResultSetMetaData;

/**
 * The rows of one page, held in memory: every ResultSet call goes to the JDK's CachedRowSet (RowSetProvider),
 * and this class adds the ways the program fills it. The package is the one the program names: the class loads
 * under a child class loader (the web application's), not from the plain application class path.
 */
public class CachedRowSetImpl2 implements ResultSet {

	/** Transient so that XStream writes an XMLResultSet's snapshot and not the JDK's rowset. */
	private transient CachedRowSet crs;
	/**
	 * Rows removed through this class's deleteRow since the last populate or close. Rows removed
	 * any other way, such as on a rowset reached through unwrap, are not counted, so size() would
	 * not see them.
	 */
	private transient int deleted;

	/**
	 * Each instance gets its own empty rowset; a factory or rowset creation failure surfaces as
	 * the SQLException of this constructor.
	 */
	public CachedRowSetImpl2() throws SQLException {
		this.crs = RowSetProvider.newFactory().createCachedRowSet();
	}

	/** Visible rows: the JDK's rowset keeps deleted rows until changes are accepted. */
	public int size() {
		// Example: a page of 10 rows with 3 removed through deleteRow gives 10 - 3 = 7.
		return this.crs.size() - this.deleted;
	}

	/**
	 * Replaces the rowset's rows with all rows read from rs.
	 */
	public void populate(ResultSet rs) throws SQLException {
		this.crs.populate(rs);
		// The counter is cleared only after the rowset's populate returned, because the rows it
		// counted are gone once the new ones are in. If populate throws, the count is left as it
		// was.
		this.deleted = 0;
	}

	/** The page the source has read last. */
	public void populate(PagedResultSet src) throws SQLException {
		// Hands the source's metadata and row arrays to the proxy-based populate below, so the
		// same deletion reset applies.
		populate(src.getMetaData(), src.getRows());
	}

	/** Rows a rule returned: one list of values a row, in the order of the column names. */
	public void populateList(List<String> names, List<Integer> sqlTypes, List<List<Object>> rows) throws SQLException {
		// Each inner list becomes one Object[] in its own order, so position i of a row must
		// belong to names.get(i) and sqlTypes.get(i). Example: names [ID, NAME], rows [[1, "a"],
		// [2, "b"]] give two arrays of length 2 and a rowset of two rows. An empty rows list gives
		// a rowset with the columns and no rows.
		List<Object[]> values = new ArrayList<Object[]>(rows.size());
		for (List<Object> row : rows)
			values.add(row.toArray());
		populate(new XMLResultSetMetaData(names, sqlTypes), values);
	}

	/** Key and value pairs of a map, as the two columns the names give. */
	public void populate2(List<List<Object>> rows, String keyField, String listField) throws SQLException {
		// Both columns are declared VARCHAR whatever the values are, and the values are passed as
		// given, not turned into strings here. Each row list must hold the key first and the value
		// second. Example: keyField "K", listField "V", rows [["a", "1"]] give one row with K =
		// "a" and V = "1".
		populateList(Arrays.asList(keyField, listField), Arrays.asList(Types.VARCHAR, Types.VARCHAR), rows);
	}

	/** Fills the rowset through its own populate(ResultSet), reading the rows from a cursor over the given ones. */
	protected void populate(final ResultSetMetaData metaData, List<Object[]> rows) throws SQLException {
		// The iterator is shared by every call on the proxy, so the cursor is single-pass and good
		// for this one fill only.
		final Iterator<Object[]> it = rows.iterator();
		// The proxy implements ResultSet alone, and going through populate(ResultSet) also clears
		// the deletion count.
		populate((ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[] { ResultSet.class }, new InvocationHandler() {
			// The row the cursor stands on; it is null again once next has passed the last row.
			private Object[] row;

			public Object invoke(Object proxy, Method method, Object[] args) throws SQLException {
				// The rowset reads its column count and types from this metadata, so it decides
				// how many getObject calls each row gets.
				if (method.getName().equals("getMetaData"))
					return metaData;
				if (method.getName().equals("next"))
					return (this.row = it.hasNext() ? it.next() : null) != null;
				if (method.getName().equals("getObject") && args[0] instanceof Integer) {
					int column = (Integer) args[0];
					// Indexes are 1-based, so column 1 reads row[0]. A row shorter than the
					// metadata reads null for the missing tail. Example: a row of length 2 under
					// three columns gives getObject(3) = null.
					return column <= this.row.length ? this.row[column - 1] : null;
				}
				// The rowset's populate may use no calls but these three; any other call,
				// getObject by label included, fails the whole fill with an SQLException that
				// names the method.
				throw new SQLException(method.getName() + " is not supported while populating");
			}
		}));
	}

	public void deleteRow() throws SQLException {
		// The rowset marks the current row as deleted and keeps it until its changes are accepted.
		this.crs.deleteRow();
		// Counted only after the rowset's deleteRow returned, so a failed delete leaves size()
		// unchanged.
		this.deleted++;
	}

	public void close() throws SQLException {
		// The count is cleared after the rowset closes, matching the empty state that size() then
		// reports.
		this.crs.close();
		this.deleted = 0;
	}

	/**
	 * Not part of ResultSet: the rowset's own test of whether this column of the current row has
	 * been updated.
	 */
	public boolean columnUpdated(int columnIndex) throws SQLException {
		return this.crs.columnUpdated(columnIndex);
	}

	public boolean columnUpdated(String columnLabel) throws SQLException {
		return this.crs.columnUpdated(columnLabel);
	}

	/**
	 * No conversion takes place: a non-null value is returned only when it already is an instance
	 * of type. A null value passes through type.cast as null. Example: a column holding Integer 5
	 * asked for as Long.class throws "Column 1 holds java.lang.Integer, not java.lang.Long". A
	 * primitive class such as int.class never matches a non-null value, so it always throws for
	 * one.
	 */
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		Object value = this.crs.getObject(columnIndex);
		if (value == null || type.isInstance(value))
			return type.cast(value);
		throw new SQLException("Column " + columnIndex + " holds " + value.getClass().getName() + ", not " + type.getName());
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		// findColumn resolves the label to its 1-based index (throwing for an unknown label), and
		// the typed index form does the check.
		return getObject(this.crs.findColumn(columnLabel), type);
	}

	/**
	 * From here on every method forwards unchanged to the rowset; cursor position, values, pending
	 * updates and warnings all live there, and none of these calls touch the deletion count.
	 */
	public boolean absolute(int row) throws SQLException { return crs.absolute(row); }
	public void afterLast() throws SQLException { crs.afterLast(); }
	public void beforeFirst() throws SQLException { crs.beforeFirst(); }
	public void cancelRowUpdates() throws SQLException { crs.cancelRowUpdates(); }
	public void clearWarnings() throws SQLException { crs.clearWarnings(); }
	public int findColumn(String columnLabel) throws SQLException { return crs.findColumn(columnLabel); }
	public boolean first() throws SQLException { return crs.first(); }
	public Array getArray(String columnLabel) throws SQLException { return crs.getArray(columnLabel); }
	public Array getArray(int columnIndex) throws SQLException { return crs.getArray(columnIndex); }
	public InputStream getAsciiStream(String columnLabel) throws SQLException { return crs.getAsciiStream(columnLabel); }
	public InputStream getAsciiStream(int columnIndex) throws SQLException { return crs.getAsciiStream(columnIndex); }
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return crs.getBigDecimal(columnLabel); }
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return crs.getBigDecimal(columnLabel, scale); }
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException { return crs.getBigDecimal(columnIndex); }
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { return crs.getBigDecimal(columnIndex, scale); }
	public InputStream getBinaryStream(String columnLabel) throws SQLException { return crs.getBinaryStream(columnLabel); }
	public InputStream getBinaryStream(int columnIndex) throws SQLException { return crs.getBinaryStream(columnIndex); }
	public Blob getBlob(String columnLabel) throws SQLException { return crs.getBlob(columnLabel); }
	public Blob getBlob(int columnIndex) throws SQLException { return crs.getBlob(columnIndex); }
	public boolean getBoolean(String columnLabel) throws SQLException { return crs.getBoolean(columnLabel); }
	public boolean getBoolean(int columnIndex) throws SQLException { return crs.getBoolean(columnIndex); }
	public byte getByte(String columnLabel) throws SQLException { return crs.getByte(columnLabel); }
	public byte getByte(int columnIndex) throws SQLException { return crs.getByte(columnIndex); }
	public byte[] getBytes(String columnLabel) throws SQLException { return crs.getBytes(columnLabel); }
	public byte[] getBytes(int columnIndex) throws SQLException { return crs.getBytes(columnIndex); }
	public Reader getCharacterStream(String columnLabel) throws SQLException { return crs.getCharacterStream(columnLabel); }
	public Reader getCharacterStream(int columnIndex) throws SQLException { return crs.getCharacterStream(columnIndex); }
	public Clob getClob(String columnLabel) throws SQLException { return crs.getClob(columnLabel); }
	public Clob getClob(int columnIndex) throws SQLException { return crs.getClob(columnIndex); }
	public int getConcurrency() throws SQLException { return crs.getConcurrency(); }
	public String getCursorName() throws SQLException { return crs.getCursorName(); }
	public Date getDate(String columnLabel) throws SQLException { return crs.getDate(columnLabel); }
	public Date getDate(String columnLabel, Calendar cal) throws SQLException { return crs.getDate(columnLabel, cal); }
	public Date getDate(int columnIndex) throws SQLException { return crs.getDate(columnIndex); }
	public Date getDate(int columnIndex, Calendar cal) throws SQLException { return crs.getDate(columnIndex, cal); }
	public double getDouble(String columnLabel) throws SQLException { return crs.getDouble(columnLabel); }
	public double getDouble(int columnIndex) throws SQLException { return crs.getDouble(columnIndex); }
	public int getFetchDirection() throws SQLException { return crs.getFetchDirection(); }
	public int getFetchSize() throws SQLException { return crs.getFetchSize(); }
	public float getFloat(String columnLabel) throws SQLException { return crs.getFloat(columnLabel); }
	public float getFloat(int columnIndex) throws SQLException { return crs.getFloat(columnIndex); }
	public int getHoldability() throws SQLException { return crs.getHoldability(); }
	public int getInt(String columnLabel) throws SQLException { return crs.getInt(columnLabel); }
	public int getInt(int columnIndex) throws SQLException { return crs.getInt(columnIndex); }
	public long getLong(String columnLabel) throws SQLException { return crs.getLong(columnLabel); }
	public long getLong(int columnIndex) throws SQLException { return crs.getLong(columnIndex); }
	/**
	 * Once filled from a list or PagedResultSet, this is the rowset's own metadata copy, built
	 * from the metadata the proxy returned.
	 */
	public ResultSetMetaData getMetaData() throws SQLException { return crs.getMetaData(); }
	public Reader getNCharacterStream(String columnLabel) throws SQLException { return crs.getNCharacterStream(columnLabel); }
	public Reader getNCharacterStream(int columnIndex) throws SQLException { return crs.getNCharacterStream(columnIndex); }
	public NClob getNClob(String columnLabel) throws SQLException { return crs.getNClob(columnLabel); }
	public NClob getNClob(int columnIndex) throws SQLException { return crs.getNClob(columnIndex); }
	public String getNString(String columnLabel) throws SQLException { return crs.getNString(columnLabel); }
	public String getNString(int columnIndex) throws SQLException { return crs.getNString(columnIndex); }
	public Object getObject(String columnLabel) throws SQLException { return crs.getObject(columnLabel); }
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { return crs.getObject(columnLabel, map); }
	public Object getObject(int columnIndex) throws SQLException { return crs.getObject(columnIndex); }
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { return crs.getObject(columnIndex, map); }
	public Ref getRef(String columnLabel) throws SQLException { return crs.getRef(columnLabel); }
	public Ref getRef(int columnIndex) throws SQLException { return crs.getRef(columnIndex); }
	public int getRow() throws SQLException { return crs.getRow(); }
	public RowId getRowId(String columnLabel) throws SQLException { return crs.getRowId(columnLabel); }
	public RowId getRowId(int columnIndex) throws SQLException { return crs.getRowId(columnIndex); }
	public SQLXML getSQLXML(String columnLabel) throws SQLException { return crs.getSQLXML(columnLabel); }
	public SQLXML getSQLXML(int columnIndex) throws SQLException { return crs.getSQLXML(columnIndex); }
	public short getShort(String columnLabel) throws SQLException { return crs.getShort(columnLabel); }
	public short getShort(int columnIndex) throws SQLException { return crs.getShort(columnIndex); }
	public Statement getStatement() throws SQLException { return crs.getStatement(); }
	public String getString(String columnLabel) throws SQLException { return crs.getString(columnLabel); }
	public String getString(int columnIndex) throws SQLException { return crs.getString(columnIndex); }
	public Time getTime(String columnLabel) throws SQLException { return crs.getTime(columnLabel); }
	public Time getTime(String columnLabel, Calendar cal) throws SQLException { return crs.getTime(columnLabel, cal); }
	public Time getTime(int columnIndex) throws SQLException { return crs.getTime(columnIndex); }
	public Time getTime(int columnIndex, Calendar cal) throws SQLException { return crs.getTime(columnIndex, cal); }
	public Timestamp getTimestamp(String columnLabel) throws SQLException { return crs.getTimestamp(columnLabel); }
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return crs.getTimestamp(columnLabel, cal); }
	public Timestamp getTimestamp(int columnIndex) throws SQLException { return crs.getTimestamp(columnIndex); }
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { return crs.getTimestamp(columnIndex, cal); }
	public int getType() throws SQLException { return crs.getType(); }
	public URL getURL(String columnLabel) throws SQLException { return crs.getURL(columnLabel); }
	public URL getURL(int columnIndex) throws SQLException { return crs.getURL(columnIndex); }
	public InputStream getUnicodeStream(String columnLabel) throws SQLException { return crs.getUnicodeStream(columnLabel); }
	public InputStream getUnicodeStream(int columnIndex) throws SQLException { return crs.getUnicodeStream(columnIndex); }
	public SQLWarning getWarnings() throws SQLException { return crs.getWarnings(); }
	/**
	 * The inserted row adds to the rowset's size and is not offset by the deletion count.
	 */
	public void insertRow() throws SQLException { crs.insertRow(); }
	public boolean isAfterLast() throws SQLException { return crs.isAfterLast(); }
	public boolean isBeforeFirst() throws SQLException { return crs.isBeforeFirst(); }
	public boolean isClosed() throws SQLException { return crs.isClosed(); }
	public boolean isFirst() throws SQLException { return crs.isFirst(); }
	public boolean isLast() throws SQLException { return crs.isLast(); }
	/**
	 * The question goes to the inner rowset, so this wrapper's own class is not checked here.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return crs.isWrapperFor(iface); }
	public boolean last() throws SQLException { return crs.last(); }
	public void moveToCurrentRow() throws SQLException { crs.moveToCurrentRow(); }
	public void moveToInsertRow() throws SQLException { crs.moveToInsertRow(); }
	/**
	 * Moves the rowset's cursor; the cursor starts before the first row after a populate.
	 */
	public boolean next() throws SQLException { return crs.next(); }
	public boolean previous() throws SQLException { return crs.previous(); }
	public void refreshRow() throws SQLException { crs.refreshRow(); }
	public boolean relative(int rows) throws SQLException { return crs.relative(rows); }
	public boolean rowDeleted() throws SQLException { return crs.rowDeleted(); }
	public boolean rowInserted() throws SQLException { return crs.rowInserted(); }
	public boolean rowUpdated() throws SQLException { return crs.rowUpdated(); }
	public void setFetchDirection(int direction) throws SQLException { crs.setFetchDirection(direction); }
	public void setFetchSize(int rows) throws SQLException { crs.setFetchSize(rows); }
	/**
	 * Unwrapping is answered by the inner rowset, not by this wrapper.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException { return crs.unwrap(iface); }
	public void updateArray(String columnLabel, Array x) throws SQLException { crs.updateArray(columnLabel, x); }
	public void updateArray(int columnIndex, Array x) throws SQLException { crs.updateArray(columnIndex, x); }
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { crs.updateAsciiStream(columnLabel, x); }
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { crs.updateAsciiStream(columnLabel, x, length); }
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { crs.updateAsciiStream(columnLabel, x, length); }
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { crs.updateAsciiStream(columnIndex, x); }
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { crs.updateAsciiStream(columnIndex, x, length); }
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { crs.updateAsciiStream(columnIndex, x, length); }
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { crs.updateBigDecimal(columnLabel, x); }
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { crs.updateBigDecimal(columnIndex, x); }
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { crs.updateBinaryStream(columnLabel, x); }
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { crs.updateBinaryStream(columnLabel, x, length); }
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { crs.updateBinaryStream(columnLabel, x, length); }
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { crs.updateBinaryStream(columnIndex, x); }
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { crs.updateBinaryStream(columnIndex, x, length); }
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { crs.updateBinaryStream(columnIndex, x, length); }
	public void updateBlob(String columnLabel, Blob x) throws SQLException { crs.updateBlob(columnLabel, x); }
	public void updateBlob(String columnLabel, InputStream x) throws SQLException { crs.updateBlob(columnLabel, x); }
	public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { crs.updateBlob(columnLabel, x, length); }
	public void updateBlob(int columnIndex, Blob x) throws SQLException { crs.updateBlob(columnIndex, x); }
	public void updateBlob(int columnIndex, InputStream x) throws SQLException { crs.updateBlob(columnIndex, x); }
	public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { crs.updateBlob(columnIndex, x, length); }
	public void updateBoolean(String columnLabel, boolean x) throws SQLException { crs.updateBoolean(columnLabel, x); }
	public void updateBoolean(int columnIndex, boolean x) throws SQLException { crs.updateBoolean(columnIndex, x); }
	public void updateByte(String columnLabel, byte x) throws SQLException { crs.updateByte(columnLabel, x); }
	public void updateByte(int columnIndex, byte x) throws SQLException { crs.updateByte(columnIndex, x); }
	public void updateBytes(String columnLabel, byte[] x) throws SQLException { crs.updateBytes(columnLabel, x); }
	public void updateBytes(int columnIndex, byte[] x) throws SQLException { crs.updateBytes(columnIndex, x); }
	public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { crs.updateCharacterStream(columnLabel, x); }
	public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { crs.updateCharacterStream(columnLabel, x, length); }
	public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { crs.updateCharacterStream(columnLabel, x, length); }
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { crs.updateCharacterStream(columnIndex, x); }
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { crs.updateCharacterStream(columnIndex, x, length); }
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { crs.updateCharacterStream(columnIndex, x, length); }
	public void updateClob(String columnLabel, Clob x) throws SQLException { crs.updateClob(columnLabel, x); }
	public void updateClob(String columnLabel, Reader x) throws SQLException { crs.updateClob(columnLabel, x); }
	public void updateClob(String columnLabel, Reader x, long length) throws SQLException { crs.updateClob(columnLabel, x, length); }
	public void updateClob(int columnIndex, Clob x) throws SQLException { crs.updateClob(columnIndex, x); }
	public void updateClob(int columnIndex, Reader x) throws SQLException { crs.updateClob(columnIndex, x); }
	public void updateClob(int columnIndex, Reader x, long length) throws SQLException { crs.updateClob(columnIndex, x, length); }
	public void updateDate(String columnLabel, Date x) throws SQLException { crs.updateDate(columnLabel, x); }
	public void updateDate(int columnIndex, Date x) throws SQLException { crs.updateDate(columnIndex, x); }
	public void updateDouble(String columnLabel, double x) throws SQLException { crs.updateDouble(columnLabel, x); }
	public void updateDouble(int columnIndex, double x) throws SQLException { crs.updateDouble(columnIndex, x); }
	public void updateFloat(String columnLabel, float x) throws SQLException { crs.updateFloat(columnLabel, x); }
	public void updateFloat(int columnIndex, float x) throws SQLException { crs.updateFloat(columnIndex, x); }
	public void updateInt(String columnLabel, int x) throws SQLException { crs.updateInt(columnLabel, x); }
	public void updateInt(int columnIndex, int x) throws SQLException { crs.updateInt(columnIndex, x); }
	/**
	 * The parameter named length carries the long value to store.
	 */
	public void updateLong(String columnLabel, long length) throws SQLException { crs.updateLong(columnLabel, length); }
	public void updateLong(int columnIndex, long length) throws SQLException { crs.updateLong(columnIndex, length); }
	public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { crs.updateNCharacterStream(columnLabel, x); }
	public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { crs.updateNCharacterStream(columnLabel, x, length); }
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { crs.updateNCharacterStream(columnIndex, x); }
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { crs.updateNCharacterStream(columnIndex, x, length); }
	public void updateNClob(String columnLabel, NClob x) throws SQLException { crs.updateNClob(columnLabel, x); }
	public void updateNClob(String columnLabel, Reader x) throws SQLException { crs.updateNClob(columnLabel, x); }
	public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { crs.updateNClob(columnLabel, x, length); }
	public void updateNClob(int columnIndex, NClob x) throws SQLException { crs.updateNClob(columnIndex, x); }
	public void updateNClob(int columnIndex, Reader x) throws SQLException { crs.updateNClob(columnIndex, x); }
	public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { crs.updateNClob(columnIndex, x, length); }
	public void updateNString(String columnLabel, String x) throws SQLException { crs.updateNString(columnLabel, x); }
	public void updateNString(int columnIndex, String x) throws SQLException { crs.updateNString(columnIndex, x); }
	public void updateNull(String columnLabel) throws SQLException { crs.updateNull(columnLabel); }
	public void updateNull(int columnIndex) throws SQLException { crs.updateNull(columnIndex); }
	public void updateObject(String columnLabel, Object x) throws SQLException { crs.updateObject(columnLabel, x); }
	public void updateObject(String columnLabel, Object x, int length) throws SQLException { crs.updateObject(columnLabel, x, length); }
	public void updateObject(int columnIndex, Object x) throws SQLException { crs.updateObject(columnIndex, x); }
	public void updateObject(int columnIndex, Object x, int length) throws SQLException { crs.updateObject(columnIndex, x, length); }
	public void updateRef(String columnLabel, Ref x) throws SQLException { crs.updateRef(columnLabel, x); }
	public void updateRef(int columnIndex, Ref x) throws SQLException { crs.updateRef(columnIndex, x); }
	/**
	 * Applies the pending column updates to the current row inside the rowset only; nothing here
	 * writes to a database.
	 */
	public void updateRow() throws SQLException { crs.updateRow(); }
	public void updateRowId(String columnLabel, RowId x) throws SQLException { crs.updateRowId(columnLabel, x); }
	public void updateRowId(int columnIndex, RowId x) throws SQLException { crs.updateRowId(columnIndex, x); }
	public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { crs.updateSQLXML(columnLabel, x); }
	public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { crs.updateSQLXML(columnIndex, x); }
	public void updateShort(String columnLabel, short x) throws SQLException { crs.updateShort(columnLabel, x); }
	public void updateShort(int columnIndex, short x) throws SQLException { crs.updateShort(columnIndex, x); }
	public void updateString(String columnLabel, String x) throws SQLException { crs.updateString(columnLabel, x); }
	public void updateString(int columnIndex, String x) throws SQLException { crs.updateString(columnIndex, x); }
	public void updateTime(String columnLabel, Time x) throws SQLException { crs.updateTime(columnLabel, x); }
	public void updateTime(int columnIndex, Time x) throws SQLException { crs.updateTime(columnIndex, x); }
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { crs.updateTimestamp(columnLabel, x); }
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { crs.updateTimestamp(columnIndex, x); }
	/**
	 * Reports on the last value the rowset read, which includes reads made through the typed
	 * getObject above, since those go through the rowset's getObject.
	 */
	public boolean wasNull() throws SQLException { return crs.wasNull(); }
}
