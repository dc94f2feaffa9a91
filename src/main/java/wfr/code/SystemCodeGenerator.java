/*
 * Generates a whole system's code from its repository data. It writes the properties, data types,
 * data dictionary, actions, menu and translations, then collects every form, business rule and
 * report the system depends on, generates each form and compiles or packages each rule.
 * Dependencies are gathered transitively: addForm pulls rules and reports out of a form's SQL,
 * default values, conditional colours and component actions and follows forms referenced by
 * components, while addRule loads a rule's stored XML and walks it for further rules, forms and
 * reports. The rules, forms and reports lists are shared accumulators that reject duplicates, and
 * the reports list is what createTmpReportsFiles later writes out when createJarFile or
 * createWarFile packages the folders. Those packaging methods open one zip stream with a manifest
 * on their first folder and append every later folder to it.
 */
package wfr.code;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.a;

import wfr.com.ActionType;
import wfr.com.ComponentInterface;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFREFile;
import wfr.com.WFRField;
import wfr.com.WFRForm;
import wfr.com.WFRImage;
import wfr.com.WFRMenu;
import wfr.com.WFRMenuItem;
import wfr.com.WFRMenuReport;
import wfr.com.WFRMenuSeparator;
import wfr.com.WFRSystem;
import wfr.com.WebrunProperties;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.rules.DotNetFlowMethodsManager;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRLoader;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class SystemCodeGenerator extends CodeGenerator 
{
	/**
	 * Chosen once per platform and used only to build the web service file name that both
	 * packaging methods add when that file exists.
	 */
	private static String WEBSERVICE_EXTENSION = Functions.isDotNetPlatform() ? a.a("") : "";
	/**
	 * addJarEntry skips any file whose absolute path starts with one of these entries, so filling
	 * this list before a folder scan filters that scan; createWarFile clears it so that later
	 * folders are not filtered.
	 */
	private ArrayList<File> jarIgnoredPaths = new ArrayList<File>();

	private WFRSystem sys;
	/**
	 * Rule names in discovery order; generate compiles them in this order, and a name is added
	 * only after its XML root was loaded.
	 */
	private List<String> rules;
	/**
	 * Kept in step with forms: each entry is the reduced description of the form added at the same
	 * position, and nextCollisionForm scans it to number renamed duplicates.
	 */
	private List<String> formClassNames;
	private List<WFRForm> forms = new ArrayList<WFRForm>();
	private static String OUTPUT_CODEPAGE_ENCODING = Functions.isDotNetPlatform() ? a.a("") : "";
	/**
	 * Report codes kept as strings; addReport resolves non-numeric names to a code first, because
	 * createTmpReportsFiles parses each entry with Integer.parseInt.
	 */
	private List<String> reports;
			
	/**
	 * Matched case-insensitively; getRulesNameFromSQL treats capture group 2 of every match as a
	 * rule name.
	 */
	private static final Pattern patternSQL = Pattern.compile(a.a(""),Pattern.CASE_INSENSITIVE);

	/**
	 * The three lists are created before create runs, and the inherited template and clean-path
	 * fields are set first, because create receives a fresh database connection that every later
	 * query in this class uses.
	 */
	public SystemCodeGenerator(WFRSystem sys) throws Exception
	{
		rules = new ArrayList<String>();
		reports = new ArrayList<String>();
		formClassNames = new ArrayList<String>();
		this.sys = sys;
		fileTemplate = "";
		cleanPath = true;
		create(sys.getNewDBConnection(), a.a("")+sys.getCode().toLowerCase(), sys.getRealCode().toUpperCase()+a.a(""));
	}
		
	/**
	 * The name is recorded before processRule runs, so a rule that reaches itself through its own
	 * XML stops at the contains check instead of recursing forever. A rule whose XML is missing or
	 * blank is not recorded and is queried again if referenced later. Exceptions are logged and
	 * swallowed, so one broken rule does not stop generation, but a rule that fails inside
	 * processRule stays in the list.
	 */
	private void addRule(String ruleName) throws Exception
	{
		if (!rules.contains(ruleName))
		{
			try 
			{
				Element element = getRuleRootElement(ruleName);
				if (element != null)
				{
					rules.add(ruleName);
					processRule(element);
				}				
			}
			catch (Exception e) 
			{
				logger.error("",sys.getCode(),a.a("")+ruleName+a.a(""),e);
			}
		}
	}
	
	/**
	 * Reads the first column of the first row only. Returns null when there is no row or the text
	 * is blank, and closes the result set in finally even when parsing throws.
	 */
	private Element getRuleRootElement(String ruleName) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = db.getResultSetParameterized(a.a(""), ruleName);
			if (!rs.next())
			{
				return null;
			}
			
			String content = null;
			// Binary columns may hold gzip-compressed or plain bytes, so the bytes are inspected
			// before being decoded; any other column type is read as a string.
			switch (rs.getMetaData().getColumnType(1))
			{
				case Types.LONGVARBINARY:
				case Types.VARBINARY:
				case Types.BINARY:
				case Types.BLOB:
				{
					byte[] data = rs.getBytes(1);
					if (Functions.isGZipCompressed(data))
					{
						content = Functions.uncompressing(data);
					}
					else
					{
						content = new String(data, Settings.CHARSET);
					}
					break;
				}
				default:
					content = rs.getString(1);
					break;
			}
			
			if (content == null || content.trim().length() <= 0)
			{
				return null;
			}
			
			SAXBuilder builder = new SAXBuilder();
			// External general and parameter entities and external DTD loading are switched off,
			// so building the document from the stored text reads no outside resources.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = builder.build(new StringReader(content.trim()));
			return doc.getRootElement();
		}
		finally
		{
			DBConnection.close(rs);
		}
	}
	
	// Walks the rule XML recursively collecting referenced rules, forms and reports
	private void processRule(Element element) throws Exception
	{
		// Only the first matching branch handles a child, but every child is still descended into
		// at the end of the loop.
		Iterator<?> iterator = element.getChildren().iterator();
		while (iterator.hasNext())
		{
			Element child = (Element) iterator.next();
			if ("".equalsIgnoreCase(child.getName()))
			{
				addRule(child.getAttributeValue(""));
			}
			else if ("".equalsIgnoreCase(child.getName()) && a.a("").equalsIgnoreCase(child.getAttributeValue("")))
			{
				Element params = child.getChild("");
				List<?> values = params.getChildren();
				// The rule name is taken from the second parameter, so at least two parameter
				// children are required; the value element's name is also checked before its
				// trimmed text is used.
				if (values != null && values.size() > 1)
				{
					Element value = (Element) values.get(1);
					if (value != null && "".equalsIgnoreCase(value.getName()))
					{
						String ruleName = value.getTextTrim();
						if (ruleName != null && ruleName.length() > 0)
						{
							addRule(ruleName);
						}
					}
				}
			}
			else if ("".equalsIgnoreCase(child.getName()) && "".equalsIgnoreCase(child.getAttributeValue("")) && child.getValue() != null)
			{
				// Here the element's whole text value is the referenced name, with no parameter
				// lookup.
				addRule(child.getValue());
			}
			else if ("".equalsIgnoreCase(child.getName()) && a.a("").equalsIgnoreCase(child.getAttributeValue("")) && child.getValue() != null)
			{
				addForm(child.getValue());
			}
			else if ("".equalsIgnoreCase(child.getName()) && child.getAttributeValue("") != null && child.getAttributeValue("").contains(a.a("")))
			{
				// This branch matches when the attribute merely contains the marker, and the
				// report name comes from the first parameter rather than the second.
				Element params = child.getChild("");
				List<?> values = params.getChildren();
				if (values != null && values.size() > 0)
				{
					Element value = (Element) values.get(0);
					if (value != null && "".equalsIgnoreCase(value.getName()))
					{
						String reportName = value.getTextTrim();
						if (reportName != null && reportName.length() > 0)
						{
							addReport(reportName);
						}
					}
				}
			}
			// Recursing into every child, whatever branch matched, lets references nested at any
			// depth inside a rule's XML be found.
			processRule(child);
		}
	}
	
	/**
	 * Walks every action list of the component by name and dispatches on the action type:
	 * execute-rule actions add a rule, open-window actions add a form and open-report actions add
	 * a report, each from a named parameter.
	 */
	private void generateRuleDependenceList(ComponentInterface comp) throws Exception
	{
		for (String name : comp.getAllActions().keySet())
		{
			List<WFRAction> actions = comp.getActions(name);
			for (WFRAction act : actions)
			{
				if (act.getType() == ActionType.EXECUTE_RULE)
					addRule(act.getParam(a.a("")));
				if (act.getType() == ActionType.OPEN_WINDOW)
					addForm(act.getParam(a.a("")));
				if (act.getType() == ActionType.OPEN_REPORT)
					addReport(act.getParam(a.a("")));
			}
		}
	}
	
	/**
	 * Both properties hold newline-separated rule names; nothing is added when the system
	 * component or the property is absent.
	 */
	private void addWebAndExternalFlows() throws Exception
	{
		WFRComponent sysComp = createSystemComponent();
		WebrunProperties props;
		Object flows;
		String values;
		if (sysComp != null)
		{
			props = sysComp.getComponentProperties();
			
			if ((flows = props.get(ComponentProperty.FLUXOS_WEB.getDescription())) != null)
			{
				values = flows.toString();
				List<String> list = Functions.stringToList(values,"\n");
				for (String rule : list)
				{
					if (!rules.contains(rule))
					{
						addRule(rule);
					}
				}				
			}
			if ((flows = props.get(ComponentProperty.FLUXOS_EXTERNOS.getDescription())) != null)
			{
				values = flows.toString();
				List<String> list = Functions.stringToList(values,"\n");
				for (String rule : list)
				{
					if (!rules.contains(rule))
					{
						addRule(rule);
					}
				}				
			}
		}
	}
	
	/**
	 * Runs only when the table exists, and only the first row's first column is used, so at most
	 * one task rule is added.
	 */
	private void addTaskRules() throws Exception
	{
		ResultSet rs = null;
		if (Functions.tableExists(a.a(""), db))
		{
			try 
			{
				rs = db.getResultSet(a.a(""));
				if (rs.next())
				{
					String taskRule = rs.getString(1);
					if (!rules.contains(taskRule))
					{
						addRule(taskRule);
					}
				}
			} 
			finally
			{
				DBConnection.close(rs);
			}			
		}
	}
	
	/**
	 * Returns the first own component of type 'S' from the forms the query lists for the real
	 * system code, or null when none has one; the early return still closes the result set through
	 * finally.
	 */
	private WFRComponent createSystemComponent() throws Exception
	{
		WFRComponent comp = null;
		
		ResultSet rs = null;
		try 
		{
			rs = db.getResultSetParameterized(a.a(""),sys.getRealCode());
			while (rs.next())
			{
				WFRForm form = sys.getForm(rs.getString(1), db);
				List<WFRComponent> components = form.getOwnComponents();
				for (int i=0;i<components.size();i++)
				{
					if (components.get(i).getType() == 'S')
					{
						comp = components.get(i);
						return comp;
					}
				}
			}
		}
		finally
		{
			DBConnection.close(rs);
		}
		
		return comp;
	}
	
	/**
	 * The form's SQL, its report code when above zero (added as its numeric string, e.g. 7 becomes
	 * "7"), each default value and the form's own actions are scanned first, then each component's
	 * SQL, conditional colour and actions.
	 */
	private void extractRulesFromForm(WFRForm form) throws Exception
	{
		getDependencesFromSQL(form.getSQL());
		if (form.getReportCode() > 0)
		{
			addReport(String.valueOf(form.getReportCode()));
		}

		for (String value : form.getDefaultValues().values())
		{
			getRulesNameFromDefaultValue(value);
		}
		
		List<WFRComponent> comps = form.getAllComponents();
		generateRuleDependenceList(form);
		for (WFRComponent comp : comps)
		{
			getDependencesFromSQL(comp.getProperty(ComponentProperty.SQL));
			getDependencesFromCondicionalColor(comp.getProperty(ComponentProperty.COR_CONDICIONAL));
			generateRuleDependenceList(comp);
		}
	}
	
	/**
	 * Each component that references a form contributes two properties; addForm(String) ignores
	 * null or blank values, so either may be unset.
	 */
	private void expandDependentForms(WFRForm form) throws Exception
	{
		if (form != null)
		{
			List<WFRComponent> comps = form.getAllComponents();
			for (WFRComponent comp : comps)
			{
				if (comp.hasFormReference())
				{
					addForm(comp.getProperty(ComponentProperty.CODIGO_FORM));
					addForm(comp.getProperty(ComponentProperty.FORMULARIO_DO_SERIAL));
				}
			}
		}
	}
	
	/**
	 * Returns true only when the form was newly added. The first search finds the same form
	 * already listed and returns false; the second, with different matching options, finds a
	 * different form that would clash, so the description gets a sequence number and the call
	 * retries until no clash remains. Adding a form scans it for rules and reports and then
	 * follows its referenced forms, so the whole reachable set is collected recursively.
	 */
	private boolean addForm(WFRForm form) throws Exception
	{
		if (form != null)
		{
			if (!Functions.listFindObject(forms, form, a.a("")))
			{
				if (Functions.listFindObject(forms, form,true,true,true, new String[]{a.a("")}))
				{
					String name = Functions.reduceVariable(form.getDescription())+a.a("");
					int sequence = nextCollisionForm(name);

					form.setDescription(form.getDescription() + a.a("") + sequence + a.a(""));
					return addForm(form);
				}
				else
				{
					forms.add(form);
					formClassNames.add(Functions.reduceVariable(form.getDescription()));
					extractRulesFromForm(form);
					expandDependentForms(form);
					return true;
				}
			}
		}		
		return false;
	}
	
	/**
	 * Resolves the name through the system; lookup failures are logged and reported as false
	 * rather than thrown.
	 */
	private boolean addForm(String name) throws Exception
	{
		if (name != null && name.length() > 0)
		{
			try
			{
				WFRForm form = sys.getForm(name, db);
				return addForm(form);
			}
			catch(Exception e) 
			{
				logger.error(e);
			}
		}		
		return false;
	}
	
	/**
	 * Numeric names are used as codes directly; other names are looked up and replaced by a column
	 * of the first row, and no row or any query error returns false. For example "12" is added and
	 * returns true, while a second "12" returns false.
	 */
	private boolean addReport(String name) throws Exception
	{
		if (name != null && name.length() > 0)
		{
			if (!Functions.isNumeric(name))
			{
				ResultSet rs = null;
				try 
				{
					rs = db.getResultSetParameterized(a.a(""), name);
					if (rs.next())
					{
						name = rs.getString(a.a(""));
					}
					else
					{
						return false;
					}
				}
				catch (Exception e) 
				{
					return false;
				}
				finally
				{
					DBConnection.close(rs);				
				}
			}
			
			if (!reports.contains(name))
			{
				reports.add(name);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Both prefix tests run on the trimmed, upper-cased value, so one value can yield a rule and
	 * SQL. The rule name is the text from index 14 up to two characters before the end, so a
	 * 20-character value gives characters 14 to 17.
	 */
	private void getRulesNameFromDefaultValue(String temp) throws Exception
	{
		if (temp != null && temp.trim().length() > 0)
		{
			temp = temp.trim();
			
			if (temp.toUpperCase().startsWith(a.a("")))
			{
				String ruleName = temp.substring(14, temp.length()-2);
				addRule(ruleName);
			}
			if (temp.toUpperCase().startsWith(a.a("")))
			{
				// The SQL starts just after the first occurrence of the marker and stops two
				// characters before the end.
				String sql = temp.substring(temp.indexOf(a.a(""))+1, temp.length()-2);
				getDependencesFromSQL(sql);
			}
		}
	}

	private void getDependencesFromSQL(String sql) throws Exception
	{
		if (sql != null && sql.trim().length() > 0)
		{
			for (String rule : getRulesNameFromSQL(sql))
			{
				addRule(rule);
			}
		}
	}
	
	/**
	 * Each line of the property is one condition; only lines starting with the marker yield a
	 * rule, named by the text from index 13 up to the first delimiter.
	 */
	private void getDependencesFromCondicionalColor(String temp) throws Exception
	{
		if (temp != null && temp.trim().length() > 0)
		{
			String[] conds = temp.split("\n");
			for (String cond : conds)
			{
				if (cond.startsWith(a.a("")))
				{
					String ruleName = cond.substring(13,cond.indexOf(a.a("")));
					addRule(ruleName);
				}
			}
		}
	}
	
	/**
	 * With no class names yet the result is 2. Otherwise the name is compiled as a regular
	 * expression, group 1 of each match is parsed as an integer, and the result is one more than
	 * the largest value found, never less than 2: matches carrying 2 and 3 give 4, no match gives
	 * 2.
	 */
	private int nextCollisionForm(String name) throws Exception
	{
		int sequence = 2;
		if (!formClassNames.isEmpty())
		{
			sequence = 1;
			Matcher m;
			int value;
			for (int i=0;i<formClassNames.size();i++)
			{
				m = Pattern.compile(name).matcher(formClassNames.get(i));
				if (m.find())
				{
					value = Integer.parseInt(m.group(1));
					if (value > sequence)
					{
						sequence = value;
					}
				}
			}
			sequence++;
		}	
		
		return sequence;
	}
	
	/**
	 * System actions and field default values are scanned first. The form loop fixes its size at
	 * the start, and forms already in the list make addForm return false at once, so this pass
	 * revisits no form's content.
	 */
	private void generateRuleDependenceList() throws Exception
	{
		generateRuleDependenceList(sys);
		
		for (WFRField field : sys.getAllFields().values())
		{
			getRulesNameFromDefaultValue(field.getDefaultValue());
		}
		
		for (int i=0, size = forms.size();i<size;i++)
		{
			addForm(forms.get(i));
		}
	}
	
	@Override
	protected void finalize() throws Exception
	{
		// The connection opened by the constructor is closed here when the object is finalized.
		db.closeConnection();
	}
	
	public void generate() throws Exception
	{
		// When this flag is set, sources are added with addFile instead of being compiled, and the
		// compilation pool is never started.
		boolean jar = Functions.stringToBoolean(WFRConfig.config().get(a.a(""),a.a("")));
		CompilationPool compiler = new CompilationPool(db,sys,WFRConfig.config().getInt(a.a(""),a.a("")));

		setLiteralField(a.a(""), sys.getDescription());
		setLiteralField(a.a(""), sys.getRealCode());
						
		setPercent(10);
		setPercentMessage(ExceptionMessage.INFO_GENERATING_PROPERTIES);
		generateProperties();		
		
		setPercent(15);
		setPercentMessage(ExceptionMessage.INFO_GENERATING_DATA_TYPES);
		generateDataTypes();		
		
		setPercent(20);
		setPercentMessage(ExceptionMessage.INFO_GENERATING_DATA_DICTIONARY);
		generateDataDictionary();

		setPercent(30);
		setPercentMessage(ExceptionMessage.INFO_GENERATING_ACTIONS);
		generateActions();

		setPercent(40);
		setPercentMessage(ExceptionMessage.INFO_GENERATING_MENU);
		generateMenu();
		
		setPercent(43);
		setPercentMessage(ExceptionMessage.INFO_GENERATING_I18N_FILE);
		generateTranslations();
		
		setPercent(45);
		setPercentMessage(ExceptionMessage.INFO_LOADING_DEPENDENT_FORMS);
		// Forms are copied into a list so the count is fixed while addForm grows the collected
		// set; progress runs from 45 to 55, e.g. after 2 of 4 forms 45 + round(0.5 × 10) = 50.
		List<WFRForm> allForms = new ArrayList<WFRForm>();
		allForms.addAll(sys.getForms().values());
		float num = 0;
		for (WFRForm form : allForms)
		{
			num++;
			addForm(form);
			setPercent(45+Math.round((num/allForms.size())*10));
		}
		
		setPercent(55);
		setPercentMessage(ExceptionMessage.INFO_LOADING_AND_COMPILING_FUNCTIONS);
		// Function loading and compiling failures are logged so that rule and form generation
		// still run.
		try 
		{
			sys.getFlowMethodsManager().setWebrunFunctions(db);
			if (Functions.isDotNetPlatform())
			{
				final DotNetFlowMethodsManager manager = DotNetFlowMethodsManager.class.cast(sys.getFlowMethodsManager());
				manager.compileJavaFunctions(false, destination);
			}
			else
			{
				String function = sys.getFlowMethodsManager().compileJavaFunctions(false);
				logger.debug(sys.getCode(), "", a.a("") + function);
				if (compileFile)
				{
					if (jar)
					{
						addFile(function, function);
					}
					else
					{
						Functions.compileFile(function, "", destination);
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.error("", sys.getCode(), e.getMessage(), e);
		}
		
		// On .NET the Java functions are compiled a second time, this time with the .NET compiler,
		// as a separate step at 57 percent.
		if (Functions.isDotNetPlatform())
		{
			setPercent(57);
			setPercentMessage(ExceptionMessage.INFO_LOADING_AND_COMPILING_FUNCTIONS_DOTNET);
			try 
			{
				String function = sys.getFlowMethodsManager().compileJavaFunctions(false);
				logger.debug("", sys.getCode(), a.a("") + function);
				if (compileFile)
				{
					if (jar)
					{
						addFile(function, function);
					}
					else
					{
						DotNetFlowMethodsManager.DOTNET_COMPILER.compile(function, "", destination, false);
					}
				}
			}
			catch (Exception e)
			{
				logger.error("", sys.getCode(), e.getMessage(), e);
			}
		}

		setPercent(60);
		setPercentMessage(ExceptionMessage.INFO_LOADING_DEPENDENT_BUSINESS_RULES);
		// Either every rule the query lists is loaded, or only those reachable from the system,
		// its fields and forms, plus the task rule and the web and external flows.
		if (generateAllRules)
		{
			generateAllRules();
		}
		else
		{
			generateRuleDependenceList();
			addTaskRules();
			addWebAndExternalFlows();
		}		
		
		setPercent(65);
		setPercentMessage(ExceptionMessage.INFO_GENERATING_FORMS);
		// Forms run after rule discovery because rules can add forms through addForm; generating
		// earlier would miss forms referenced only from rules.
		generateForms();
		
		setPercent(70);
		setPercentMessage(ExceptionMessage.INFO_COMPILING_BUSINESS_RULES);
		// Rules the JS manager recognises are skipped; each remaining rule gets a source file and
		// is then either added to the jar or queued in the pool, with failures logged per rule.
		for (String rule : rules)
		{
			try 
			{
				if (!sys.getJSManager().isJSRule(rule))
				{
					String ruleFile = sys.getRuleManager().createSourceFile(db, rule);
					logger.debug(sys.getCode(), "", a.a("")+ruleFile);
					if (compileFile)
					{
						if (jar)
						{
							addFile(ruleFile, ruleFile);
						}
						else
						{
							compiler.compile(rule, destination);
						}
					}
				}
			}
			catch (Exception e)
			{
				logger.error("", sys.getCode(), e.getMessage(), e);
			}
		}
		
		// The queued compilations start only after all rules are queued; progress is polled every
		// 100 ms and mapped from 0–1 onto 70–80, e.g. 0.45 gives 75. Interruptions of the sleep
		// are ignored.
		if (!jar)
		{
			compiler.start();
			
			while (compiler.progress() < 1f)
			{
				setPercent(70+Math.round(compiler.progress()*10));
				try 
				{
					Thread.sleep(100);
				}
				catch (Exception e) 
				{
				}
			}
		}
		
		setPercent(80);
	}
	
	@Override
	protected void afterStart() 
	{
		super.afterStart();
		
		// Files left in this folder are copied into the class path and then the folder is deleted,
		// so a second start finds nothing to copy.
		String dependencePath = WFRConfig.dir()+File.separatorChar+a.a("")+sys.getCode().toLowerCase();
		
		new File(class_path+a.a("")).mkdirs();
		Functions.copyFolderTo(new File(dependencePath), new File(class_path+a.a("")), false);
		Functions.deleteFolder(new File(dependencePath));
	}
			
	public String getSystemName()
	{
		return sys.getDescription();
	}
	
	/**
	 * Returns the rebuilt relative path, not the argument. The source folder scan creates the file
	 * with a manifest and returns the stream; every later scan appends to it. The reports scan
	 * closes the stream itself, otherwise it is closed explicitly.
	 */
	public String createJarFile(String path, boolean updater) throws Exception
	{
		if (updater)
		{
			jarIgnoredPaths.add(new File(WFRConfig.dir()+a.a("")));
		}
			
		path = a.a("") + File.separatorChar + path + (Functions.isDotNetPlatform() ? a.a("") : a.a(""));

		setPercentMessage(ExceptionMessage.INFO_EXPORTING_SYSTEM_TO_FILE);
		logger.debug(sys.getCode(), "", a.a("")+path+a.a(""));
	
	    ZipOutputStream zos = createJarFileFromFolder(new File(WFRConfig.dir()+File.separatorChar+path), new File(getSourcePath()), false, true, a.a(""),true,null, false); 
	    if (compileFile)
	    {
	    	logger.debug(sys.getCode(), "", a.a(""));
			createJarFileFromFolder(new File(WFRConfig.dir()+File.separatorChar+path), new File(getClassPath()), true, true, a.a(""),true,zos, false);
	    }
		createJarFileFromFolder(new File(WFRConfig.dir()+File.separatorChar+path), new File(WFRConfig.dir()+File.separatorChar+""+File.separatorChar+a.a("")+sys.getCode().toLowerCase()), true, true, "",true,zos, false);

		setPercent(95);
		setPercentMessage(ExceptionMessage.INFO_ADDING_IMAGES);
		logger.debug(sys.getCode(), "", a.a(""));
		createJarFileFromFolder(new File(WFRConfig.dir()+File.separatorChar+path), createTmpImages(), true, false, "",true,zos, false);
		setPercent(97);
		
		
		// The system's own folder is added only when it exists, under a prefix ending in the WFRE
		// file name.
		String systemPath = WFRConfig.systemsDir()+a.a("")+WFRLoader.getWFREFile(sys.getCode()).getName()+a.a("");
		if ((new File(systemPath)).exists())
			createJarFileFromFolder(new File(path), new File(systemPath), true, true, a.a("")+WFRLoader.getWFREFile(sys.getCode()).getName(), true, zos,false);
		
		File webService = new File(WFRConfig.dir()+a.a("")+sys.getCode()+a.a("")+WEBSERVICE_EXTENSION);
		if (webService.exists())
			addJarEntry(zos,webService,webService.getParentFile(),true,"");

		
		setPercentMessage(ExceptionMessage.INFO_FINALIZING);

		if (generateReports)
		{
			setPercentMessage(ExceptionMessage.INFO_ADDING_REPORTS);
			logger.debug(sys.getCode(), "", a.a(""));
			createJarFileFromFolder(new File(WFRConfig.dir()+File.separatorChar+path), createTmpReportsFiles(), true, false, "",true, zos, true);
		}
		else
		{
			zos.close();
		}
		
		setPercent(100);
		logger.debug(sys.getCode(), "", a.a(""));
		
		return path;
	}
	
	/**
	 * The listed paths and the children of each requested manifest group are excluded only while
	 * the whole configuration folder is scanned. That first scan also receives the groups, so
	 * getManifest can list the categories left out.
	 */
	public String createWarFile(String path, List<String> manifestgroups, boolean export, String errorsPath, String application) throws Exception
	{
		setPercentMessage(ExceptionMessage.INFO_EXPORTING_SYSTEM_TO_FILE);
		
		jarIgnoredPaths.add(new File(WFRConfig.dir()+a.a("")));
		jarIgnoredPaths.add(new File(WFRConfig.dir()+a.a("")));
		jarIgnoredPaths.add(new File(WFRConfig.dir()+a.a("")));
		jarIgnoredPaths.add(new File(WFRConfig.dir()+a.a("")));		
		jarIgnoredPaths.add(new File(WFRConfig.dir()+a.a("")));		
		jarIgnoredPaths.add(new File(WFRConfig.dir()+a.a("")));		
		jarIgnoredPaths.add(new File(WFRConfig.dir()+a.a("")));		
		jarIgnoredPaths.add(new File(WFRConfig.dir()+a.a("")));		
		jarIgnoredPaths.add(new File(WFRConfig.dir()+a.a("")));		
		jarIgnoredPaths.add(new File(WFRConfig.dir()+a.a("")));		
		jarIgnoredPaths.add(new File(WFRConfig.dir()+a.a("")));		
		jarIgnoredPaths.add(new File(WFRConfig.dir()+a.a("")));		
		jarIgnoredPaths.add(new File(WFRConfig.dir()+a.a("")));		
		jarIgnoredPaths.add(new File(WFRConfig.dir()+a.a("")));		
		jarIgnoredPaths.add(new File(WFRConfig.dir()+a.a("")));		
		
		Document doc = Functions.parseXML(WFRConfig.dir()+a.a(""),null,false);
		Element roti = doc.getRootElement();
		List<Element> eliste = roti.getChildren(a.a(""));
		List<Element> children;
		for (Element eentry : eliste)
		{
			// Only groups named in manifestgroups have their children excluded; other groups stay
			// in the archive.
			if (manifestgroups.contains(eentry.getAttributeValue(a.a(""))))
			{
				children = eentry.getChildren(a.a(""));
				for (Element echild : children)
				{
					jarIgnoredPaths.add(new File(WFRConfig.dir()+a.a("")+echild.getTextTrim()));
				}
			}
		}
		jarIgnoredPaths.trimToSize();
		
		logger.debug(sys.getCode(), "", a.a("")+path+a.a(""));
	
	    ZipOutputStream zos = createJarFileFromFolder(new File(path), new File(WFRConfig.dir()), false, false, "",true,null, false, manifestgroups); 
	    jarIgnoredPaths.clear();

	    logger.debug(sys.getCode(), "", a.a(""));
		createJarFileFromFolder(new File(path), new File(getClassPath()), true, true, a.a(""),true,zos, false);
		createJarFileFromFolder(new File(path), new File(WFRConfig.dir()+File.separatorChar+""+File.separatorChar+a.a("")+sys.getCode().toLowerCase()), true, true, "",true,zos, false);

		setPercent(95);
		setPercentMessage(ExceptionMessage.INFO_ADDING_IMAGES);
		logger.debug(sys.getCode(), "", a.a(""));
		createJarFileFromFolder(new File(path), createTmpImages(), true, false, "",true,zos, false);
		setPercent(97);
		
		if (generateReports)
		{
			setPercentMessage(ExceptionMessage.INFO_ADDING_REPORTS);
			logger.debug(sys.getCode(), "", a.a(""));
			createJarFileFromFolder(new File(path), createTmpReportsFiles(), true, false, "",true, zos, false);
		}

		File webService = new File(WFRConfig.dir()+a.a("")+sys.getCode()+a.a("")+WEBSERVICE_EXTENSION);
		File webRun = new File(WFRConfig.dir()+a.a("")+Settings.PAGES_EXTENSION);
		addJarEntry(zos,webRun,webRun.getParentFile(),true,"");
		if (webService.exists())
			addJarEntry(zos,webService,webService.getParentFile(),true,"");
		
		setPercentMessage(ExceptionMessage.INFO_ADDING_LOCAL_ENVIRONMENT);
		logger.debug(sys.getCode(), "", a.a(""));
		// Exporting adds the config and reports folders, the application's system folder and a
		// WFRE file rewritten with the real system code; the last of these closes the stream.
		if (export)
		{
			jarIgnoredPaths.add(new File(WFRConfig.configDir()+a.a("")));
			jarIgnoredPaths.add(new File(WFRConfig.configDir()+a.a("")));

			createJarFileFromFolder(new File(path), new File(WFRConfig.configDir()), true, true,a.a(""),true, zos, false);
			createJarFileFromFolder(new File(path), new File(WFRConfig.reportsDir()), true, true,a.a(""),true, zos, false);
		
			String systemPath = WFRConfig.systemsDir()+a.a("")+WFRLoader.getWFREFile(application).getName()+a.a("");
			if ((new File(systemPath)).exists())
				createJarFileFromFolder(new File(path), new File(systemPath), true, true, a.a("")+WFRLoader.getWFREFile(application).getName(), true, zos,false);
			
			WFREFile wfrefile = new WFREFile(new File(WFRConfig.dir()+a.a("")+errorsPath+a.a("")+WFRLoader.getWFREFile(application).getFile()));
			wfrefile.setCode(sys.getRealCode());
			wfrefile.setInstance("");
			wfrefile.save();
			createJarFileFromFolder(new File(path), new File(WFRConfig.dir()+a.a("")+errorsPath+a.a("")+WFRLoader.getWFREFile(application).getFile()), true, false,a.a(""),true, zos, true);
		
			jarIgnoredPaths.clear();
		}
		else
		{
			zos.close();
		}
		
		setPercentMessage(ExceptionMessage.INFO_FINALIZING);
		setPercent(100);
		logger.debug(sys.getCode(), "", a.a(""));
		
		return path;
	}
	
	/**
	 * Every report of the system is first added to reports (duplicates are ignored), then each
	 * code's content is read and written to a file in a folder named by a random GUID. Two index
	 * lines are written per report, and the GUID folder itself is returned so entries keep the
	 * inner path. A failing report is logged and skipped.
	 */
	private File createTmpReportsFiles() throws Exception
	{
		RandomGUID rng = new RandomGUID();
		String temp = rng.toString();
		
		File dir = new File(WFRConfig.dir()+File.separatorChar+a.a("")+File.separatorChar+temp);
		String path = WFRConfig.dir()+File.separatorChar+a.a("")+File.separatorChar+temp+File.separatorChar+a.a("")+File.separatorChar+a.a("")+sys.getCode().toLowerCase()+File.separatorChar;
		dir.mkdirs();
		
		ResultSet rs = null;
		try 
		{
			rs = db.getResultSetParameterized(a.a(""), sys.getRealCode());
			while (rs.next())
			{
				addReport(rs.getString(a.a("")));
			}
		}
		finally
		{
			DBConnection.close(rs);
		}
		
		String rfile;
		Object rcontent;
		StringBuffer index = new StringBuffer();
		for (String cod_rel : reports)
		{
			rs = null;
			try 
			{
				rs = db.getResultSetParameterized(a.a(""), Integer.parseInt(cod_rel));
				if (rs.next())
				{
					rfile = rs.getString(a.a(""))+a.a("");
					
					index.append(rs.getString(a.a(""))+""+rs.getString(a.a(""))+"\n");
					index.append(rs.getString(a.a(""))+""+rs.getString(a.a(""))+"\n");
					
					temp = "";
					// The content column may come back as a Blob, a Clob, a byte array or another
					// object, so each type is converted to text differently; null or empty content
					// writes no file.
					if ((rcontent = rs.getObject(a.a(""))) != null)
					{
						if (rcontent instanceof Blob)
						{
							Blob blob = (Blob)rcontent;
							temp = new String(blob.getBytes(1, (int)blob.length()));
						}
						else if (rcontent instanceof Clob)
						{
							Clob clob = (Clob)rcontent;
							temp = new String(clob.getSubString(1, (int)clob.length()));
						}
						else if (rcontent instanceof byte[])
						{
							temp = new String((byte[])rcontent, Settings.CHARSET);
						}
						else
						{
							temp = rcontent.toString();
						}
					}
					
					if ((temp != null) && (temp.length() > 0))
					{
						Functions.saveBytesToFile(temp.getBytes(), path+rfile);
					}
				}
			}
			catch (Exception e) 
			{
				logger.error(e);
			}
			finally
			{
				DBConnection.close(rs);
			}
		}

		if (index.length() > 0)
		{
			String indexFile = path+a.a("");
			Functions.saveBytesToFile(index, indexFile);
		}
		
		return dir;
	}	
	
	/**
	 * Copies the system's image folder and then writes each gallery image the query lists into a
	 * folder named by a random GUID, which is returned for packaging.
	 */
	private File createTmpImages() throws Exception
	{
		RandomGUID rng = new RandomGUID();
		String temp = rng.toString();
		
		File dir = new File(WFRConfig.dir()+a.a("")+temp);
		dir.mkdirs();
		
		File[] files = (new File(WFRConfig.dir()+a.a("")+WFRImage.getImageFolder(sys.getCode()))).listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				Functions.copyFileTo(f, new File(WFRConfig.dir()+a.a("")+temp+a.a("")+WFRImage.getImageFolder(sys.getCode())+a.a("")+f.getName()));
			}
		}
		
		ResultSet rs = null;
		try 
		{
			rs = db.getResultSetParameterized(a.a(""),sys.getRealCode());
			while (rs.next())
			{
				String image = rs.getString(a.a(""));
				Functions.writeImageFromGalery(db, image, new File(WFRConfig.dir()+a.a("")+temp+a.a("")+WFRImage.getImagePath(sys.getCode(), image)));
			}
		}
		finally
		{
			DBConnection.close(rs);
		}
		
		return dir;
	}
	
	private ZipOutputStream createJarFileFromFolder(File dirres, File dirdest, boolean append, boolean createFolderTree, String addPath, boolean createdir, ZipOutputStream zos,boolean autoclose) throws Exception
	{
		return createJarFileFromFolder(dirres, dirdest, append,createFolderTree,addPath,createdir, zos, autoclose, null);
	}
	
	private ZipOutputStream createJarFileFromFolder(File dirres, File dirdest, boolean append, boolean createFolderTree, String addPath, boolean createdir, ZipOutputStream zos,boolean autoclose, List<String> tags) throws Exception
	{
		List<File> list = new ArrayList<File>(1);
		list.add(dirdest);
		return createJarFileFromFolder(dirres, list, append,createFolderTree,addPath,createdir, zos,autoclose, tags);
	}
	
	/**
	 * Returns null without touching the archive when none of the destinations exists. Without
	 * append the old file is deleted and a new stream is opened whose first entry is the manifest;
	 * with append the given stream is reused, and a null one returns null.
	 */
	private ZipOutputStream createJarFileFromFolder(File dirres, List<File> dirdest, boolean append, boolean createFolderTree, String addPath, boolean createdir, ZipOutputStream zos, boolean autoclose, List<String> apptest) throws Exception
	{
		boolean toexec = false;
		for (File dirx : dirdest) 
		{
			if (dirx.exists())
			{
				toexec = true;
				break;
			}
		}
		if (!toexec)
		{
			return null;
		}
		
		if (!dirres.getParentFile().exists())
		{
			dirres.getParentFile().mkdirs();
		}
		

		if (!append)
		{
			dirres.delete();
		}
	    
	    ZipOutputStream zipp = zos;
	    if (!append)
	    {
	    	FileOutputStream fout = new FileOutputStream(dirres);
		    zipp = new ZipOutputStream(fout);
	    	ZipEntry entry = new ZipEntry(a.a(""));
	    	Manifest mani = getManifest(apptest);		
	    	zipp.putNextEntry(entry);
	    	mani.write(zipp);
		    // The compression level is set after the manifest entry has been written.
		    zipp.setLevel(Deflater.BEST_COMPRESSION);
	    }
	    
	    if (zipp == null)
	    {
	    	return null;
	    }
	    
	    zipp.setEncoding(OUTPUT_CODEPAGE_ENCODING);
		
	    File comp_path;
	    for (File miniCompPath : dirdest)
	    {
		    comp_path = miniCompPath;
		    
		    // For a destination that is a file, its parent becomes the base, so the entry name
		    // keeps the file name.
		    if (comp_path.isFile()) 
		    {
		    	comp_path = comp_path.getParentFile();
		    }
		    
			processFile(zipp, miniCompPath, comp_path, createFolderTree,addPath, createdir,true);
	    }
	    
	    if (autoclose)
	    {
	    	zipp.close();	
	    }		    
	    return zipp;
	}
	
	/**
	 * Fixed attributes, a timestamp and the three build flags are always written. With a group
	 * list, categories joins the attribute of each configured entry not in that list, with accents
	 * translated.
	 */
	private Manifest getManifest(List<String> apptest) throws Exception
	{
		String temp;
		Manifest mani = new Manifest();
	    Attributes mainAttributes = mani.getMainAttributes();
	    StringBuilder categories;
		mainAttributes.put(Attributes.Name.MANIFEST_VERSION, a.a(""));
		mainAttributes.put(new Attributes.Name(a.a("")), a.a(""));
		mainAttributes.put(new Attributes.Name(a.a("")), Functions.formatDateTime(new Date(), a.a("")));
		mainAttributes.put(new Attributes.Name(a.a("")), a.a("")+compileFile+a.a("")+generateReports+a.a("")+generateAllRules);
		if (apptest != null)
		{
			categories = new StringBuilder();
			Document xmldoc = Functions.parseXML(WFRConfig.dir()+File.separator+a.a("")+File.separator+a.a(""), null, false);
			List<Element> childs = xmldoc.getRootElement().getChildren(a.a(""));
			for (Element child : childs)
			{
				temp = child.getAttributeValue(a.a(""));
				if (!apptest.contains(temp))
				{
					if (categories.toString().length() > 0)
					{
						categories.append(a.a(""));
					}
					categories.append(temp);
				}
			}
			mainAttributes.put(new Attributes.Name(a.a("")), Functions.translateAcentos(categories.toString()));
		}
		
		return mani;
	}
	
	/**
	 * Ignored paths match by prefix. Directories get a trailing separator, so ignoring /x/img
	 * excludes /x/img/a.png but not /x/imgs/a.png.
	 */
	private void addJarEntry(ZipOutputStream zipp, File file, File folder, boolean fix, String addPath) throws Exception
	{
		File f;
		String path;
		for (Iterator<File> iterator = jarIgnoredPaths.iterator(); iterator.hasNext(); ) 
		{
			f = iterator.next();
			path = f.getAbsolutePath();
			if (!f.isFile())
			{
				path += File.separator;
			}
			
			if (file.getAbsolutePath().startsWith(path))
			{
				return;
			}
		}

		String main_path;
		
		// With fix the base is the folder's parent, so the folder's own name stays in the entry;
		// otherwise entries are relative to the folder itself.
		if (fix)
		{
			main_path = folder.getParentFile().getAbsolutePath();
		}
		else
		{
			main_path = folder.getAbsolutePath();
		}
		
		if (!main_path.endsWith(String.valueOf(File.separatorChar)))
		{
			main_path += File.separatorChar;
		}
		
		String zipname = file.getAbsolutePath().replace(main_path, "");
		
		if (addPath.length() > 0)
		{
			if (addPath.endsWith(a.a("")) || addPath.endsWith(a.a("")))
			{
				zipname = addPath + zipname;
			}
			else
			{
				zipname = addPath + a.a("") + zipname;
			}
		}
		else
		{
			zipname = addPath + zipname;
		}
		
		// Backslashes become forward slashes so entry names use zip separators on every platform.
		ZipEntry entry = new ZipEntry(zipname.replace('\\', '/'));
		
	    zipp.putNextEntry(entry);
		
		FileInputStream fin = new FileInputStream(file);
	    byte[] buff = new byte[10240];
	    int len = 0;
		// The file is copied in 10 KB chunks until read returns no more bytes.
		while ((len = fin.read(buff, 0, buff.length)) > 0)
		{
			zipp.write(buff,0,len);
		}
		fin.close();
	}
	
	// Directories are descended only on the first call or when createdir is set
	private void processFile(ZipOutputStream zipp, File comp_path, File par, boolean fix, String addPath,boolean createdir,boolean firsttime) throws Exception
	{
	    if (comp_path.isDirectory())
	    {
	    	// Only the first call has firsttime set, so with createdir false only the files
	    	// directly inside the root are added and its subfolders are skipped.
	    	if (createdir || firsttime)
	    	{
		    	File[] files = comp_path.listFiles();
		    	for (int i=0;i<files.length;i++)
		    	{
		    		processFile(zipp, files[i], par,fix,addPath,createdir,false);
		    	}
	    	}
	    }
	    else
	    {
	    	addJarEntry(zipp,comp_path,par,fix,addPath);
	    }
	}

	private String check(String value)
	{
		// Null values are written as no text; other values are escaped for XML by Functions.
		return value == null ? "" : Functions.stringToXMLString(value);
	}
	
	/**
	 * Writes one record of four escaped columns per row, saved under the source path and also
	 * under the class path when compiling.
	 */
	private void generateDataTypes() throws Exception
	{
		StringBuffer xml = new StringBuffer();
		xml.append(a.a("")+Settings.CHARSET+a.a(""));
		xml.append(a.a(""));
		ResultSet rs = null;
		try
		{
			rs = db.getResultSet(a.a(""));
			xml.append(a.a(""));
			xml.append(a.a(""));
			xml.append(a.a(""));
			xml.append(a.a(""));
			xml.append(a.a(""));
			xml.append(a.a(""));
			xml.append(a.a(""));
			xml.append(a.a(""));
			while (rs.next())
			{
				xml.append(a.a(""));
				xml.append(a.a("")+check(rs.getString(a.a("")))+a.a(""));
				xml.append(a.a("")+check(rs.getString(a.a("")))+a.a(""));
				xml.append(a.a("")+check(rs.getString(a.a("")))+a.a(""));
				xml.append(a.a("")+check(rs.getString(a.a("")))+a.a(""));
				xml.append(a.a(""));
			}
		}
		finally
		{
			DBConnection.close(rs);
		}
		xml.append(a.a(""));
		
		Functions.saveBytesToFile(xml, src_path+a.a(""));
		if (compileFile)
		{
			Functions.saveBytesToFile(xml, class_path+a.a(""));
		}
	}
	
	/**
	 * Same layout as the data types file, but with five columns per row.
	 */
	private void generateDataDictionary() throws Exception
	{
		StringBuffer xml = new StringBuffer();
		xml.append(a.a("")+Settings.CHARSET+a.a(""));
		xml.append(a.a(""));
		ResultSet rs = null;
		try
		{
			rs = db.getResultSet(a.a(""));
			xml.append(a.a(""));
			xml.append(a.a(""));
			xml.append(a.a(""));
			xml.append(a.a(""));
			xml.append(a.a(""));
			xml.append(a.a(""));
			xml.append(a.a(""));
			xml.append(a.a(""));
			xml.append(a.a(""));
			while (rs.next())
			{
				xml.append(a.a(""));
				xml.append(a.a("")+check(rs.getString(a.a("")))+a.a(""));
				xml.append(a.a("")+check(rs.getString(a.a("")))+a.a(""));
				xml.append(a.a("")+check(rs.getString(a.a("")))+a.a(""));
				xml.append(a.a("")+check(rs.getString(a.a("")))+a.a(""));
				xml.append(a.a("")+check(rs.getString(a.a("")))+a.a(""));
				xml.append(a.a(""));
			}
		}
		finally
		{
			DBConnection.close(rs);
		}
		xml.append(a.a(""));
		
		Functions.saveBytesToFile(xml, src_path+a.a(""));
		if (compileFile)
		{
			Functions.saveBytesToFile(xml, class_path+a.a(""));
		}
	}
	
	private void generateTranslations() throws Exception
	{
		sys.getApplicationResources().generateTranslationsFile(getDestination(), db);
	}
	
	/**
	 * Each form is generated in list order, so forms added during rule discovery are included; the
	 * class and package names collected along the way fill two literal fields, and progress moves
	 * from 65 to 70.
	 */
	private void generateForms() throws Exception
	{
		StringBuffer classNames = new StringBuffer();
		StringBuffer packageNames = new StringBuffer();

		for (WFRForm form : forms)
		{
			logger.debug(sys.getCode(), "",a.a("") + form.getDescription());
		}
		
		float num = 0;
		for (int i=0;i<forms.size();i++)
		{
			num++;
			WFRForm form = forms.get(i);
			FormCodeGenerator gen = new FormCodeGenerator(this,db,form);
			gen.start(compileFile,generateReports,generateAllRules);
			classNames.append(a.a("")+form.getDescription()+a.a(""));
			classNames.append(a.a("")+gen.getClassName()+a.a(""));
			packageNames.append(a.a("")+gen.getPackageName()+a.a("")+gen.getClassName()+a.a(""));
			setPercent(65+Math.round((num/forms.size())*5));
		}
		setLiteralField(a.a(""), classNames.toString());
		setLiteralField(a.a(""), packageNames.toString());
	}
		
	private void generateProperties() throws Exception
	{
		// Metadata must be loaded from the template first. A configuration value then decides
		// whether properties go to a separate file saved beside the sources (and classes when
		// compiling) or are inlined into the generated code.
		sys.getProperties().getMetadata().load(template_path+a.a(""));
		
		if ("".equalsIgnoreCase(properties.getString(a.a(""))))
		{
			setLiteralField(a.a(""), generateWebrunXMLProperties(sys.getProperties(), a.a(""), "    ", false));
			sys.getProperties().save(src_path + className + a.a(""));
			if (compileFile) 
			{
				sys.getProperties().save(class_path + className + a.a(""));
			}
		}
		else
		{
			setLiteralField(a.a(""), generateWebrunProperties(sys.getProperties(), a.a(""), "    ", false));
		}
	}
	
	private void generateActions() throws Exception
	{
		// As with properties, the configuration decides whether actions are generated separately
		// and referenced by class name, or inlined into a literal field.
		if ("".equalsIgnoreCase(properties.getString(a.a(""))))
		{
			generateActions(sys.getAllActions());
			setLiteralField(a.a(""), a.a("")+className+a.a(""));
		}
		else
		{
			setLiteralField(a.a(""), generateActions(sys.getAllActions(),a.a(""), "    ", false));
		}
	}
	
	private void generateMenu() throws Exception
	{
		StringBuffer menu = new StringBuffer();
		menu.append(a.a("")+Settings.CHARSET+a.a(""));
		menu.append(a.a(""));
		
		// Menus are nested starting at two spaces of indentation, each level adding two more.
		generateMenu(menu,sys.getMenus(),"  ");
		
		menu.append(a.a(""));
		
		Functions.saveBytesToFile(menu, src_path+a.a(""));
		if (compileFile)
		{
			Functions.saveBytesToFile(menu, class_path+a.a(""));
		}
	}
	
	/**
	 * Separators write a single line; other items write their code and escaped description, a form
	 * code for form items or a database code for report items, then their submenus one level
	 * deeper before the closing line.
	 */
	private void generateMenu(StringBuffer menu, List<WFRMenu> items, String path) throws Exception
	{
		Iterator<WFRMenu> iterator = items.iterator();
		WFRMenu item;
		while (iterator.hasNext())
		{
			item = iterator.next();
			if (item instanceof WFRMenuSeparator)
			{
				menu.append(path+a.a(""));
			}
			else
			{
				menu.append(path+a.a("")+item.getCode()+a.a(""));
				menu.append(path+"  "+a.a("")+check(item.getDescription())+a.a(""));
				if (item instanceof WFRMenuItem)
				{
					if (((WFRMenuItem)item).getForm() != null)
					{
						menu.append(path+"  "+a.a("")+((WFRMenuItem)item).getForm().getCodeStr()+a.a(""));
					}	
				}
				else if (item instanceof WFRMenuReport)
				{
					menu.append(path+"  "+a.a("")+((WFRMenuReport)item).getDBCode()+a.a(""));
				}
				generateMenu(menu, item.getSubMenus(),path+"  ");
				menu.append(path+a.a(""));
			}
		}
	}
	
	/**
	 * Every row's first column is passed to addRule, which ignores names already recorded.
	 */
	private void generateAllRules() throws Exception
	{
		ResultSet rs = null;
		try 
		{
			rs = db.getResultSet(a.a(""));
			while (rs.next())
			{
				addRule(rs.getString(1));
			}
		}
		finally
		{
			DBConnection.close(rs);
		}
	}

	/**
	 * Returns every capture in order, duplicates included; addRule filters them later.
	 */
	private static List<String> getRulesNameFromSQL(String sql)
	{
		Matcher m = patternSQL.matcher(sql);
		ArrayList<String> result = new ArrayList<String>();
		String rule;
		while (m.find())
		{
			rule = m.group(2);
			result.add(rule);
		}
		result.trimToSize();
		return result;
	}
}
