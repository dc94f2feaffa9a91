/*
 * Renders a checkbox component whose stored value is compared with the configured check and
 * uncheck values. Show values are trimmed before any comparison. In a grid each cell becomes a
 * script fragment that encodes the state as 1, 0 or 2. Grid events are added only when an advanced
 * system property read in the constructor is true.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

public class HTMLCheckbox extends HTMLElement {

	private static final long serialVersionUID = 2769074306566322486L;

	/**
	 * Set once in the constructor from a system advanced property; when true, grid cells carry an
	 * event fragment with the row and column.
	 */
	boolean executeEventsOnGrid;
	
	public String getOldShowValue() {
		return super.getOldShowValue().trim();
	}
	
	public void innerHTML(WFRPrintWriter writer, String initCode) throws Exception {
		// Only database-bound checkboxes have a value to push to the client, so others print
		// nothing here.
		if (component.isDBAware()) {
			out.println(a.a("") + component.getCode() + a.a("") + getJsShowValue() + a.a(""));
		}
	}
	
	/**
	 * Returns the result set's current row, or -1 when there is no result set or getRow throws;
	 * the exception is swallowed.
	 */
	public int getRow() {
		int rc = -1;

		try {
			rc = (rs != null ? rs.getRow() : -1);
		} catch (Exception err) {
		}

		return rc;
	}
	
	public String getGridClickAndChangeCommand(HTMLElement elem, int row, int col)
			throws Exception {
		return getGridClickAndChangeCommand(elem, row, col, true);
	}
	
	public String getShowValue() {
		return super.getShowValue().trim();
	}	

	public HTMLCheckbox(HTMLInterface htmli, WFRData dadosManipulados,
			WFRSystem sys, WFRComponent com, ResultSet rs,
			PrintWriter out) throws Exception {
		super(htmli, dadosManipulados, sys, com, rs, out);
		
		executeEventsOnGrid = Functions.stringToBoolean(sys.getAdvancedProperty(a.a(""), ""));
	}
	
	/**
	 * The state is 1 when the show value equals VALOR_CHECK ignoring case, 0 when it equals
	 * VALOR_UNCHECK, and 2 otherwise; for example check value "S" and show value "s" give 1. A
	 * value matching both is reported as checked, since check is tested first.
	 */
	public String getGridShowValue(HTMLElement elem, int row, int col) {
		int value = 2;
		
		if (component.getProperty(ComponentProperty.VALOR_CHECK).equalsIgnoreCase(getShowValue())) {
			value = 1;
		} else if (component.getProperty(ComponentProperty.VALOR_UNCHECK).equalsIgnoreCase(getShowValue())) {
			value = 0;
		}
		
		String events = "";
		if (executeEventsOnGrid) {
			events = a.a("") + elem.getComponent().getCode() + a.a("") + component.getCode() + a.a("")
					+ row + a.a("") + col + a.a("");
		}
		
		return a.a("") + elem.getComponent().getCode() + a.a("") + value + a.a("")
			+ a.a("") + Functions.stringToJs(component.getProperty(ComponentProperty.VALOR_CHECK)) + a.a("")
			+ a.a("") + Functions.stringToJs(component.getProperty(ComponentProperty.VALOR_UNCHECK)) + a.a("")
			+ component.getCode() + a.a("") + getRow() + a.a("")
			+ getGridJSONProperties() + events + a.a("");
	}
	
	public String getGridClickAndChangeCommand(HTMLElement elem, int row, int col,
			boolean executeOnChange) throws Exception {

		// Rule type 1 is set only while two kinds of actions are collected, and it is then
		// restored to the default, so other action lookups are unaffected.
		action.setExecuteRuleType(1);

		ArrayList<String> actions = new ArrayList<String>();

		actions.addAll(action.getAction(a.a("")));
		actions.addAll(action.getAction(a.a("")));
		actions.trimToSize();

		action.setExecuteRuleTypeAsDefault();

		return getGridCommand(elem, actions, row, col, executeOnChange);
	}

	public void designJsObject() throws Exception {
		// Writes the client-side constructor call for this component
		StringBuilder sb = new StringBuilder();
		sb.append(a.a("")).append(component.getCode()).append(a.a(""))
				.append(this.getClass().getSimpleName()).append(a.a(""));
		sb.append(component.getForm().getSystem().getCode()).append(a.a(""));
		sb.append(component.getForm().getCode()).append(a.a(""));
		sb.append(component.getCode()).append(a.a(""));
		// Position and size follow the codes, then the escaped description, the current value and
		// the check and uncheck values, which are appended as stored.
		sb.append(this.getX()).append(a.a(""));
		sb.append(this.getY()).append(a.a(""));
		sb.append(this.getWidth()).append(a.a(""));
		sb.append(this.getHeight()).append(a.a(""));
		sb.append(Functions.stringToJs(component.getDescription())).append(a.a(""));
		sb.append(getJsShowValue()).append(a.a(""));
		sb.append(component.getProperty(ComponentProperty.VALOR_CHECK)).append(a.a(""));
		sb.append(component.getProperty(ComponentProperty.VALOR_UNCHECK)).append(a.a(""));
		sb.append(a.a(""));
		out.println(sb);
	}
	
}
