/*
 * Searches a form's records for its search pop-up. searchResults turns parallel lists of field
 * names, values and operator codes into a criteria and runs the form's SQL with it and with the
 * form's stored link. It then makes the result the form's result set, saves the filter and link
 * for the form, and hands off to HTMLNavigation. The navigation calls back showResultsTop,
 * showResult once per row, and showResultsDown. The columns are the form's visible,
 * database-bound, non-password elements, built once. Text is escaped for XML or HTML according to
 * showType.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.sys.Criteria;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.WFRConfig;

/**
 * A form's search pop-up: searches the form's records and lists them a page at a time, as a table
 * (HTMLNavigation.NAV_TYPE_TABLE) or as XML (NAV_TYPE_XML); the found records become the form's.
 */
public class HTMLFormSearch implements HTMLNavigationShow {

	private HTMLForm form;
	private WFRData data;
	private PrintWriter out;
	private HttpServletRequest request;
	private HTMLNavigation navigation;
	/**
	 * Defaults to table output. setShowType keeps the navigation's type equal to this value.
	 */
	private int showType = HTMLNavigation.NAV_TYPE_TABLE;
	private List<HTMLElement> columns;

	public HTMLFormSearch(HTMLForm form, ResultSet rs, WFRSystem sys, String id, WFRData data, PrintWriter out, HttpServletRequest request) throws Exception {
		this.form = form;
		this.data = data;
		this.out = out;
		this.request = request;
		navigation = new HTMLNavigation(form.getHTMLInterface(), this, WFRConfig.config().getInt(a.a(""), a.a("")), data, sys, form.getWFRForm(), rs, a.a(""), out);
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	/**
	 * Both the escaping in escape() and the navigation's output type follow this value, so change
	 * it only through this setter.
	 */
	public void setShowType(int showType) {
		this.showType = showType;
		navigation.setNavigationType(showType);
	}

	private String escape(String value) {
		return showType == HTMLNavigation.NAV_TYPE_XML ? Functions.stringToXMLString(value) : Functions.stringToHTMLString(value);
	}

	/**
	 * Filled on the first call only, so form.createElements runs once. The header and every row
	 * then use the same list, keeping captions and cells in the same order.
	 */
	private List<HTMLElement> getColumns() throws Exception {
		if (columns == null) {
			columns = new ArrayList<HTMLElement>();
			form.createElements();
			for (HTMLElement element : form.getElements()) {
				if (element.isDBAware() && element.isVisible() && !element.getComponent().isPassword()) {
					columns.add(element);
				}
			}
		}
		return columns;
	}

	public ResultSet getNavigationResultSet() throws Exception {
		return form.getResultSet();
	}

	/**
	 * Entry i of each list forms one condition. fieldNames sets the count, so a shorter values or
	 * operators list throws IndexOutOfBoundsException. Each operator is integer text, and
	 * non-numeric text throws NumberFormatException.
	 */
	public boolean searchResults(List<String> fieldNames, List<String> values, List<String> operators, boolean isPlain, boolean h5Cache) throws Exception {
		WFRForm wfrForm = form.getWFRForm();
		Criteria filter = new Criteria();
		List<?> searched = values;
		for (int i = 0; i < fieldNames.size(); i++) {
			filter.addItem(fieldNames.get(i), searched.get(i), Integer.parseInt(operators.get(i)));
		}
		Criteria link = data.getFormLink(wfrForm.getCodeStr());
		// The search starts from no current record (null) and runs on the form's own connection.
		ResultSet found = data.search(null, wfrForm.getSQL(), filter, filter.getJoinType(), false, link, 0, wfrForm.getConnection(data.connection()), request);
		// The result is taken before navigation runs. Navigation runs even when nothing was found.
		boolean hasData = data.hasData(found);
		form.setResultSet(found);
		data.setFormFilter(wfrForm.getCodeStr(), filter);
		data.setFormLink(wfrForm.getCodeStr(), link);
		// Rewinds so that navigation pages from the first row.
		found.beforeFirst();
		navigateResults(a.a(""), isPlain, h5Cache);
		return hasData;
	}

	public void navigateResults(String navType, boolean isPlain, boolean h5Cache) throws Exception {
		navigation.navigateResults(form.getWFRForm().getCodeStr(), navType, 1, request);
	}

	public void showResultsTop() throws Exception {
		out.print(a.a(""));
		for (HTMLElement element : getColumns()) {
			out.print(a.a("") + escape(element.getCaption()) + a.a(""));
		}
		out.println(a.a(""));
	}

	public void showResult(ResultSet rs) throws Exception {
		// Each row opens with its row number in the result set, followed by one cell per column in
		// the order getColumns gives.
		out.print(a.a("") + rs.getRow() + a.a(""));
		for (HTMLElement element : getColumns()) {
			// Pointing the element at the row makes getShowValue read the current row's value.
			element.setResultSet(rs);
			out.print(a.a("") + escape(element.getShowValue()) + a.a(""));
		}
		out.println(a.a(""));
	}

	public void showResultsDown() throws Exception {
		out.println(a.a(""));
	}
}
