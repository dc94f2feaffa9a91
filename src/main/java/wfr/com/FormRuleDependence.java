package wfr.com;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;

public class FormRuleDependence {

	private WFRSystem system;

	private List<WFRForm> forms = new ArrayList<WFRForm>();

	private List<String> rules = new ArrayList<String>();

	private DBConnection con;

	private static Logger logger = Logger.getLogger(FormRuleDependence.class);

	private static final Pattern patternSQL = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);

	public FormRuleDependence(WFRSystem system, DBConnection con) {
		this.system = system;
		this.con = con;
	}

	public List<String> extract(WFRForm form) throws Exception {
		addForm(form);

		List<String> rulesList = new ArrayList<String>(rules);

		// Limpo as listas
		rules.clear();
		forms.clear();

		return rulesList;
	}

	/**
	 * Seleciona todos os nomes de regras de uma SQL e os retorna.
	 */
	private List<String> getRulesNameFromSQL(String sql) {
		Matcher matcherSQL = patternSQL.matcher(sql);
		ArrayList<String> names = new ArrayList<String>();
		while (matcherSQL.find()) {
			String rule = matcherSQL.group(2);
			names.add(rule);
		}
		names.trimToSize();
		return names;
	}

	/**
	 * Adiciona a lista de dependencias de forma uma lista de nomes de regras com base na dependencia da informada.
	 * 
	 * @param form
	 * @throws Exception
	 */
	private void addForm(WFRForm form) throws Exception {
		if (form != null && !Functions.listFindObject(forms, form, a.a(""))
				&& !Functions.listFindObject(forms, form, true, true, true, new String[] { a.a("") })) {
			forms.add(form);
			extractRulesFromForm(form);
			expandDependentForms(form);
		}
	}

	private void addForm(String nrForm) throws Exception {
		if (nrForm != null && nrForm.length() > 0) {
			try {
				WFRForm form = this.system.getForm(nrForm, this.con);
				this.addForm(form);
			} catch (Exception e) {
				logger.error(e);
			}
		}
	}

	/**
	 * Seleciona todas as regras presentes em um componente e adiciona os nomes das mesmas nas dependencias.
	 */
	private void generateRuleDependenceList(ComponentInterface component) throws Exception {
		for (Object key : component.getAllActions().keySet()) {
			for (WFRAction action : component.getActions((String) key)) {
				if (action.getType() == ActionType.EXECUTE_RULE) {
					addRule(action.getParam(a.a("")));
				}
			}
		}
	}

	/**
	 * Seleciona todas as dependencias de um formulario e o adiciona na lista de dependencias.
	 * 
	 * @param form
	 * @throws Exception
	 */
	private void extractRulesFromForm(WFRForm form) throws Exception {
		getDependencesFromSQL(form.getSQL());

		for (String value : form.getDefaultValues().values()) {
			getRulesNameFromDefaultValue(value);
		}

		List<WFRComponent> components = form.getAllComponents();

		// Verifica se o formulario tem alguma ação que depende de uma regra
		generateRuleDependenceList(form);

		for (WFRComponent component : components) {
			getDependencesFromSQL(component.getProperty(ComponentProperty.SQL));
			getDependencesFromCondicionalColor(component.getProperty(ComponentProperty.COR_CONDICIONAL));

			// Gera a lista de dependencias de regras em um componente
			generateRuleDependenceList(component);
		}
	}

	private void getDependencesFromCondicionalColor(String corCondicional) throws Exception {
		if (corCondicional != null && corCondicional.trim().length() > 0) {
			String[] lines = corCondicional.split("\n");
			for (String line : lines) {
				if (line.startsWith(a.a(""))) {
					String ruleName = line.substring(13, line.indexOf(a.a("")));

					this.addRule(ruleName);
				}
			}
		}
	}

	/**
	 * Seleciona todas as dependencias de uma SQL de formulario ou componente.
	 */
	private void getDependencesFromSQL(String sql) throws Exception {
		if (sql != null && sql.trim().length() > 0) {

			for (String ruleName : this.getRulesNameFromSQL(sql)) {

				this.addRule(ruleName);
			}
		}
	}

	/**
	 * Seleciona todas as dependencias de uma DefaultValue de formulario.
	 */
	private void getRulesNameFromDefaultValue(String expressao) throws Exception {
		if (expressao != null && expressao.trim().length() > 0) {
			expressao = expressao.trim();

			if (expressao.toUpperCase().startsWith(a.a(""))) {
				String nomeRegra = expressao.substring(14, expressao.length() - 2);
				addRule(nomeRegra);
			}

			if (expressao.toUpperCase().startsWith(a.a(""))) {
				String sql = expressao.substring(expressao.indexOf(a.a("")) + 1, expressao.length() - 2);

				getDependencesFromSQL(sql);
			}
		}
	}

	/**
	 * Seleciona todos os formularios de um componente e as adiciona de forma recursiva na lista de dependencias.
	 * 
	 * @param form
	 * @throws Exception
	 */
	private void expandDependentForms(WFRForm form) throws Exception {
		if (form != null) {
			for (WFRComponent comp : form.getAllComponents()) {
				if (comp.hasFormReference()) {
					this.addForm(comp.getProperty(ComponentProperty.CODIGO_FORM));
					this.addForm(comp.getProperty(ComponentProperty.FORMULARIO_DO_SERIAL));
				}
			}
		}
	}

	/**
	 * Adiciona uma regra na lista de dependencia.
	 */
	private void addRule(String regra) throws Exception {
		if (!rules.contains(regra)) {
			try {
				Element rootElement = getRuleRootElement(regra);
				if (rootElement != null) {
					this.rules.add(regra);
					this.processRule(rootElement);
				}
			} catch (Exception e) {
				logger.error("SYSTEM", system.getCode(), a.a("") + regra + a.a(""), e);
			}
		}
	}

	/**
	 * Processa um elemento de regra verificando nele as dependencias.
	 */
	private void processRule(Element rule) throws Exception {
		for (Element elem : (List<Element>) rule.getChildren()) {
			if ("CALLRULE".equalsIgnoreCase(elem.getName())) {
				addRule(elem.getAttributeValue("NAME"));

			} else if ("FUNCTION".equalsIgnoreCase(elem.getName())
					&& a.a("").equalsIgnoreCase(elem.getAttributeValue("REALNAME"))) {
				Element paramsElement = elem.getChild("PARAMS");
				List<?> params = paramsElement.getChildren();
				if (params != null && params.size() > 1) {
					Element param2 = (Element) params.get(1);
					if (param2 != null && "CONSTANT".equalsIgnoreCase(param2.getName())) {
						String parametro2 = param2.getTextTrim();
						if (parametro2 != null && parametro2.length() > 0) {
							addRule(parametro2);
						}
					}
				}
			} else if ("CONSTANT".equalsIgnoreCase(elem.getName())
					&& "".equalsIgnoreCase(elem.getAttributeValue("TYPE")) && (elem.getValue() != null)) {
				addRule(elem.getValue());
			} else if ("CONSTANT".equalsIgnoreCase(elem.getName())
					&& a.a("").equalsIgnoreCase(elem.getAttributeValue("TYPE")) && (elem.getValue() != null)) {
				addForm(elem.getValue());
			}
			this.processRule(elem);
		}
	}

	/**
	 * Retorna o elemento raiz de uma regra através de seu nome.
	 */
	private Element getRuleRootElement(String nomeRegra) throws Exception {
		ResultSet rs = null;
		try {
			rs = con.getResultSetParameterized(a.a(""), nomeRegra);
			if (rs.next()) {

				String regra = null;
				int tipo = rs.getMetaData().getColumnType(1);
				switch (tipo) {
				case Types.LONGVARBINARY:
				case Types.VARBINARY:
				case Types.BLOB:
				case Types.BINARY:

					byte[] binaryInfo = rs.getBytes(1);
					if (Functions.isGZipCompressed(binaryInfo)) {
						regra = Functions.uncompressing(binaryInfo);
					} else {
						regra = new String(rs.getBytes(1), Settings.CHARSET);
					}
					break;
				default:
					regra = rs.getString(1);
				}
				if (regra != null && regra.trim().length() > 0) {
					Document doc = Functions.parseXMLString(regra.trim(), null, false);
					return doc.getRootElement();
				}
			}
		} finally {
			DBConnection.close(rs);
		}
		return null;
	}
}
