package wfr.database;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.sun.rowset.CachedRowSetImpl2;
import com.thoughtworks.xstream.XStream;

import unnamed.a;

/**
 * A snapshot of a result set (its metadata, and its rows as maps of column label to value) that DBConnection
 * writes to the metadata cache with XStream, and that reads back as a ResultSet answering as the original did.
 */
public class XMLResultSet extends CachedRowSetImpl2 {

	private XMLResultSetMetaData metaData;
	private List<HashMap<String, Object>> rows;

	/** Takes the rows from the set's cursor on. */
	public XMLResultSet(ResultSet rs) throws SQLException {
		// Rows are keyed by column label. These labels are the ones fill() looks them up by.
		this.metaData = new XMLResultSetMetaData(rs.getMetaData());
		this.rows = new ArrayList<HashMap<String, Object>>();
		while (rs.next()) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			for (int i = 1; i <= this.metaData.getColumnCount(); i++)
				row.put(this.metaData.getColumnLabel(i), rs.getObject(i));
			this.rows.add(row);
		}
		// Rows are written into the cached row set in metadata column order.
		fill();
	}

	/** Reads back a snapshot that DBConnection wrote. */
	public XMLResultSet(File file) throws SQLException {
		XStream xstream = new XStream();
		xstream.alias(a.a(""), XMLResultSetMetaData.class);
		xstream.alias(a.a(""), HashMap.class);
		// Only these two classes of the snapshot are let through when reading back.
		xstream.allowTypes(new Class[] { XMLResultSet.class, XMLResultSetMetaData.class });
		XMLResultSet saved = (XMLResultSet) xstream.fromXML(file);
		// Only the fields are taken from the read object, and this instance is filled from them.
		this.metaData = saved.metaData;
		this.rows = saved.rows;
		fill();
	}

	private void fill() throws SQLException {
		List<Object[]> values = new ArrayList<Object[]>(this.rows.size());
		for (HashMap<String, Object> row : this.rows) {
			Object[] value = new Object[this.metaData.getColumnCount()];
			for (int i = 0; i < value.length; i++)
				value[i] = row.get(this.metaData.getColumnLabel(i + 1));
			values.add(value);
		}
		populate(this.metaData, values);
	}

	/**
	 * Answers with the snapshot's metadata, which is the one written to and read from the cache.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		return this.metaData;
	}
}
