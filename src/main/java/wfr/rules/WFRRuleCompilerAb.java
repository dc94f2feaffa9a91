/*
 * Compiles a rule held as a JDOM element tree into the source text of a Java class and stores that
 * text on the rule through setFunction. getFunction drives the work: it records every REFERENCE
 * under ACTION in referenceMethods, maps PARAM and VAR names to generated slot expressions through
 * putInput and putVariable, writes the class header, and then walks ACTION with parseAction.
 * parseAction sends each child by tag name to parseExpression, parseDecision, parseLoop,
 * parseActivity, parseCallRule, parseReturn or parseRemark, and these recurse into parseFunction,
 * parseVariable and parseConstant. A referenced component becomes a call, and the rest of its
 * sibling list is emitted as a separate generated method by parseMethod. SQL pieces take a
 * parallel path through the ForSQL, ForPSQL and parseSQLElement methods, and subclasses supply the
 * dialect parts through the abstract parseSQL methods and getSqlFunctionOp.
 */
package wfr.rules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.filter.Filter;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRRuleException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.Functions;
import wfr.util.Resources;

public abstract class WFRRuleCompilerAb implements RulesConstants {
	
	protected boolean developmentMode;
	protected static final String EBF_SQLEOF_CLOSE_RS = "";
	/**
	 * Keyed by the trimmed COMPONENTNAME of each REFERENCE element. The value is true when the
	 * reference sits inside a WHILE and its sibling list does not end in RULERETURN. It decides
	 * where parseAction and parseMethod stop, which call form parseReference writes, and whether a
	 * generated method gets its extra closing line.
	 */
	protected Map<String, Boolean> referenceMethods;
	protected static final String EBF_SQLEOF = "";
	/**
	 * Maps an upper-cased, trimmed VAR name to the slot expression that getFunction assigned to
	 * it. getVariable applies the same normalization, so lookups ignore case and surrounding
	 * blanks.
	 */
	protected Map<String, String> variable;
	protected static final String EBF_SQLFIELD_CLOSE_RS = "";
	/**
	 * Counter behind getParamID. It is incremented before it is used, so the first id ends in 1.
	 */
	protected int parameterNum;
	/**
	 * Set at the start of getFunction. Nearly every parse method reads its debug and profile
	 * flags, so those methods need getFunction to have run first.
	 */
	protected Rule rule;
	protected static final String EBF_TRY = "";
	/**
	 * Accepts only elements whose tag is REFERENCE. getFunction uses it with getDescendants to
	 * find every reference at any depth under ACTION.
	 */
	protected static final Filter REFERENCE_FILTER = new Filter() {
		
		private static final long serialVersionUID = -3284148973111107129L;

		@Override
		public boolean matches(Object obj) {
			if (!(obj instanceof Element)) {
				return false;
			}
			Element elemento = (Element) obj;
			return ((elemento != null) && elemento.getName().equals("REFERENCE"));
		}
	};
	protected int activityNum;
	/**
	 * Nothing in this class assigns it. getResources, parseCallRule and compileJavaFunction
	 * dereference it, so it has to be set before any of them runs.
	 */
	protected WFRSystem sys;
	/**
	 * parseFunction writes a multi-line block instead of a call when REALNAME equals this value.
	 * parseExpression then adds no statement terminator after it.
	 */
	protected static final String EBF_CATCH = "ebfCatch";
	/**
	 * Maps an upper-cased, trimmed PARAM name to its slot expression. Every lookup checks this map
	 * before variable, so a parameter hides a variable that has the same name.
	 */
	protected Map<String,String> input;
	protected static final String EBF_SQLFIELD = "";
	/**
	 * Collects the whole generated class. getFunction appends to it directly, and parseAction
	 * appends here when it is called with a null output. Nothing here clears it.
	 */
	protected StringBuilder classContent = new StringBuilder();

	/**
	 * Writes a trace line for one element, preceded by a comment built from the trimmed
	 * DESCRIPTION when that is non-blank. The line carries the COMPONENTNAME and the Java-escaped
	 * description. Elements without COMPONENTNAME produce nothing. It is called before each
	 * non-REMARK action in debug mode and again at the end of each loop body.
	 */
	public void parseDebug(Element root, String baseIndent, StringBuilder output)
			throws Exception {

		Attribute attr;

		if( (attr = root.getAttribute("COMPONENTNAME")) != null ) {

		  String description;

		  if( (description = root.getAttributeValue("DESCRIPTION")) == null)
		    description = "";
		  else description = description.trim();

		  if(description.length() > 0)
		    insertComment(output, a.a("")+description, baseIndent);

		  String componentName = attr.getValue();

		  output.append(baseIndent)
		    .append(a.a(""))
		    .append(componentName)
		    .append(a.a(""))
		    .append(a.a(""))
		    .append(Functions.stringToJava(description))
		    .append(a.a(""));

		  appendNewLine(output);

		}

	}

	/**
	 * Always throws, adding the rule's original name and the element's COMPONENTNAME and
	 * DESCRIPTION, so callers never continue past it. The compiler cannot see this, which is why
	 * callers often still have code after the call.
	 */
	protected void gerarMensagemErro(Element e, ExceptionMessage ex)
			throws Exception {
		String description = e.getAttributeValue("DESCRIPTION");
		String componentName = e.getAttributeValue("COMPONENTNAME");

		throw new WFRRuleException(ex, rule.getNomeOriginal(), componentName,
				description);
	}

  /**
   * Pre-increments, so successive calls return ACTIVITY1, ACTIVITY2 and so on.
   */
  protected String getActivityID() {
    
    activityNum++;
    
    return "ACTIVITY"+activityNum;
    
  }

	/**
	 * Profile marker written before a return statement. It starts with a blank line and, unlike
	 * parseDebug, writes no description comment. Elements without COMPONENTNAME get nothing.
	 */
	public void parseProfileReturnStart(Element root, String baseIndent,
			StringBuilder output) throws Exception {

		Attribute attr;

		if ((attr = root.getAttribute("COMPONENTNAME")) != null) {

			String description;

			if ((description = root.getAttributeValue("DESCRIPTION")) == null)
				description = "";
			else
				description = description.trim();

			String componentName = attr.getValue();

			appendNewLine(output);

			output.append(baseIndent)
        .append(a.a(""))
        .append(componentName)
        .append(a.a(""))
				.append(a.a(""))
        .append(Functions.stringToJava(description))
        .append(a.a(""));

			appendNewLine(output);

		}

	}

  // Verifica se uma referencia a um componente (externo) está dentro de um lup.
  protected boolean descendantFromLoop(Element root) {
    
    // The element itself is not tested. Only ancestors count, starting at the parent.
    Element pai = root.getParentElement();
    Element avo = pai;
    
    // Stops at the first ancestor named WHILE and returns true. Reaching the document root, where
    // the parent is null, gives false. For example, a REFERENCE inside IFTRUE/ACTION under a WHILE
    // returns true at the WHILE level.
    while(avo != null) {
      
      if("WHILE".equals(avo.getName())) {
        
        return true;
        
      }
      
      pai = avo.getParentElement();
      avo = pai;
      
    }
    
    return false;
    
  }
  
	/**
	 * Turns the element text into a comment block. Blank text writes nothing because insertComment
	 * returns early.
	 */
	public void parseRemark(Element root, String baseIndent, StringBuilder output) {

  	insertComment(output, root.getValue(), baseIndent);
  	
  }

	public void parseProfileReturnEndClose(Element root, StringBuilder output)
			throws Exception {

		if (root.getAttribute("COMPONENTNAME") != null)
			output.append(a.a(""));

	}

	/**
	 * Writes the DESCRIPTION comment and then, only when a CONDITION child exists, an if-style
	 * header with the condition, the IFTRUE actions one level deeper, and the IFFALSE part. A
	 * decision with no CONDITION emits nothing beyond the comment and raises no error. An empty
	 * CONDITION raises ERROR_RULE_INVALID_DECISION.
	 */
	public void parseDecision(Element root, String baseIndent,
			StringBuilder output) throws Exception {

		insertComment(output, root.getAttributeValue("DESCRIPTION"), baseIndent);

		Element decisionElement;

		if ((decisionElement = root.getChild("CONDITION")) != null) {

			output.append(baseIndent)
					.append(a.a(""));

			if (rule.isProfileMode())
				parseProfileDecisionStart(root, output);

			List<Element> children;

			// Only the first child of CONDITION becomes the test, and any further children are
			// ignored.
			if (!(children = decisionElement.getChildren()).isEmpty()) {
				Element parameter = children.get(0);

				if ("FUNCTION".equals(parameter.getName()))
					parseFunction(parameter, baseIndent, output, false);
				else if ("VARIABLE".equals(parameter.getName()))
					parseVariable(parameter, baseIndent, output);
				else if ("CONSTANT".equals(parameter.getName()))
					parseConstant(parameter, baseIndent, output);
				else if ("CALLRULE".equals(parameter.getName())) {
					// query=true writes the rule call as an inline value, with no indent,
					// terminator or newline, which is what a condition needs.
					parseCallRule(parameter, "", true, false, false, output);
				} else {
					gerarMensagemErro(root,
							ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
				}

			} else
				gerarMensagemErro(root,
						ExceptionMessage.ERROR_RULE_INVALID_DECISION);

			output.append(a.a(""));

			// The profile end marker goes inside the condition text, so it is paired with the
			// start marker written just after the header opening.
			if (rule.isProfileMode())
				parseProfileDecisionEnd(root, output);

			output.append(a.a(""));

			appendNewLine(output);

			// IFTRUE is indented two spaces deeper than the decision. IFFALSE receives the same
			// baseIndent and adds its own depth in parseIfFalse.
			parseIfTrue(root, baseIndent + "  ", output);

			appendNewLine(output);

			output.append(baseIndent)
					.append(a.a(""));

			parseIfFalse(root, baseIndent, output);

		}

	}

  public void parseProfileReturnEndOpen(Element root, StringBuilder output)
      throws Exception {

    if (root.getAttribute("COMPONENTNAME") != null) {
      
      output.append(a.a(""));
      
    }
    
  }

	/**
	 * Turns a CONSTANT into SQL-side text. When input is null the text goes into sql. Otherwise it
	 * is added to input as one separate entry. With append set, a marker is first written into
	 * sqlEbf. NULL="true" (matched case-insensitively by Boolean.valueOf) short-circuits to the
	 * null form. An unrecognized reduced TYPE raises ERROR_RULE_UNKNOWN_TYPE.
	 */
	private void parseConstantForSQL(Element root, List<String> input,
			StringBuilder sql, boolean append, StringBuilder sqlEbf)
			throws Exception {

		if (Boolean.valueOf(root.getAttributeValue("NULL"))) {
			if (append)
				sqlEbf.append(a.a(""));
			String nullValue = a.a("");
			if (input == null)
				sql.append(nullValue);
			else
				input.add(nullValue);
		} else {

			String tipo = root.getAttributeValue("TYPE");
			String valor = root.getValue();

			// reduceVariable normalizes the raw TYPE before the comparisons below. All three
			// constant translators and getFunction do the same, so they accept the same spellings.
			tipo = RulesFunctions.reduceVariable(tipo, true);

			if ("INTEIRO".equals(tipo)) {
				if (append)
					sqlEbf.append(a.a(""));
				if (input == null)
					sql.append(a.a(""))
							.append(valor)
							.append(a.a(""));
				else
					input.add(a.a("") + valor + a.a(""));
			} else if ("FRACIONADO".equals(tipo) || "NUMERO".equals(tipo)) {

				if (append)
					sqlEbf.append(a.a(""));

				// Numeric values are rewritten with a regex replaceAll before use, so the pattern
				// is treated as a regular expression, not literal text.
				valor = valor.replaceAll(a.a(""), a.a(""));

				if (input == null)
					sql.append(a.a(""))
							.append(valor)
							.append(a.a(""));
				else
					input.add(a.a("") + valor + a.a(""));

			} else if ("DATA".equals(tipo)) {

				if (append)
					sqlEbf.append(a.a(""));

				if (input == null)
					sql.append(a.a(""))
							.append(valor)
							.append(a.a(""));
				else
					input.add(a.a("") + valor + a.a(""));

			} else if ("HORA".equals(tipo)) {

				if (append)
					sqlEbf.append(a.a(""));

				if (input == null)
					sql.append(a.a(""))
							.append(valor)
							.append(a.a(""));
				else
					input.add(a.a("") + valor + a.a(""));

			} else if ("LOGICO".equals(tipo)) {

				if (append)
					sqlEbf.append(a.a(""));

				String logical;
				if (Functions.stringToBoolean(valor))
					logical = a.a("");
				else
					logical = a.a("");

				if (input == null)
					sql.append(logical);
				else
					input.add(logical);

			} else if ("LETRAS".equals(tipo) || "CAMPO".equals(tipo)
					|| "COMPONENTE".equals(tipo) || "".equals(tipo)
					|| "FORMULARIO".equals(tipo) || "".equals(tipo)) {

				if (append)
					sqlEbf.append(a.a(""));

				if (input == null)
					sql.append(a.a("")).append(textToString(valor))
							.append(a.a(""));
				else
					input.add(a.a("") + textToString(valor) + a.a(""));

			} else {
				gerarMensagemErro(root,
						ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
			}
		}

	}

	/**
	 * Adds two spaces per level. Zero or a negative size adds nothing because the post-decrement
	 * test fails at once.
	 */
	protected void appendTab(int size, StringBuilder buffer) {

		while (size-- > 0)
			buffer.append("  ");

	}

  /**
   * Closes what parseProfileFlowStart opened around the ACTION body. It writes three lines, with
   * the middle one indented one level further, followed by a blank line.
   */
  public void parseProfileFlowEnd(String baseIndent, StringBuilder output)
      throws Exception {
    
    output.append(baseIndent)
      .append(a.a(""));

    appendNewLine(output);

    output.append(baseIndent);
    
    appendTab(output);

    output.append(a.a(""));

    appendNewLine(output);

    output.append(baseIndent)
      .append(a.a(""));

    appendNewLine(2, output);
    
  }

	public void getFunction(Rule rule, String packageName, String superClass)
			throws Exception {

		// Stored first because referenceMethods building, the header and every parse method below
		// read rule state.
		this.rule = rule;

		Element root = rule.getRoot();

		// Mapeia as referencias, indicando se exigem tratamento de retorno dentro de um lup
		Iterator<Element> references = root.getChild("ACTION").getDescendants(REFERENCE_FILTER);

		// Each REFERENCE with a COMPONENTNAME gets an entry. A duplicate name overwrites the
		// earlier value. Example: a REFERENCE named X inside a WHILE whose ACTION ends with
		// RULERETURN maps to false, so parseReference uses the short call form and the method gets
		// no extra line.
		while (references.hasNext()) {

			Element reference = references.next();
			String componentName;

			if ((componentName = reference.getAttributeValue("COMPONENTNAME")) != null)
				referenceMethods.put(componentName.trim(), descendantFromLoop(reference)
						&& !isReturnLastReferenceElement(root, componentName));

		}

		// Declarations are gathered separately because the PARAM loop both registers names and
		// declares them. The buffer is spliced into classContent later, after the constructor-like
		// header lines.
		StringBuilder declarations = new StringBuilder();

		Element declareReturn;

		// A DECLARERETURN is declared only when its TYPE is non-blank after trimming.
		if ((declareReturn = root.getChild("DECLARERETURN")) != null
				&& declareReturn.getAttributeValue("TYPE").trim().length() > 0) {

			appendTab(2, declarations);

			declarations.append(a.a(""))
					.append(declareReturn.getAttributeValue("TYPE"))
					.append(a.a(""));

			appendNewLine(1, declarations);

		}

		List<Element> params = root.getChildren("PARAM");

		// Parameter c maps to a prefix followed by c and "]", so the third PARAM gets index 2. The
		// mapping is registered before ACTION is parsed so that expressions can resolve the name.
		for (int c = 0; c < params.size(); c++) {

			Element param = params.get(c);

			putInput(param.getValue(), a.a("") + c + "]");

			appendTab(2, declarations);

			declarations.append(a.a(""))
					.append(param.getAttributeValue("TYPE"))
					.append(a.a(""));

			appendNewLine(declarations);

		}

		List<Element> vars = root.getChildren("VAR");

		// From here the class text is written strictly in order: package line, imports, the rule
		// description comment, the class line naming the rule and superClass, then members. Each
		// later append relies on this order.
		classContent.append(a.a("")).append(packageName).append(a.a(""));
		appendNewLine(2, classContent);

		classContent.append(a.a(""));
		appendNewLine(classContent);

		classContent.append(a.a(""));
		appendNewLine(classContent);

		classContent.append(a.a(""));
		appendNewLine(classContent);

		classContent.append(a.a(""));
		appendNewLine(2, classContent);

		classContent.append(a.a(""));
		appendNewLine(2, classContent);

		classContent.append(a.a(""));
		appendNewLine(classContent);

		classContent.append(a.a(""));
		appendNewLine(2, classContent);

		// The rule description becomes a comment block directly above the class line. A null or
		// blank description adds nothing.
		insertComment(classContent, rule.getDescricao(), "");

		classContent.append(a.a(""))
				.append(rule.getNome())
				.append(a.a(""))
				.append(packageName)
				.append(a.a(""))
				.append(superClass)
				.append(a.a(""));
		appendNewLine(2, classContent);

		appendTab(classContent);
		classContent.append(a.a("")).append(rule.getNome()).append(a.a(""));
		appendNewLine(classContent);

		appendTab(2, classContent);
		classContent.append(a.a(""));
		appendNewLine(classContent);

		appendTab(classContent);
		classContent.append(a.a(""));
		appendNewLine(2, classContent);

		appendTab(classContent);
		classContent.append(a.a("")).append(rule.getNome());
		classContent.append(a.a(""));
		classContent.append(a.a(""));
		appendNewLine(classContent);

		appendTab(2, classContent);
		classContent.append(a.a(""));
		appendNewLine(classContent);

		appendTab(2, classContent);
		classContent.append(a.a(""));
		appendNewLine(classContent);

		appendTab(classContent);
		classContent.append(a.a(""));
		appendNewLine(2, classContent);

		appendTab(classContent);
		classContent.append(a.a(""));
		appendNewLine(classContent);

		appendTab(classContent);
		classContent.append(a.a(""))
				.append(getResources().getString(ExceptionMessage.INFO_DEFINE_RULENAME_VARS_PARAMS));
		appendNewLine(classContent);

		appendTab(classContent);
		classContent.append(a.a(""));
		appendNewLine(classContent);

		appendTab(classContent);
		classContent.append(a.a(""));
		appendNewLine(classContent);

		// The DECLARERETURN and PARAM declarations collected above are inserted at this point.
		classContent.append(declarations);

		appendTab(2, classContent);
		// getArray yields the escaped VAR values as one list literal. The PARAM values follow,
		// then the Java-escaped original rule name.
		classContent.append(a.a("") + getArray(vars) + a.a(""));
		appendNewLine(classContent);

		appendTab(2, classContent);
		classContent.append(a.a("") + getArray(params) + a.a(""));
		appendNewLine(classContent);

		appendTab(2, classContent);
		classContent.append(a.a("") + Functions.stringToJava(this.rule.getNomeOriginal()) + a.a(""));
		appendNewLine(classContent);

		appendTab(classContent);
		classContent.append(a.a(""));
		appendNewLine(2, classContent);

		appendTab(classContent);
		classContent.append(a.a(""));
		appendNewLine(classContent);

		// The variable-mapping lines are written only when at least one VAR exists. They use the
		// localized INFO_COMPILER_VARIABLES_MAPPING heading from getResources.
		if (vars.size() > 0) {

			appendTab(classContent);
			classContent.append(a.a(""))
					.append(getResources().getString(ExceptionMessage.INFO_COMPILER_VARIABLES_MAPPING))
					.append(a.a(""));
			appendNewLine(classContent);

			for (int c = 0; c < vars.size(); c++) {

				Element var = vars.get(c);

				appendTab(classContent);
				classContent.append(a.a("")).append(a.a("")).append(c).append(a.a(""))
						.append(var.getValue());
				appendNewLine(classContent);

			}

		}

		appendTab(classContent);
		classContent.append(a.a(""));
		appendNewLine(classContent);

		if (params.size() > 0) {

			for (int c = 0; c < params.size(); c++) {

				Element param = params.get(c);

				appendTab(classContent);
				classContent.append(a.a("")).append(param.getValue()).append(a.a(""));
				classContent.append(getResources()
						.getString(ExceptionMessage.INFO_COMPILER_INPUT_EQUAL, a.a("") + c + "]"));
				appendNewLine(classContent);

			}

		}

		Element header;

		// The AUTHOR and DATE children of HEADER are each copied trimmed and only when non-blank.
		// A missing HEADER skips both.
		if ((header = root.getChild("HEADER")) != null) {

			Element author;
			String authorName;

			if ((author = header.getChild("AUTHOR")) != null
					&& (authorName = author.getValue()) != null
					&& authorName.trim().length() > 0) {

				appendTab(classContent);
				classContent.append(a.a("")).append(authorName.trim());
				appendNewLine(classContent);

			}

			Element date;
			String dateValue;

			if ((date = header.getChild("DATE")) != null
					&& (dateValue = date.getValue()) != null
					&& dateValue.trim().length() > 0) {

				appendTab(classContent);
				classContent.append(a.a("")).append(dateValue.trim());
				appendNewLine(classContent);

			}

		}

		appendTab(classContent);
		classContent.append(a.a(""));
		appendNewLine(classContent);

		appendTab(classContent);
		classContent.append(a.a(""));
		appendNewLine(classContent);

		// Profile start and end markers bracket the whole ACTION body, at 622 and at 700.
		if (rule.isProfileMode())
			parseProfileFlowStart(tab(2), classContent);

		appendTab(2, classContent);
		classContent.append(a.a(""));
		appendNewLine(2, classContent);

		appendTab(2, classContent);
		// The number of VAR elements is written into the generated code, presumably to size the
		// slot array that the expressions below index.
		classContent.append(a.a("") + vars.size() + a.a(""));
		appendNewLine(2, classContent);

		appendTab(2, classContent);
		classContent.append(a.a(""));
		appendNewLine(classContent);

		appendTab(2, classContent);
		classContent.append(a.a(""));
		appendNewLine(classContent);

		if (vars.size() > 0) {

			appendNewLine(classContent);

			for (int c = 0; c < vars.size(); c++) {

				Element var = vars.get(c);

				String tipo = RulesFunctions.reduceVariable(var.getAttributeValue("TYPE"), true);
				String varName = a.a("") + c + "]";

				putVariable(var.getValue(), varName);

				appendTab(2, classContent);

				if ("INTEIRO".equals(tipo))
					classContent.append(varName).append(a.a(""));
				else if ("FRACIONADO".equals(tipo) || "NUMERO".equals(tipo))
					classContent.append(varName).append(a.a(""));
				else if ("DATA".equals(tipo))
					classContent.append(varName).append(a.a(""));
				else if ("HORA".equals(tipo))
					classContent.append(varName).append(a.a(""));
				else if ("LOGICO".equals(tipo))
					classContent.append(varName).append(a.a(""));
				else if ("LETRAS".equals(tipo) || "CAMPO".equals(tipo)
						|| "COMPONENTE".equals(tipo) || "".equals(tipo)
						|| "FORMULARIO".equals(tipo) || "".equals(tipo))
					classContent.append(varName).append(a.a(""));
				else if ("TABELA".equals(tipo))
					classContent.append(varName).append(a.a(""));
				else
					classContent.append(varName).append(a.a(""));

				classContent.append(a.a(""));

				if (c < vars.size() - 1)
					appendNewLine(classContent);

			}

		}

		appendNewLine(classContent);

		if (rule.isDebugMode()) {

			// In debug mode, a comment and a fixed line are written once before the body.
			insertComment(classContent, a.a(""), tab(2));

			appendTab(2, classContent);
			classContent.append(a.a(""));
			appendNewLine(2, classContent);

		}

		// A null output makes parseAction append each compiled element directly to classContent.
		parseAction(root.getChild("ACTION"), tab(2), null);

		appendNewLine(classContent);

		if (rule.isProfileMode())
			parseProfileFlowEnd(tab(2), classContent);

		appendTab(classContent);
		classContent.append(a.a(""));
		appendNewLine(2, classContent);

		// Gera um metodo para cada componente referenciado
		for (Iterator<String> methods = referenceMethods.keySet().iterator(); methods.hasNext();) {

			String methodName = methods.next();

			appendTab(classContent);
			classContent.append(a.a("")).append(methodName).append(a.a(""));
			appendNewLine(classContent);

			String body = parseMethod(root, methodName, tab(2));

			classContent.append(body);

			if (referenceMethods.get(methodName).booleanValue()) {

				appendNewLine(classContent);
				appendTab(2, classContent);
				classContent.append(a.a(""));
				appendNewLine(classContent);

			}

			appendTab(classContent);
			classContent.append(a.a(""));
			appendNewLine(2, classContent);

		}

		classContent.append(a.a(""));

		rule.setFunction(classContent.toString());

	}

  /**
   * Both name maps are TreeMaps. referenceMethods is wrapped with Collections.synchronizedMap.
   */
  public WFRRuleCompilerAb() {

    input = new TreeMap<String, String>();
    variable = new TreeMap<String, String>();
			
		referenceMethods = Collections.synchronizedMap(new HashMap<String, Boolean>());
			
  }

	/**
	 * The key is upper-cased and then trimmed, so " Total " and "TOTAL" land on the same entry.
	 */
	protected void putInput(String name, String value) {

		input.put(name.toUpperCase().trim(), value);

	}

  /**
   * 
   * Monta a chamada de outra regra dentro de um SQL.
   * 
   * */

	private void parseCallRuleForSQL(Element root, StringBuilder sql,
			List<String> params, boolean append, StringBuilder sqlEbf)
			throws Exception {

		if (append)
			sqlEbf.append(a.a(""));

		StringBuilder result = new StringBuilder();

		result.append(a.a(""));
		String ruleName = root.getAttributeValue("NAME");
		if (ruleName.equals(""))
			gerarMensagemErro(root,
					ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);

		result.append(a.a(""));

		result.append(a.a(""))
				.append(ruleName).append(a.a(""))
				.append(a.a(""))
				.append(a.a(""));

		if (this.parseRuleSQLParams(root, result, sqlEbf)) {

			result.append(a.a(""));

		} else {

			result.append(a.a(""))
					.append(a.a(""));

		}

		if (params == null)
			sql.append(result.toString());
		else
			params.add(result.toString());

	}

  protected abstract void parseSQLUpdate(Element root, List<String> params,
      String baseIndent, StringBuilder output) throws Exception;

	/**
	 * Compiles the children of an ACTION element in document order, writing to output or, when
	 * output is null, to classContent.
	 */
	public void parseAction(Element actionElement, String baseIndent,
			StringBuilder output) throws Exception {

		List<Element> actions;

		if ((actions = actionElement.getChildren()) != null) {

			for (Iterator<Element> iter = actions.iterator(); iter.hasNext();) {

				Element element;

				String componentName = (element = iter.next()).getAttributeValue("COMPONENTNAME");

				String name = element.getName();
				// An element counts as a reference when it is a REFERENCE tag or when its
				// COMPONENTNAME belongs to a referenced component. In that case its code lives in
				// that component's generated method instead of here.
				boolean reference = referenceMethods.containsKey(componentName) || "REFERENCE".equals(name);

				// With a null output, each element is compiled into its own builder and appended
				// to classContent afterwards. Otherwise everything goes straight into the caller's
				// builder.
				boolean internalOutput = output == null;

				StringBuilder q;

				if (internalOutput)
					q = new StringBuilder();
				else
					q = output;

				if (reference) {
					parseReference(element, baseIndent, q);

					if (internalOutput)
						classContent.append(q);

					// Stops the whole sibling loop. The elements after a reference are not emitted
					// here, because parseMethod emits them inside the referenced component's
					// method.
					break;
				}

				// Debug traces cover every tag but REMARK. Profile wrappers also skip RULERETURN,
				// DECISION and WHILE, because those three write their own profile markers inside
				// their statements.
				boolean yes = rule.isDebugMode() && !"REMARK".equals(name);
				boolean puff = rule.isProfileMode() && !"REMARK".equals(name) && !"RULERETURN".equals(name)
						&& !"DECISION".equals(name) && !"WHILE".equals(name);

				if (yes)
					parseDebug(element, baseIndent, q);

				if (puff)
					parseProfileExpressionStart(element, baseIndent, q);

				if ("EXPRESSION".equals(name))
					parseExpression(element, baseIndent, q);
				else if ("DECISION".equals(name))
					parseDecision(element, baseIndent, q);
				else if ("WHILE".equals(name))
					parseLoop(element, baseIndent, q);
				else if ("ACTIVITY".equals(name))
					parseActivity(element, baseIndent, q);
				else if ("CALLRULE".equals(name))
					parseCallRule(element, baseIndent, false, true, true, q);
				else if ("RULERETURN".equals(name))
					parseReturn(element, baseIndent, q);
				else if ("REMARK".equals(name))
					parseRemark(element, baseIndent, q);
				else {
					gerarMensagemErro(element, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
				}
				if (puff)
					parseProfileExpressionEnd(element, baseIndent, q);

				if (internalOutput)
					classContent.append(q);

			}

		}

	}

  protected abstract void parseSQLDelete(Element root, List<String> params,
      String baseIndent, StringBuilder output) throws Exception;

	/**
	 * Writes a comment block: a leading newline, an opening line, one line per text line, and a
	 * closing line, all at the given indent. A null indent becomes empty. A null or blank comment
	 * writes nothing.
	 */
	private void insertComment(StringBuilder buffer, String comment, String indent) {

		if (indent == null)
			indent = "";

		if (comment == null || comment.trim().length() == 0)
			return;

		int count = 1;

		String vec[] = comment.trim().replaceAll(a.a(""), "").split("\n");

		appendNewLine(buffer);

		buffer.append(indent)
			.append(a.a(""));

		appendNewLine(buffer);

		for (String linha : vec) {

			buffer.append(indent)
				.append(a.a("")).append(linha);

			// count starts at 1, so a separator follows every line except the last. For "a\nb" the
			// array has length 2, so the first line gets the separator (1 < 2) and the second does
			// not (2 < 2 is false).
			if (count++ < vec.length)
				buffer.append(a.a(""));

			appendNewLine(buffer);
		}

		buffer.append(indent)
			.append(a.a(""));

		appendNewLine(buffer);

	}

	/**
	 * String counterpart of appendTab. tab(2) gives four spaces and tab(0) gives an empty string.
	 */
	protected String tab(int number) {
		String tmp = "";

		while (number-- > 0)
			tmp += "  ";

		return tmp;
	}

  /**
   * Implemented by subclasses to map a SQLFUNCTION to its operator. parseSQLFunction uses
   * isFunction on the result to choose between call form and infix form.
   */
  protected abstract RuleOperator getSqlFunctionOp(Element function, String realName)
      throws Exception;

	/**
	 * Writes a FUNCTION element as text inside a command built by parsePSQLForSQL or parseDefine.
	 * It follows the operator handling of parseFunctionForSQL, but a constant with an unrecognized
	 * type appends nothing here instead of raising an error.
	 */
	private void parseFunctionForPSQL(Element function, StringBuilder sql,
			String baseIndent, StringBuilder sqlEbf) throws Exception {

		// Nome da Funcao!
		String realName = function.getAttributeValue("REALNAME");

		if ("".equals(realName)) {
			XPath xpath = XPath.newInstance(a.a(""));
			Element tmp;

			if ((tmp = (Element) xpath.selectSingleNode(function)) != null)
				realName = "";

		} else if ("".equals(realName)) {

			XPath xpath = XPath.newInstance(a.a(""));
			Element tmp;

			if ((tmp = (Element) xpath.selectSingleNode(function)) != null)
				realName = "";

		}

		// OPRIF writes no name. OPRAND and OPROR write a fragment in place of the name and again
		// after each parameter and at the close. Any other REALNAME is written as it stands.
		boolean operador_if = realName.equalsIgnoreCase("OPRIF");
		boolean operador_and = realName.equalsIgnoreCase("OPRAND");
		boolean operador_or = realName.equalsIgnoreCase("OPROR");

		if (operador_and || operador_or)
			sql.append(a.a(""));
		else if (!operador_if)
			sql.append(realName);

		sql.append(a.a(""));

		Element params;

		// Aqui fica a recursividade!
		if ((params = function.getChild("PARAMS")) != null) {
			List<Element> paramList;

			// Parametros da funcao!
			if ((paramList = params.getChildren()) != null
					&& !paramList.isEmpty()) {

				boolean firstParam = true;
				Element tag;

				// Para cada parametro vamos avaliar chamando a funcao
				// novamente!
				for (Iterator<Element> elementos = paramList.iterator(); elementos
						.hasNext();) {
					if ((tag = elementos.next()) != null && tag.getName() != null) {

						String tagName = tag.getName();

						if ("VARIABLE".equals(tagName)) {

							// The name is looked up in both maps, and the input mapping wins when
							// both exist.
							String value2 = getVariable(tag.getAttribute("NAME")
									.getValue());
							String value3 = getInput(tag.getAttribute("NAME").getValue());

							String tmp;
							if (value3 == null)
								tmp = value2;
							else
								tmp = value3;

							sql.append(tmp);

						} else if ("CONSTANT".equals(tagName)) {

							if (Boolean.valueOf(tag.getAttributeValue("NULL"))) {
								sql.append(a.a(""));
							} else {

								String tipo = tag.getAttributeValue("TYPE");
								String name = tag.getValue();

								tipo = RulesFunctions.reduceVariable(tipo, true);

								if ("INTEIRO".equals(tipo))
									sql.append(a.a("")).append(name).append(a.a(""));
								else if ("FRACIONADO".equals(tipo)
										|| "NUMERO".equals(tipo))
									sql.append(a.a("")).append(name).append(a.a(""));

								else if ("DATA".equals(tipo))
									sql.append(a.a("")).append(name).append(a.a(""));

								else if ("HORA".equals(tipo))
									sql.append(a.a("")).append(name).append(a.a(""));

								else if ("LOGICO".equals(tipo)) {
									if (Functions.stringToBoolean(name))
										sql.append(a.a(""));
									else
										sql.append(a.a(""));
								} else if ("LETRAS".equals(tipo) || "CAMPO".equals(tipo)
										|| "COMPONENTE".equals(tipo) || "".equals(tipo)
										|| "FORMULARIO".equals(tipo) || "".equals(tipo))
									sql.append(a.a("")).append(textToString(name))
											.append(a.a(""));
								else if ("SQL".equals(tipo)
										|| "SQL_CONSULTA".equals(tipo)) {
									Element e;

									if ((e = tag.getChild("")) != null)
										parsePSQLForSQL(e, sql, "",
												sqlEbf);

								}
							}

						} else if ("CALLRULE".equals(tagName))
							parseCallRuleForSQL(tag, sql, null, false, sqlEbf);
						else if ("FUNCTION".equals(tagName)) {

							// Escrevendo a funcao!
							parseFunctionForPSQL(tag, sql, baseIndent, sqlEbf);
						} else if ("SQL".equals(tagName)
								|| "SQL_CONSULTA".equals(tagName)) {

							Element eSQL;

							if ((eSQL = tag.getChild("")) != null)
								parsePSQLForSQL(eSQL, sql, baseIndent, sqlEbf);

						} else {
							gerarMensagemErro(function, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
						}

						if (operador_and || operador_or)
							sql.append(a.a(""));

						// Separators go only between parameters. OPRIF uses one separator after
						// its first parameter and another after later ones, so a three-parameter
						// OPRIF gets two different separators.
						if (elementos.hasNext()) {
							if (operador_if) {
								if (firstParam) {
									sql.append(a.a(""));
								} else {
									sql.append(a.a(""));
								}

							} else if (operador_and)
								sql.append(a.a(""));
							else if (operador_or)
								sql.append(a.a(""));
							else {
								sql.append(a.a(""));
							}
						}

					}

					// Set after every iteration, including skipped null or nameless tags, so a
					// skipped first entry still makes the next one count as non-first.
					firstParam = false;
				}

			}

		}

		// Fechamento da funcao
		sql.append(a.a(""));

		if (operador_and || operador_or)
			sql.append(a.a(""));

	}

  /**
   * Writes a return statement whose value is compiled from the first child only. With no children,
   * a fixed fragment is written as the value. In profile mode, markers surround the statement and
   * the value.
   */
  public void parseReturn(Element root, String baseIndent, StringBuilder output)
			throws Exception {

		insertComment(output, root.getAttributeValue("DESCRIPTION"), baseIndent);

		List<Element> children;
		children = root.getChildren();

    if (rule.isProfileMode())
      parseProfileReturnStart(root, baseIndent, output);

    output.append(baseIndent)
      .append(a.a(""));

    if (rule.isProfileMode())
      parseProfileReturnEndOpen(root, output);

    if (children != null && !children.isEmpty()) {
      // This local hides the field only inside this block. The profile checks before and after it
      // still read the field.
      Element rule = children.iterator().next();

      if ("VARIABLE".equals(rule.getName()))
        parseVariable(rule, baseIndent, output);
      else if ("CONSTANT".equals(rule.getName()))
        parseConstant(rule, baseIndent, output);
      else if ("FUNCTION".equals(rule.getName()))
        parseFunction(rule, baseIndent, output, false);
      else if ("CALLRULE".equals(rule.getName()))
        parseCallRule(rule, baseIndent, false, false, false, output);
      else {
        gerarMensagemErro(root,
          ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
      }

    } else
      output.append(a.a(""));

    if (rule.isProfileMode())
      parseProfileReturnEndClose(root, output);

    output.append(a.a(""));

    appendNewLine(output);

  }

	/**
	 * Writes the call to a referenced component's generated method. When the map value is true
	 * (inside a loop and not ending in RULERETURN), a multi-line form using the simple name of
	 * InvalidVariant is written. Otherwise a single call line is written.
	 */
	public void parseReference(Element root, String baseIndent,
			StringBuilder output) throws Exception {

		String componentName = root.getAttributeValue("COMPONENTNAME");

		appendNewLine(output);
		output.append(baseIndent);

		if (referenceMethods.get(componentName)) {

			output.append(a.a(""))
					.append(componentName).append(a.a(""))
					.append(componentName).append(a.a(""));

			appendNewLine(output);

			output.append(baseIndent)
					.append(a.a(""))
					.append(componentName)
					.append(a.a(""))
					.append(InvalidVariant.class.getSimpleName())
					.append(a.a(""));

			appendNewLine(output);

			output.append(baseIndent)
					.append("  ")
					.append(a.a(""))
					.append(componentName).append(a.a(""));

			appendNewLine(output);

			output.append(baseIndent)
					.append(a.a(""));

		} else
			output.append(a.a(""))
					.append(componentName).append(a.a(""));

		appendNewLine(output);

	}

	protected void appendNewLine(StringBuilder output) {
		this.appendNewLine(1, output);
	}

	/**
	 * Builds the command text and its bound parameter list for a SQL constant nested in a
	 * function. Command parameters are found with WFRData.getParams and resolved through
	 * parseDefine.
	 */
	private void parsePSQLForSQL(Element psqlElement, StringBuilder sql,
			String baseIndent, StringBuilder sqlEbf) throws Exception {

		Element e;
		List<String> input = new ArrayList<String>();

		if ((e = psqlElement.getChild("COMMAND")) != null) {

			String command2 = e.getValue().replaceAll("\n", a.a("")).trim();
			List<String> listParams = WFRData.getParams(command2);

			List<String> tmpList = new ArrayList<String>(listParams);

			// Parameter names are replaced in reverse sorted order so that longer names go before
			// their prefixes. With names a and ab, ":ab" is rewritten first. Otherwise replacing
			// ":a" first would break ":ab".
			Collections.sort(tmpList);
			Collections.reverse(tmpList);

			for (String pValue : tmpList)
				command2 = command2.replaceAll(":" + pValue,
						a.a(""));

			// Parameters are resolved in their original order, and parseDefine adds exactly one
			// entry per name, so the positions in input match listParams.
			for (String pName : listParams) {
				e = (Element) XPath.newInstance(a.a("")
						+ pName
						+ a.a("")).selectSingleNode(
						psqlElement);
				parseDefine(e, input, baseIndent, sqlEbf);
			}

			StringBuilder tmp = new StringBuilder();
			tmp.append(a.a(""))
					.append(textToString(command2)).append(a.a(""));

			// With no parameters, a zero count is written. The closing piece with newline and
			// indent is added only when the grandparent element has a single child.
			if (input == null || input.isEmpty()) {
				tmp.append(0);

				Element filho = (Element) psqlElement.getParent().getParent();
				boolean more = filho.getChildren().size() > 1;

				if (!more)
					tmp.append(a.a("")).append("\n").append(baseIndent).append(a.a(""));

			} else {

				tmp.append(input.size());

				for (String p : input)
					tmp.append(a.a(""))
							.append(p);
			}

			sql.append(tmp.toString());

		}
	}

	/**
	 * Profile marker placed inside a loop condition, carrying the component name and the escaped
	 * description. Elements without COMPONENTNAME get nothing.
	 */
	public void parseProfileLoopStart(Element root, StringBuilder output)
			throws Exception {

		Attribute attr;

		if ((attr = root.getAttribute("COMPONENTNAME")) != null) {

			String description;

			if ((description = root.getAttributeValue("DESCRIPTION")) == null)
				description = "";
			else
				description = description.trim();

			String componentName = attr.getValue();

			output.append(a.a(""))
					.append(componentName)
					.append(a.a(""))
					.append(a.a(""))
					.append(Functions.stringToJava(description))
					.append(a.a(""));

		}

	}

  /**
   * Pre-increments, so the first id is PARAM1.
   */
  protected String getParamID() {
    
    parameterNum++;
    
    return "PARAM"+parameterNum;
    
  }

	/**
	 * Wraps ready-made content in a complete class source using the package, class and superclass
	 * names, the current API version from sys, and the escaped class name. It returns a new
	 * builder and leaves classContent untouched.
	 */
	public StringBuilder compileJavaFunction(String content, String packageName,
			String clazzName, String superClass) {

		StringBuilder out = new StringBuilder();

		out.append(a.a("")).append(packageName).append(a.a(""));
		out.append(a.a(""));
		out.append(a.a(""));
		out.append(a.a(""));
		out.append(a.a(""));
		out.append(a.a(""));
		out.append(a.a(""));
		out.append(a.a(""));
		out.append(a.a("")).append(clazzName).append(a.a(""))
				.append(superClass).append(a.a(""));
		out.append(a.a("")).append(clazzName)
				.append(a.a(""));
		out.append(a.a(""));
		out.append(a.a(""));
		out.append(a.a("")).append(clazzName).append(a.a(""));
		out.append(a.a(""));
		out.append(a.a(""));
		out.append(a.a(""));
		out.append(a.a(""))
				.append(sys.getProperty(ComponentProperty.CURRENT_API_VERSION))
				.append(a.a(""));
		out.append(a.a(""));
		out.append(a.a(""));
		out.append(a.a(""));
		out.append(a.a(""))
				.append(Functions.stringToJava(clazzName)).append(a.a(""));
		out.append(content);
		out.append("\n");
		out.append(a.a(""));
		out.append(a.a(""));

		return out;

	}

	public void parseProfileDecisionEnd(Element root, StringBuilder output)
			throws Exception {

		if (root.getAttribute("COMPONENTNAME") != null)
			output.append(a.a(""));

	}

	/**
	 * Returns null when the name was never registered. Keys are normalized the same way as in
	 * putVariable.
	 */
	protected String getVariable(String name) {
		return variable.get(name.toUpperCase().trim());
	}

	protected void appendTab(StringBuilder buffer) {
		this.appendTab(1, buffer);
	}

	/**
	 * Writes a FUNCTION element as a Java expression. With order set, the indent is written first
	 * because the call stands as a statement.
	 */
	public void parseFunction(Element root, String baseIndent,
			StringBuilder output, boolean order) throws Exception {

		// Nome da Funcao!
		String realName = root.getAttributeValue("REALNAME");

		if ("".equals(realName)) {

			XPath xpath = XPath.newInstance(a.a(""));
			Element tmp;

			if ((tmp = (Element) xpath.selectSingleNode(root)) != null)
				realName = "";

		} else if ("".equals(realName)) {
			XPath xpath;
			Element tmp;

			xpath = XPath.newInstance(a.a(""));
			if ((tmp = (Element) xpath.selectSingleNode(root)) != null)
				realName = "";

		} else if ("".equals(realName)) {
			output.append(baseIndent).append(a.a(""));
			return;

		} else if (EBF_CATCH.equals(realName)) {

			Element param;

			output.append(baseIndent)
					.append(a.a("")).append("\n");

			XPath xpath = XPath.newInstance(a.a(""));
			if ((param = (Element) xpath.selectSingleNode(root)) != null
					&& param.getTextTrim().length() > 0) {

				String nameTmp = param.getTextTrim();

				output.append(baseIndent)
						.append("  ")
						.append(a.a("")).append("\n");

				output.append(baseIndent)
						.append("  ")
						.append(a.a(""))
						.append("\n");

				output.append(baseIndent)
						.append("  ")
						.append(a.a("")).append("\n");

				output.append(baseIndent)
						.append("  ")
						.append(a.a("")).append("\n");

				output.append(baseIndent)
						.append("  ")
						.append(a.a("")).append("\n");

				output.append(baseIndent)
						.append("  ")
						.append(a.a("")).append(textToString(nameTmp))
						.append(a.a("")).append("\n");
			}

			output.append(baseIndent)
					.append(a.a("")).append("\n");

			return;

		}

		boolean operador_if = realName.equalsIgnoreCase("OPRIF");
		boolean operador_and = realName.equalsIgnoreCase("OPRAND");
		boolean operador_or = realName.equalsIgnoreCase("OPROR");
		boolean operador_xor = realName.equalsIgnoreCase("OPRXOR");

		boolean operador_and_bits = realName.equalsIgnoreCase("OPRANDBIT");
		boolean operador_or_bits = realName.equalsIgnoreCase("OPRORBIT");
		boolean operador_shiftLeft = realName.equalsIgnoreCase("OPRSHIFTLEFT");
		boolean operador_shiftRight = realName.equalsIgnoreCase("OPRSHIFTRIGHT");
		boolean operador_ushiftRight = realName.equalsIgnoreCase("OPRUNSIGNEDSHIFTRIGHT");

		// Any of these eight operators writes a fragment in place of the name, another after each
		// parameter, and one more after the closing. OPRIF writes no name.
		boolean calculo_logico = operador_and || operador_or || operador_xor
				|| operador_and_bits || operador_or_bits
				|| operador_shiftLeft || operador_shiftRight
				|| operador_ushiftRight;

		if (order)
			output.append(baseIndent);

		if (calculo_logico)
			output.append(a.a(""));
		else if (!operador_if)
			output.append(realName);

		output.append(a.a(""));

		Element params;
		// With no PARAMS, or an empty PARAMS, the call is closed at once with no arguments.
		if ((params = root.getChild("PARAMS")) == null) {
			output.append(a.a(""));
			return;
		}
		List<Element> paramList;
		if ((paramList = params.getChildren()) == null || paramList.isEmpty()) {
			output.append(a.a(""));
			return;
		}

		boolean firstParam = true;

		Element tag;
		for (Iterator<Element> elementos = paramList.iterator(); elementos
				.hasNext();) {
			// A null or nameless parameter raises ERROR_RULE_PARAMETER_NOT_FOUND here, where the
			// SQL variants silently skip it. Trace for OPRAND with parameters A and B: prefix,
			// opening, A, per-parameter suffix, AND separator, B, per-parameter suffix, closing,
			// trailing fragment.
			if ((tag = elementos.next()) != null && tag.getName() != null) {
				String name = tag.getName();
				if ("VARIABLE".equals(name)) {

					parseVariable(tag, baseIndent, output);

				} else if ("CONSTANT".equals(name)) {

					parseConstant(tag, baseIndent, output);

				} else if ("FUNCTION".equals(name)) {

					// Escrevendo a funcao!
					parseFunction(tag, baseIndent, output, false);

				} else if ("CALLRULE".equals(name)) {
					parseCallRule(tag, "", true, false, false, output);
				} else {
					gerarMensagemErro(root,
							ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
				}

				if (calculo_logico)
					output.append(a.a(""));

				if (elementos.hasNext()) {

					if (operador_if) {
						if (firstParam) {
							output.append(a.a(""));
						} else {
							output.append(a.a(""));
						}
					} else if (operador_and)
						output.append(a.a(""));
					else if (operador_or)
						output.append(a.a(""));
					else if (operador_xor)
						output.append(a.a(""));

					else if (operador_and_bits)
						output.append(a.a(""));
					else if (operador_or_bits)
						output.append(a.a(""));
					else if (operador_shiftLeft)
						output.append(a.a(""));
					else if (operador_shiftRight)
						output.append(a.a(""));
					else if (operador_ushiftRight)
						output.append(a.a(""));
					else {
						output.append(a.a(""));
					}
				}

			} else
				gerarMensagemErro(root, ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);

			firstParam = false;
		}

		output.append(a.a(""));

		if (calculo_logico)
			output.append(a.a(""));

	}

	/**
	 * Adds one list entry for a constant used as a bound command parameter. SQL types are not
	 * accepted here, and any type outside the listed scalars raises
	 * ERROR_RULE_INVALID_PARAMETER_TYPE.
	 */
	private void parseConstantForPSQL(Element root, List<String> input)
			throws Exception {

		if (Boolean.valueOf(root.getAttributeValue("NULL")))
			input.add(a.a(""));
		else {

			String tipo = root.getAttributeValue("TYPE");
			String valor = root.getValue();

			tipo = RulesFunctions.reduceVariable(tipo, true);

			if ("INTEIRO".equals(tipo))
				input.add(a.a("") + valor + a.a(""));
			else if ("FRACIONADO".equals(tipo) || "NUMERO".equals(tipo)) {

				valor = valor.replaceAll(a.a(""), a.a(""));

				input.add(a.a("") + valor + a.a(""));

			} else if ("DATA".equals(tipo))
				input.add(a.a("") + valor + a.a(""));

			else if ("HORA".equals(tipo))
				input.add(a.a("") + valor + a.a(""));

			else if ("LOGICO".equals(tipo)) {
				if (Functions.stringToBoolean(valor))
					input.add(a.a(""));
				else
					input.add(a.a(""));

			} else if ("LETRAS".equals(tipo) || "CAMPO".equals(tipo)
					|| "COMPONENTE".equals(tipo) || "".equals(tipo)
					|| "FORMULARIO".equals(tipo) || "".equals(tipo))
				input.add(a.a("") + textToString(valor)
						+ a.a(""));
			else
				gerarMensagemErro(root,
						ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);

		}

	}

	/**
	 * Writes a FUNCTION element into sql for use inside a SQL statement. input is only passed down
	 * to nested functions, and nothing in this method adds to it.
	 */
	private void parseFunctionForSQL(Element function, StringBuilder sql,
			List<String> input, String baseIndent, boolean append,
			StringBuilder sqlEbf) throws Exception {

		// The marker goes into sqlEbf only while sql is still empty and append is set. Nested
		// calls pass false, so only the outermost function writes it.
		if (sql.length() == 0 && append)
			sqlEbf.append(a.a(""));

		// Nome da Funcao!
		String realName = function.getAttributeValue("REALNAME");

		if ("".equals(realName)) {
			XPath xpath = XPath.newInstance(a.a(""));
			Element tmp;

			if ((tmp = (Element) xpath.selectSingleNode(function)) != null)
				realName = "";

		} else if ("".equals(realName)) {
			XPath xpath = XPath.newInstance(a.a(""));
			Element tmp;

			if ((tmp = (Element) xpath.selectSingleNode(function)) != null)
				realName = "";

		}

		boolean operador_if = realName.equalsIgnoreCase("OPRIF");
		boolean operador_and = realName.equalsIgnoreCase("OPRAND");
		boolean operador_or = realName.equalsIgnoreCase("OPROR");

		if (operador_and || operador_or) {
			sql.append(a.a(""));
		} else if (!operador_if)
			sql.append(realName);

		sql.append(a.a(""));

		Element params;

		// Aqui fica a recursividade!
		if ((params = function.getChild("PARAMS")) != null) {
			List<Element> paramList;

			// Parametros da funcao!
			if ((paramList = params.getChildren()) != null
					&& !paramList.isEmpty()) {

				boolean firstParam = true;
				Element tag;

				// Para cada parametro vamos avaliar chamando a funcao
				// novamente!
				for (Iterator<Element> elementos = paramList.iterator(); elementos
						.hasNext();) {
					if ((tag = elementos.next()) != null && tag.getName() != null) {

						String tagName = tag.getName();

						if ("VARIABLE".equals(tagName)) {

							String value2 = getVariable(tag.getAttribute("NAME")
									.getValue());
							String value3 = getInput(tag.getAttribute("NAME").getValue());

							String tmp;
							if (value3 == null)
								tmp = value2;
							else
								tmp = value3;

							sql.append(tmp);

						} else if ("CONSTANT".equals(tagName)) {

							if (Boolean.valueOf(tag.getAttributeValue("NULL")))
								sql.append(a.a(""));
							else {

								String tipo = tag.getAttributeValue("TYPE");
								String name = tag.getValue();

								tipo = RulesFunctions.reduceVariable(tipo, true);

								if ("INTEIRO".equals(tipo)) {
									sql.append(a.a(""))
											.append(name).append(a.a(""));
								} else if ("FRACIONADO".equals(tipo)
										|| "NUMERO".equals(tipo)) {

									sql.append(a.a(""))
											.append(name).append(a.a(""));

								} else if ("DATA".equals(tipo)) {

									sql.append(a.a(""))
											.append(name).append(a.a(""));

								} else if ("HORA".equals(tipo)) {

									// HORA constants get one extra leading fragment that the other
									// scalar types do not get.
									sql.append(a.a("")).append(a.a(""))
											.append(name).append(a.a(""));

								} else if ("LOGICO".equals(tipo)) {

									if (Functions.stringToBoolean(name)) {
										sql.append(a.a(""));
									} else {
										sql.append(a.a(""));
									}

								} else if ("LETRAS".equals(tipo) || "CAMPO".equals(tipo)
										|| "COMPONENTE".equals(tipo) || "".equals(tipo)
										|| "FORMULARIO".equals(tipo) || "".equals(tipo)) {
									sql.append(a.a("")).append(textToString(name))
											.append(a.a(""));

								} else if ("SQL".equals(tipo)
										|| "SQL_CONSULTA".equals(tipo)) {
									Element e;

									if ((e = tag.getChild("")) != null) {
										parsePSQLForSQL(e, sql, baseIndent,
												sqlEbf);
									}

								} else {
									gerarMensagemErro(function, ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
								}
							}

						} else if ("CALLRULE".equals(tagName))
							parseCallRuleForSQL(tag, sql, null, false, sqlEbf);
						else if (tagName.equals("FUNCTION"))

							// Escrevendo a funcao!
							parseFunctionForSQL(tag, sql, input, baseIndent, false,
									sqlEbf);
						else {
							gerarMensagemErro(function,
									ExceptionMessage.ERROR_RULE_PARAMETER_SQL_NOT_FOUND);
						}

						if (operador_and || operador_or) {
							sql.append(a.a(""));
						}

						if (elementos.hasNext()) {
							if (operador_if) {
								if (firstParam) {
									sql.append(a.a(""));
								} else {
									sql.append(a.a(""));
								}

							} else if (operador_and)
								sql.append(a.a(""));
							else if (operador_or)
								sql.append(a.a(""));
							else {
								sql.append(a.a(""));
							}
						}
					}

					firstParam = false;
				}

			}

		}

		// Fechamento da funcao
		sql.append(a.a(""));

		if (operador_and || operador_or) {
			sql.append(a.a(""));
		}

	}

	/**
	 * Compiles each child of an EXPRESSION as a statement, optionally assigned to the variable or
	 * parameter named by the RETURN attribute.
	 */
	public void parseExpression(Element root, String baseIndent,
			StringBuilder output) throws Exception {

		insertComment(output, root.getAttributeValue("DESCRIPTION"), baseIndent);

		List<Element> expressions;
		Element expressao;
		boolean semspv = false;

		if ((expressions = root.getChildren()) != null
				&& !expressions.isEmpty()) {
			for (Iterator<Element> iterator = expressions.iterator(); iterator
					.hasNext();) {

				expressao = iterator.next();

				String name;
				// RETURN is read from the EXPRESSION itself, so every child in the loop is
				// assigned to the same target.
				boolean calculeta = (name = root.getAttributeValue("RETURN")) != null
						&& !name.equals("");

				if (calculeta) {
					String value2 = getVariable(name);
					String value3 = getInput(name);

					String tmp;
					if (value3 == null)
						tmp = value2;
					else
						tmp = value3;

					output.append(baseIndent);
					output.append(tmp)
						.append(a.a(""));
				}

				if ("VARIABLE".equals(expressao.getName()))
					parseVariable(expressao, baseIndent, output);
				else if ("CONSTANT".equals(expressao.getName())) {
					// A constant without an assignment target raises
					// ERROR_CONSTANT_TYPE_NEEDS_ALLOCATION.
					if (!calculeta)
						gerarMensagemErro(root,
								ExceptionMessage.ERROR_CONSTANT_TYPE_NEEDS_ALLOCATION);
					parseConstant(expressao, baseIndent, output);
				} else if ("FUNCTION".equals(expressao.getName())) {
					// When an assignment prefix has already written the indent, the function is
					// told not to write it again.
					parseFunction(expressao, baseIndent, output, !calculeta);

					String functionRealName = expressao.getAttributeValue("REALNAME");

					// semspv is set only in this branch and never reset, so once it is true it
					// also suppresses the terminator for later children of the same element.
					semspv = "".equals(functionRealName)
							|| EBF_CATCH.equals(functionRealName);

				} else if ("CALLRULE".equals(expressao.getName())) {

					parseCallRule(expressao, baseIndent, false, true, !calculeta, output);

				} else
					gerarMensagemErro(root,
							ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);

				if (!semspv && !"CALLRULE".equals(expressao.getName()))
					output.append(a.a(""));

			}

		}

		appendNewLine(output);

	}

	/**
	 * Appends qtd newline characters. Zero or a negative count appends nothing.
	 */
	protected void appendNewLine(int qtd, StringBuilder output) {

		while (qtd-- > 0)
			output.append("\n");

	}

	/**
	 * Source of the localized header texts used in getFunction.
	 */
	protected Resources getResources() {
		return sys.getResources();
	}

  /**
   * Finds the first element under ACTION, in document order and of any tag, whose COMPONENTNAME
   * matches. It reports whether the last child of that element's parent is RULERETURN, and gives
   * false when nothing matches. Example: for siblings REFERENCE X, EXPRESSION, RULERETURN, the
   * result is true.
   */
  protected boolean isReturnLastReferenceElement(Element root, String referenceName) {

    Filter filter = getReferenceNameFilter(referenceName);
    Element regra;
    Iterator<Element> iterator = root.getChild("ACTION").getDescendants(filter);

    if(iterator.hasNext()) {

      regra = iterator.next();

      Element pai = regra.getParentElement();

      List<Element> children = pai.getChildren();

      Element elementoFilho = children.get(children.size()-1);

      return elementoFilho.getName().equals("RULERETURN");

    }

    return false;
  }
  
  /**
   * Accepts elements whose COMPONENTNAME equals referenceName exactly, with case and blanks
   * significant. Elements without the attribute and non-element nodes are rejected.
   */
  private Filter getReferenceNameFilter(final String referenceName) {

    return new Filter() {

      private static final long serialVersionUID = -1305757376895372238L;

      @Override
      public boolean matches(Object obj) {
        if (!(obj instanceof Element))
          return false;

        Element elemento = (Element) obj;

        return ((elemento != null) && referenceName.equals(elemento
            .getAttributeValue("COMPONENTNAME")));

      }

    };

  }

	protected abstract void parseCompose(Element root, List<String> input,
			String baseIndent, String indent, StringBuilder sqlEbf)
			throws Exception;

	/**
	 * Resolves a VARIABLE for SQL use. A name registered with an empty slot raises
	 * ERROR_RULE_INVALID_VARIABLE. The input mapping wins over the variable mapping. The value
	 * goes to sql when input is null and otherwise into input.
	 */
	private void parseVariableForSQL(Element root, List<String> input,
			StringBuilder sql, String baseIndent, boolean append,
			StringBuilder sqlEbf) throws Exception {

		String value2 = getVariable(root.getAttribute("NAME").getValue());

		if (value2 != null && value2.equals("")) {
			gerarMensagemErro(root,
					ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
		}

		String value3 = getInput(root.getAttribute("NAME").getValue());

		if (append)
			sqlEbf.append(a.a(""));

		// An unknown name leaves value3 null. StringBuilder.append then writes the text null, and
		// the list variant stores a null entry.
		if (value3 == null)
			value3 = value2;

		if (input == null)
			sql.append(value3);
		else
			input.add(value3);

	}

	/**
	 * Profile marker written inside a decision's condition text, just after the header opening. It
	 * is paired with parseProfileDecisionEnd.
	 */
	public void parseProfileDecisionStart(Element root, StringBuilder output)
			throws Exception {

		Attribute attr;

		if ((attr = root.getAttribute("COMPONENTNAME")) != null) {

			String description;

			if ((description = root.getAttributeValue("DESCRIPTION")) == null)
				description = "";
			else
				description = description.trim();

			String componentName = attr.getValue();

			output.append(a.a(""))
					.append(componentName)
					.append(a.a(""))
					.append(a.a(""))
					.append(Functions.stringToJava(description))
					.append(a.a(""));

		}

	}

	/**
	 * Writes a call to a named activity on WFRRuleActivities, optionally assigned to the variable
	 * named in RETURN. A missing or blank REALNAME skips the element entirely, including its
	 * description comment.
	 */
	public void parseActivity(Element root, String baseIndent,
			StringBuilder output) throws Exception {

		String name;

		if (!((name = root.getAttributeValue("REALNAME")) != null && name
				.trim().length() > 0))
			return;

		insertComment(output, root.getAttributeValue("DESCRIPTION"), baseIndent);

		output.append(baseIndent);

		if (root.getChild("RETURN") != null
				&& root.getChild("RETURN").getValue() != null
				&& !root.getChild("RETURN").getValue().equals("")) {

			String value2 = getVariable(root.getChild("RETURN").getValue());

			if (value2 != null && value2.equals("")) {
				gerarMensagemErro(root,
						ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
			}

			String value3 = getInput(root.getChild("RETURN").getValue());

			if (value3 == null)
				value3 = value2;

			output.append(value3)
					.append(a.a(""));
		}

		output.append(WFRRuleActivities.class.getSimpleName())
				.append(a.a("")).append(name)
				.append(a.a(""));

		output.append(a.a(""));

		Element params;
		List<Element> paramList;
		// Arguments are written only when PARAMS has children, with a separator between
		// consecutive arguments.
		if ((params = root.getChild("PARAMS")) != null
				&& (paramList = params.getChildren()) != null
				&& !paramList.isEmpty()) {

			output.append(a.a(""));

			Element p;
			for (Iterator<Element> param = paramList.iterator(); param
					.hasNext();) {
				p = param.next();

				if ("FUNCTION".equals(p.getName()))
					parseFunction(p, baseIndent, output, false);
				else if ("VARIABLE".equals(p.getName()))
					parseVariable(p, baseIndent, output);
				else if ("CONSTANT".equals(p.getName()))
					parseConstant(p, baseIndent, output);
				else if ("CALLRULE".equals(p.getName()))
					parseCallRule(p, "", true, false, false, output);
				else {
					gerarMensagemErro(root,
							ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
				}

				if (param.hasNext())
					output.append(a.a(""));
			}

		}

		output.append(a.a(""));

		appendNewLine(output);

	}

	/**
	 * query writes the call as an inline value with no newline, and a JS rule in that position is
	 * rejected. next writes the indent and the optional RETURN assignment. truth adds a terminator
	 * after a non-query call.
	 */
	private void parseCallRule(Element root, String baseIndent, boolean query,
			boolean truth, boolean next, StringBuilder output)
			throws Exception {

		insertComment(output, root.getAttributeValue("DESCRIPTION"), baseIndent);

		if (next)
			output.append(baseIndent);

		String name;
		if ((name = root.getAttributeValue("NAME")) == null
				|| name.equals("")) {
			gerarMensagemErro(root,
					ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
		}

		String ruleName = RulesFunctions.reduceVariable(name);
		
		// JS-managed rules take their own call form, named with the reduced rule name. The
		// Java-rule path further down writes the NAME attribute as given.
		if(sys.getJSManager().isJSRule(ruleName)) {

      if(query)
        gerarMensagemErro(root,
          ExceptionMessage.ERROR_RULE_ILLEGAL_FUNCTION_PARAMETER);

		  output
        .append(a.a(""))
        .append(ruleName)
        .append(a.a(""));
      
      output.append(a.a(""))
        .append(a.a(""));

      if(!parseRuleParams(root, output))
        output.append(a.a(""));
      
      output.append(a.a(""));
      
      appendNewLine(output);
      
		} else {

      if (next) {

        String returnName = root.getAttributeValue("RETURN");
        boolean ret = returnName != null && !returnName.equals("");

        if (ret) {

          String valor = getVariable(returnName);
          String valor2 = getInput(returnName);

          if (valor2 != null)
            valor = valor2;

          output.append(valor)
            .append(a.a(""));

        }

      }

      output.append(a.a(""));

      String paramsCount = root.getAttributeValue("PARAMSCOUNT");
      // When PARAMSCOUNT is present, it must equal the number of PARAMS children. For
      // PARAMSCOUNT="2" with three children, the exception reports name, 2 and 3. A non-numeric
      // value makes Integer.parseInt throw NumberFormatException.
      if ((paramsCount != null) && !paramsCount.equals("")) {

        int count = Integer.parseInt(paramsCount);
        int count2 = 0;

        Element params;
        List<Element> paramList;
        if ((params = root.getChild("PARAMS")) != null
          && (paramList = params.getChildren()) != null) {

          count2 = paramList.size();

        }

        if (count != count2) {

          throw new WFRRuleException(
            ExceptionMessage.ERROR_RULE_CALL_PARAMS_COUNT, name,
            new Object[] { name, count, count2 });
        }
      }

      output.append(a.a(""));

      output.append(a.a("")).append(name)
        .append(a.a("")).append(a.a("")).append(a.a(""));

      if (this.parseRuleParams(root, output))
        output.append(a.a(""));
      else
        output.append(a.a(""))
        .append(a.a(""));

      if (!query) {

        if (truth)
          output.append(a.a(""));

        appendNewLine(output);

      }
      
		}
	}

	/**
	 * Builds a generated method body starting at the given element and running through its later
	 * siblings.
	 */
	public String parseMethod(Element root, String baseIndent) throws Exception {

		StringBuilder buffer = new StringBuilder();
		List<Element> children;

		children = root.getParentElement().getChildren();
		int indexTag = 0;
		Element tag;
		// The loop body is empty and only counts up to the given element. For siblings A, B, C
		// with root B, indexTag ends at 1. If root is not found, indexTag equals the sibling count
		// and nothing is emitted.
		for (Iterator<Element> i = children.iterator(); i.hasNext()
				&& !(tag = i.next()).equals(root); indexTag++)
			;
		boolean lastIsReference = false;

		for (int index = indexTag; index < children.size(); index++) {
			Element e = children.get(index);

			String rulePart = e.getName();
			String componentName = e.getAttributeValue("COMPONENTNAME");

			// index > indexTag keeps the starting component from being treated as a reference to
			// itself. A later sibling that is a referenced component, or any REFERENCE tag,
			// becomes a call.
			boolean reference = (referenceMethods
					.containsKey(componentName) && index > indexTag)
					|| "REFERENCE".equals(rulePart);

			if (reference) {
				parseReference(e, baseIndent, buffer);

				// The body ends at a call to another generated method. A REFERENCE whose name is
				// not in the map does not end it, but it makes a directly following RULERETURN be
				// skipped.
				if (referenceMethods.containsKey(componentName))
					break;
				else
					lastIsReference = true;
			} else {

				boolean yes = rule.isDebugMode() && !"REMARK".equals(rulePart);
				boolean puff = rule.isProfileMode() && !"REMARK".equals(rulePart)
						&& !"RULERETURN".equals(rulePart) && !"DECISION".equals(rulePart)
						&& !"WHILE".equals(rulePart);

				if (yes)
					parseDebug(e, baseIndent, buffer);

				if (puff)
					parseProfileExpressionStart(e, baseIndent, buffer);

				if ("EXPRESSION".equals(rulePart))
					parseExpression(e, baseIndent, buffer);
				else if ("DECISION".equals(rulePart))
					parseDecision(e, baseIndent, buffer);
				else if ("WHILE".equals(rulePart))
					parseLoop(e, baseIndent, buffer);
				else if ("ACTIVITY".equals(rulePart))
					parseActivity(e, baseIndent, buffer);
				else if ("CALLRULE".equals(rulePart))
					parseCallRule(e, baseIndent, false, true, true, buffer);
				else if ("RULERETURN".equals(rulePart)) {
					if (!lastIsReference)
						parseReturn(e, baseIndent, buffer);
				} else if ("REMARK".equals(rulePart)) {
					parseRemark(e, baseIndent, buffer);
				} else {
					gerarMensagemErro(e, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
				}
				if (puff)
					parseProfileExpressionEnd(e, baseIndent, buffer);
				lastIsReference = false;
			}
		}

		return buffer.toString();
	}

	/**
	 * Replaces each backslash, double quote and line feed with its own fragment and copies every
	 * other character unchanged, carriage return and tab included.
	 */
	private String textToString(String s) {
		StringBuilder out = new StringBuilder();
		int pos = 0;
		int max = s.length();

		while (pos < max) {

			char character = s.charAt(pos);

			if (character == '\\') {
				out.append(a.a(""));
			} else if (character == '\"') {
				out.append(a.a(""));
			} else if (character == '\n') {
				out.append(a.a(""));
			} else {
				out.append(character);
			}

			pos++;
		}

		return out.toString();
	}

	/**
	 * Profile marker written before a statement. It carries the component name, the escaped
	 * description and the element's tag name, and is skipped when COMPONENTNAME is absent.
	 */
	public void parseProfileExpressionStart(Element root, String baseIndent,
			StringBuilder output) throws Exception {

		Attribute attr;

		if ((attr = root.getAttribute("COMPONENTNAME")) != null) {

			String description;

			if ((description = root.getAttributeValue("DESCRIPTION")) == null)
				description = "";
			else
				description = description.trim();

			String componentName = attr.getValue();

			appendNewLine(output);

			output.append(baseIndent)
					.append(a.a(""))
					.append(componentName)
					.append(a.a(""))
					.append(a.a(""))
					.append(Functions.stringToJava(description))
					.append(a.a("")).append(root.getName())
					.append(a.a(""));

			appendNewLine(output);

		}

	}

  protected abstract void parseSQLInsert(Element root, List<String> params,
      String baseIndent, StringBuilder output) throws Exception;

	/**
	 * Closes the loop-condition profile marker opened by parseProfileLoopStart, and only for
	 * elements with COMPONENTNAME.
	 */
	public void parseProfileLoopEnd(Element root, StringBuilder output)
			throws Exception {

		if (root.getAttribute("COMPONENTNAME") != null) {
			output.append(a.a(""));
		}

	}

	/**
	 * Same key normalization as putInput and getVariable, so registration and lookup agree.
	 */
	protected void putVariable(String name, String value) {
		variable.put(name.toUpperCase().trim(), value);
	}

	protected String getInput(String name) {

		return input.get(name.toUpperCase().trim());

	}

	/**
	 * Builds one list literal: an opening, each value passed through textToString and wrapped,
	 * separators only between items, and a closing. An empty list yields just the opening and the
	 * closing.
	 */
	private String getArray(List<Element> pack) {

		String out = a.a("");

		for (int c = 0; c < pack.size(); c++) {
			Element e = pack.get(c);

			if (c != 0)
				out += a.a("");

			out += a.a("") + textToString(e.getValue())
					+ a.a("");

		}

		out += a.a("");

		return out;
	}

	/**
	 * Finds the first element under ACTION whose COMPONENTNAME is methodName and compiles the body
	 * from there. With no match it returns an empty string, so the generated method has an empty
	 * body.
	 */
	public String parseMethod(Element root, String methodName, String baseIndent)
			throws Exception {

		String superRet = "";

		Filter filter = getReferenceNameFilter(methodName);
		Element regra;
		Iterator<Element> iterator = root.getChild("ACTION").getDescendants(filter);

		if (iterator.hasNext()) {

			regra = iterator.next();

			superRet = parseMethod(regra, baseIndent);

		}

		return superRet;

	}

	/**
	 * Opens the profile bracket around the ACTION body with two lines followed by a blank line.
	 */
	public void parseProfileFlowStart(String baseIndent, StringBuilder output)
			throws Exception {

		output.append(baseIndent)
				.append(a.a(""));

		appendNewLine(output);

		output.append(baseIndent)
				.append(a.a(""));

		appendNewLine(2, output);

	}

	/**
	 * Adds exactly one entry per call. A null root, meaning the XPath lookup found no definition,
	 * and a definition with no usable child both add a placeholder entry. A CONSTANT is taken
	 * before a VARIABLE, and a VARIABLE before a FUNCTION.
	 */
	private void parseDefine(Element root, List<String> sql, String baseIndent,
			StringBuilder sqlEbf) throws Exception {

		Element tag;

		if (root == null) {

			sql.add(a.a(""));

		} else {

			tag = root.getChild("CONSTANT");
			Element functionElement = root.getChild("FUNCTION");
			Element variableElement = root.getChild("VARIABLE");

			if (tag != null)
				this.parseConstantForPSQL(tag, sql);
			else if (variableElement != null) {
				this.parseVariableForPSQL(variableElement, sql, baseIndent);
			} else if (functionElement != null) {

				StringBuilder functionOut = new StringBuilder();
				this.parseFunctionForPSQL(functionElement, functionOut,
						baseIndent, sqlEbf);
				sql.add(functionOut.toString());
			} else {
				sql.add(a.a(""));
			}

		}

	}

	private void parseVariableForPSQL(Element root, List<String> sql, String baseIndent)
			throws Exception {

		String value2 = getVariable(root.getAttribute("NAME").getValue());

		if (value2 != null && value2.equals("")) {
			gerarMensagemErro(root,
					ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
		}

		String value3 = getInput(root.getAttribute("NAME").getValue());

		if (value3 == null)
			value3 = value2;

		sql.add(value3);

	}

	/**
	 * UPDATE, INSERT and DELETE are handed to the subclass, which fills the parameter list.
	 * setSQLParameters then writes that list, with more true when the grandparent element has more
	 * than one child. Any other TYPE raises ERROR_RULE_UNKNOWN_TYPE.
	 */
	private void parseSQL(Element root, String baseIndent, StringBuilder output)
			throws Exception {

		List<String> input = new ArrayList<String>();

		String type = root.getAttributeValue("TYPE");

    if ("UPDATE".equals(type)) {
      
      parseSQLUpdate(root, input, baseIndent, output);
      
      Element filho = (Element) root.getParent().getParent();
      setSQLParameters(input, (filho.getChildren().size()>1), output, baseIndent);
      
    } else if ("INSERT".equals(type)) {

      parseSQLInsert(root, input, baseIndent, output);
      
      Element filho = (Element) root.getParent().getParent();
      setSQLParameters(input, (filho.getChildren().size()>1), output, baseIndent);
      
		} else if ("DELETE".equals(type)) {
      parseSQLDelete(root, input, baseIndent, output);
			
      Element filho = (Element) root.getParent().getParent();
      setSQLParameters(input, (filho.getChildren().size()>1), output, baseIndent);
      
		} else
			gerarMensagemErro(root, ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);

	}

	/**
	 * Writes SQL-side rule-call arguments and returns true when PARAMS has at least one child.
	 * parseCallRuleForSQL uses a false result to write its argument-less closing.
	 */
	private boolean parseRuleSQLParams(Element root, StringBuilder sql,
			StringBuilder sqlEbf) throws Exception {

		Element params;
		List<Element> paramList;
		paramList = new ArrayList<Element>();
		if ((params = root.getChild("PARAMS")) != null) {

			if ((paramList = params.getChildren()) == null)
				paramList = new ArrayList<Element>();

			Element tag;
			for (Iterator<Element> elementos = paramList.iterator(); elementos
					.hasNext();) {
				if ((tag = elementos.next()) != null && tag.getName() != null) {
					String name = tag.getName();

					if ("VARIABLE".equals(name))
						parseVariableForSQL(tag, null, sql, "", false, sqlEbf);
					else if ("CONSTANT".equals(name))
						parseConstantForSQL(tag, null, sql, false, sqlEbf);
					else if ("FUNCTION".equals(name)) {
						parseFunctionForSQL(tag, sql, null, "", false, sqlEbf);
					} else if ("CALLRULE".equals(name)) {

						parseCallRuleForSQL(tag, sql, null, false, sqlEbf);
					} else {
						gerarMensagemErro(root,
								ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
					}

					if (elementos.hasNext()) {
						// The separator goes into sql once sql holds text. Otherwise it is written
						// into sqlEbf.
						if (sql != null && sql.length() > 0) {
							sql.append(a.a(""));
						} else
							sqlEbf.append(a.a(""));
					}

				}
			}

		}

		if (paramList != null && !paramList.isEmpty())
			return true;

		return false;

	}

  public void parseSQLElement(Element root, List<String> params,
      String baseIndent, String indent, StringBuilder output) throws Exception {
    
    this.parseSQLElement(root, params, baseIndent, indent, output, false);
    
  }

	protected abstract void parseSQLConstant(Element root, String baseIndent,
			String indent, StringBuilder output) throws Exception;

  /**
   * Appends the slot expression for a VARIABLE name. A name registered with an empty slot raises
   * ERROR_RULE_INVALID_VARIABLE, and a parameter of the same name takes priority over the
   * variable.
   */
  public void parseVariable(Element root, String baseIndent, StringBuilder output)
			throws Exception {

		String value2 = getVariable(root.getAttribute("NAME").getValue());

		if (value2 != null && value2.equals("")) {
			gerarMensagemErro(root,
					ExceptionMessage.ERROR_RULE_INVALID_VARIABLE);
		}

		String value3 = getInput(root.getAttribute("NAME").getValue());

		if (value3 == null)
			value3 = value2;

		output.append(value3);

	}

	/**
	 * Needs both IFTRUE and an ACTION inside it, and returns silently when either is missing. An
	 * ACTION with no children still gets the leading indent and tab.
	 */
	private void parseIfTrue(Element root, String baseIndent, StringBuilder output)
			throws Exception {

		Element acao;

		if ((acao = root.getChild("IFTRUE")) == null
				|| (acao = acao.getChild("ACTION")) == null)
			return;

		output.append(baseIndent);
		appendTab(output);

		parseAction(acao, baseIndent, output);

	}

	/**
	 * Writes a loop whose header holds the condition from the first child of CONDITION, with the
	 * body one level deeper. A missing CONDITION raises ERROR_RULE_LOOP_INVALID_DECISION. An empty
	 * CONDITION leaves the condition blank and raises no error.
	 */
	public void parseLoop(Element root, String baseIndent, StringBuilder output)
			throws Exception {

		insertComment(output, root.getAttributeValue("DESCRIPTION"), baseIndent);

		Element condicao;

		condicao = root.getChild("CONDITION");

    output.append(baseIndent)
      .append(a.a(""));

		if (rule.isProfileMode())
			parseProfileLoopStart(root, output);

		if (condicao != null) {
			List<Element> children;

			if (!(children = condicao.getChildren()).isEmpty()) {
				Element filho = children.get(0);

				if ("FUNCTION".equals(filho.getName()))
					parseFunction(filho, baseIndent, output, false);
				else if ("VARIABLE".equals(filho.getName())) {
					parseVariable(filho, baseIndent, output);
				} else if ("CONSTANT".equals(filho.getName())) {
					parseConstant(filho, baseIndent, output);
				} else if ("CALLRULE".equals(filho.getName())) {

					parseCallRule(filho, "", true, false, false, output);

				} else {
					gerarMensagemErro(root,
							ExceptionMessage.ERROR_RULE_INVALID_PARAMETER_TYPE);
				}
			}

		} else
			gerarMensagemErro(root,
					ExceptionMessage.ERROR_RULE_LOOP_INVALID_DECISION);

		output.append(a.a(""));

		if (rule.isProfileMode())
			parseProfileLoopEnd(root, output);

		output.append(a.a(""));

		appendNewLine(output);

    output.append(baseIndent);
    
    appendTab(output);
    
    output.append(a.a(""));
    
		appendNewLine(output);

		Element acao = root.getChild("ACTION");

		if (acao != null) {
			parseAction(acao, baseIndent + "  ", output);
		}

		// In debug mode, the loop's trace line is also written at the end of the body, after its
		// actions.
		if (rule.isDebugMode())
			parseDebug(root, baseIndent, output);

		output.append(baseIndent).append(a.a(""));

		appendNewLine(output);

	}

	/**
	 * Writes the else branch only when IFFALSE holds an ACTION with at least one child.
	 * parseIfTrue has no such child check.
	 */
	private void parseIfFalse(Element root, String baseIndent, StringBuilder output)
			throws Exception {

		Element acao;

		if ((acao = root.getChild("IFFALSE")) == null
				|| (acao = acao.getChild("ACTION")) == null
				|| acao.getChildren().size() <= 0)
			return;

		output.append(a.a(""));

		appendNewLine(output);

		parseAction(acao, baseIndent + "  ", output);

		appendNewLine(output);

		output.append(baseIndent)
				.append(a.a(""));

		appendNewLine(output);

	}

	/**
	 * Uses only the first matching child, in this order: CONSTANT, SQLCONSTANT, VARIABLE,
	 * FUNCTION, SQLFUNCTION, CALLRULE, then SQLFIELD, which is skipped when inFunction is set.
	 * CONSTANT, VARIABLE, FUNCTION and CALLRULE values become entries of input. SQLCONSTANT and
	 * SQLFIELD are written into sqlEbf. With no match, ERROR_RULE_PARAMETER_SQL_NOT_FOUND is
	 * raised.
	 */
	public void parseSQLElement(Element root, List<String> input,
			String baseIndent, String indent, StringBuilder sqlEbf,
			boolean inFunction) throws Exception {

		Element tag, func, var, value, func2, ruleCall, sqlField;
		tag = root.getChild("CONSTANT");
		func = root.getChild("FUNCTION");
		var = root.getChild("VARIABLE");
		value = root.getChild("SQLCONSTANT");
		func2 = root.getChild("SQLFUNCTION");
		sqlField = root.getChild("SQLFIELD");
		ruleCall = root.getChild("CALLRULE");

		if (tag != null)
			parseConstantForSQL(tag, input, null, true, sqlEbf);
		else if (value != null)
			parseSQLConstant(value, baseIndent, indent, sqlEbf);
		else if (var != null)
			parseVariableForSQL(var, input, null, baseIndent, true, sqlEbf);
		else if (func != null) {

			StringBuilder functionOut = new StringBuilder();

			parseFunctionForSQL(func, functionOut, input, baseIndent, true,
					sqlEbf);
			input.add(functionOut.toString());
		} else if (func2 != null)
			parseSQLFunction(func2, input, baseIndent, indent, sqlEbf);
		else if (ruleCall != null)
			parseCallRuleForSQL(ruleCall, null, input, true, sqlEbf);
		else if (!inFunction && sqlField != null)
			parseSQLField(sqlField, sqlEbf);
		else {
			gerarMensagemErro(root,
					ExceptionMessage.ERROR_RULE_PARAMETER_SQL_NOT_FOUND);
		}
		return;
	}

	/**
	 * Copies the field's NAME into the statement as it stands, with no escaping. A missing NAME
	 * appends the text null.
	 */
	public void parseSQLField(Element root, StringBuilder sqlEbf) {

		String name = root.getAttributeValue("NAME");
		sqlEbf.append(name);

	}

	/**
	 * Writes a CONSTANT as a Java literal chosen by its reduced TYPE. The SQL types delegate to
	 * parseSQL when an SQL child exists, otherwise to parsePSQL for the other child, and write
	 * nothing when neither exists.
	 */
	public void parseConstant(Element root, String baseIndent, StringBuilder output)
			throws Exception {

		if (Boolean.valueOf(root.getAttributeValue("NULL"))) {

			output.append(a.a(""));

		} else {

			String tipo = root.getAttributeValue("TYPE");
			String valor = root.getValue();

			tipo = RulesFunctions.reduceVariable(tipo, true);

			if ("INTEIRO".equals(tipo)) {

				output.append(a.a(""))
						.append(valor)
						.append(a.a(""));

			} else if ("FRACIONADO".equals(tipo) || "NUMERO".equals(tipo)) {

				valor = valor.replaceAll(a.a(""), a.a(""));

				output.append(a.a(""))
						.append(valor)
						.append(a.a(""));

			} else if ("DATA".equals(tipo)) {

				output.append(a.a(""))
						.append(valor)
						.append(a.a(""));

			} else if ("HORA".equals(tipo)) {

				output.append(a.a(""))
						.append(a.a(""))
						.append(valor)
						.append(a.a(""));

			} else if ("LOGICO".equals(tipo)) {

				if (Functions.stringToBoolean(valor))
					output.append(a.a(""));
				else
					output.append(a.a(""));

			} else if ("LETRAS".equals(tipo) || "CAMPO".equals(tipo)
					|| "COMPONENTE".equals(tipo) || "".equals(tipo)
					|| "FORMULARIO".equals(tipo) || "".equals(tipo)) {

				output.append(a.a("")).append(textToString(valor))
						.append(a.a(""));
			} else if ("SQL".equals(tipo) || "SQL_ATUALIZACAO".equals(tipo)
					|| "SQL_CONSULTA".equals(tipo)) {

				Element child = root.getChild("SQL"), child2 = root.getChild("");

				if (child != null)
					parseSQL(child, baseIndent, output);
				else if (child2 != null)
					parsePSQL(child2, baseIndent, output);

			} else {
				gerarMensagemErro(root,
						ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE);
			}

		}

	}

	/**
	 * Closes the marker from parseProfileExpressionStart, followed by a blank line, only for
	 * elements with COMPONENTNAME.
	 */
	public void parseProfileExpressionEnd(Element root, String baseIndent,
			StringBuilder output) throws Exception {

		// Para ver se o atributo COMPONENTNAME esta presente
		if (root.getAttribute("COMPONENTNAME") != null) {

			appendNewLine(output);

			output.append(baseIndent)
					.append(a.a(""));

			appendNewLine(2, output);

		}

	}

	/**
	 * Writes the parameter count and then each parameter on its own line, indented two spaces past
	 * baseIndent. Two parameters give the count 2 followed by two lines. A null or empty list
	 * writes a closing instead, plus one extra fragment when more is false.
	 */
	private void setSQLParameters(List<String> params, boolean more, StringBuilder output,
			String baseIndent) {

		if (params == null || params.isEmpty()) {

			output.append(a.a(""));
			
      if(!more)
        output.append(a.a(""));
      
			return;
			
		}

		output.append(a.a("")).append(params.size());

		for (String p : params) {

			output.append(a.a(""))
          .append("\n")
          .append(baseIndent+"  ").append(p);

		}

	}

	/**
	 * String counterpart of appendNewLine(int, StringBuilder). newLine(3) returns three newline
	 * characters.
	 */
	protected String newLine(int qtd) {

		String superOut = "";

		while (qtd-- > 0)
			superOut += "\n";

		return superOut;

	}

	/**
	 * Writes a SQLFUNCTION into sqlEbf with its operator from getSqlFunctionOp. A function-style
	 * operator is written first and separated by a fixed fragment between operands. Otherwise the
	 * operator itself is placed between operands. A PARAMS element with no children writes nothing
	 * at all.
	 */
	public void parseSQLFunction(Element func2, List<String> input,
			String baseIndent, String indent, StringBuilder sqlEbf)
			throws Exception {

		String caracter = func2.getAttributeValue("REALNAME");

		Element params;
		List<Element> paramList;

		// Aqui fica a recursividade!
		if ((paramList = (params = func2.getChild("PARAMS")).getChildren()) != null
				&& !paramList.isEmpty()) {

			RuleOperator operator;

			operator = this.getSqlFunctionOp(func2, caracter);

			if (operator.isFunction())
				sqlEbf.append(operator);

			sqlEbf.append(a.a(""));

			// Para cada parametro vamos avaliar chamando a funcao novamente!
			Element tag;
			for (Iterator<Element> elementos = paramList.iterator(); elementos
					.hasNext();) {
				if ((tag = elementos.next()) != null && tag.getName() != null) {

					String name = tag.getName();
					if ("VARIABLE".equals(name))
						parseVariableForSQL(tag, input, null, baseIndent, true, sqlEbf);
					else if ("CONSTANT".equals(name))
						parseConstantForSQL(tag, input, null, true, sqlEbf);
					else if ("FUNCTION".equals(name)) {

						StringBuilder functionOut = new StringBuilder();
						this.parseFunctionForSQL(tag, functionOut, input,
								baseIndent, true, sqlEbf);
						input.add(functionOut.toString());

					} else if ("SQLFUNCTION".equals(name))
						parseSQLFunction(tag, input, baseIndent, indent, sqlEbf);
					else if ("SQLFIELD".equals(name))
						parseSQLField(tag, sqlEbf);
					else if ("SQLCONSTANT".equals(name))
						parseSQLConstant(tag, baseIndent, indent, sqlEbf);
					else if ("CALLRULE".equals(name))

						parseCallRule(tag, "", true, false, false, sqlEbf);
					else {
						gerarMensagemErro(func2,
								ExceptionMessage.ERROR_RULE_PARAMETER_SQL_NOT_FOUND);
					}

					if (elementos.hasNext())
						if (operator.isFunction())
							sqlEbf.append(a.a(""));
						else
							sqlEbf.append(a.a(""))
									.append(operator).append(a.a(""));

				}
			}

			sqlEbf.append(a.a(""));

		}

	}

	/**
	 * Like parsePSQLForSQL, but writes straight into output and formats the parameter list through
	 * setSQLParameters.
	 */
	private void parsePSQL(Element element, String baseIndent, StringBuilder output) throws Exception {

		Element e;
		List<String> input = new ArrayList<String>();

		if ((e = element.getChild("COMMAND")) != null) {

			String command2 = e.getValue().replaceAll("\n", a.a("")).trim();
			List<String> listParams = WFRData.getParams(command2);

			List<String> tmpList = new ArrayList<String>(listParams);

			Collections.sort(tmpList);
			Collections.reverse(tmpList);

			for (String pValue : tmpList)
				command2 = command2.replaceAll(":" + pValue, a.a(""));

			for (String pName : listParams) {
				e = (Element) XPath.newInstance(a.a("")
						+ pName
						+ a.a("")).selectSingleNode(element);
				parseDefine(e, input, baseIndent, output);
			}

			output.append(a.a(""))
					.append(textToString(command2)).append(a.a(""));

			Element filho = (Element) element.getParent().getParent();
      setSQLParameters(input, (filho.getChildren().size()>1), output, baseIndent);
      
		}
	}

	/**
	 * Writes the arguments of a rule call through the Java-side parsers, with empty indent and a
	 * separator between arguments. It returns true when PARAMS has at least one child, and
	 * parseCallRule writes an argument-less closing when it returns false.
	 */
	private boolean parseRuleParams(Element root, StringBuilder output)
			throws Exception {

		Element params;
		List<Element> paramList;
		paramList = new ArrayList<Element>();
		if ((params = root.getChild("PARAMS")) != null) {

			if ((paramList = params.getChildren()) == null)
				paramList = new ArrayList<Element>();

			Element tag;
			for (Iterator<Element> elementos = paramList.iterator(); elementos
					.hasNext();) {
				if ((tag = elementos.next()) != null && tag.getName() != null) {
					String name = tag.getName();

					if ("VARIABLE".equals(name))
						parseVariable(tag, "", output);
					else if ("CONSTANT".equals(name))
						parseConstant(tag, "", output);
					else if ("FUNCTION".equals(name)) {
						parseFunction(tag, "", output, false);
					} else if ("CALLRULE".equals(name)) {
						parseCallRule(tag, "", true, false, false, output);
					} else {
						gerarMensagemErro(root,
								ExceptionMessage.ERROR_RULE_PARAMETER_NOT_FOUND);
					}

					if (elementos.hasNext())
						output.append(a.a(""));
				}
			}

		}

		if (paramList != null && !paramList.isEmpty())
			return true;

		return false;

	}

}
