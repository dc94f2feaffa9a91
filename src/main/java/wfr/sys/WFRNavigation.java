package wfr.sys;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Where the cursor of a form's result set stands: which of the navigation moves lead to another record.
 */
public class WFRNavigation {

	private boolean first;
	private boolean last;

	public WFRNavigation(ResultSet rs, WFRData data) throws SQLException {
		// No move is possible with no result set, no rows, or a record being inserted.
		boolean records = rs != null && data.hasData(rs) && !data.isInInsert(rs);
		// first serves both first and previous, which need the cursor past the first row. last
		// serves next and last, which need it before the last row.
		this.first = records && !rs.isFirst();
		this.last = records && !rs.isLast();
	}

	public boolean hasFirst() {
		return this.first;
	}

	public boolean hasPrev() {
		return this.first;
	}

	public boolean hasNext() {
		return this.last;
	}

	public boolean hasLast() {
		return this.last;
	}
}
