/*
 * getAction asks the owner for the event's WFRAction list, getStatement turns each action into a
 * string by its type, and empty strings are dropped. Server rules call the server with the system,
 * form and owner codes, the event and executeRuleType. Client rules name the rule and the
 * parameters that getRuleParams renders. The execute-rule type must be set before getAction is
 * called to appear in the statements it builds.
 */
package wfr.sys.HTMLInterface;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.ComponentInterface;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRReport;
import wfr.com.WFRSystem;
import wfr.rules.RulesFunctions;
import wfr.rules.WFRAvailableRuleType;
import wfr.sys.Criteria;
import wfr.sys.WFRData;
import wfr.util.Functions;

/**
 * The JavaScript statements an event of a component, form or system runs, one for each of the owner's
 * WFRActions on that event: a client rule runs in the page, a server rule is asked of the server.
 */
public class HTMLAction implements Serializable {
	private static final long serialVersionUID = 3375126880541720937L;

	/**
	 * 0 is used until setExecuteRuleType changes it, and again after setExecuteRuleTypeAsDefault.
	 */
	private static final int DEFAULT_EXECUTE_RULE_TYPE = 0;

	private WFRData data;
	private WFRSystem sys;
	private ComponentInterface owner;
	/**
	 * The current record: OPEN_WINDOW resolves its filter against it, and with no record the
	 * filter stays as written.
	 */
	private ResultSet rs;
	private HTMLElement element;
	private int executeRuleType = DEFAULT_EXECUTE_RULE_TYPE;

	public HTMLAction(WFRData data, WFRSystem sys, ComponentInterface owner, ResultSet rs, HTMLElement element) {
		this.data = data;
		this.sys = sys;
		this.owner = owner;
		this.rs = rs;
		this.element = element;
	}

	public void setExecuteRuleType(int executeRuleType) {
		this.executeRuleType = executeRuleType;
	}

	public void setExecuteRuleTypeAsDefault() {
		executeRuleType = DEFAULT_EXECUTE_RULE_TYPE;
	}

	/**
	 * Searches the actions of every event, not of one; true at the first rule, false with no owner
	 * or no actions.
	 */
	public boolean hasRuleAction() {
		Map<String, List<WFRAction>> all = owner == null ? null : owner.getAllActions();
		if (all != null) {
			for (List<WFRAction> actions : all.values()) {
				for (WFRAction action : actions) {
					if (action.isRule()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public List<String> getAction(String event) throws Exception {
		return getAction(event, null);
	}

	// with a rule type, only the statements that run as that type: JS leaves out the server rules
	public List<String> getAction(String event, WFRAvailableRuleType type) throws Exception {
		List<String> statements = new ArrayList<String>();
		// A null owner, or an event with no actions, gives an empty list.
		List<WFRAction> actions = owner == null ? null : owner.getActions(event);
		if (actions != null) {
			for (WFRAction action : actions) {
				String statement = getStatement(event, action, type);
				// Empty statements are left out: server rules under JS, unknown action types and
				// missing reports.
				if (statement.length() > 0) {
					statements.add(statement);
				}
			}
		}
		return statements;
	}

	private String getStatement(String event, WFRAction action, WFRAvailableRuleType type) throws Exception {
		WFRForm form = owner.getForm();
		// With no form the code is empty, and component lookups for CHANGE_VALUE and rule
		// parameters find nothing.
		String formCode = form == null ? "" : form.getCodeStr();
		switch (action.getType()) {
		case EXECUTE_RULE:
			if (action.isServerRule()) {
				// Under JS the server rule yields "", which getAction then drops.
				if (type == WFRAvailableRuleType.JS) {
					return "";
				}
				// Only a WFRComponent owner sends its code; a form or system owner sends an empty
				// one.
				String ownerCode = owner instanceof WFRComponent ? ((WFRComponent) owner).getCodeStr() : "";
				return a.a("") + sys.getCode() + a.a("") + formCode + a.a("") + ownerCode + a.a("") + event + a.a("") + executeRuleType + a.a("");
			}
			return a.a("") + sys.getCode() + a.a("") + formCode + a.a("") + RulesFunctions.reduceVariable(action.getParam(a.a("")), false)
				+ a.a("") + getRuleParams(action, form) + a.a("") + executeRuleType + a.a("");
		case OPEN_WINDOW:
			String filter = Objects.toString(action.getParam(a.a("")), "");
			// Criteria rewrites the filter only when it is not empty and there is a record to take
			// values from.
			if (filter.length() > 0 && rs != null) {
				HttpServletRequest request = element == null ? null : element.getRequest();
				filter = new Criteria(filter, rs, data, request).toString();
			}
			return HTMLForm.getFormOpenCommand(sys.getForm(action.getParam(a.a("")), data.connection()), filter, -1, true);
		case OPEN_REPORT:
			WFRReport report = sys.getReport(action.getParam(a.a("")), data.connection());
			// A report that is not found gives an empty statement.
			return report == null ? "" : a.a("") + sys.getCode() + a.a("") + report.getID() + a.a("") + Functions.stringToJs(report.getName()) + a.a("");
		case CHANGE_VALUE:
			StringBuilder sb = new StringBuilder();
			// Functions.stringToMap splits the parameter into field and value entries; a field
			// with no component on the form is skipped, and one with several components sets only
			// the first.
			Map<String, String> changes = Functions.stringToMap(Objects.toString(action.getParam(a.a("")), ""), "\n", "");
			for (Map.Entry<String, String> change : changes.entrySet()) {
				List<WFRComponent> components = form == null ? null : form.getComponentsByField2(change.getKey().trim());
				if (components != null && !components.isEmpty()) {
					sb.append(a.a("")).append(components.get(0).getCode()).append(a.a("")).append(Functions.stringToJs(change.getValue())).append(a.a(""));
				}
			}
			return sb.toString();
		// Any other action type makes no statement.
		default:
			return "";
		}
	}

	// a parameter naming a component of the form gives its code, any other is a literal
	private String getRuleParams(WFRAction action, WFRForm form) {
		StringBuilder sb = new StringBuilder();
		// One parameter per line; the separator goes before each parameter but the first.
		for (String param : Functions.stringToList(Objects.toString(action.getParam(a.a("")), ""), "\n")) {
			if (sb.length() > 0) {
				sb.append(a.a(""));
			}
			Matcher matcher = Criteria.COMPONENT_PATTERN.matcher(param);
			// Group 1 of the pattern is taken as a component name; a name not on the form, or no
			// form, falls back to the text itself escaped with stringToJs.
			WFRComponent component = form != null && matcher.find() ? form.getComponentByName(matcher.group(1)) : null;
			sb.append(component != null ? component.getCodeStr() : a.a("") + Functions.stringToJs(param) + a.a(""));
		}
		return sb.toString();
	}
}
