/*
 * Presents a query result as one scrollable, updatable JDBC result set while fetching it page by
 * page. A PagedResultSet supplies the pages, each page is copied into a CachedRowSetImpl2 and
 * appended to cache, and rs always points at the page that holds the cursor. Navigation moves
 * within rs and switches pages through goToPage, and it asks the source for a new page only when
 * the cursor runs past the last cached one. next, previous, first and last snapshot the row they
 * land on into savepoint. Typed updates such as updateString or updateInt first record the
 * column's prior value in old when the new value differs. The constructor only stores settings, so
 * open or open(ResultSet) must run before any method that touches rs, cache or old.
 */
package wfr.database;

import com.sun.rowset.CachedRowSetImpl2;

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
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.serial.SerialBlob;

import unnamed.a;

import wfr.com.WFRMetaData;
import wfr.util.Logger;

public class WFRResultSet implements ResultSet, Serializable {

	/**
	 * Set only when the source reports no further page. isLast and isAfterLast require it, so both
	 * stay false until the whole result has been fetched.
	 */
	protected boolean end;
	private static final long serialVersionUID = -8421101952607299374L;
	/**
	 * Copied to the source by open() and forwarded by the setter once a source exists. The
	 * constructor turns it on for pooled connections.
	 */
	public boolean openCursorOnNewPage = false;
	/**
	 * Overall row number, as getRow computes it, when moveToInsertRow was last entered; -1 until
	 * then.
	 */
	protected int lastBeforeInsert;
	/**
	 * Index into cache of the page that rs points at. goToPage and deleteRow keep it in step with
	 * rs.
	 */
	protected int page;
	protected int size;
	/**
	 * Pages fetched so far, in fetch order. Only next appends to it and only deleteRow removes
	 * from it, so a page's position in this list is its page number.
	 */
	protected List<CachedRowSetImpl2> cache;
	private static Logger logger = Logger.getLogger(WFRResultSet.class);
	protected int maxrows;
	/**
	 * One slot per column, sized at open, holding the values of the row last copied by storeRow.
	 * checkChanged compares against it and restoreRow writes it back.
	 */
	protected Object[] savepoint;
	protected String originalSQL;
	protected DBConnection con;
	protected CachedRowSetImpl2 rs;
	/**
	 * Paging source that each new page is populated from; close() closes it.
	 */
	protected PagedResultSet src;
	protected int timeout;
	/**
	 * First replaced value per column since the last reset. The map is case-insensitive, so "NAME"
	 * and "name" share an entry. Navigation, updateRow, cancelRowUpdates, deleteRow and the
	 * insert-row moves clear it.
	 */
	protected Map<String, Object> old;
	protected boolean ins;
	protected List<Object> params;
	/**
	 * Guards moveToInsertRow and moveToCurrentRow so that each one acts only once per insert.
	 */
	protected boolean insert;
	protected String SQL;
	/**
	 * Read only by getPrimaryKeysSQL, which uses each entry's real field name.
	 */
	protected List<WFRMetaData> primaryKeys;
	/**
	 * Handed to the source by open(); open(ResultSet) passes Integer.MAX_VALUE instead.
	 */
	public int maxPages = 0;

	public void refreshRow() throws SQLException {
		rs.refreshRow();
	}

	/**
	 * Builds a statement from the trimmed SQL by matching a case-insensitive, DOTALL pattern. The
	 * result keeps group 1, then the primary keys' real field names with a fixed string between
	 * each pair, then another fixed string, then group 3. If the pattern does not match, the
	 * result is an empty string. With keys A and B the middle reads A, separator, B, closing
	 * string.
	 */
	protected String getPrimaryKeysSQL() {
		Pattern pattern = Pattern.compile(a.a("28250I1527504\u0131"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
		Matcher m = pattern.matcher(this.SQL.trim());
		StringBuffer sb = new StringBuffer();
		if (m.find()) {
			sb.append(m.group(1));
			for (int i = 0; i < this.primaryKeys.size(); i++) {
				WFRMetaData meta = this.primaryKeys.get(i);
				sb.append(meta.getRealField());
				if (i != this.primaryKeys.size() - 1) {
					sb.append(a.a("Ę"));
				}
			}
			sb.append(a.a("ę"));
			sb.append(m.group(3));
		}
		return sb.toString();
	}

	public int getRowBeforeInsert() {
		return this.lastBeforeInsert;
	}

	public void updateString(String columnLabel, String x) throws SQLException {
		this.updateDataObject(columnLabel, x);
		this.rs.updateString(columnLabel, x);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
	}

	public void updateClob(int columnIndex, Reader reader) throws SQLException {
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		this.updateDataObject(columnIndex, Short.valueOf(x));
		this.rs.updateShort(columnIndex, x);
	}

	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		this.updateDataObject(columnIndex, Double.valueOf(x));
		this.rs.updateDouble(columnIndex, x);
	}

	public Ref getRef(int columnIndex) throws SQLException {
		return this.rs.getRef(columnIndex);
	}

	public void setMaxPages(int maxPages) {
		this.maxPages = maxPages;
	}

	/**
	 * Converts the position inside the current page into an overall row number by adding the sizes
	 * of every cached page before it. With pages of 10, 10 and 5 rows and the cursor on row 3 of
	 * the third page, the result is 10 + 10 + 3 = 23. A page row of 0 (before first, after last or
	 * on the insert row) is reported as 0.
	 */
	public int getRow() throws SQLException {
		int r = 0;
		if (this.rs.getRow() == 0) {
			return 0;
		} else {
			int s = this.cache.size();
			int i = 0;
			// The current page is found by equality against rs, so the loop stops at the page the
			// cursor is on.
			while (i < s && !(this.cache.get(i).equals(this.rs))) {
				r += this.cache.get(i).size();
				i++;
			}
			return r + this.rs.getRow();
		}
	}

	public short getShort(int columnIndex) throws SQLException {
		return this.rs.getShort(columnIndex);
	}

	public void updateArray(String columnLabel, Array x) throws SQLException {
		this.rs.updateArray(columnLabel, x);
	}

	public int getInt(int columnIndex) throws SQLException {
		return this.rs.getInt(columnIndex);
	}

	public Clob getClob(int columnIndex) throws SQLException {
		return this.rs.getClob(columnIndex);
	}

	/**
	 * Acts only after moveToInsertRow. It returns rs to its current row and re-snapshots that row,
	 * so checkChanged again compares against real values rather than the insert row's nulls.
	 */
	public void moveToCurrentRow() throws SQLException {
		if (this.insert) {
			this.ins = false;
			this.old.clear();
			this.rs.moveToCurrentRow();
			this.storeRow();
			this.insert = false;
		}
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		this.rs.updateRef(columnLabel, x);
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		this.rs.updateCharacterStream(columnIndex, x, length);
	}

	public Clob getClob(String columnLabel) throws SQLException {
		return this.rs.getClob(columnLabel);
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		this.updateDataObject(columnLabel, Double.valueOf(x));
		this.rs.updateDouble(columnLabel, x);
	}

	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
	}

	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return this.rs.getTimestamp(columnLabel);
	}

	public void insertRow() throws SQLException {
		this.rs.insertRow();
	}

	public void setOpenCursorOnNewPage(boolean openCursorOnNewPage) {
		this.openCursorOnNewPage = openCursorOnNewPage;
		// Before open the source is still null, so the flag is only stored and open() passes it on
		// later.
		if (this.src != null)
			this.src.setOpenCursorOnNewPage(openCursorOnNewPage);
	}

	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
	}

	/**
	 * last() runs first so that every remaining page is fetched. Only then can the cursor go past
	 * the true final row, which isAfterLast needs.
	 */
	public void afterLast() throws SQLException {
		if (this.last()) {
			this.rs.afterLast();
		}
	}

	public String getString(String columnLabel) throws SQLException {
		return this.rs.getString(columnLabel);
	}

	public void updateNCharacterStream(int columnIndex, Reader reader, long length) throws SQLException {
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return this.rs.getAsciiStream(columnLabel);
	}

	public int getFetchSize() throws SQLException {
		return this.rs.getFetchSize();
	}

	public int getHoldability() throws SQLException {
		return 0;
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
	}

	public Object getObject(int columnIndex) throws SQLException {
		return this.rs.getObject(columnIndex);
	}

	public String getString(int columnIndex) throws SQLException {
		return this.rs.getString(columnIndex);
	}

	/**
	 * Does not write through rs. It only forgets the recorded prior values and takes the current
	 * values as the new snapshot, so later checkChanged calls compare against them.
	 */
	public void updateRow() throws SQLException {
		this.old.clear();
		this.storeRow();
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		this.rs.updateClob(columnLabel, x);
	}

	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		return null;
	}

	public boolean next() throws SQLException {
		return this.next(true);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
	}

	/**
	 * Returns to the first cached page without refetching, and places the cursor before its first
	 * row.
	 */
	public void beforeFirst() throws SQLException {
		this.goToPage(0);
		this.rs.beforeFirst();
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return this.rs.getTimestamp(columnLabel, cal);
	}

	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return null;
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		this.rs.updateBlob(columnIndex, x);
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return null;
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		this.updateDataObject(columnIndex, x);
		this.rs.updateDate(columnIndex, x);
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return null;
	}

	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
	}

	private boolean isNumeric(Object obj) {
		return (obj instanceof Number);
	}

	/**
	 * Numbers compare by double value through BigDecimal, so Integer 1 equals Double 1.0. Dates
	 * compare by epoch milliseconds whatever their subclass. Strings compare after trimming, so
	 * "abc " equals "abc". Anything else falls back to equals on v1, which must therefore not be
	 * null.
	 */
	private boolean objectEquals(Object v1, Object v2) {
		if (this.isNumeric(v1) && this.isNumeric(v2))
			return (this.getBigDecimal(v1).doubleValue() == (this.getBigDecimal(v2).doubleValue()));
		else if (this.isDate(v1) && this.isDate(v2))
			return java.util.Date.class.cast(v1).getTime() == java.util.Date.class.cast(v2).getTime();
		else if (v1 instanceof String && v2 instanceof String)
			return v1.toString().trim().equals(v2.toString().trim());
		else
			return v1.equals(v2);
	}

	public short getShort(String columnLabel) throws SQLException {
		return this.rs.getShort(columnLabel);
	}

	/**
	 * Positions on an overall, 1-based row number. If the row lies inside the cached pages, it
	 * jumps straight to that page. Otherwise it rewinds and steps forward, fetching pages as it
	 * goes. Zero or negative rows leave the cursor before the first row and return false.
	 */
	public boolean absolute(int row) throws SQLException {
		// Asking for the current row returns true at once, without re-snapshotting.
		if (this.getRow() == row)
			return true;
		else if (row > 0) {
			int t = 0;
			boolean done = false;
			int page = 0;
			int pagesize = 0;
			int i = 0;
			// Adds up page sizes until the running total t reaches the row. When it stops, page is
			// the index of the page holding the row and pagesize is that page's size.
			int c = this.cache.size();
			while (i < c) {
				t += this.cache.get(i).size();
				if (t >= row) {
					done = true;
					pagesize = this.cache.get(i).size();
					break;
				} else {
					page++;
				}
				i++;
			}
			// The row lies beyond every cached page. Stepping with next(false) fetches further
			// pages and skips a snapshot on each step; only the final row is stored. It returns
			// false as soon as the data runs out.
			if (!done) {
				this.beforeFirst();
				i = 1;
				while (i <= row) {
					if (!this.next(false))
						return false;
					i++;
				}
				this.storeRow();
				return true;
			} else {
				// Turns the overall row into a position within the found page. With pages of 10
				// rows and row 15, the loop stops at page 1 with t = 20, so p = 10 - (20 - 15) =
				// 5.
				int p = pagesize - (t - row);
				this.goToPage(page);
				// Leaves the insert row if the page was on it, so that absolute works on the real
				// rows.
				this.rs.moveToCurrentRow();
				this.rs.first();
				done = this.rs.absolute(p);
				if (done) {
					this.storeRow();
				}
				return done;
			}
		} else {
			this.beforeFirst();
			return false;
		}
	}

	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		this.rs.updateAsciiStream(columnIndex, x, length);
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		this.updateDataObject(columnIndex, Float.valueOf(x));
		this.rs.updateFloat(columnIndex, x);
	}

	public Array getArray(String columnLabel) throws SQLException {
		return this.rs.getArray(columnLabel);
	}

	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
	}

	public boolean rowDeleted() throws SQLException {
		return this.rs.rowDeleted();
	}

	public Statement getStatement() throws SQLException {
		return this.rs.getStatement();
	}

	/**
	 * Copies every column of the current rs row into savepoint. A column whose read fails keeps
	 * its earlier value, so one bad column does not stop the rest from being copied.
	 */
	protected void storeRow() throws SQLException {
		int i = 0;
		while (i < this.savepoint.length) {
			try {
				this.savepoint[i] = this.rs.getObject(i + 1);
			} catch (Exception ex) {
			}
			i++;
		}
	}

	public void updateArray(int columnIndex, Array x) throws SQLException {
		this.rs.updateArray(columnIndex, x);
	}

	public float getFloat(int columnIndex) throws SQLException {
		return this.rs.getFloat(columnIndex);
	}

	public void updateNString(String columnLabel, String nString) throws SQLException {
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		return this.rs.getBoolean(columnLabel);
	}

	public void setFetchSize(int rows) throws SQLException {
		this.rs.setFetchSize(rows);
	}

	public SQLWarning getWarnings() throws SQLException {
		return this.rs.getWarnings();
	}

	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
	}

	/**
	 * Closes every cached page and then the source. A failure while closing the source is logged
	 * rather than thrown, and the page list is emptied either way.
	 */
	public void close() throws SQLException {
		this.old.clear();
		int s = this.cache.size();
		int i = 0;
		while (i < s) {
			this.cache.get(i).close();
			i++;
		}
		try {
			this.src.close();
		} catch (Exception ex) {
			logger.error("", "", ex);
		}
		this.cache.clear();
	}

	/**
	 * Advances one row across page boundaries. The save flag decides whether the new row is
	 * snapshotted, and false lets last() and absolute() skip rows cheaply.
	 */
	private boolean next(boolean save) throws SQLException {
		this.old.clear();
		boolean done = false;
		// An empty page is not asked to move. Exceptions from the move are ignored and treated as
		// "no next row on this page".
		try {
			if (this.rs.size() != 0)
				done = this.rs.next();
		} catch (Exception e) {
		}
		if (!done) {
			// On the last cached page, a further row can only come from a new page fetched from
			// the source.
			if (this.page() == this.cache.size() - 1) {
				if (this.src.nextPage()) {
					CachedRowSetImpl2 newRs = new CachedRowSetImpl2();
					newRs.populate(this.src);
					// An empty new page is closed and not cached, so cache never gains an empty
					// page here and page counts only the cached pages.
					if (newRs.size() != 0) {
						this.cache.add(newRs);
						this.rs = newRs;
						done = this.rs.next();
						this.page++;
					} else {
						newRs.close();
						done = false;
					}
				} else {
					// No more pages: the end flag lets isLast and isAfterLast become true.
					this.end = true;
				}
			} else {
				// A later page is already cached, so the cursor moves to it and starts at its
				// first row instead of fetching.
				if (this.goToPage(this.page() + 1)) {
					if (this.rs.size() != 0) {
						this.rs.beforeFirst();
						done = this.rs.next();
					} else {
						// An empty cached page is skipped by moving on again. That call is the
						// public next(), so the row it lands on is snapshotted even when save is
						// false.
						done = this.next();
					}
				} else
					done = false;
			}
		}
		// A move with save false leaves savepoint holding the previous snapshot.
		if (done && save) {
			this.storeRow();
		}
		return done;
	}

	public boolean changed(String field) {
		return this.old.containsKey(field);
	}

	/**
	 * Starts a fresh paged query using the settings stored by the constructor. The source is
	 * configured before it is opened, and its first page is copied into rs as page 0. Calling open
	 * again discards the earlier cache and old map without closing them.
	 */
	public void open() throws Exception {
		this.cache = new ArrayList<CachedRowSetImpl2>();
		this.old = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		this.src = new PagedResultSet(this.SQL, this.params, this.con, this.size, this.timeout, this.maxrows);
		this.src.setMaxPages(this.maxPages);
		this.src.setOpenCursorOnNewPage(this.openCursorOnNewPage);
		this.src.open();
		this.rs = new CachedRowSetImpl2();
		this.rs.populate(this.src);
		this.cache.add(this.rs);
		this.end = false;
		// savepoint gets one slot per result column, so storeRow and restoreRow can work by
		// 1-based column index.
		this.savepoint = new Object[this.rs.getMetaData().getColumnCount()];
	}

	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return this.rs.getTimestamp(columnIndex);
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		return null;
	}

	public byte getByte(String columnLabel) throws SQLException {
		return this.rs.getByte(columnLabel);
	}

	public boolean columnUpdated(int columnIndex) throws SQLException {
		return this.rs.columnUpdated(columnIndex);
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		this.updateDataObject(columnIndex, x);
		this.rs.updateTime(columnIndex, x);
	}

	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		this.updateDataObject(columnLabel, x);
		this.rs.updateObject(columnLabel, x, scaleOrLength);
	}

	public Object getOldObject(String field) {
		return this.old.get(field);
	}

	/**
	 * Only stores the query settings and resets the insert state; nothing is queried until open()
	 * runs. primaryKeys is kept for getPrimaryKeysSQL.
	 */
	public WFRResultSet(String SQL, List<Object> params, DBConnection con, int size, int timeout, int maxRows, List<WFRMetaData> primaryKeys)
			throws Exception {
		this.ins = false;
		this.lastBeforeInsert = -1;
		this.insert = false;
		this.page = 0;
		this.primaryKeys = primaryKeys;
		this.params = params;
		this.size = size;
		this.SQL = SQL;
		this.originalSQL = SQL;
		this.con = con;
		this.timeout = timeout;
		this.maxrows = maxRows;
		// On a pooled connection the source is told to open a cursor for each new page. At this
		// point src is still null, so the setter only records the flag.
		if (con.isPooled()) {
			this.setOpenCursorOnNewPage(true);
		}
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return this.rs.getTime(columnIndex, cal);
	}

	public Ref getRef(String columnLabel) throws SQLException {
		return this.rs.getRef(columnLabel);
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		this.updateDataObject(columnLabel, Integer.valueOf(x));
		this.rs.updateInt(columnLabel, x);
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		this.updateDataObject(columnLabel, Long.valueOf(x));
		this.rs.updateLong(columnLabel, x);
	}

	public boolean rowUpdated() throws SQLException {
		return this.rs.rowUpdated();
	}

	/**
	 * Wraps an already executed result set instead of running SQL. The source gets an unlimited
	 * page count and no reopening of the cursor. Afterwards the cursor is placed before the first
	 * row.
	 */
	public void open(ResultSet rs) throws Exception {
		// The rewind is tried so that copying starts at the first row, and failures, such as from
		// a forward-only result set, are ignored.
		try {
			rs.beforeFirst();
		} catch (Exception ex) {
		}
		this.cache = new ArrayList<CachedRowSetImpl2>();
		this.old = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		this.src = new PagedResultSet(this.SQL, this.con);
		this.src.open(rs);
		this.src.setMaxPages(Integer.MAX_VALUE);
		this.src.setOpenCursorOnNewPage(false);
		this.rs = new CachedRowSetImpl2();
		this.rs.populate(this.src);
		this.cache.add(this.rs);
		this.end = false;
		this.savepoint = new Object[this.rs.getMetaData().getColumnCount()];
		this.beforeFirst();
	}

	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		this.updateDataObject(columnIndex, Long.valueOf(x));
		this.rs.updateLong(columnIndex, x);
	}

	public boolean columnUpdated(String columnLabel) throws SQLException {
		return this.rs.columnUpdated(columnLabel);
	}

	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return this.rs.getDate(columnLabel, cal);
	}

	public float getFloat(String columnLabel) throws SQLException {
		return this.rs.getFloat(columnLabel);
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
	}

	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
	}

	public double getDouble(int columnIndex) throws SQLException {
		return this.rs.getDouble(columnIndex);
	}

	/**
	 * Writes the snapshot back into the current rs row column by column. The first failing column
	 * stops the loop silently, so the columns after it keep their edited values.
	 */
	protected void restoreRow() throws SQLException {
		try {
			for (int i = 0; i < this.savepoint.length; i++) {
				this.rs.updateObject(i + 1, this.savepoint[i]);
			}
		} catch (Exception ex) {
		}
	}

	public String getCursorName() throws SQLException {
		return this.rs.getCursorName();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return null;
	}

	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return this.rs.getObject(columnIndex, type);
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return this.rs.getObject(columnLabel, type);
	}

	/**
	 * Records the value a column had before its first real change. Null against non-null counts as
	 * a change, and other pairs go through objectEquals. Later changes to the same column keep the
	 * first recorded value, so old always holds the value from before editing began.
	 */
	private void updateDataObject(String columnLabel, Object value) throws SQLException {
		if (((this.rs.getObject(columnLabel) != null && value == null) || (this.rs.getObject(columnLabel) == null && value != null) || (this.rs
				.getObject(columnLabel) != null && value != null && !this.objectEquals(this.rs.getObject(columnLabel), value)))) {
			if (!this.old.containsKey(columnLabel))
				this.old.put(columnLabel, this.rs.getObject(columnLabel));
		}

	}

	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return null;
	}

	public int getFetchDirection() throws SQLException {
		return this.rs.getFetchDirection();
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return this.rs.getBigDecimal(columnIndex);
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		this.updateDataObject(columnIndex, x);
		this.rs.updateString(columnIndex, x);
	}

	/**
	 * Forgets the prior values and, when the cursor is on a real row of a non-empty page, puts the
	 * snapshot back. It does nothing to rs before the first row or after the last.
	 */
	public void cancelRowUpdates() throws SQLException {
		this.old.clear();
		if (!this.isBeforeFirst() && !this.isAfterLast() && this.rs.size() > 0) {
			this.restoreRow();
		}
	}

	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
		return this.rs.getObject(columnIndex, map);
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		this.updateDataObject(columnIndex, Boolean.valueOf(x));
		this.rs.updateBoolean(columnIndex, x);
	}

	public int page() {
		return this.page;
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		this.updateDataObject(columnLabel, Byte.valueOf(x));
		this.rs.updateByte(columnLabel, x);
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
	}

	public int getConcurrency() throws SQLException {
		return this.rs.getConcurrency();
	}

	/**
	 * Always throws, whatever the argument.
	 */
	public boolean relative(int rows) throws SQLException {
		throw new SQLException(a.a("28250I152753461100u801504\u0131"));
	}

	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
	}

	public long getLong(String columnLabel) throws SQLException {
		return this.rs.getLong(columnLabel);
	}

	public int getType() throws SQLException {
		return this.rs.getType();
	}

	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
		return this.rs.getObject(columnLabel, map);
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		this.updateDataObject(columnLabel, Float.valueOf(x));
		this.rs.updateFloat(columnLabel, x);
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		return this.getBytes(this.rs.findColumn(columnLabel));
	}

	/**
	 * For a BLOB column the bytes are wrapped in a SerialBlob, and null becomes a SQL NULL. Other
	 * column types receive the bytes unchanged. The prior value is recorded before either write.
	 */
	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		this.updateDataObject(columnIndex, x);
		if (this.rs.getMetaData().getColumnType(columnIndex) == Types.BLOB) {
			if (x == null)
				this.rs.updateNull(columnIndex);
			else
				this.rs.updateBlob(columnIndex, new SerialBlob(x));
		} else
			this.rs.updateBytes(columnIndex, x);
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
	}

	public int findColumn(String columnLabel) throws SQLException {
		return this.rs.findColumn(columnLabel);
	}

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		this.updateDataObject(columnLabel, x);
		this.rs.updateTimestamp(columnLabel, x);
	}

	public void setFetchDirection(int direction) throws SQLException {
		this.rs.setFetchDirection(direction);
	}

	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return this.rs.getDate(columnIndex, cal);
	}

	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
		this.rs.updateCharacterStream(columnLabel, reader, length);
	}

	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
	}

	public String getSQL() {
		return this.SQL;
	}

	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
	}

	public Object getObject(String columnLabel) throws SQLException {
		return this.rs.getObject(columnLabel);
	}

	public boolean hasOldValue(String field) {
		return this.old.containsKey(field);
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		return this.rs.getBlob(columnLabel);
	}

	public URL getURL(int columnIndex) throws SQLException {
		return this.rs.getURL(columnIndex);
	}

	/**
	 * Compares the given value with the snapshot of this column rather than with the current cell,
	 * so a column edited and then set back to its snapshot value reports no change. It uses the
	 * same null and objectEquals rules as updateDataObject.
	 */
	public boolean checkChanged(String columnLabel, Object value) throws SQLException {
		Object old;
		return ((old = this.savepoint[this.rs.findColumn(columnLabel) - 1]) != null && value == null)
				|| (old == null && value != null)
				|| (old != null && value != null && !this.objectEquals(old, value));
	}

	public int getInt(String columnLabel) throws SQLException {
		return this.rs.getInt(columnLabel);
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return this.rs.getAsciiStream(columnIndex);
	}

	protected void ignoreInserted(Map<String, Object> values) {
		this.src.ignoreInserted(values);
	}

	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
	}

	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		this.updateBytes(this.rs.findColumn(columnLabel), x);
	}

	public boolean wasNull() throws SQLException {
		return this.rs.wasNull();
	}

	/**
	 * Switches only among cached pages and returns false for an index past the last one; it never
	 * fetches. A negative index makes the list lookup throw.
	 */
	private boolean goToPage(int page) {
		if (page <= this.cache.size() - 1) {
			this.rs = this.cache.get(page);
			this.page = page;
			return true;
		}
		return false;
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return this.rs.getMetaData();
	}

	public void clearWarnings() throws SQLException {
		this.rs.clearWarnings();
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		this.rs.updateBinaryStream(columnLabel, x, length);
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		this.updateDataObject(columnLabel, x);
		this.rs.updateTime(columnLabel, x);
	}

	public boolean isClosed() throws SQLException {
		return false;
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		return null;
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return this.rs.getTimestamp(columnIndex, cal);
	}

	public byte getByte(int columnIndex) throws SQLException {
		return this.rs.getByte(columnIndex);
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		this.updateDataObject(columnIndex, Byte.valueOf(x));
		this.rs.updateByte(columnIndex, x);
	}

	public String getNString(int columnIndex) throws SQLException {
		return null;
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
	}

	public double getDouble(String columnLabel) throws SQLException {
		return this.rs.getDouble(columnLabel);
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		return this.rs.getBoolean(columnIndex);
	}

	/**
	 * True only on the first row of page 0, so the first row of any later page does not count.
	 */
	public boolean isFirst() throws SQLException {
		return this.page() == 0 && this.rs.isFirst();
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		this.rs.updateClob(columnIndex, x);
	}

	public int getMaxPages() {
		return maxPages;
	}

	public void updateNString(int columnIndex, String nString) throws SQLException {
	}

	/**
	 * Moves to the true final row by walking forward from the last cached page until next(false)
	 * fails, which fetches every remaining page. When the cursor is already after the last row, no
	 * walking is needed.
	 */
	public boolean last() throws SQLException {
		this.old.clear();
		if (!this.isAfterLast()) {
			this.rs = this.cache.get(this.cache.size() - 1);
			this.rs.last();
			WFRResultSet n = this;
			// The loop body is empty because the paging side effect of next is what is wanted.
			while (n.next(false))
				;
		}
		// Lands on the final row of whichever page rs now points at and snapshots it if that page
		// has a row.
		boolean done = this.rs.last();
		if (done) {
			this.storeRow();
		}
		return done;
	}

	public Date getDate(String columnLabel) throws SQLException {
		return this.rs.getDate(columnLabel);
	}

	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
	}

	public DBConnection getConnection() {
		return this.con;
	}

	private boolean isDate(Object obj) {
		return obj instanceof java.util.Date;
	}

	/**
	 * Requires page 0 as well as rs before its first row.
	 */
	public boolean isBeforeFirst() throws SQLException {
		return this.page() == 0 && this.rs.isBeforeFirst();
	}

	public void updateNClob(String columnLabel, Reader reader) throws SQLException {
	}

	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return null;
	}

	/**
	 * Reads BLOB and CLOB columns fully into a byte array, and other types come straight from rs.
	 * A null LOB gives null. Lengths are cast to int, so a LOB over Integer.MAX_VALUE units does
	 * not fit.
	 */
	public byte[] getBytes(int columnIndex) throws SQLException {
		int type = this.rs.getMetaData().getColumnType(columnIndex);
		if (type == Types.BLOB) {
			Blob blob = this.rs.getBlob(columnIndex);
			if (blob == null)
				return null;
			else
				return blob.getBytes(1, (int) blob.length());
		} else if (type == Types.CLOB) {
			// The CLOB's whole text is turned into bytes with the platform default charset.
			Clob clob = this.rs.getClob(columnIndex);
			if (clob == null)
				return null;
			else
				return clob.getSubString(1, (int) clob.length()).getBytes();
		} else
			return this.rs.getBytes(columnIndex);
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
	}

	/**
	 * A java.util.Date whose class name does not start with the fixed prefix in the literal is
	 * replaced by a java.sql.Date with the same milliseconds. The replaced value is then the one
	 * recorded and stored.
	 */
	public void updateObject(String columnLabel, Object x) throws SQLException {
		if (x != null && x instanceof java.util.Date && !(x.getClass().getName().startsWith(a.a("28250I1561527581251315922\u0153u35511001"))))
			x = new java.sql.Date(((java.util.Date) x).getTime());
		this.updateDataObject(columnLabel, x);
		this.rs.updateObject(columnLabel, x);
	}

	/**
	 * Formats the recorded prior value of a field. If nothing was recorded, or null was, the
	 * result is an empty string. A java.sql.Date is formatted with the given SimpleDateFormat
	 * pattern, and any other value uses toString.
	 */
	public String getOldString(String field, String pattern) {
		Object o = this.old.get(field);
		if (o == null)
			return "";
		else if (o instanceof Date)
			return new SimpleDateFormat(pattern).format(new java.util.Date(((Date) o).getTime()));
		else
			return o.toString();
	}

	/**
	 * Requires every page to have been fetched (end), the cursor to be on the last cached page and
	 * rs to be past its last row.
	 */
	public boolean isAfterLast() throws SQLException {
		return this.end && this.page() == this.cache.size() - 1 && this.rs.isAfterLast();
	}

	/**
	 * Goes to page 0 without refetching and steps onto its first row. An empty first page returns
	 * false and takes no snapshot.
	 */
	public boolean first() throws SQLException {
		this.old.clear();
		this.goToPage(0);
		this.rs.beforeFirst();
		boolean done = this.rs.next();
		if (done) {
			this.storeRow();
		}

		return done;
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		return this.rs.getBlob(columnIndex);
	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return this.rs.getTime(columnLabel, cal);
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		this.updateDataObject(columnIndex, x);
		this.rs.updateBigDecimal(columnIndex, x);
	}

	public void updateNull(int columnIndex) throws SQLException {
		this.updateDataObject(columnIndex, (String) null);
		rs.updateNull(columnIndex);
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		this.updateDataObject(columnLabel, Short.valueOf(x));
		this.rs.updateShort(columnLabel, x);
	}

	public List<Object> getParams() {
		return this.params;
	}

	/**
	 * A value that is not already a BigDecimal is parsed from its toString, so the argument must
	 * be a Number whose text BigDecimal accepts.
	 */
	private BigDecimal getBigDecimal(Object obj) {
		if (obj instanceof BigDecimal)
			return BigDecimal.class.cast(obj);
		else
			return new BigDecimal(obj.toString());// if number
	}

	public String getOldString(String name) {
		return this.getOldString(name, a.a(""));
	}

	public URL getURL(String columnLabel) throws SQLException {
		return this.rs.getURL(columnLabel);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		this.rs.updateBinaryStream(columnIndex, x, length);
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		this.rs.updateRef(columnIndex, x);
	}

	/**
	 * Enters insert mode once; repeated calls do nothing until moveToCurrentRow. The current
	 * overall row is remembered before rs leaves it.
	 */
	public void moveToInsertRow() throws SQLException {
		int i;
		if (this.insert == false) {
			this.insert = true;
			this.lastBeforeInsert = this.getRow();
			this.ins = true;
			this.old.clear();
			this.rs.moveToInsertRow();
			i = 1;
			// Every column of the insert row is set to null so that no values carry over.
			while (i <= this.rs.getMetaData().getColumnCount()) {
				this.rs.updateNull(i);
				i++;
			}
			// The snapshot now holds all nulls, so checkChanged reports any value set on the
			// insert row as a change.
			this.storeRow();
		}
	}

	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
	}

	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
	}

	public void updateNull(String columnLabel) throws SQLException {
		this.updateDataObject(columnLabel, null);
		this.rs.updateNull(columnLabel);
	}

	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		this.updateDataObject(columnIndex, x);
		this.rs.updateObject(columnIndex, x, scaleOrLength);
	}

	public void updateNCharacterStream(int columnIndex, Reader reader) throws SQLException {
	}

	/**
	 * Removes the current row and moves the cursor to a neighbouring row. Afterwards page is
	 * recomputed from the position of rs in cache, the neighbour is snapshotted, and insert mode
	 * ends.
	 */
	public void deleteRow() throws SQLException {
		this.old.clear();
		// When the current page has a single row and other pages exist, the whole page is dropped
		// from cache. The cursor moves to the first row of the next page if it was page 0,
		// otherwise to the last row of the previous page.
		if (this.rs.size() == 1 && this.cache.size() > 1) {
			CachedRowSetImpl2 toremove = this.rs;
			if (this.cache.get(0).equals(this.rs)) {
				this.rs = this.cache.get(1);
				this.rs.first();
			} else {
				this.rs = this.cache.get(this.page() - 1);
				this.rs.last();
			}
			this.cache.remove(toremove);
			toremove.close();
		} else {
			// Deletes within the page and steps back. A cursor that ends after the last row steps
			// back once more. One that ends before the first row steps forward, and if a previous
			// page exists, moves to that page's last row. Failures in this adjustment are ignored.
			this.rs.deleteRow();
			this.rs.previous();
			try {
				// if previous before first
				// if next without after last
				if (this.rs.isAfterLast()) {
					this.rs.previous();
				} else {
					if (this.rs.isBeforeFirst()) {
						this.rs.next();
						if (this.page > 0) {
							this.rs = this.cache.get(this.page() - 1);
							this.rs.last();
						}
					}
				}
			} catch (Exception ex) {
			}
		}
		this.page = this.cache.indexOf(this.rs);
		this.storeRow();
		this.insert = false;
	}

	public boolean changed() {
		return !this.old.isEmpty();
	}

	public Array getArray(int columnIndex) throws SQLException {
		return this.rs.getArray(columnIndex);
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		return null;
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		this.updateDataObject(columnIndex, Integer.valueOf(x));
		this.rs.updateInt(columnIndex, x);
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return this.rs.getCharacterStream(columnLabel);
	}

	public boolean rowInserted() throws SQLException {
		return this.rs.rowInserted();
	}

	/**
	 * Index form of the prior-value record. Prior values are keyed by column name from the
	 * metadata, so lookups by that name, in any letter case, find them.
	 */
	private void updateDataObject(int columnIndex, Object value) throws SQLException {
		if (((this.rs.getObject(columnIndex) != null && value == null) || (this.rs.getObject(columnIndex) == null && value != null) || (this.rs
				.getObject(columnIndex) != null && value != null && !this.objectEquals(this.rs.getObject(columnIndex), value)))) {
			if (!this.old.containsKey(this.getMetaData().getColumnName(columnIndex)))
				this.old.put(this.getMetaData().getColumnName(columnIndex), this.rs.getObject(columnIndex));

		}
	}

	/**
	 * Like isAfterLast, this needs end, so before the last page is fetched it reports false.
	 */
	public boolean isLast() throws SQLException {
		return this.end && this.page() == this.cache.size() - 1 && this.rs.isLast();
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
	}

	public long getLong(int columnIndex) throws SQLException {
		return this.rs.getLong(columnIndex);
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return this.rs.getBigDecimal(columnLabel);
	}

	public Time getTime(String columnLabel) throws SQLException {
		return this.rs.getTime(columnLabel);

	}

	public void updateClob(String columnLabel, Reader reader) throws SQLException {

	}

	public Time getTime(int columnIndex) throws SQLException {
		return this.rs.getTime(columnIndex);
	}

	public boolean isOpenCursorOnNewPage() {
		return openCursorOnNewPage;
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		this.updateDataObject(columnLabel, x);
		this.rs.updateBigDecimal(columnLabel, x);

	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {

		return false;
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		this.updateDataObject(columnLabel, x);
		this.rs.updateDate(columnLabel, x);

	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		if (x != null && x instanceof java.util.Date && !(x.getClass().getName().startsWith(a.a("28250I1561527581251315922\u0153u35511001"))))
			x = new java.sql.Date(((java.util.Date) x).getTime());
		this.updateDataObject(columnIndex, x);
		this.rs.updateObject(columnIndex, x);
	}

	/**
	 * For a BLOB column a null or zero-length blob gives null instead of an empty stream. Other
	 * types come straight from rs.
	 */
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		if (this.rs.getMetaData().getColumnType(columnIndex) == Types.BLOB) {
			Blob blob = this.rs.getBlob(columnIndex);
			if (blob == null) {
				return null;
			} else if (blob.length() > 0) {
				return blob.getBinaryStream();
			} else {
				return null;
			}
		} else {
			return this.rs.getBinaryStream(columnIndex);
		}
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return null;
	}

	public Date getDate(int columnIndex) throws SQLException {
		return this.rs.getDate(columnIndex);
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		this.updateDataObject(columnLabel, Boolean.valueOf(x));
		rs.updateBoolean(columnLabel, x);

	}

	public String getNString(String columnLabel) throws SQLException {

		return null;
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException {

		return this.getBinaryStream(rs.findColumn(columnLabel));
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		rs.updateAsciiStream(columnLabel, x, length);

	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {

		return this.rs.getCharacterStream(columnIndex);
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		this.updateDataObject(columnIndex, x);
		this.rs.updateTimestamp(columnIndex, x);

	}

	/**
	 * Steps back one row across page boundaries. From after the last row it goes to the page's
	 * last row, and from before the first row it cannot move within the page.
	 */
	public boolean previous() throws SQLException {
		this.old.clear();
		boolean done = false;
		if (rs.isAfterLast())
			done = rs.last();
		else if (!rs.isBeforeFirst())
			done = rs.previous();
		else
			done = false;
		// When no earlier row is left on this page, it moves to the end of the previous page and
		// tries again there. For example, from row 1 of page 2 the cursor lands on the last row of
		// page 1. On page 0 it stays put and returns false.
		if (!done && this.page() != 0) {

			this.goToPage(this.page() - 1);
			this.rs.afterLast();
			done = this.previous();

		}
		if (done) {

			this.storeRow();
		}

		return done;
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {

		return null;
	}

	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {

	}

	public RowId getRowId(String columnLabel) throws SQLException {

		return null;
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		rs.updateBlob(columnLabel, x);

	}
}
