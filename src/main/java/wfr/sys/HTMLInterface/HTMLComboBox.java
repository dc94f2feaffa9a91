/*
 * Renders a combo box whose options come from two newline-separated component properties, VALORES
 * for the keys and LISTA for the display texts, which the constructor loads into the index-aligned
 * lists keys and values. designJsObject writes the client-side script object with its position,
 * current value, both option lists, the default text and the optional search settings.
 * getShowValue maps the current value back to its text. searchResults and navigateResults stream
 * the option list through navigateResult, filtered by text match only when a search value is
 * given.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class HTMLComboBox extends HTMLElement implements HTMLNavigationShow {

	/**
	 * Option keys; entry i pairs with entry i of values, and every method that reads one list
	 * indexes the other by the same position.
	 */
	private List<String> keys = new ArrayList<String>();
	private static final long serialVersionUID = -8687293613567996523L;
	/**
	 * Translated display texts, parallel to keys.
	 */
	private List<String> values = new ArrayList<String>();

	/**
	 * Builds a delimited list of the JS-escaped strings. The for loop's update clause runs after
	 * the body, so the separator check sees the text appended so far and adds a separator only
	 * before the second and later items. A null or empty list produces nothing between the outer
	 * literals.
	 */
	public String toArray(List<String> list) {
		StringBuilder retorno = new StringBuilder();
		String str;
		if (list != null) {
			for (Iterator iterator = list.iterator(); iterator.hasNext(); retorno.append(a.a("")).append(Functions.stringToJs(str)).append(a.a(""))) {
				str = (String) iterator.next();
				if (retorno.length() > 0)
					retorno.append(a.a(""));
            }

        }
		return "" + retorno.toString() + "";
    }

	@Override
	public void showResult(ResultSet rsParent) throws Exception {
    }

	private String getLookupDefaultText() {
		return WFRConfig
				.config()
				.get(a.a(""),
						a.a(""));
    }

	@Override
	public Object getValue() {
		return super.getValue();
    }

	/**
	 * Finds the option whose key equals the current value and returns its translated text. Before
	 * comparing, each key is converted to the type of the current value: a number through
	 * Functions.toNumber, a boolean through parseBoolean. This lets a numeric value match the key
	 * text "1". The first match wins, and when nothing matches the configured lookup default text
	 * is returned.
	 */
	@Override
	public String getShowValue() {
		Object valueJS = getObjectValue();
		boolean isNumeric = Functions.isNumeric(valueJS);
		boolean isBoolean = Functions.isBoolean(valueJS);
		for (int i = 0; i < keys.size(); i++) {
			Object value2 = keys.get(i);
			if (isNumeric)
                value2 = Functions.toNumber((String) value2);
			else if (isBoolean)
                value2 = Boolean.parseBoolean((String) value2);
			if (Functions.objectEquals(valueJS, value2))
                return Functions.translate(values.get(i), component.getForm(),
                        sys.getApplicationResources());
        }

		return getLookupDefaultText();
    }

	/**
	 * Pairs the i-th LISTA line with the i-th VALORES line. The loop runs once per LISTA token.
	 * StringTokenizer skips empty lines, so blank lines add no entries. VALORES must have at least
	 * as many lines as LISTA, otherwise nextToken throws NoSuchElementException; extra keys are
	 * ignored. Keys are only trimmed, while texts are trimmed and translated.
	 */
	public HTMLComboBox(HTMLInterface htmlInterface, WFRData data, WFRSystem sys,
                        WFRComponent component, ResultSet rs, PrintWriter out)
			throws Exception {
        super(htmlInterface, data, sys, component, rs, out);
		StringTokenizer tokenKeys = new StringTokenizer(component
				.getProperty(ComponentProperty.VALORES), "\n");
		for (StringTokenizer tokenValues = new StringTokenizer(component
				.getProperty(ComponentProperty.LISTA), "\n"); tokenValues
				.hasMoreTokens();) {
			String key = tokenKeys.nextToken().trim();
			String value = tokenValues.nextToken().trim();
			value = Functions.translate(value, component.getForm(), sys
					.getApplicationResources());
			keys.add(key);
			values.add(value);
        }

    }

	@Override
	public ResultSet getNavigationResultSet() throws Exception {
		return null;
    }

	@Override
	public void showResultsDown() throws Exception {
    }

	@Override
	public void innerHTML(WFRPrintWriter out, String filter) throws Exception {
		// Only DB-aware components emit anything, and the output goes to the element's own writer
		// this.out rather than the out parameter.
		if (component.isDBAware())
			this.out.println(a.a("") + component.getCode() + a.a("") + this.getJsValue() + a.a(""));
    }

	/**
	 * Uses only the first search value and the first criterion. A criterion that is not an integer
	 * throws NumberFormatException. A missing criterion becomes -1, which matches no case in
	 * navigateResult, so every option is listed.
	 */
	@Override
	public boolean searchResults(List<String> list, List<String> values, List<String> vListCriteria, boolean descending, boolean inBrowseMode) throws Exception {
		String value = "";
		int searchCriteria = -1;
		if (values != null && !values.isEmpty())
			value = values.iterator().next();
		if (vListCriteria != null && !vListCriteria.isEmpty())
			searchCriteria = Integer.parseInt(vListCriteria.iterator().next().toString());
		this.navigateResult(true, value, searchCriteria);
		return true;
    }

	@Override
	public void designJsObject() throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(a.a("")).append(component.getCode()).append(a.a("")).append(getClass().getSimpleName()).append(a.a("")).append(component.getForm().getSystem().getCode()).
                append(a.a("")).append(component.getForm().getCode()).append(a.a(""))
				.append(component.getCode()).append(a.a("")).append(
						this.getX()).append(a.a("")).append(
						this.getY()).append(a.a("")).append(
						this.getWidth()).append(a.a("")).append(
						this.getHeight()).append(a.a("")).append(
						Functions.stringToJs(component.getDescription()))
				.append(a.a(""))
				.append(getJsValue()).append(a.a("")).
                append(getJsShowValue()).append(a.a(""));
		// After the object itself come the option texts, the keys, the default text twice (once
		// JS-escaped and once XML-escaped then JS-escaped), the incremental-search flag and the
		// initial filter criterion.
		sb.append(a.a(""));
		out.println(sb);
		out.println((new StringBuilder(a.a("")).append(
				component.getCodeStr()).append(a.a("")).append(
				toArray(values)).append(a.a("")).toString()));
		out.println((new StringBuilder(a.a("")).append(
				component.getCodeStr()).append(a.a("")).append(
				toArray(keys)).append(a.a("")).toString()));
		out.println((new StringBuilder(a.a("")).append(component
				.getCode()).append(a.a(""))
				.append(Functions.stringToJs(getLookupDefaultText()))
				.append(a.a("")).toString()));
		out.println((new StringBuilder(a.a("")).append(
				component.getCode()).append(a.a("")).append(
				Functions.stringToJs(Functions.stringToXMLString(getLookupDefaultText())))
				.append(a.a("")).toString()));
		String buscaIncremental = component.getProperty(ComponentProperty.BUSCA_INCREMENTAL);
		// The incremental-search flag is written only when the property is non-empty.
		if (buscaIncremental.length() > 0)
			out.println((new StringBuilder(a.a("")).append(
					component.getCode()).append(a.a("")).append(
					Functions.stringToBoolean(buscaIncremental)).append(a.a("")).toString()));
		// The initial criterion defaults to 3. A non-empty TIPO_FILTRO_INICIAL takes precedence;
		// otherwise the system advanced property is used. Unparsable text keeps the current value.
		// Only values from 1 to 4 are written: "7" parses but emits nothing, while "abc" leaves 3,
		// which is emitted.
		int iCriterio = 3;
		String criterioInicial = component.getProperty(ComponentProperty.TIPO_FILTRO_INICIAL);
		if (criterioInicial.length() > 0) {
			if (criterioInicial.length() > 0)
                try {
					iCriterio = Integer.parseInt(criterioInicial);
				} catch (NumberFormatException e) {
                }
		} else {
			criterioInicial = sys.getAdvancedProperty(a.a(""));
			if (criterioInicial.length() > 0) {
                try {
					iCriterio = Integer.parseInt(criterioInicial);
				} catch (NumberFormatException e) {
                }
			}
        }
		if (iCriterio >= 1 && iCriterio <= 4)
			out.println((new StringBuilder(a.a(""))).append(
					component.getCode()).append(a.a("")).append(iCriterio)
					.append(a.a("")).toString());
    }

	@Override
	public void showResultsTop() throws Exception {
    }

	/**
	 * Ignores text, includeKeys and matchCase and lists every option without filtering.
	 */
	@Override
	public void navigateResults(String text, boolean includeKeys,
                                boolean matchCase) throws Exception {
		this.navigateResult(false, "", -1);
    }

	/**
	 * Writes a response header carrying Settings.CHARSET, then the default text as the first
	 * entry, then each option as an HTML-escaped key and text pair. Filtering applies only when
	 * filter is true and value is non-empty. All comparisons are case-insensitive through
	 * toUpperCase: LIKE_FULL keeps texts that contain the value, LIKE_POS keeps those that start
	 * with it, and LIKE_PRE keeps those that end with it. For example, with the value "ab", the
	 * option "Cabo" passes FULL but fails POS and PRE. Any other criterion keeps everything.
	 */
	private void navigateResult(boolean filter, String value, int searchCriteria) {
		out.print(a.a("") + Settings.CHARSET + a.a(""));
		out.print(a.a(""));
		out.print(a.a("") + Functions.stringToXMLString(getLookupDefaultText()) + a.a(""));
		for (int i = 0; i < values.size(); i++) {
			String key = keys.get(i);
			String value2 = values.get(i);
			boolean add = true;
			if (filter && !value.equals(""))
				switch (searchCriteria) {
                    case WFRData.SEARCH_TYPE_LIKE_FULL:
                        if (value2.toUpperCase().indexOf(value.toUpperCase()) == -1)
                            add = false;
                        break;
                    case WFRData.SEARCH_TYPE_LIKE_POS:
                        if (!value2.toUpperCase().startsWith(value.toUpperCase()))
                            add = false;
                        break;
                    case WFRData.SEARCH_TYPE_LIKE_PRE:
                        if (!value2.toUpperCase().endsWith(value.toUpperCase()))
                            add = false;
                    break;
            }
			if (!add)
                continue;
			out.print(a.a(""));
			out.print(Functions.stringToHTMLString(key));
			out.print(a.a(""));
			out.print(Functions.stringToHTMLString(value2));
			out.print(a.a(""));
        }

		out.print(a.a(""));
		out.print(a.a(""));
		out.print(a.a(""));
		out.print(a.a(""));
		out.print(a.a(""));
		out.print(a.a(""));
		out.print(a.a(""));
    }
}
