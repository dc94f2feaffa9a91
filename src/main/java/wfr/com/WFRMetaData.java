/*
 * Describes one result column for grid display: its label, width, source expression, table and
 * data type. The constructor finds the column's position in the result set and splits the cleaned
 * SQL into one select line per entry. If the line at that position ends with the column name, the
 * expression before an alias marker becomes realField, and its separated parts give the table. The
 * result set is held only during construction. setDataType later resolves a WFRField, and the is*
 * checks read its type.
 */
package wfr.com;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.List;

import unnamed.a;

import wfr.sys.WFRData;
import wfr.util.Functions;

public class WFRMetaData implements Comparable<WFRMetaData>, Cloneable, Serializable, WFRGridShowInterface {

	/**
	 * Starts as the column name and is replaced only when processField matches the select line.
	 */
	private String realField = "";

	private String table = "";

	private int size = 0;

	private String SQL = "";

	private boolean gridshow = true;

	/**
	 * True only when the select line at the column's position ends with the column name in one of
	 * the accepted forms.
	 */
	private boolean wellformated = false;

	private String name = "";

	/**
	 * Needed only by processField; the constructor clears it afterwards, so setDataType takes its
	 * own result set.
	 */
	private ResultSet rs;

	private String connectionKey = "";

	private WFRField dataField;

	private static final long serialVersionUID = 5353193316999307296L;

	public void setGridWidth(int width) {
		this.size = width;

	}

	public boolean isTimestamp() {
		boolean result = false;

		if (dataField != null)
			result = dataField.getDataType().isTimestamp();

		return result;

	}

	public boolean isWellFormated() {
		return wellformated;
	}

	public String getGridField() {
		return name;
	}

	public String getTable() {
		return table;
	}

	public String getRealField() {
		return realField;
	}

	private String field = "";

	/**
	 * Any exception, such as findColumn not finding the column, leaves realField as the raw name
	 * and table empty, and name is still set.
	 */
	private void processField() {
		int pos = -1;

		try {

			// findColumn is 1-based, and subtracting one gives an index into the select lines.
			// Example: the third column gives topo 2.
			int topo = rs.findColumn(field) - 1;

			String sql = SQL + "";

			// Runs once; each break works as an early exit.
			while (true) {

				sql = sql.replaceAll(a.a(""), a.a(""));

				sql = sql.replaceAll(a.a(""), a.a(""));

				sql = sql.replaceAll(a.a(""), a.a(""));

				sql = sql.replaceAll(a.a(""), a.a(""));

				sql = sql.replaceAll(a.a(""), a.a(""));

				sql = sql.replaceAll(a.a(""), a.a(""));

				sql = sql.replaceAll(a.a(""), a.a(""));

				sql = sql.replaceAll(a.a(""), a.a(""));

				List<String> a_lista = Functions.stringToList(sql, "\n");

				int i = 0;
				// Each line is trimmed and may lose one trailing character. Lines matching the
				// skip test are removed, and i is decremented so the following line is not
				// skipped. The first line matching the stop test cuts the list there.
				for (i = 0; i < a_lista.size(); ++i) {

					sql = a_lista.get(i).trim();
					if (sql.endsWith(a.a("")))
						sql = sql.substring(0, sql.length() - 1);

					a_lista.set(i, sql);

					if (sql.toUpperCase().startsWith("")
							|| sql.startsWith(a.a("")))
					 {

						a_lista.remove(i);
						--i;
						continue;
						
					} else if (sql.toUpperCase().startsWith(a.a(""))) {
						a_lista = a_lista.subList(0, i);
						break;
					} 

				}

				pos = -1;
				// If the position is past the remaining lines, realField keeps the column name.
				if (topo < a_lista.size()) {
					sql = a_lista.get(topo).trim();

					if (sql.toUpperCase().endsWith(field.toUpperCase())
							|| sql.toUpperCase().endsWith(
									a.a("") + field.toUpperCase()
											+ a.a(""))
							|| sql.toUpperCase().endsWith(
									a.a("") + field.toUpperCase()
											+ a.a(""))
							|| sql.toUpperCase().endsWith(
									"" + field.toUpperCase()
											+ "")) {

						wellformated = true;

					} else {

						wellformated = false;
						// Exits before realField changes, so a mismatched line keeps the raw name.
						break;

					}

					// The expression is the trimmed text before the last occurrence of the marker,
					// or the whole line when the marker is absent.
					pos = sql.toUpperCase().lastIndexOf(a.a(""));

					if (pos != -1)
						realField = sql.substring(0, pos).trim();
					else
						realField = sql.trim();

				}

				break;

			}
		} catch (Exception ex) {
			// coluna não identificada no SQL: mantém o nome original
		}

		// Two parts take the first part as the table. Three parts join the first two with a
		// separator. Any other count leaves the table empty.
		if (realField.length() > 0
				&& realField.indexOf(a.a("")) == -1) {
			List<String> lista = Functions.stringToList(realField, a.a(""));

			if (lista.size() == 2) {
				table = lista.get(0);
			} else if (lista.size() == 3) {
				table = lista.get(0) + a.a("") + lista.get(1);
			}

		}

		name = field;

	}

	public void setDescription(String description) {
		this.description = description;

	}

	private String description = "";

	public WFRMetaData(final String field, String description, int size,
			final String SQL, ResultSet rs) {
		this(field, description, size, SQL, rs, null);

	}

	public WFRMetaData(final String field, String description, int size,
			final String SQL, ResultSet rs, String connectionKey) {
		realField = field;
		this.field = field;
		// Example: "MY_FIELD" is shown as "MY FIELD".
		this.description = description.replace('_', ' ');

		this.rs = rs;

		this.connectionKey = connectionKey;

		// Nine units per character, capped at 160: size 10 gives 90, while size 20 gives 180,
		// which is capped to 160.
		size = size * 9;

		if (size > 160)
			size = 160;

		this.size = size;
		this.SQL = SQL;

		// processField needs rs, field and SQL to be set first.
		processField();

		this.rs = null;

		if (this.dataField != null
				&& this.dataField.getDataType().getSQLType() == java.sql.Types.DATE)
			this.size = 60;

		if (this.dataField != null
				&& this.dataField.getDataType().getSQLType() == java.sql.Types.TIMESTAMP)
			this.size = 100;

	}

	public int getGridWidth() {
		return this.size;
	}

	public boolean isDouble() {
		boolean result = false;

		if (dataField != null)
			result = dataField.getDataType().isDouble();

		return result;
	}

	/**
	 * Object.clone makes a shallow copy, so dataField is shared with the copy.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {

		return super.clone();

	}

	public boolean isTime() {
		boolean result = false;
		if (dataField != null)
			result = dataField.getDataType().isTime();

		return result;

	}

	public void setGridField(String name) {
		this.name = name;

	}

	public WFRField getDataField() {
		return dataField;
	}

	public boolean isBooolean() {
		boolean result = false;
		if (dataField != null)
			result = dataField.getDataType().isBoolean();

		return result;

	}

	public boolean isDate() {
		boolean result = false;
		if (dataField != null)
			result = dataField.getDataType().isDate();

		return result;

	}

	public boolean getGridShow() {
		return gridshow;
	}

	public void setGridShow(boolean b) {
		gridshow = b;

	}

	/**
	 * Orders by description using case-sensitive String order.
	 */
	public int compareTo(WFRMetaData o) {

		return this.description.compareTo(o.getDescription());
	}

	public String getDescription() {
		return this.description;

	}

	public boolean isInteger() {
		boolean result = false;
		if (dataField != null)
			result = dataField.getDataType().isInteger();

		return result;

	}

	/**
	 * Puts the connection key in front of the table when the key is non-blank and passes a further
	 * comparison; otherwise returns the table alone.
	 */
	public String getConnectionKeyAndTable() {

		if (connectionKey != null && connectionKey.trim().length() != 0
				&& !connectionKey.trim().equalsIgnoreCase(""))
			return connectionKey + "" + table;
		else
			return table;
	}

	public boolean isNumeric() {
		boolean result = false;

		if (dataField != null)
			result = dataField.getDataType().isNumeric();

		return result;

	}

	public String getConnectionKey() {
		return this.connectionKey;
	}

	/**
	 * Looks up the system's field by schema, table and column and works on the object returned by
	 * cloneObj. When no field is found, or the found field has no type, it builds a type from the
	 * driver's column type. Finally it sets the SQL type from the column metadata.
	 */
	public void setDataType(WFRSystem system, ResultSet rs) throws Exception {
		int col = -1;

		String a_table = WFRData.getTable(rs, field);

		WFRField comparativo = system.getField(rs.getMetaData()
				.getSchemaName(rs.findColumn(field)), a_table, field);

		if (comparativo == null) {
			WFRDataType d = new WFRDataType(WFRData.getIntDataType(rs, field),
					system);

			comparativo = new WFRField(system, this.description, a_table,
					field, "", d);

		} else
			comparativo = comparativo.cloneObj();

		if (comparativo.getDataType() == null) {
			WFRDataType d = new WFRDataType(WFRData.getIntDataType(rs, field),
					system);

			comparativo.setDataType(d);
		}

		col = rs.findColumn(field);

		comparativo.getDataType().setSQLType(col, rs, system);

		this.dataField = comparativo;

	}

	public String getDataTypeAsString() {
		String result = "";

		if (isInteger())
			result = "";
		else if (isDouble())
			result = "";
		else if (isBooolean())
			result = a.a("");
		else if (isTimestamp())
			result = a.a("");
		else if (isDate())
			result = a.a("");

		return result;
	}

	public String getField() {

		return this.field;

	}

	@Override
	public String toString() {
		return this.field;
	}

	/**
	 * Anything that is not a date or numeric counts as a string, and so does a column with no
	 * resolved field.
	 */
	public boolean isString() {
		boolean result = true;
		if (dataField != null)
			result = result && !dataField.getDataType().isDate()
					&& !dataField.getDataType().isNumeric();

		return result;

	}

}
