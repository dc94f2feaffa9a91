/*
 * Writes the script lines that fill both lists of a dual-list component. designList runs one SQL,
 * filtered from the current record by its parameters, and prints the keys and texts it reads as
 * two array literals. designLists writes the principal list first, then the selected one.
 * designJsObject and innerHTML each call it after the parent's output, so the lists are written
 * when the object is created and again each time the element is redrawn.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.Criteria;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

/**
 * Two lists, the available items (SQL_PRINCIPAL) and the chosen ones (SQL_SELECIONADOS); each SQL gives
 * the key in its first column and the text in its second, filtered by its own parameters.
 */
public class HTMLDualList extends HTMLElement {
	private static final long serialVersionUID = -3977290616016329580L;

	public HTMLDualList(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, sys, component, rs, out);
	}

	/**
	 * Trimmed, so an SQL made only of spaces counts as no SQL.
	 */
	public String getSQL(ComponentProperty property) {
		return component.getProperty(property).trim();
	}

	/**
	 * Each item is escaped for a script string, wrapped in delimiters and separated from the one
	 * before it. An empty list gives an empty string.
	 */
	private String toArray(List<String> list) {
		StringBuilder sb = new StringBuilder();
		for (String item : list) {
			if (sb.length() > 0) {
				sb.append(a.a(""));
			}
			sb.append(a.a("")).append(Functions.stringToJs(item)).append(a.a(""));
		}
		return sb.toString();
	}

	/**
	 * The line is printed even when the SQL is blank, so the page always gets both arrays, empty
	 * in that case.
	 */
	private void designList(ComponentProperty sql, ComponentProperty parameters, String description) throws Exception {
		List<String> keys = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		if (getSQL(sql).length() > 0) {
			String link = component.getProperty(parameters);
			// With no parameters the SQL runs with a blank filter, that is, unfiltered.
			Criteria filter = link.length() > 0 ? data.parseMasterDetail(rs, link, request) : Criteria.BLANK_CRITERIA;
			ResultSet list = null;
			try {
				list = data.search(rs, getSQL(sql), filter, filter.getJoinType(), false, data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)), request);
				// Rewinding first makes the loop read from the first row whatever position the set
				// comes back at.
				list.beforeFirst();
				// A single-column SQL uses column 1 as both key and text. For example, 3 columns
				// give text from column 2, and 1 column gives text from column 1.
				int text = list.getMetaData().getColumnCount() > 1 ? 2 : 1;
				while (list.next()) {
					// Null columns become empty strings and every pair is added together, so keys
					// and values keep the same length and order.
					keys.add(Objects.toString(list.getString(1), "").trim());
					values.add(Objects.toString(list.getString(text), "").trim());
				}
			} finally {
				// Runs even when reading throws.
				DBConnection.close(list);
			}
		}
		out.println(a.a("") + component.getCode() + a.a("") + Functions.stringToJs(description) + a.a("") + toArray(keys) + a.a("") + toArray(values) + a.a(""));
	}

	private void designLists() throws Exception {
		designList(ComponentProperty.SQL_PRINCIPAL, ComponentProperty.PARAMETROS_PRINCIPAL, component.getDescriptionPrincipal());
		designList(ComponentProperty.SQL_SELECIONADOS, ComponentProperty.PARAMETROS_SELECIONADOS, component.getDescriptionSelecionados());
	}

	@Override
	public void designJsObject() throws Exception {
		super.designJsObject();
		designLists();
	}

	@Override
	public void innerHTML(WFRPrintWriter writer, String sql) throws Exception {
		super.innerHTML(writer, sql);
		designLists();
	}
}
