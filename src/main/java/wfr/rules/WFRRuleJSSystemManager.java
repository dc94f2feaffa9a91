/*
 * Generates a system's client-rule JavaScript and the i18n scripts that go with it. The
 * constructor derives file names from the system code. processRules loads rule names, sets
 * distinctJS from a database probe, and calls compileRules when distinctJS is false; compileRules
 * rebuilds only when the rules' hash changed or debug is on. generateJSRules (rules from the
 * database) and createFromXML (rules from XML elements) follow one path: parse each rule's XML
 * into a Rule, compile it with WFRRuleJSCompiler, append functions to the main script in batches
 * of 20, and, with dynamic import outside debug, also write one file per rule plus a loader
 * script. processI18NJs fills a static map that getI18NJs reads.
 */
package wfr.rules;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

@SuppressWarnings("unchecked")
public class WFRRuleJSSystemManager
{
	private static Logger logger = Logger.getLogger(WFRRuleJSSystemManager.class);
	private String jsName;
	private String reducedJsName;
	/**
	 * Version token appended to script names. When reloadable, getJSRulesHash sets it in
	 * compileRules; otherwise the constructor sets it with Functions.hashCode of the main script
	 * file.
	 */
	private String hash;
	private WFRRuleJSCompiler ruleJSCompiler;
	/**
	 * Replaced as a whole by processRules. It holds two entries per row, one column value as read
	 * and one passed through RulesFunctions.reduceVariable, so isJSRule matches either form.
	 */
	private List<String> rules = new ArrayList<>();
	/**
	 * Static and shared by every instance. Keyed by the stripped properties file name, so the same
	 * language file seen for two systems overwrites the earlier entry.
	 */
	private static Map<String, String> i18nMap = new HashMap<>();
	private WFRSystem sys;
	/**
	 * Set by processRules from its probe query. When true, processRules does not call
	 * compileRules.
	 */
	private boolean distinctJS = false;
	
	public static final String FILE_NAME = "";
	public static final String FILE_REDUCED_NAME = "";
	public static final String FILE_DIR = "";
	
	/**
	 * Case-insensitive; processI18NJs uses capture group 1 of the first match in a properties key
	 * as the JavaScript key.
	 */
	private static final Pattern JS_PATTERN = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);
	
	private String jsMakerFlowComponentsName;
	private String reducedJsMakerFlowComponentsName;
	public static final String FILE_MAKER_FLOW_COMPONENTS_NAME = "";
	public static final String FILE_REDUCED_MAKER_FLOW_COMPONENTS_NAME = "";
	
	
	/**
	 * Bound as the only parameter of both rule queries, so they select the same kind of rows.
	 */
	public static final int CLIENT_RULE = 1;
	
	/**
	 * The constructor sets jsName, so the rebuilt fallback name is used only if jsName is null.
	 * The hash is concatenated as is in the first branch.
	 */
	public String getJsName()
	{
		if (jsName != null)
			return jsName + a.a("") + hash;
		return a.a("") + sys.getCode().toLowerCase() + a.a("") + FILE_NAME + a.a("");
	}
	
	
	/**
	 * Appends the hash only when it is non-null and non-empty; otherwise the stored reduced name
	 * comes back unchanged.
	 */
	public String getReducedJsName()
	{
		String result = reducedJsName;
		
		if (hash != null && hash.length() > 0)
		{
			result += a.a("") + hash;
		}
		return result;
	}
	
	/**
	 * Both callers in this class use this overload, so the reduced=true replacement path is the
	 * one taken in debug.
	 */
	private String resolveDebugJsName(String jsFileName, boolean debugMode, String sessionID)
	{		
		return resolveDebugJsName(jsFileName, debugMode, sessionID, true);
	}
	
	/**
	 * Outside debug the name comes back unchanged. In debug it becomes session-specific:
	 * reduced=true replaces a marker inside the name with a suffix holding the session id, and
	 * reduced=false replaces the whole name with a prefix plus the session id. Different debugging
	 * sessions therefore write to different files.
	 */
	private String resolveDebugJsName(String jsFileName, boolean debugMode, String sessionID, boolean reduced)
	{
		if (debugMode)
		{
			String suffixDebug = a.a("")+sessionID+a.a("");
			
			if (reduced)
				jsFileName = jsFileName.replace(a.a(""), suffixDebug);
			else
				jsFileName = a.a("")+sessionID; 
		}
		
		return jsFileName;
	}
	
	/**
	 * Appends to a path relative to WFRConfig.dir(); the target must already have been truncated
	 * by saveFile for the output to start fresh.
	 */
	private void appendFile(String s, String fileName) throws IOException
	{
		Functions.appendBytesToFile(s, WFRConfig.dir() + File.separator + fileName);
	}
	
	/**
	 * Needs a current request, because the session id picks the DebugManager and with it the debug
	 * file names. It truncates the main script, appends compiled rules, and writes the loader in
	 * finally.
	 */
	private void generateJSRules(DBConnection connection) 
		throws Exception
	{
		ResultSet rsRules = null;
		PreparedStatement psRules = null;
		String currentName = "";
		final DebugManager dm = DebugManager.getDebugManager(HTMLInterface.CURRENT_REQUEST.get().getSession().getId(), sys);
		final boolean debugMode = dm.isActive();		
		final String clientJSFolder = a.a("")+sys.getCode().toLowerCase();
		final String dir = WFRConfig.dir() + a.a("") + clientJSFolder;
		// These locals shadow the fields on purpose: debug output goes to per-session names while
		// the fields keep the shared ones.
		final String jsName = resolveDebugJsName(this.jsName, debugMode, dm.getSessionID());
		final String reducedJsName = resolveDebugJsName(this.reducedJsName, debugMode, dm.getSessionID());
		// Loader text is accumulated here only when dynamic import is on and debug is off. finally
		// writes it out under the same condition.
		final StringBuilder reducedJsName2 = new StringBuilder();
		
		
		try
		{
			logger.info("", sys.getCode(), a.a("")); 
			
			// Overwrites the main script so the later appendFile calls build it from empty.
			saveFile(a.a(""), jsName);
			
			if (sys.isDynamicallyImportJSRule())
			{
				if (debugMode == false)
				{
					reducedJsName2.append(a.a("")); 
					reducedJsName2.append(a.a("")).append(Functions.stringToJs(clientJSFolder)).append(a.a("")); 
					reducedJsName2.append(a.a("")).append(hash).append(a.a("")); 
					reducedJsName2.append(a.a("")); 
				}
			}
			
			StringBuilder sql = new StringBuilder();			
			sql.append(a.a(""));
			sql.append(a.a(""));
			sql.append(a.a(""));
			
			psRules = connection.getPreparedStatement(sql.toString());
			psRules.setInt(1, CLIENT_RULE);
			rsRules = psRules.executeQuery();
			
			String gzip = null;			
			StringBuilder content = new StringBuilder();
			int i = 0;
			// The cursor is read one row ahead so that lastLine is known after each advance,
			// before the rule is compiled.
			boolean hasNext = rsRules.next();			
			SAXBuilder _builder = null;
			Document XML;			
			while (hasNext)
			{
				Rule rule = new Rule();	
				
				rule.setCodigo(rsRules.getLong(a.a("")));
				rule.setHash(rsRules.getString(a.a("")));
				
				currentName = rsRules.getString(a.a(""));
				
				rule.setNome(RulesFunctions.reduceVariable(currentName));
				rule.setNomeOriginal(currentName);
				rule.setDescricao(rsRules.getString(a.a("")));
				
				gzip = null;
				
				int clobColumn = rsRules.findColumn(a.a(""));
				ResultSetMetaData clobMetaData = rsRules.getMetaData(); 
				
				// The declared column type decides the decoding: binary types are read as bytes,
				// and every other type is read with getString.
				switch (clobMetaData.getColumnType(clobColumn))
				{
					case Types.BLOB:		
					case Types.LONGVARBINARY:
					case Types.VARBINARY:
					case Types.BINARY:
					{
						boolean isGZip = false;
						
						// The loop body ends in break, so it runs exactly once.
						for (;true;)
						{
							// binary columns may hold the rule XML gzip-compressed
							byte[] dadosXML = rsRules.getBytes(clobColumn);									
							
							// Gzip data is decompressed. Other bytes are read again from the
							// column and decoded with Settings.CHARSET.
							isGZip = Functions.isGZipCompressed(dadosXML);
							
							if (isGZip)
							{
								gzip = Functions.uncompressing(dadosXML);
							}
							else
							{
								gzip = new String(rsRules.getBytes(clobColumn), Settings.CHARSET);
							}
							break;
						}
						break;
					}
					default:
						gzip = rsRules.getString(clobColumn);
				}
				
				// Null or blank XML does not stop the run: the rule is flagged with
				// setCompressedError and still goes to the compiler.
				if (gzip != null && !gzip.trim().equals(""))
				{
					_builder = new SAXBuilder();
					// External general and parameter entities are turned off, so parsing the
					// stored XML does not load external content.
					_builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
					_builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					XML = _builder.build(new StringReader(gzip.trim()));
					Element rule_root = XML.getRootElement();
					
					rule.setRoot(rule_root);
				}
				else
				{
					rule.setCompressedError(true);
				}
				
				hasNext = rsRules.next();
				i++;
				
				final boolean lastLine = !hasNext;
								
				String funcionc = ruleJSCompiler.getJsFunction(rule);

				if (this.sys.isDynamicallyImportJSRule() )
				{
					if (debugMode == false)								
					{				
						// Per-rule file inside the system's client folder, named from the reduced
						// rule name.
						final String dir2 = dir + a.a("") + rule.getNome() + a.a("");
						
						Functions.saveBytesToFile(
								a.a("") 
								+ funcionc.replace(a.a(""), rule.getNome()+a.a("")) 
								+ a.a("")
								, dir2
								); 

						// One loader entry per rule; the trailing separator is left off after the
						// last row.
						reducedJsName2.append(a.a("")).append(rule.getNome()).append(a.a("")).append(lastLine ? "" : a.a(""));					
					}
				}
				
				content.append(funcionc.replace(a.a(""), rule.getNome()) +  getRuleRunScript(rule));
				
				// Flushes every 20 rules and at the end. For 45 rows, appends happen at i=20, 40
				// and 45. After the last flush content becomes null and is not used again.
				if (i % 20 == 0 || lastLine)
				{			
					appendFile(content.toString(), jsName);
					content = hasNext ? new StringBuilder() : null;					
				}
			}
		}
		catch (Exception e)
		{
			// currentName names the row being read when the failure happened, so the error message
			// points at that rule.
			throw new WFRException(e, ExceptionMessage.ERROR_BUILDING_CLIENT_RULE, currentName);
		}
		finally
		{
			// Runs even after a failure, so the main script always gets its closing text and the
			// loader is still written when enabled.
			appendFile(a.a(""), jsName);
						
			if (this.sys.isDynamicallyImportJSRule())
			{
				if (debugMode == false)								
				{
					reducedJsName2.append(a.a("")); 
					reducedJsName2.append(a.a("")); 
										
					saveFile(reducedJsName2.toString(), reducedJsName);
				}
			}
			DBConnection.close(psRules);
			DBConnection.close(rsRules);
		}
	}
	
	/**
	 * Builds the per-rule run snippet that follows each compiled function; it puts the reduced
	 * rule name in two places.
	 */
	private String getRuleRunScript(Rule rule)
	{
		StringBuilder sb = new StringBuilder();
		
		{
			sb.append(a.a("")).append(rule.getNome()).append(a.a(""));
			sb.append("  ").append(a.a("")).append(rule.getNome()).append(a.a("")); 			
			sb.append("  ").append(a.a("")); 			
			sb.append(a.a("")); 
		}
		return sb.toString();
	}
	
	public boolean distinctJSSupport()
	{
		return this.distinctJS;
	}
	
	/**
	 * Joins one column of every client-rule row in query order and returns the decimal text of the
	 * absolute String hashCode. Any change to a row's value, or to the row order, changes the
	 * token. Math.abs(Integer.MIN_VALUE) stays negative, so that one hash gives a token starting
	 * with a minus sign.
	 */
	private String getJSRulesHash(DBConnection con) throws Exception
	{
		ResultSet rsRules = null;
		PreparedStatement psRules = null;
		try
		{
			StringBuilder sSQL = new StringBuilder();			
			sSQL.append(a.a("")); 
			sSQL.append(a.a("")); 
			sSQL.append(a.a("")); 
			
			psRules = con.getPreparedStatement(sSQL.toString());
			psRules.setInt(1, CLIENT_RULE);
			rsRules = psRules.executeQuery();
			
			StringBuilder sb = new StringBuilder();
			while (rsRules.next())
				sb.append(rsRules.getString(a.a("")));
			
			return String.valueOf(Math.abs(sb.toString().hashCode()));	
		}
		catch (Exception e)
		{
			throw new WFRException(e, ExceptionMessage.ERROR_CATCH_HASH_CLIENT_RULES);
		}
		finally
		{
			DBConnection.close(psRules);
			DBConnection.close(rsRules);
		}
	}
	
	/**
	 * Does nothing unless both the source folder under the class folder and the base template file
	 * exist. For each matching properties file with at least one entry, it builds a JavaScript
	 * block of key/message pairs, puts it into the template, writes the result under dirOut, and
	 * records the name in i18nMap.
	 */
	public static void processI18NJs()
		throws Exception
	{
		File f;
		// listFiles is called before the existence check and called again after it. Only the
		// second result is iterated.
		File[] listBlockly = (f = new File(Functions.classFolder() + File.separator + a.a(""))).listFiles();
		
		if (f != null && f.exists() && f.isDirectory())
		{
			StringBuilder sbI18nkJSOld = null;
			
			final String dirOut = WFRConfig.dir() + File.separator+ a.a("");
			File fFileBase = new File(WFRConfig.dir() + File.separator + a.a(""));
			if (fFileBase.exists())
			{
				StringBuilder sbBase = new StringBuilder();
				BufferedReader in = new BufferedReader(new FileReader(fFileBase));
										
				// Joins the template lines with newline characters and adds no trailing newline.
				while (in.ready()) 
				{
					sbBase.append(in.readLine());

					if (in.ready()) 
					{
						sbBase.append("\n");
					}
				}
				listBlockly = f.listFiles();
				String file;
				for (File fl : listBlockly)
				{
					
					if (fl.getName().endsWith(a.a("")))
					{
						InputStream inputStreamtFile = new FileInputStream(fl);
						Properties prop = new Properties();
						prop.load(inputStreamtFile);
						// An empty properties file produces no output file and no map entry.
						if (prop.size() > 0)
						{
							// The stripped name serves both as the map key and as the base of the
							// output file name.
							file = fl.getName().replace(a.a(""), "").replace(a.a(""), "");
							
							sbI18nkJSOld = new StringBuilder();
							sbI18nkJSOld.append(a.a("") + file + a.a(""));
							
							for (Enumeration e = prop.keys() ; e.hasMoreElements() ;) 
							{							 
								String key = (String) e.nextElement();							 
								Matcher m; 					
								
								if ((m = JS_PATTERN.matcher(key)).find()) 
								{
									String jsKey = m.group(1);
									String message = prop.getProperty(key);
									
									// Messages are escaped with Functions.stringToJs, then one
									// more replacement is applied before they go into the block.
									message = Functions.stringToJs(message).replace(a.a(""), a.a(""));
									sbI18nkJSOld.append(a.a("")).append(jsKey).append(a.a("")).append(message).append(a.a(""));
								}
							}
							String fileContent = sbBase.toString().replace(a.a(""), sbI18nkJSOld.toString());
							
							(fFileBase = new File(dirOut + File.separator + file + a.a(""))).getParentFile().mkdirs(); 
							// The stored name includes the hash of the generated content, so
							// changed messages produce a different name.
							i18nMap.put(file, a.a("") + file + a.a("") + a.a("") + Math.abs(fileContent.hashCode()));
                       
							Functions.saveBytesToFile(fileContent.getBytes(Settings.CHARSET), fFileBase);
						}
					}									
				}
			}
		}
	}

	public static String getI18NJs(String name)
	{
		return i18nMap.get(name);
	}
	
	/**
	 * For reloadable systems this checks membership in the list loaded by processRules. Otherwise
	 * a name counts as a JavaScript rule when the rule manager has no class for it.
	 */
	public boolean isJSRule(String ruleName)
	{
		if (this.sys.isReloadable())
			return rules.contains(ruleName);
		else
			return this.sys.getRuleManager().getRuleClass(ruleName) == null;
	}
	
	/**
	 * Does nothing for non-reloadable systems. this.hash is updated before generation, so a later
	 * call with unchanged rows skips regeneration even if this generation threw. Debug mode
	 * regenerates on every call.
	 */
	public void compileRules(DBConnection connection) throws Exception
	{		
		if (this.sys.isReloadable())
		{
			try
			{
				final String sessionId = HTMLInterface.CURRENT_REQUEST.get().getSession().getId();
				final DebugManager debugManager = DebugManager.getDebugManager(sessionId, this.sys);
				final boolean isDebug = debugManager.isActive();
				
				String hash = this.getJSRulesHash(connection);
								
				if (!hash.equals(this.hash) || isDebug)
				{
					this.hash = hash;
					ruleJSCompiler.setDebugMode(isDebug);
					this.generateJSRules(connection);
				}
			}
			catch (Exception e)
			{
				logger.error("", this.sys.getCode(), e.getMessage(), e);
				throw e;
			}
		}
				
	}
	
	/**
	 * Synchronized, so concurrent calls on one manager do not interleave the probe, the
	 * replacement of rules, and compilation.
	 */
	public synchronized void processRules(DBConnection _connection) throws Exception
	{				
		ResultSet rsRules = null;
		
		DBConnection con = _connection; 
		
		try
		{
			// If getFRConnection throws, con stays as the caller's connection and is used for the
			// rule query below.
			con = this.sys.getFRConnection(_connection);
			
			String sSQL;
			
			sSQL = a.a("");
			
			// The first query's result is closed without being read; only whether the second query
			// returns a row sets distinctJS.
			rsRules = con.getResultSet(sSQL);	
			DBConnection.close(rsRules);
			
			sSQL = a.a("");
			rsRules = con.getResultSet(sSQL);
			
			if (rsRules.next())
			{
				distinctJS = true;
			}
			else
				distinctJS = false;
		}
		catch (Exception e)
		{
			// Any failure while probing counts as no support, so compilation still happens.
			distinctJS = false;
		}
		finally 
		{
			DBConnection.close(rsRules);
		}
		
		List<String> _rules = new ArrayList<String>();
		String rule;				
		
		String sSQL = a.a("");
		
		try
		{
			rsRules = con.getResultSet(sSQL);
			
			while (rsRules.next())
			{
				rule = rsRules.getString(a.a(""));
				_rules.add(rule);
				rule = RulesFunctions.reduceVariable(rsRules.getString(a.a("")));
				_rules.add(rule);
			}
			
			this.rules = _rules;			
		}
		finally
		{			
			DBConnection.close(rsRules);
		}
		// Compiles with the same connection that was used for the rule list.
		if (!distinctJS)
			this.compileRules(con);
	}
	
	/**
	 * All four file names are built from the lower-cased system code. For non-reloadable systems
	 * the hash comes from the existing main script file, since compileRules never computes it for
	 * them.
	 */
	public WFRRuleJSSystemManager(final WFRSystem sys) throws Exception
	{
		this.sys = sys;
		ruleJSCompiler = new WFRRuleJSCompiler(sys);
		
		jsName = a.a("") + sys.getCode().toLowerCase() + a.a("") + FILE_NAME + a.a("");
		reducedJsName = a.a("") + sys.getCode().toLowerCase() + a.a("") + FILE_REDUCED_NAME + a.a("");
		this.jsMakerFlowComponentsName = a.a("") + sys.getCode().toLowerCase() + a.a("") + FILE_MAKER_FLOW_COMPONENTS_NAME + a.a("");
		this.reducedJsMakerFlowComponentsName = a.a("") + sys.getCode().toLowerCase() + a.a("") + FILE_REDUCED_MAKER_FLOW_COMPONENTS_NAME + a.a("");
		
		
		if (this.sys.isReloadable() == false)
			hash = Functions.hashCode(WFRConfig.dir() + File.separator + jsName);
	}
	
	/**
	 * Creates the system's folder if it is missing, then overwrites the file with the content
	 * encoded in Settings.CHARSET.
	 */
	private void saveFile(final String content, final String fileName) throws IOException
	{
		File folder = new File(WFRConfig.dir() + File.separator + "" + File.separator + a.a("") + sys.getCode().toLowerCase()); 
		if (!folder.exists()) folder.mkdirs();
		
		Functions.saveBytesToFile(content.getBytes(Settings.CHARSET), WFRConfig.dir() + File.separator + fileName); 
	}
	
	/**
	 * Follows the same steps as generateJSRules, but reads rules from XML elements and writes the
	 * maker-flow component scripts. It uses the current this.hash without recomputing it.
	 */
	public void createFromXML(List<Element> rulesXML) throws Exception
	{		
		String currentName = "";
		final DebugManager dm = DebugManager.getDebugManager(HTMLInterface.CURRENT_REQUEST.get().getSession().getId(), sys);
		final boolean debugMode = dm.isActive();
		
		final String clientJSFolder = a.a("")+sys.getCode().toLowerCase();
		final String dir = WFRConfig.dir() + a.a("") + clientJSFolder;

		final String jsMakerFlowComponentsName = resolveDebugJsName(this.jsMakerFlowComponentsName, debugMode, dm.getSessionID());
		final String reducedJsMakerFlowComponentsName = resolveDebugJsName(this.reducedJsMakerFlowComponentsName, debugMode, dm.getSessionID());
		final StringBuilder jsReducedString = new StringBuilder();
		
		
		try
		{
			logger.info("", sys.getCode(), a.a("")); 
			
			saveFile(a.a(""), jsMakerFlowComponentsName);
			
			if (this.sys.isDynamicallyImportJSRule())
			{
				if (debugMode == false)
				{	
					jsReducedString.append(a.a("")); 
					jsReducedString.append(a.a("")).append(Functions.stringToJs(clientJSFolder)).append(a.a("")); 
					jsReducedString.append(a.a("")).append(this.hash).append(a.a("")); 
					jsReducedString.append(a.a("")); 
				}
			}					
			
			String gzip = null;			
			StringBuilder content = new StringBuilder();
			
			for (int i = 0; i < rulesXML.size(); i++)
			{
				Element element = rulesXML.get(i);
				
				Rule rule = new Rule();
				XPath xpath;
				
				xpath = XPath.newInstance(a.a("")); 				
				Element elementtt = (Element) xpath.selectSingleNode(element); 
				// A missing node or non-numeric text throws here. The catch then reports
				// currentName, which still holds the previous element's name at this point.
				rule.setCodigo(Long.parseLong(elementtt.getTextTrim()));
				
				xpath = XPath.newInstance(a.a("")); 
				Element elementttt = (Element) xpath.selectSingleNode(element); 
				rule.setHash(elementttt.getTextTrim());
				
				xpath = XPath.newInstance(a.a("")); 
				Element elementtttt = (Element) xpath.selectSingleNode(element); 
				currentName = elementtttt.getTextTrim();
				
				rule.setNome(RulesFunctions.reduceVariable(currentName));
				rule.setNomeOriginal(currentName);
				
				xpath = XPath.newInstance(a.a("")); 
				Element elementttttt = (Element) xpath.selectSingleNode(element); 
				rule.setDescricao(elementttttt.getTextTrim());
				
				gzip = null;
				
				xpath = XPath.newInstance(a.a("")); 
				Element elementRootTt = (Element) xpath.selectSingleNode(element); 

				// The rule XML is Base64-decoded only; unlike the database path, no gzip check is
				// made.
				gzip = Functions.getStringFromBase64(elementRootTt.getText());
								
				if (gzip != null && !gzip.trim().equals(""))
				{
					SAXBuilder _builder = new SAXBuilder();
					_builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
					_builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					Document XML = _builder.build(new StringReader(gzip.trim()));
					Element rule_root = XML.getRootElement();
					
					
					rule.setRoot(rule_root);
				}
				else
				{
					rule.setCompressedError(true);
				}
				
				// Computed from the index. With 45 elements, the flush below runs at i=19, 39 and
				// 44.
				final boolean lastLine = i + 1 == rulesXML.size();
								
				String funcionc = ruleJSCompiler.getJsFunction(rule);

				if (this.sys.isDynamicallyImportJSRule() )
				{
					if (debugMode == false)								
					{				
						final String dir2 = dir + a.a("") + rule.getNome() + a.a("");
						
						Functions.saveBytesToFile(
								a.a("") 
								+ funcionc.replace(a.a(""), rule.getNome()+a.a("")) 
								+ a.a("")
								, dir2
								); 

						jsReducedString.append(a.a("")).append(rule.getNome()).append(a.a("")).append(lastLine ? "" : a.a(""));					
					}
				}
				
				content.append(funcionc.replace(a.a(""), rule.getNome()) +  getRuleRunScript(rule));
				
				if ((i + 1) % 20 == 0 || lastLine)
				{			
					appendFile(content.toString(), jsMakerFlowComponentsName);
					content = lastLine ? null : new StringBuilder();					
				}
			}

		}
		catch (Exception e)
		{
			throw new WFRException(e, ExceptionMessage.ERROR_BUILDING_CLIENT_RULE, currentName);
		}
		finally
		{
			appendFile(a.a(""), jsMakerFlowComponentsName);
			
			if (this.sys.isDynamicallyImportJSRule())
			{
				if (debugMode == false)								
				{
					jsReducedString.append(a.a("")); 
					jsReducedString.append(a.a("")); 
										
					saveFile(jsReducedString.toString(), reducedJsMakerFlowComponentsName);
				}
			}
			
		}
	}
}
