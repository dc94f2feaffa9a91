/*
 * A combo box filled from the database. One private search method runs the component's SQL on its
 * data source for three uses: getShowValue finds the text for the current key, searchResults
 * filters the list field by the first posted value, and navigateResults pages through the set.
 * Paging goes through an HTMLNavigation in XML mode, which calls back showResultsTop, showResult
 * once per row, and showResultsDown. The set being paged is stored in data under the component's
 * code, so later pages reuse it.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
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
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * A list filled from the database: its SQL gives the key (CAMPO_CHAVE) and the text shown (CAMPO_LISTA);
 * the page asks for it page by page and searches it.
 */
public class HTMLLookup extends HTMLComboBox {
	private static final long serialVersionUID = 6720953304217614186L;

	public HTMLLookup(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, sys, component, rs, out);
	}

	/**
	 * Rewinds the set, so the caller's first next() lands on the first row.
	 */
	private ResultSet search(Criteria filter) throws Exception {
		ResultSet list = data.search(rs, component.getProperty(ComponentProperty.SQL), filter, filter.getJoinType(), false,
			data.connection(component.getProperty(ComponentProperty.FONTEDEDADOS)), request);
		list.beforeFirst();
		return list;
	}

	/**
	 * Reads the column named by the property's value rather than a fixed column. A null value
	 * becomes an empty string, and the result is trimmed.
	 */
	private String text(ResultSet list, ComponentProperty field) throws Exception {
		return Objects.toString(list.getString(component.getProperty(field)), "").trim();
	}

	/**
	 * A given list replaces the stored one and is rewound, because searchResults has already moved
	 * it with next(). With null, the stored set is paged as it stands.
	 */
	private void navigate(ResultSet list, String navType) throws Exception {
		HTMLNavigation navigation = new HTMLNavigation(htmli, this, WFRConfig.config().getInt(a.a(""), a.a("")), data, sys, component, rs, a.a(""), out);
		navigation.setNavigationType(HTMLNavigation.NAV_TYPE_XML);
		if (list != null) {
			data.setObjectResultSet(component.getCodeStr(), list);
			list.beforeFirst();
		}
		navigation.navigateResults(component.getCodeStr(), navType, 2, request);
		out.print(a.a(""));
	}

	@Override
	public String getShowValue() {
		// A null or empty value, a key with no matching row, or a failing search each fall back to
		// the parent's show value.
		Object value = getObjectValue();
		if (value != null && value.toString().length() > 0) {
			ResultSet list = null;
			try {
				Criteria key = new Criteria();
				// Matches the key column with operator code 1, the same code searchResults uses
				// when no operator is posted.
				key.addItem(component.getProperty(ComponentProperty.CAMPO_CHAVE), value, 1);
				if ((list = search(key)).next()) {
					return Functions.translate(text(list, ComponentProperty.CAMPO_LISTA), component.getForm(), sys.getApplicationResources());
				}
			} catch (Exception e) {
				logger.error(htmli.getUser(), sys.getCode(), e);
			} finally {
				DBConnection.close(list);
			}
		}
		return super.getShowValue();
	}

	@Override
	public void innerHTML(WFRPrintWriter writer, String filter) throws Exception {
		// Writes nothing for a component that isn't bound to the database.
		if (component.isDBAware()) {
			out.println(a.a("") + component.getCode() + a.a("") + getJsValue() + a.a("") + getJsShowValue() + a.a(""));
		}
	}

	@Override
	public ResultSet getNavigationResultSet() throws Exception {
		return data.getObjectResultSet(component.getCodeStr());
	}

	@Override
	public boolean searchResults(List<String> fieldNames, List<String> values, List<String> operators, boolean isPlain, boolean h5Cache) throws Exception {
		Criteria filter = new Criteria();
		// Only the first value and the first operator are used. An empty value adds no condition,
		// so every row is listed. For example, values ["ab"] and operators ["3"] give one
		// condition on the CAMPO_LISTA column with operator 3.
		Object value = values != null && !values.isEmpty() ? ((List<?>) values).get(0) : null;
		if (value != null && value.toString().length() > 0) {
			int operator = operators != null && !operators.isEmpty() ? Integer.parseInt(operators.get(0)) : 1;
			filter.addItem(component.getProperty(ComponentProperty.CAMPO_LISTA), value, operator);
		}
		ResultSet list = search(filter);
		// Calling next() tests for a row, and navigate rewinds the set before paging.
		boolean found = list.next();
		navigate(list, a.a(""));
		return found;
	}

	@Override
	public void navigateResults(String navType, boolean isPlain, boolean h5Cache) throws Exception {
		// The first request finds nothing stored, so it runs an unfiltered search and stores the
		// result. Later requests pass null and keep the stored set, including one filtered by
		// searchResults.
		navigate(getNavigationResultSet() == null ? search(Criteria.BLANK_CRITERIA) : null, navType);
	}

	@Override
	public void showResultsTop() throws Exception {
		// The header carries Settings.CHARSET.
		out.print(a.a("") + Settings.CHARSET + a.a(""));
		out.print(a.a(""));
	}

	@Override
	public void showResult(ResultSet list) throws Exception {
		out.print(a.a(""));
		// The key and the translated text are both HTML-escaped before printing.
		out.print(Functions.stringToHTMLString(text(list, ComponentProperty.CAMPO_CHAVE)));
		out.print(a.a(""));
		out.print(Functions.stringToHTMLString(Functions.translate(text(list, ComponentProperty.CAMPO_LISTA), component.getForm(), sys.getApplicationResources())));
		out.print(a.a(""));
	}

	@Override
	public void showResultsDown() throws Exception {
		out.print(a.a(""));
	}
}
