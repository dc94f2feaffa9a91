/*
 * Writes one script line per tree node. designNodes runs the component's SQL, filtered from the
 * current record by PARAMETROS, on its data source. designJsObject and innerHTML each call it
 * after the parent's output, so the nodes are written when the object is created and again on each
 * redraw.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.Objects;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.Criteria;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;

/**
 * A tree: its SQL, filtered by its parameters (PARAMETROS), gives a node a row: the key in the first column,
 * the text in the second and the parent's key in the third.
 */
public class HTMLTreeview extends HTMLElement {
	private static final long serialVersionUID = 8245318690134725528L;

	public HTMLTreeview(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, sys, component, rs, out);
	}

	protected void designNodes() throws Exception {
		String sql = component.getProperty(ComponentProperty.SQL).trim();
		// A blank SQL writes no nodes.
		if (sql.length() == 0) {
			return;
		}
		String link = component.getProperty(ComponentProperty.PARAMETROS);
		// With no parameters the SQL runs with a blank filter, that is, unfiltered.
		Criteria filter = link.length() > 0 ? data.parseMasterDetail(rs, link, request) : Criteria.BLANK_CRITERIA;
		ResultSet nodes = null;
		try {
			nodes = data.search(rs, sql, filter, filter.getJoinType(), false, data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)), request);
			// Rewinding first makes the loop read from the first row whatever position the set
			// comes back at.
			nodes.beforeFirst();
			// The column count decides what each line holds. One column gives the key as the text
			// too and an empty parent. Two columns give an empty parent. Three or more give key 1,
			// text 2 and parent 3.
			int columns = nodes.getMetaData().getColumnCount();
			while (nodes.next()) {
				// Null columns become empty strings before being passed through toJs.
				out.println(a.a("") + component.getCode() + a.a("") + toJs(Objects.toString(nodes.getString(1), "")) + a.a("")
					+ toJs(Objects.toString(nodes.getString(Math.min(2, columns)), "")) + a.a("")
					+ toJs(columns > 2 ? Objects.toString(nodes.getString(3), "") : "") + a.a(""));
			}
		} finally {
			// Runs even when reading throws.
			DBConnection.close(nodes);
		}
	}

	@Override
	public void designJsObject() throws Exception {
		super.designJsObject();
		designNodes();
	}

	@Override
	public void innerHTML(WFRPrintWriter writer, String sql) throws Exception {
		super.innerHTML(writer, sql);
		designNodes();
	}
}
