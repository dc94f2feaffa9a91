/*
 * Renders rule constants as Oracle SQL text and supplies its own SQLCONCAT operator; everything
 * else comes from the parent compiler. The constant parser reads a constant element from the rule
 * XML. It picks a branch from the NULL flag and the reduced TYPE attribute, then appends one
 * complete literal to the caller's StringBuilder.
 */
package wfr.rules;

import org.jdom.Element;

import unnamed.Strings;

import wfr.com.WFRSystem;
import wfr.util.Functions;

public class WFRRuleCompilerOracle extends WFRRuleCompiler {

	@Override
	public RuleOperator getSqlFunctionOp(Element funcElement, String fName)
			throws Exception {
		// The SQLCONCAT entry is overwritten on every call, just before the parent lookup runs, so
		// that lookup finds this compiler's operator.
		this.operators.put("SQLCONCAT", new RuleOperator(
				Strings.decrypt("")));
		// Retorna operador
		return super.getSqlFunctionOp(funcElement, fName);
	}

	public WFRRuleCompilerOracle(WFRSystem sys, boolean isDevelopmentMode) {
		super(sys, isDevelopmentMode);
	}

	/* Analisa uma constante em SQL */
	@Override
	protected void parseSQLConstant(Element attrCompElement, String attrName,
			String attrComp, StringBuilder statement) throws Exception {

		// Boolean.valueOf treats only "true" (any case) as set; when set, TYPE and the element
		// value are ignored.
		if (Boolean.valueOf(attrCompElement.getAttributeValue("NULL"))) {
			statement.append("NULL");
		} else {
			String dType = RulesFunctions.reduceVariable(attrCompElement
					.getAttributeValue("TYPE"), true);
			String cValue = attrCompElement.getValue();

			if ("INTEIRO".equals(dType)) {
				// The parsed number is narrowed with intValue, so a value parsed as 3.7 is written
				// as 3.
				statement.append(Functions.toNumber(cValue).intValue());
			} else if ("FRACIONADO".equals(dType) || "NUMERO".equals(dType)) {
				statement.append(Functions.toNumber(cValue).doubleValue());
			} else if ("DATA".equals(dType) || "HORA".equals(dType)) {
				statement.append(Strings.decrypt("")).append(cValue).append(
						Strings.decrypt(""));
			} else if ("LOGICO".equals(dType)) {
				// Any text other than "true" (ignoring case) yields false and is written as 0.
				boolean isb = new Boolean(cValue).booleanValue();
				statement.append(isb ? "1" : "0");
			} else if ("LETRAS".equals(dType) || "CAMPO".equals(dType)
					|| "COMPONENTE".equals(dType)) {
				statement.append(Strings.decrypt(""));
				// SOLIKE and SOLIKEEND add a piece before the value, and SOLIKE and SOLIKESTARTING
				// add one after it, so SOLIKE gets both. A type matching no branch appends nothing
				// at all.
				if ("SOLIKE".equals(attrComp) || "SOLIKEEND".equals(attrComp)) {
					statement.append(Strings.decrypt(""));
				}
				statement.append(cValue);
				if ("SOLIKE".equals(attrComp)
						|| "SOLIKESTARTING".equals(attrComp)) {
					statement.append(Strings.decrypt(""));
				}
				statement.append(Strings.decrypt(""));
			}
		}
	}

}
