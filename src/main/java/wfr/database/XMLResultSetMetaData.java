/*
 * Copies every column property of a JDBC ResultSetMetaData into parallel arrays, or builds them
 * from lists of names and types, so the snapshot can be serialized and answer metadata calls with
 * no driver behind it. Both public constructors first call the private one, which gives all arrays
 * one length. Every getter maps the 1-based JDBC column to slot column - 1 of its array.
 */
package wfr.database;

import java.io.Serializable;
import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * A snapshot of a result set's metadata, kept in the XML metadata cache and answering as the original did.
 */
public class XMLResultSetMetaData implements ResultSetMetaData, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Parallel arrays: slot i of each one describes JDBC column i + 1.
	 */
	private String[] names, labels, typeNames, classNames, schemas, tables, catalogs;
	private int[] types, displaySizes, precisions, scales, nullables;
	private boolean[] autoIncrement, caseSensitive, searchable, currency, signed, readOnly, writable, definitelyWritable;

	/**
	 * Every array gets the same length, so names.length alone can stand for the column count; a
	 * count of 0 gives empty arrays and no columns.
	 */
	private XMLResultSetMetaData(int count) {
		names = new String[count]; labels = new String[count]; typeNames = new String[count]; classNames = new String[count];
		schemas = new String[count]; tables = new String[count]; catalogs = new String[count];
		types = new int[count]; displaySizes = new int[count]; precisions = new int[count]; scales = new int[count]; nullables = new int[count];
		autoIncrement = new boolean[count]; caseSensitive = new boolean[count]; searchable = new boolean[count]; currency = new boolean[count];
		signed = new boolean[count]; readOnly = new boolean[count]; writable = new boolean[count]; definitelyWritable = new boolean[count];
	}

	/**
	 * Each property of each column is read once here, so later answers need neither md nor its
	 * result set.
	 */
	public XMLResultSetMetaData(ResultSetMetaData md) throws SQLException {
		this(md.getColumnCount());
		for (int i = 0; i < names.length; i++) {
			// JDBC columns start at 1 and the arrays at 0: column c = 1 fills slot 0.
			int c = i + 1;
			names[i] = md.getColumnName(c);
			labels[i] = md.getColumnLabel(c);
			typeNames[i] = md.getColumnTypeName(c);
			classNames[i] = md.getColumnClassName(c);
			schemas[i] = md.getSchemaName(c);
			tables[i] = md.getTableName(c);
			catalogs[i] = md.getCatalogName(c);
			types[i] = md.getColumnType(c);
			displaySizes[i] = md.getColumnDisplaySize(c);
			precisions[i] = md.getPrecision(c);
			scales[i] = md.getScale(c);
			nullables[i] = md.isNullable(c);
			autoIncrement[i] = md.isAutoIncrement(c);
			caseSensitive[i] = md.isCaseSensitive(c);
			searchable[i] = md.isSearchable(c);
			currency[i] = md.isCurrency(c);
			signed[i] = md.isSigned(c);
			readOnly[i] = md.isReadOnly(c);
			writable[i] = md.isWritable(c);
			definitelyWritable[i] = md.isDefinitelyWritable(c);
		}
	}

	/** Columns of the given names and SQL types (java.sql.Types), nullable and of no table. */
	public XMLResultSetMetaData(List<String> columnNames, List<Integer> columnTypes) {
		// columnTypes must have at least as many entries as columnNames; a shorter list makes get
		// throw IndexOutOfBoundsException, and extra types are ignored.
		this(columnNames.size());
		for (int i = 0; i < names.length; i++) {
			names[i] = labels[i] = columnNames.get(i);
			types[i] = columnTypes.get(i);
			// JDBCType.valueOf throws IllegalArgumentException for a code that is not a
			// java.sql.Types value; Types.VARCHAR (12) gives the name "VARCHAR".
			typeNames[i] = JDBCType.valueOf(types[i]).getName();
			classNames[i] = Object.class.getName();
			// Empty strings, not null, so callers comparing these names get no
			// NullPointerException.
			schemas[i] = tables[i] = catalogs[i] = "";
			// columnNullable is the constant inherited from ResultSetMetaData.
			nullables[i] = columnNullable;
			// Display sizes, precisions and scales stay 0, and the other flags stay false, from
			// the array defaults.
			searchable[i] = writable[i] = true;
		}
	}

	public int getColumnCount() throws SQLException { return names.length; }
	/**
	 * A column outside 1..getColumnCount() throws ArrayIndexOutOfBoundsException, not
	 * SQLException.
	 */
	public String getColumnName(int column) throws SQLException { return names[column - 1]; }
	public String getColumnLabel(int column) throws SQLException { return labels[column - 1]; }
	public String getColumnTypeName(int column) throws SQLException { return typeNames[column - 1]; }
	public String getColumnClassName(int column) throws SQLException { return classNames[column - 1]; }
	public String getSchemaName(int column) throws SQLException { return schemas[column - 1]; }
	public String getTableName(int column) throws SQLException { return tables[column - 1]; }
	public String getCatalogName(int column) throws SQLException { return catalogs[column - 1]; }
	public int getColumnType(int column) throws SQLException { return types[column - 1]; }
	public int getColumnDisplaySize(int column) throws SQLException { return displaySizes[column - 1]; }
	public int getPrecision(int column) throws SQLException { return precisions[column - 1]; }
	public int getScale(int column) throws SQLException { return scales[column - 1]; }
	public int isNullable(int column) throws SQLException { return nullables[column - 1]; }
	public boolean isAutoIncrement(int column) throws SQLException { return autoIncrement[column - 1]; }
	public boolean isCaseSensitive(int column) throws SQLException { return caseSensitive[column - 1]; }
	public boolean isSearchable(int column) throws SQLException { return searchable[column - 1]; }
	public boolean isCurrency(int column) throws SQLException { return currency[column - 1]; }
	public boolean isSigned(int column) throws SQLException { return signed[column - 1]; }
	public boolean isReadOnly(int column) throws SQLException { return readOnly[column - 1]; }
	public boolean isWritable(int column) throws SQLException { return writable[column - 1]; }
	public boolean isDefinitelyWritable(int column) throws SQLException { return definitelyWritable[column - 1]; }

	/**
	 * No driver object is kept, so unwrapping only works to a type this object already is.
	 */
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this))
			return iface.cast(this);
		throw new SQLException(getClass().getName() + " wraps no " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}
}
