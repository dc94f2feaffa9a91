/*
 * Wraps a JDBC ResultSet so that text read through getString comes back with leading and trailing
 * whitespace removed, while every other ResultSet operation except close is forwarded unchanged to
 * the wrapped set. The only state is the wrapped reference stored by the constructor. The wrapper
 * keeps no row cache or cursor of its own, so cursor moves, reads, updates and warnings all act
 * directly on the inner set, in whatever order the caller issues them. Closing is routed through
 * DBConnection.close instead of the inner set's own close method. Since the class implements
 * ResultSet, it can be passed to any code that expects a plain result set.
 */
package wfr.database;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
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
import java.util.Calendar;
import java.util.Map;

/**
 * Delegating ResultSet whose string getters return trimmed values.
 */
public class TrimResultSet implements ResultSet, Serializable {
	/**
	 * Fixed identifier for the serialized form of this class; it must match between the writer and
	 * reader of a serialized instance.
	 */
	private static final long serialVersionUID = 6730821130225822427L;

	/**
	 * The delegate that receives every call; it is assigned once in the constructor and never
	 * reassigned by the methods shown here.
	 */
	private ResultSet rs;

	public Ref getRef(int columnIndex) throws SQLException {
		return rs.getRef(columnIndex);
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		rs.updateObject(columnIndex, x);
	}

	/**
	 * Stores the given set without copying or checking it. A null argument is accepted here, but
	 * the first delegated call then throws a NullPointerException. The cursor position is whatever
	 * the inner set had when it was wrapped, so wrapping after some next calls continues from that
	 * row.
	 */
	public TrimResultSet(ResultSet rs) {
		this.rs = rs;
	}

	public int getInt(String columnLabel) throws SQLException {
		return rs.getInt(columnLabel);
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		rs.updateBytes(columnLabel, x);
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return rs.getAsciiStream(columnIndex);
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		rs.updateInt(columnIndex, x);
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		rs.updateDate(columnIndex, x);
	}

	public void updateTimestamp(String columnLabel, Timestamp x)
			throws SQLException {
		rs.updateTimestamp(columnLabel, x);
	}

	/**
	 * Reports the inner set's scroll type, which decides whether absolute, relative, previous,
	 * first and last are allowed; the wrapper adds no scrolling of its own.
	 */
	public int getType() throws SQLException {
		return rs.getType();
	}

	public Ref getRef(String columnLabel) throws SQLException {
		return rs.getRef(columnLabel);
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		return rs.getBoolean(columnIndex);
	}

	public boolean isLast() throws SQLException {
		return rs.isLast();
	}

	public void insertRow() throws SQLException {
		rs.insertRow();
	}

	public short getShort(String columnLabel) throws SQLException {
		return rs.getShort(columnLabel);
	}

	public Array getArray(String columnLabel) throws SQLException {
		return rs.getArray(columnLabel);
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return rs.getBigDecimal(columnLabel);
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return rs.getDate(columnIndex, cal);
	}

	public void updateBoolean(String columnLabel, boolean x)
			throws SQLException {
		rs.updateBoolean(columnLabel, x);
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		rs.updateInt(columnLabel, x);
	}

	public void clearWarnings() throws SQLException {
		rs.clearWarnings();
	}

	/**
	 * Returns the raw character stream, so text read this way keeps any padding that getString
	 * would strip.
	 */
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return rs.getCharacterStream(columnIndex);
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		rs.updateClob(columnIndex, x);
	}

	/**
	 * Reads by column label through the inner set, then trims. For example, a stored value of "
	 * ABC  " is returned as "ABC", and a value made only of spaces, such as "   ", becomes the
	 * empty string "" rather than null.
	 */
	public String getString(String columnLabel) throws SQLException {
		String s = rs.getString(columnLabel);
		// The null check keeps SQL NULL as null; calling trim on a null reference would throw, so
		// only non-null values are trimmed.
		return (s == null) ? null : s.trim();
	}

	public float getFloat(int columnIndex) throws SQLException {
		return rs.getFloat(columnIndex);
	}

	public Date getDate(String columnLabel) throws SQLException {
		return rs.getDate(columnLabel);
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		return rs.getBytes(columnIndex);
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		rs.updateRef(columnIndex, x);
	}

	public boolean rowInserted() throws SQLException {
		return rs.rowInserted();
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map)
			throws SQLException {
		return rs.getObject(columnIndex, map);
	}

	public short getShort(int columnIndex) throws SQLException {
		return rs.getShort(columnIndex);
	}

	/**
	 * Returns the driver's object untrimmed, so for a text column getObject(1) may give "ABC  "
	 * while getString(1) gives "ABC" for the same row.
	 */
	public Object getObject(int columnIndex) throws SQLException {
		return rs.getObject(columnIndex);
	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return rs.getTime(columnLabel, cal);
	}

	public void refreshRow() throws SQLException {
		rs.refreshRow();
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		rs.updateFloat(columnIndex, x);
	}

	public void updateObject(String columnLabel, Object x) throws SQLException {
		rs.updateObject(columnLabel, x);
	}

	/**
	 * Cursor movement is fully delegated; on a forward-only inner set a JDBC driver rejects
	 * relative moves with an SQLException, and that exception passes through unchanged.
	 */
	public boolean relative(int rows) throws SQLException {
		return rs.relative(rows);
	}

	public InputStream getBinaryStream(String columnLabel)
			throws SQLException {
		return rs.getBinaryStream(columnLabel);
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		return rs.getBlob(columnIndex);
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map)
			throws SQLException {
		return rs.getObject(columnLabel, map);
	}

	public InputStream getBinaryStream(int columnIndex)
			throws SQLException {
		return rs.getBinaryStream(columnIndex);
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal)
			throws SQLException {
		return rs.getTimestamp(columnIndex, cal);
	}

	public URL getURL(int columnIndex) throws SQLException {
		return rs.getURL(columnIndex);
	}

	public void updateArray(String columnLabel, Array x) throws SQLException {
		rs.updateArray(columnLabel, x);
	}

	public BigDecimal getBigDecimal(String columnLabel, int scale)
			throws SQLException {
		return rs.getBigDecimal(columnLabel, scale);
	}


	public boolean last() throws SQLException {
		return rs.last();
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		rs.updateDouble(columnIndex, x);
	}

	public void cancelRowUpdates() throws SQLException {
		rs.cancelRowUpdates();
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		rs.updateShort(columnLabel, x);
	}

	public Array getArray(int columnIndex) throws SQLException {
		return rs.getArray(columnIndex);
	}

	public URL getURL(String columnLabel) throws SQLException {
		return rs.getURL(columnLabel);
	}

	public void updateRow() throws SQLException {
		rs.updateRow();
	}

	public Date getDate(int columnIndex) throws SQLException {
		return rs.getDate(columnIndex);
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		rs.updateLong(columnLabel, x);
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		rs.updateByte(columnLabel, x);
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		rs.updateLong(columnIndex, x);
	}

	public void setFetchSize(int rows) throws SQLException {
		rs.setFetchSize(rows);
	}

	public int getFetchDirection() throws SQLException {
		return rs.getFetchDirection();
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		rs.updateBlob(columnLabel, x);
	}

	public long getLong(String columnLabel) throws SQLException {
		return rs.getLong(columnLabel);
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		rs.updateClob(columnLabel, x);
	}

	public InputStream getUnicodeStream(String columnLabel)
			throws SQLException {
		return rs.getUnicodeStream(columnLabel);
	}

	/**
	 * Like the index overload, the stream carries the untrimmed value.
	 */
	public Reader getCharacterStream(String columnLabel)
			throws SQLException {
		return rs.getCharacterStream(columnLabel);
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length)
			throws SQLException {
		rs.updateCharacterStream(columnIndex, x, length);
	}

	public byte getByte(int columnIndex) throws SQLException {
		return rs.getByte(columnIndex);
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		rs.updateShort(columnIndex, x);
	}

	public boolean previous() throws SQLException {
		return rs.previous();
	}

	public void updateBinaryStream(String columnLabel, InputStream x,
								   int length) throws SQLException {
		rs.updateBinaryStream(columnLabel, x, length);
	}

	public InputStream getAsciiStream(String columnLabel)
			throws SQLException {
		return rs.getAsciiStream(columnLabel);
	}


	public void updateArray(int columnIndex, Array x) throws SQLException {
		rs.updateArray(columnIndex, x);
	}

	public boolean absolute(int row) throws SQLException {
		return rs.absolute(row);
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x)
			throws SQLException {
		rs.updateBigDecimal(columnLabel, x);
	}

	public int getFetchSize() throws SQLException {
		return rs.getFetchSize();
	}

	public double getDouble(String columnLabel) throws SQLException {
		return rs.getDouble(columnLabel);
	}

	public void moveToCurrentRow() throws SQLException {
		rs.moveToCurrentRow();
	}

	/**
	 * Writes pass through untrimmed; only reads via getString are altered, so a value written with
	 * padding can still be read back trimmed.
	 */
	public void updateString(String columnLabel, String x) throws SQLException {
		rs.updateString(columnLabel, x);
	}

	public Time getTime(String columnLabel) throws SQLException {
		return rs.getTime(columnLabel);
	}

	/**
	 * Closing is handed to DBConnection.close with the inner set rather than calling the inner
	 * close directly, so any extra handling there applies to wrapped sets too.
	 */
	public void close() throws SQLException {
		DBConnection.close(rs);
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return rs.getTimestamp(columnLabel);
	}

	/**
	 * As with the label overload, the string is written to the inner set as given, without
	 * trimming.
	 */
	public void updateString(int columnIndex, String x) throws SQLException {
		rs.updateString(columnIndex, x);
	}

	public int getInt(int columnIndex) throws SQLException {
		return rs.getInt(columnIndex);
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		rs.updateBlob(columnIndex, x);
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x)
			throws SQLException {
		rs.updateBigDecimal(columnIndex, x);
	}

	public void updateBinaryStream(int columnIndex, InputStream x,
								   int length) throws SQLException {
		rs.updateBinaryStream(columnIndex, x, length);
	}

	public void updateNull(int columnIndex) throws SQLException {
		rs.updateNull(columnIndex);
	}

	public byte getByte(String columnLabel) throws SQLException {
		return rs.getByte(columnLabel);
	}

	/**
	 * Reports on the last read made through the inner set. Trimming does not change it: a value of
	 * "   " is returned as "" by getString while wasNull still returns false, so callers must not
	 * treat an empty result as SQL NULL.
	 */
	public boolean wasNull() throws SQLException {
		return rs.wasNull();
	}


	public Date getDate(String columnLabel, Calendar cal)
			throws SQLException {
		return rs.getDate(columnLabel, cal);
	}


	public Blob getBlob(String columnLabel) throws SQLException {
		return rs.getBlob(columnLabel);
	}


	public void updateCharacterStream(String columnLabel, Reader reader,
									  int length) throws SQLException {
		rs.updateCharacterStream(columnLabel, reader, length);
	}

	public boolean isBeforeFirst() throws SQLException {
		return rs.isBeforeFirst();
	}

	public Time getTime(int columnIndex) throws SQLException {
		return rs.getTime(columnIndex);
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		rs.updateByte(columnIndex, x);
	}

	public double getDouble(int columnIndex) throws SQLException {
		return rs.getDouble(columnIndex);
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		rs.updateTime(columnIndex, x);
	}


	/**
	 * Same as the index overload: text values come back exactly as the driver gives them, with no
	 * trimming.
	 */
	public Object getObject(String columnLabel) throws SQLException {
		return rs.getObject(columnLabel);
	}

	public InputStream getUnicodeStream(int columnIndex)
			throws SQLException {
		return rs.getUnicodeStream(columnIndex);
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale)
			throws SQLException {
		return rs.getBigDecimal(columnIndex, scale);
	}

	/**
	 * Delegated; JDBC expects updateXxx calls and insertRow while on the insert row, then
	 * moveToCurrentRow to return, and that order is kept by calling these methods on the wrapper
	 * in sequence.
	 */
	public void moveToInsertRow() throws SQLException {
		rs.moveToInsertRow();
	}

	public float getFloat(String columnLabel) throws SQLException {
		return rs.getFloat(columnLabel);
	}

	public void afterLast() throws SQLException {
		rs.afterLast();
	}

	/**
	 * Column metadata comes from the inner set, so sizes it reports describe the stored columns,
	 * not the shorter trimmed strings that getString returns.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		return rs.getMetaData();
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		rs.updateTime(columnLabel, x);
	}

	public boolean rowUpdated() throws SQLException {
		return rs.rowUpdated();
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		rs.updateBoolean(columnIndex, x);
	}

	/**
	 * Advances the inner cursor; because the wrapper holds no per-row data, each later getString
	 * reads and trims the new current row directly.
	 */
	public boolean next() throws SQLException {
		return rs.next();
	}

	public String getCursorName() throws SQLException {
		return rs.getCursorName();
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		rs.updateBytes(columnIndex, x);
	}

	public void updateNull(String columnLabel) throws SQLException {
		rs.updateNull(columnLabel);
	}

	public void updateAsciiStream(int columnIndex, InputStream x,
								  int length) throws SQLException {
		rs.updateAsciiStream(columnIndex, x, length);
	}

	public void setFetchDirection(int direction) throws SQLException {
		rs.setFetchDirection(direction);
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return rs.getTimestamp(columnIndex);
	}

	public void beforeFirst() throws SQLException {
		rs.beforeFirst();
	}

	public boolean rowDeleted() throws SQLException {
		return rs.rowDeleted();
	}

	public long getLong(int columnIndex) throws SQLException {
		return rs.getLong(columnIndex);
	}

	/**
	 * Index-based counterpart of the label overload, with the same rules: null stays null and
	 * whitespace at both ends is removed, so "\tX " becomes "X".
	 */
	public String getString(int columnIndex) throws SQLException {
		String s = rs.getString(columnIndex);
		return (s == null) ? null : s.trim();
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return rs.getBigDecimal(columnIndex);
	}


	public int getConcurrency() throws SQLException {
		return rs.getConcurrency();
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		rs.updateRef(columnLabel, x);
	}

	public void updateTimestamp(int columnIndex, Timestamp x)
			throws SQLException {
		rs.updateTimestamp(columnIndex, x);
	}


	public void updateAsciiStream(String columnLabel, InputStream x,
								  int length) throws SQLException {
		rs.updateAsciiStream(columnLabel, x, length);
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		rs.updateDouble(columnLabel, x);
	}

	public void updateObject(int columnIndex, Object x, int scaleOrLength)
			throws SQLException {
		rs.updateObject(columnIndex, x, scaleOrLength);
	}

	public void updateObject(String columnLabel, Object x, int scaleOrLength)
			throws SQLException {
		rs.updateObject(columnLabel, x, scaleOrLength);
	}

	public boolean first() throws SQLException {
		return rs.first();
	}

	public boolean isAfterLast() throws SQLException {
		return rs.isAfterLast();
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal)
			throws SQLException {
		return rs.getTimestamp(columnLabel, cal);
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		return rs.getBytes(columnLabel);
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		return rs.getBoolean(columnLabel);
	}

	public void deleteRow() throws SQLException {
		rs.deleteRow();
	}

	public boolean isFirst() throws SQLException {
		return rs.isFirst();
	}

	public SQLWarning getWarnings() throws SQLException {
		return rs.getWarnings();
	}

	public int getRow() throws SQLException {
		return rs.getRow();
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		rs.updateDate(columnLabel, x);
	}

	/**
	 * Label resolution is done by the inner set, so getString(String) follows the same
	 * label-matching rules as the driver.
	 */
	public int findColumn(String columnLabel) throws SQLException {
		return rs.findColumn(columnLabel);
	}

	public Statement getStatement() throws SQLException {
		return rs.getStatement();
	}

	public Clob getClob(int columnIndex) throws SQLException {
		return rs.getClob(columnIndex);
	}


	public void updateFloat(String columnLabel, float x) throws SQLException {
		rs.updateFloat(columnLabel, x);
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return rs.getTime(columnIndex, cal);
	}

	public Clob getClob(String columnLabel) throws SQLException {
		return rs.getClob(columnLabel);
	}
	public RowId getRowId(int columnIndex) throws SQLException { return rs.getRowId(columnIndex); }
	public RowId getRowId(String columnLabel) throws SQLException { return rs.getRowId(columnLabel); }
	public void updateRowId(int columnIndex, RowId x) throws SQLException { rs.updateRowId(columnIndex, x); }
	public void updateRowId(String columnLabel, RowId x) throws SQLException { rs.updateRowId(columnLabel, x); }
	public int getHoldability() throws SQLException { return rs.getHoldability(); }
	/**
	 * Reflects the inner set's state, so after close() it reports whatever state
	 * DBConnection.close left the inner set in.
	 */
	public boolean isClosed() throws SQLException { return rs.isClosed(); }
	public void updateNString(int columnIndex, String nString) throws SQLException { rs.updateNString(columnIndex, nString); }
	public void updateNString(String columnLabel, String nString) throws SQLException { rs.updateNString(columnLabel, nString); }
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException { rs.updateNClob(columnIndex, nClob); }
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException { rs.updateNClob(columnLabel, nClob); }
	public NClob getNClob(int columnIndex) throws SQLException { return rs.getNClob(columnIndex); }
	public NClob getNClob(String columnLabel) throws SQLException { return rs.getNClob(columnLabel); }
	public SQLXML getSQLXML(int columnIndex) throws SQLException { return rs.getSQLXML(columnIndex); }
	public SQLXML getSQLXML(String columnLabel) throws SQLException { return rs.getSQLXML(columnLabel); }
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException { rs.updateSQLXML(columnIndex, xmlObject); }
	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException { rs.updateSQLXML(columnLabel, xmlObject); }
	/**
	 * National-character strings are passed through untrimmed; only the two getString overloads
	 * trim.
	 */
	public String getNString(int columnIndex) throws SQLException { return rs.getNString(columnIndex); }
	public String getNString(String columnLabel) throws SQLException { return rs.getNString(columnLabel); }
	public Reader getNCharacterStream(int columnIndex) throws SQLException { return rs.getNCharacterStream(columnIndex); }
	public Reader getNCharacterStream(String columnLabel) throws SQLException { return rs.getNCharacterStream(columnLabel); }
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { rs.updateNCharacterStream(columnIndex, x, length); }
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { rs.updateNCharacterStream(columnLabel, reader, length); }
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { rs.updateAsciiStream(columnIndex, x, length); }
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { rs.updateBinaryStream(columnIndex, x, length); }
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { rs.updateCharacterStream(columnIndex, x, length); }
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { rs.updateAsciiStream(columnLabel, x, length); }
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { rs.updateBinaryStream(columnLabel, x, length); }
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException { rs.updateCharacterStream(columnLabel, reader, length); }
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { rs.updateBlob(columnIndex, inputStream, length); }
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { rs.updateBlob(columnLabel, inputStream, length); }
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { rs.updateClob(columnIndex, reader, length); }
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { rs.updateClob(columnLabel, reader, length); }
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { rs.updateNClob(columnIndex, reader, length); }
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { rs.updateNClob(columnLabel, reader, length); }
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { rs.updateNCharacterStream(columnIndex, x); }
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException { rs.updateNCharacterStream(columnLabel, reader); }
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { rs.updateAsciiStream(columnIndex, x); }
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { rs.updateBinaryStream(columnIndex, x); }
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { rs.updateCharacterStream(columnIndex, x); }
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { rs.updateAsciiStream(columnLabel, x); }
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { rs.updateBinaryStream(columnLabel, x); }
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException { rs.updateCharacterStream(columnLabel, reader); }
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { rs.updateBlob(columnIndex, inputStream); }
	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { rs.updateBlob(columnLabel, inputStream); }
	public void updateClob(int columnIndex, Reader reader) throws SQLException { rs.updateClob(columnIndex, reader); }
	public void updateClob(String columnLabel, Reader reader) throws SQLException { rs.updateClob(columnLabel, reader); }
	public void updateNClob(int columnIndex, Reader reader) throws SQLException { rs.updateNClob(columnIndex, reader); }
	public void updateNClob(String columnLabel, Reader reader) throws SQLException { rs.updateNClob(columnLabel, reader); }
	/**
	 * A typed read such as getObject(1, String.class) returns the driver's string untrimmed,
	 * unlike getString(1).
	 */
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { return rs.getObject(columnIndex, type); }
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return rs.getObject(columnLabel, type); }
	/**
	 * Both wrapper queries are answered by the inner set alone, so they describe what the inner
	 * set wraps rather than this wrapper itself.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException { return rs.unwrap(iface); }
	public boolean isWrapperFor(Class<?> iface) throws SQLException { return rs.isWrapperFor(iface); }
}
