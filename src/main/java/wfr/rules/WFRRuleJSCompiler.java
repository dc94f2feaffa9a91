package wfr.rules;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;

/**
 * Writes a client rule as a JavaScript function on the walk of WFRRuleCompilerAb. The function is
 * named FUNCTION_NAME, the hidden placeholder that the callers replace by the rule's name.
 */
public class WFRRuleJSCompiler extends WFRRuleCompiler {

	public static final String FUNCTION_NAME = a.a("");

	private boolean debugMode;

	public WFRRuleJSCompiler(WFRSystem sys) {
		super(sys, false);
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	@SuppressWarnings("unchecked")
	public synchronized String getJsFunction(Rule rule) throws Exception {
		StringBuilder out = new StringBuilder();
		out.append("function ").append(FUNCTION_NAME).append("() {");
		appendNewLine(out);

		if (rule.getCompressedError()) {
			// the rule's script could not be read: calling it reports so
			appendTab(out);
			out.append("throw \"").append(Functions.stringToJs(getResources().getString(
					ExceptionMessage.ERROR_BUILDING_CLIENT_RULE, rule.getNomeOriginal()))).append("\";");
			appendNewLine(out);
			out.append("}");
			appendNewLine(out);
			return out.toString();
		}

		this.rule = rule;
		rule.setDebugMode(debugMode);
		// Cleared so that no name or counter of the previous rule carries over into this function.
		input.clear();
		variable.clear();
		referenceMethods.clear();
		activityNum = 0;
		parameterNum = 0;

		Element root = rule.getRoot();
		Element action = root.getChild(ACTION);
		List<Element> params = root.getChildren(PARAM);
		List<Element> vars = root.getChildren(VAR);

		// Parameter c is read from inputs[c], and inputs is the function's arguments, so callers
		// pass values in the rule's parameter order.
		for (int c = 0; c < params.size(); c++)
			putInput(params.get(c).getValue(), "inputs[" + c + "]");
		for (int c = 0; c < vars.size(); c++)
			putVariable(vars.get(c).getValue(), "variables[" + c + "]");

		appendTab(out);
		out.append("var inputs = arguments;");
		appendNewLine(out);
		appendTab(out);
		// Two variables give "var variables = [null, null];", and none give "[]".
		out.append("var variables = [").append(String.join(", ", Collections.nCopies(vars.size(), "null"))).append("];");
		appendNewLine(out);

		// as in getFunction: each referenced component gets a function, told whether a loop holds the reference
		for (Iterator<Element> references = action.getDescendants(REFERENCE_FILTER); references.hasNext();) {
			Element reference = references.next();
			String componentName;
			if ((componentName = reference.getAttributeValue(COMPONENTNAME)) != null)
				referenceMethods.put(componentName.trim(), descendantFromLoop(reference)
						&& !isReturnLastReferenceElement(root, componentName));
		}

		parseAction(action, tab(1), out);

		for (String methodName : referenceMethods.keySet()) {
			appendNewLine(out);
			appendTab(out);
			out.append("function ").append(methodName).append("() {");
			appendNewLine(out);
			out.append(parseMethod(root, methodName, tab(2)));
			if (referenceMethods.get(methodName)) {
				// ended without a return: the loop that called it goes on
				appendTab(2, out);
				out.append("return new ").append(InvalidVariant.class.getSimpleName()).append("();");
				appendNewLine(out);
			}
			appendTab(out);
			out.append("}");
			appendNewLine(out);
		}

		out.append("}");
		appendNewLine(out);
		return out.toString();
	}

}
