package wfr.database;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialClob;

import wfr.util.Functions;

/**
 * Runs a query and hands out its rows one page at a time. With openCursorOnNewPage (pooled connections) the
 * cursor is closed after each page and opened again for the next, skipping the rows already read.
 */
public class PagedResultSet {

	/**
	 * Rows the program inserted itself are still counted in read, so a reopened cursor skips past
	 * them too.
	 */
	private String sql;
	private List<Object> params;
	private DBConnection con;
	private int pageSize;
	private int timeout;
	private int maxRows;
	private int maxPages;
	private boolean openCursorOnNewPage;
	private PreparedStatement statement;
	private ResultSet rs;
	private XMLResultSetMetaData metaData;
	private List<Object[]> rows = new ArrayList<Object[]>();
	private List<Map<String, Object>> inserted = new ArrayList<Map<String, Object>>();
	/**
	 * Number of rows taken from the cursor so far, on all pages, including rows left out as
	 * inserted.
	 */
	private int read;
	private int pages;
	private boolean end;

	/** A page size of -1 or 0 makes one page of all rows; timeout is in minutes; maxRows of -1 or 0 is no limit. */
	public PagedResultSet(String sql, List<Object> params, DBConnection con, int pageSize, int timeout, int maxRows) {
		this.sql = sql;
		this.params = params;
		this.con = con;
		this.pageSize = pageSize;
		this.timeout = timeout;
		this.maxRows = maxRows;
	}

	public PagedResultSet(String sql, DBConnection con) {
		this(sql, Collections.emptyList(), con, -1, -1, -1);
	}

	/** Runs the query and reads the first page. */
	public void open() throws SQLException {
		execute();
		this.metaData = new XMLResultSetMetaData(this.rs.getMetaData());
		readPage();
	}

	/** Reads the first page of a result set opened elsewhere (a rule's). */
	public void open(ResultSet rs) throws SQLException {
		this.rs = rs;
		this.metaData = new XMLResultSetMetaData(rs.getMetaData());
		readPage();
	}

	/** Reads the next page; false when there is none. */
	public boolean nextPage() throws SQLException {
		// maxPages of 0 or less is no limit; pages counts the first page too, so maxPages 1 stops
		// after open().
		if (this.end || (this.maxPages > 0 && this.pages >= this.maxPages))
			return false;
		if (this.rs == null) {
			execute();
			// The cursor was closed after the last page. The query runs again and skips the rows
			// already read, so it must return them in the same order for the pages to follow on.
			for (int i = 0; i < this.read && this.rs.next(); i++)
				;
		}
		readPage();
		// Also false when the page read no rows.
		return !this.rows.isEmpty();
	}

	public XMLResultSetMetaData getMetaData() {
		return this.metaData;
	}

	/** The rows of the page read last, one value a column. */
	public List<Object[]> getRows() {
		return this.rows;
	}

	public void setMaxPages(int maxPages) {
		this.maxPages = maxPages;
	}

	public void setOpenCursorOnNewPage(boolean openCursorOnNewPage) {
		this.openCursorOnNewPage = openCursorOnNewPage;
	}

	/** A row the program inserted itself (its key fields and values): it is not read again from the database. */
	public void ignoreInserted(Map<String, Object> values) {
		this.inserted.add(values);
	}

	public void close() throws SQLException {
		DBConnection.close(this.rs);
		DBConnection.close(this.statement);
		this.rs = null;
		this.statement = null;
	}

	private void execute() throws SQLException {
		try {
			this.statement = this.con.getConnection().prepareStatement(this.sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			if (this.pageSize > 0)
				this.statement.setFetchSize(this.pageSize);
			if (this.timeout > 0)
				this.statement.setQueryTimeout(this.timeout * 60);
			if (this.maxRows > 0)
				this.statement.setMaxRows(this.maxRows);
			Functions.setParams(this.statement, this.params);
			this.rs = this.con.execQueryStatement(this.statement);
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			// Any other failure while preparing or running is handed on as an SQLException.
			throw new SQLException(e);
		}
	}

	private void readPage() throws SQLException {
		this.rows = new ArrayList<Object[]>();
		int count = this.metaData.getColumnCount();
		// A page size of 0 or less reads to the end in one page.
		while (this.pageSize <= 0 || this.rows.size() < this.pageSize) {
			if (!this.rs.next()) {
				// The cursor is spent. Later calls to nextPage return false without touching the
				// database.
				this.end = true;
				break;
			}
			// Counted before the inserted-row check, so the skip count matches the rows the cursor
			// really gave.
			this.read++;
			Object[] row = new Object[count];
			for (int i = 0; i < count; i++) {
				Object value = this.rs.getObject(i + 1);
				// Large objects are copied into memory, so the values outlive the cursor that may
				// be closed below.
				if (value instanceof Blob)
					value = new SerialBlob((Blob) value);
				else if (value instanceof Clob)
					value = new SerialClob((Clob) value);
				row[i] = value;
			}
			if (!isInserted(row))
				this.rows.add(row);
		}
		this.pages++;
		// A result set handed to open(ResultSet) has no statement here and is left to its owner.
		if (this.statement != null && (this.end || this.openCursorOnNewPage))
			close();
	}

	private boolean isInserted(Object[] row) throws SQLException {
		for (Iterator<Map<String, Object>> it = this.inserted.iterator(); it.hasNext();) {
			boolean same = true;
			for (Map.Entry<String, Object> e : it.next().entrySet()) {
				Object value = null;
				// If two columns match the key, the later one is used. A key that matches no
				// column compares as null.
				for (int i = 1; i <= row.length; i++)
					if (this.metaData.getColumnLabel(i).equalsIgnoreCase(e.getKey()) || this.metaData.getColumnName(i).equalsIgnoreCase(e.getKey()))
						value = row[i - 1];
				// Values are compared as trimmed text, so 5 and "5 " match.
				same = same && Objects.equals(value == null ? null : value.toString().trim(), e.getValue() == null ? null : e.getValue().toString().trim());
			}
			if (same) {
				// Each inserted row hides one database row only, then stops matching.
				it.remove();
				return true;
			}
		}
		return false;
	}
}
