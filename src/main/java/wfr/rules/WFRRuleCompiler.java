/*
 * Turns the SQL elements of a rule's JDOM tree into SQL text appended to a shared StringBuilder,
 * as the concrete subclass of WFRRuleCompilerAb. A map from operator keys to RuleOperator objects
 * is filled in the constructor, and getSqlFunctionOp looks keys up after upper-casing them. The
 * insert, delete and update handlers write each statement's skeleton, pass each SQLFIELD value to
 * parseSQLElement and each RESTRICTIONS block to parseCompose. parseCompose recurses through
 * nested COMPOSE elements and renders COMPARE elements, writing SOLIKE, SOLIKEEND and
 * SOLIKESTARTING as fixed decoded text instead of taking them from the operator map.
 */
package wfr.rules;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

import unnamed.StringDecoder;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;

/**
 * Translates the SQL elements of a WFR rule into SQL text.
 */
public class WFRRuleCompiler extends WFRRuleCompilerAb {

	/**
	 * Keys are upper case so that the upper-cased lookup in getSqlFunctionOp matches them.
	 */
	public final Map<String, RuleOperator> operators = new HashMap<String, RuleOperator>();

	/**
	 * rebuild is stored as developmentMode on the base class; fillOperators must run here because
	 * every operator lookup reads the map.
	 */
	public WFRRuleCompiler(WFRSystem sys, boolean rebuild) {
		this.sys = sys;
		this.developmentMode = rebuild;
		this.fillOperators();
	}

	protected void fillOperators() {
		// A few SQL operators such as AND, NOT and = are given as literals; the rest come from
		// StringDecoder.
		operators.put("SQLADD", new RuleOperator(StringDecoder.decode("")));
		operators.put("SQLCONCAT", new RuleOperator(StringDecoder.decode("")));
		operators.put("SQLAND", new RuleOperator("AND"));
		operators.put("", new RuleFunctionOperator(StringDecoder.decode("")));
		operators.put("SQLDIVIDE", new RuleOperator(StringDecoder.decode("")));
		operators.put("SQLMULTIPLY", new RuleOperator(StringDecoder.decode("")));
		operators.put("", new RuleFunctionOperator("NOT"));
		operators.put("SQLOR", new RuleOperator(StringDecoder.decode("")));
		operators.put("SQLSUBTRACT", new RuleOperator(StringDecoder.decode("")));
		operators.put("SQLSUM", new RuleFunctionOperator(StringDecoder.decode("")));
		operators.put("SOEQUAL", new RuleOperator("="));
		operators.put("SONOTEQUAL", new RuleOperator(StringDecoder.decode("")));
		operators.put("SOLESSTHAN", new RuleOperator(StringDecoder.decode("")));
		operators.put("SOLESSTHANOREQUALTO", new RuleOperator(StringDecoder.decode("")));
		operators.put("SOGREATERTHAN", new RuleOperator(StringDecoder.decode("")));
		operators.put("SOGREATERTHANOREQUALTO", new RuleOperator(StringDecoder.decode("")));
		operators.put("SOBETWEEN", new RuleOperator(StringDecoder.decode("")));
		operators.put("SOINLIST", new RuleFunctionOperator(StringDecoder.decode("")));
		operators.put("SOISNULL", new RuleOperator(StringDecoder.decode("")));
	}

	@Override
	public RuleOperator getSqlFunctionOp(Element rule, String op) throws Exception {
		// Unknown or null keys are reported through gerarMensagemErro with
		// ERROR_SQL_FUNCTION_NOT_IMPLEMENTED; for example, soequal is upper-cased to SOEQUAL and
		// maps to the = operator.
		if (op == null || !operators.containsKey(op.toUpperCase())) {
			this.gerarMensagemErro(rule, ExceptionMessage.ERROR_SQL_FUNCTION_NOT_IMPLEMENTED);
		}
		return operators.get(op.toUpperCase());
	}

	@Override
	protected void parseSQLConstant(Element rule, String name, String operator, StringBuilder sSQL) throws Exception {
		// A NULL attribute of true, in any case, overrides TYPE and the value; a missing attribute
		// makes Boolean.valueOf return false.
		if (Boolean.valueOf(rule.getAttributeValue("NULL"))) {
			sSQL.append("NULL");
		} else {
			// TYPE is normalized by RulesFunctions.reduceVariable before matching; a type that
			// matches no branch appends nothing.
			String constType = RulesFunctions.reduceVariable(rule.getAttributeValue("TYPE"), true);
			String value = rule.getValue();
			if ("INTEIRO".equals(constType) || "FRACIONADO".equals(constType) || "NUMERO".equals(constType)) {
				sSQL.append(value);
			} else if ("DATA".equals(constType) || "HORA".equals(constType)) {
				sSQL.append(StringDecoder.decode("")).append(value).append(StringDecoder.decode(""));
			} else if ("LOGICO".equals(constType)) {
				// Logical constants become 1 or 0; any text other than true in any case gives 0,
				// so yes becomes 0.
				boolean logical = Boolean.parseBoolean(value);
				sSQL.append(logical ? "1" : "0");
			} else if ("LETRAS".equals(constType) || "CAMPO".equals(constType) || "COMPONENTE".equals(constType)) {
				// For text-like constants, the operator decides the decoded pieces around the
				// value: SOLIKE gets both, SOLIKEEND only the leading piece, and SOLIKESTARTING
				// only the trailing one.
				sSQL.append(StringDecoder.decode(""));
				if ("SOLIKE".equals(operator) || "SOLIKEEND".equals(operator)) {
					sSQL.append(StringDecoder.decode(""));
				}
				sSQL.append(value);
				if ("SOLIKE".equals(operator) || "SOLIKESTARTING".equals(operator)) {
					sSQL.append(StringDecoder.decode(""));
				}
				sSQL.append(StringDecoder.decode(""));
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void parseSQLInsert(Element rule, List<String> param, String type, StringBuilder sSQL) throws Exception {
		// The TABLE child is required; column NAMEs are listed in a first pass and values in a
		// second pass over the same list, so the two stay in the same order.
		String table = rule.getChild("TABLE").getValue();
		sSQL.append(StringDecoder.decode("")).append(table).append(StringDecoder.decode(""));
		List<Element> fields = rule.getChildren("SQLFIELD");
		// With no SQLFIELD children, only the table part and the final decoded text are written.
		if (fields != null && !fields.isEmpty()) {
			for (Iterator<Element> t = fields.iterator(); t.hasNext();) {
				Element cRule = t.next();
				sSQL.append(cRule.getAttributeValue("NAME"));
				if (t.hasNext()) {
					sSQL.append(StringDecoder.decode(""));
				}
			}
			sSQL.append(StringDecoder.decode(""));
			for (Iterator<Element> t = fields.iterator(); t.hasNext();) {
				Element cRule = t.next();
				// Values are rendered with a null operator because insert values are not compared
				// against anything.
				this.parseSQLElement(cRule, param, type, null, sSQL);
				if (t.hasNext()) {
					sSQL.append(StringDecoder.decode(""));
				}
			}
			sSQL.append(StringDecoder.decode(""));
		}
		sSQL.append(StringDecoder.decode(""));
	}

	@Override
	protected void parseSQLDelete(Element rule, List<String> param, String type, StringBuilder sSQL) throws Exception {
		String table = rule.getChild("TABLE").getValue();
		sSQL.append(StringDecoder.decode("") + table);
		// RESTRICTIONS is optional, and without it no condition clause is written; parseCompose
		// gets a null suffix, so no joiner is written between top-level items.
		Element fields = rule.getChild("RESTRICTIONS");
		if (fields != null) {
			sSQL.append(StringDecoder.decode(""));
			this.parseCompose(fields, param, type, null, sSQL);
		}
		sSQL.append(StringDecoder.decode(""));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void parseSQLUpdate(Element rule, List<String> param, String type, StringBuilder sSQL) throws Exception {
		String table = rule.getChild("TABLE").getValue();
		sSQL.append(StringDecoder.decode("") + table + StringDecoder.decode(""));
		List<Element> fields = rule.getChildren("SQLFIELD");
		if (fields != null && !fields.isEmpty()) {
			// Each field is written as its NAME and decoded assignment text, then its value from
			// parseSQLElement, with separators only between fields.
			for (Iterator<Element> t = fields.iterator(); t.hasNext();) {
				Element cRule = t.next();
				sSQL.append(cRule.getAttributeValue("NAME") + StringDecoder.decode(""));
				this.parseSQLElement(cRule, param, type, null, sSQL);
				if (t.hasNext()) {
					sSQL.append(StringDecoder.decode(""));
				}
			}
		}
		Element restrictions = rule.getChild("RESTRICTIONS");
		if (restrictions != null) {
			sSQL.append(StringDecoder.decode(""));
			this.parseCompose(restrictions, param, type, null, sSQL);
		}
		sSQL.append(StringDecoder.decode(""));
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void parseCompose(Element rule, List<String> param, String type, String suffix, StringBuilder sSQL) throws Exception {
		// Only children named COMPARE or COMPOSE produce output; other element names are skipped.
		for (Iterator<Element> t = rule.getChildren().iterator(); t.hasNext();) {
			Element cRule = t.next();
			String n = cRule.getName();
			String subt = RulesFunctions.reduceVariable(cRule.getAttributeValue("TYPE"), true);
			if ("COMPARE".equals(n)) {
				List<Element> subelem = cRule.getChildren("SQLFIELD");
				// Exactly two SQLFIELD children mean a field-to-field comparison: both NAME
				// attributes are written directly, with no value parsing.
				if (!subelem.isEmpty() && subelem.size() == 2) {
					// comparison between two fields
					Iterator<Element> t2 = subelem.iterator();
					Element first = t2.next();
					Element second = t2.next();
					sSQL.append(first.getAttributeValue("NAME"));
					if ("SOLIKEEND".equals(subt) || "SOLIKE".equals(subt)) {
						sSQL.append(StringDecoder.decode(""));
					} else if ("SOLIKESTARTING".equals(subt)) {
						sSQL.append(StringDecoder.decode(""));
					} else {
						// The operator is looked up with the parent rule element, not cRule,
						// passed for error reporting.
						sSQL.append(StringDecoder.decode("") + this.getSqlFunctionOp(rule, subt) + StringDecoder.decode(""));
					}
					sSQL.append(second.getAttributeValue("NAME"));
					if ("SOLIKEEND".equals(subt)) {
						sSQL.append(StringDecoder.decode(""));
					} else if ("SOLIKE".equals(subt) || "SOLIKESTARTING".equals(subt)) {
						sSQL.append(StringDecoder.decode(""));
					}
				} else {
					// Otherwise the first SQLFIELD's NAME forms the left side, and parseSQLElement
					// on cRule supplies the right side, with subt as its operator.
					sSQL.append(cRule.getChild("SQLFIELD").getAttributeValue("NAME"));
					if ("SOLIKEEND".equals(subt) || "SOLIKE".equals(subt)) {
						sSQL.append(StringDecoder.decode(""));
					} else if ("SOLIKESTARTING".equals(subt)) {
						sSQL.append(StringDecoder.decode(""));
					} else {
						sSQL.append(StringDecoder.decode("") + this.getSqlFunctionOp(rule, subt) + StringDecoder.decode(""));
					}
					// SOISNULL takes no right-hand value.
					if (!"SOISNULL".equals(subt)) {
						this.parseSQLElement(cRule, param, type, subt, sSQL, true);
						if ("SOLIKEEND".equals(subt)) {
							sSQL.append(StringDecoder.decode(""));
						} else if ("SOLIKE".equals(subt) || "SOLIKESTARTING".equals(subt)) {
							sSQL.append(StringDecoder.decode(""));
						}
					}
				}
				// The suffix, which is the enclosing COMPOSE's TYPE, joins this item to the next
				// sibling; nothing follows the last child.
				if (t.hasNext() && suffix != null) {
					sSQL.append(StringDecoder.decode("") + suffix + StringDecoder.decode(""));
				}
			} else if ("COMPOSE".equals(n)) {
				// A reduced TYPE of NOT writes a decoded prefix before the group.
				if (subt != null && "NOT".equals(subt)) {
					sSQL.append(StringDecoder.decode(""));
				}
				// The raw TYPE, not the reduced one, becomes the joiner for this group's children;
				// a COMPOSE with TYPE AND and two COMPARE children gives first, AND, second inside
				// the decoded group text.
				String subt2 = cRule.getAttributeValue("TYPE");
				sSQL.append(StringDecoder.decode(""));
				this.parseCompose(cRule, param, type, subt2, sSQL);
				sSQL.append(StringDecoder.decode(""));
				if (t.hasNext() && suffix != null) {
					sSQL.append(StringDecoder.decode("") + suffix + StringDecoder.decode(""));
				}
			}
		}
	}
}
