/*
 * Manages the server-side rules of one system. A rule definition is read from a database row or
 * from an XML element, and a compiler chosen by database driver turns it into Java source. That
 * source is written under the system's rule folder and compiled unless the class loader already
 * reports a class file for that name and hash. The resulting metadata is cached under rule name
 * plus suffix. Instances come from the cached compiled class (reloadable systems, with per-session
 * debug or profile suffixes) or straight from the class loader. Running rule instances are tracked
 * by RID, and Java functions are compiled on demand.
 */
package wfr.rules;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.xml.sax.InputSource;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRRuleException;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WebrunClassLoader;

public class WFRRuleManager {
	/**
	 * Target codes read from a rule definition. checkTarget accepts only SERVER, so definitions
	 * with 0 or 1 are rejected.
	 */
	public static final int DATABASE = 0;
	public static final int CLIENT = 1;
	public static final int SERVER = 2;
	private static Logger logger = Logger.getLogger(WFRRuleManager.class);
	/**
	 * Cached rule metadata keyed by rule name plus suffix. Each entry has its generated source and
	 * XML root cleared by cleanRule before it is stored. Single get and put calls are synchronized
	 * by the wrapper.
	 */
	private Map<String, Rule> rules = Collections.synchronizedMap(new HashMap<String, Rule>());
	private String filePackage;
	private String fileDir;
	private static final String wfrRuleName = "";
	private RulesClassLoader rulesClassLoader;
	/**
	 * Function name to fully qualified generated class name, so later calls skip the class-file
	 * check and compilation.
	 */
	private Map<String, String> javaFunctions;
	/**
	 * Rules currently executing, keyed by RID. Every accessor of this map is synchronized on the
	 * manager.
	 */
	private Map<Integer, WFRRule> runningRules = new HashMap<Integer, WFRRule>();
	private WFRSystem sys;
	private WebServiceImporter wsImporter = new WebServiceImporter();
	private WebServiceImporter2 wsImporter2;

	public WebServiceImporter getWebServiceImporter() {
		return wsImporter;
	}

	/**
	 * Deletes every file in the system's rule folder that the filename filter accepts. A folder
	 * that does not exist is left alone.
	 */
	public void removeRules() {
		File dir;

		if ((dir = new File(fileDir)).exists()) {
			File file;
			File[] files;
			int i;
			int c;

			for (i = 0, c = (files = dir.listFiles(new WFRSystemRulesFilenameFilter(sys))).length; i < c; i++) {
				file = files[i];
				file.delete();
			}
		}
	}

	/**
	 * Returns null instead of throwing when the class cannot be loaded.
	 */
	public Class<?> getRuleClass(String ruleName) {
		try {
			return WebrunClassLoader.forName(filePackage + a.a("")
					+ RulesFunctions.reduceVariable(ruleName));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Looks up a compiler class whose name is built from the connection's driver name, and falls
	 * back to another class when that lookup fails. The chosen class needs a public (WFRSystem,
	 * boolean) constructor, and the boolean receives debug.
	 */
	private WFRRuleCompilerAb getRuleCompilerInstance(DBConnection connection,
			boolean debug) throws Exception {
		Class<?> clazz;
		Constructor<?> constructor;

		try {
			clazz = Class.forName("" + connection.getDriverName());
		} catch (ClassNotFoundException e) {
			clazz = Class.forName("");
		}

		constructor = clazz.getConstructor(WFRSystem.class, boolean.class);
		return WFRRuleCompilerAb.class.cast(constructor.newInstance(sys, debug));
	}

	/**
	 * Reads the original name, an optional target, the hash, the description and Base64-encoded
	 * rule XML through XPath. A missing name, hash, description or XML element ends in a
	 * NullPointerException. The compiler always runs in debug mode here. The rule is cached under
	 * nomeOriginal + suffix whether or not compilation was needed, and the source path is
	 * returned.
	 */
	public String createFromXML(DBConnection connection, Element element,
			String suffix) throws Exception {
		XPath xpath;
		String nomeOriginal;
		Element target;
		Rule rule;
		String hash;
		String descricao;
		String xml;
		String path;

		xpath = XPath.newInstance(a.a(""));
		nomeOriginal = ((Element) xpath.selectSingleNode(element))
				.getTextTrim();
		xpath = XPath.newInstance(a.a(""));

		if ((target = Element.class.cast(xpath
				.selectSingleNode(element))) != null) {
			// Only a non-empty numeric target is checked: "2" passes, "1" throws, while "" or
			// "abc" are not checked at all.
			if ((target.getTextTrim().length() > 0)
					&& (Functions.isNumeric(target.getTextTrim()))) {
				int t = Integer.parseInt(target.getTextTrim());
				checkTarget(nomeOriginal, t);
			}
		}

		xpath = XPath.newInstance(a.a(""));
		hash = ((Element) xpath.selectSingleNode(element)).getTextTrim();
		xpath = XPath.newInstance(a.a(""));
		descricao = ((Element) xpath.selectSingleNode(element)).getTextTrim();
		xpath = XPath.newInstance(a.a(""));
		xml = Functions
				.getStringFromBase64(((Element) xpath.selectSingleNode(element))
						.getText());

		rule = new Rule();

		rule.setNomeOriginal(nomeOriginal);
		rule.setHash(hash);
		rule.setDescricao(descricao);

		// The suffix is appended before reduceVariable, so debug and profile variants get class
		// names distinct from the plain rule.
		String nome = RulesFunctions.reduceVariable(rule.getNomeOriginal()
				+ suffix);
		rule.setNome(nome);

		Document document = Functions.parseXMLString(xml, null, false);

		rule.setRoot(document.getRootElement());

		WFRRuleCompilerAb compiler = getRuleCompilerInstance(connection, true);
		// Fills the rule's generated source from its root; it has to run before the file is
		// written, which reads getFunction().
		compiler.getFunction(rule, filePackage, "");

		path = fileDir + rule.getNome() + a.a("");

		rule.setPath(path);

		// Writing and compiling are skipped when the class loader reports an existing class file
		// for this name and hash.
		if (!rulesClassLoader.classFileExists(filePackage + a.a("")
				+ nome, hash)) {
			Functions.saveBytesToFile(rule.getFunction().getBytes(
					Settings.CHARSET), path);
			rulesClassLoader.compile(path, rule.getNomeOriginal(),
					rule.getHash());
		}

		// Once compiled, only metadata and path stay in the cache.
		cleanRule(rule);

		rules.put(nomeOriginal + suffix, rule);

		return path;
	}

	/**
	 * Both the package and the source folder embed the lower-cased system code, so each system's
	 * rules go to their own package and folder.
	 */
	public WFRRuleManager(WFRSystem sys) throws Exception {
		super();
		wsImporter2 = new WebServiceImporter2();
		rulesClassLoader = new RulesClassLoader();
		javaFunctions = Collections.synchronizedMap(new HashMap<String, String>());

		this.filePackage = a.a("") + sys.getCode().toLowerCase()
				+ a.a("");
		this.fileDir = Functions.rulesSourceFolder()
				+ a.a("")
				+ sys.getCode().toLowerCase() + a.a("");
		this.sys = sys;

	}

	/**
	 * Throws unless target is SERVER (2).
	 */
	private void checkTarget(String nomeOriginal, int target)
			throws WFRException {
		if (target != WFRRuleManager.SERVER) {
			throw new WFRException(ExceptionMessage.ERROR_SERVER_RULE_TYPE,
					nomeOriginal);
		}
	}

	public WebServiceImporter2 getWebServiceImporter2() {
		return wsImporter2;
	}

	public String createFromXML(DBConnection connection, Element element)
			throws Exception {
		return createFromXML(connection, element, "");
	}

	/**
	 * Requires a public constructor taking (WFRRuleManager, DBConnection, WFRRuleClient,
	 * WFRFormData). create is then called with the same arguments, and the rule name is set
	 * unreduced.
	 */
	public WFRRule getRuleInstance(String ruleName, DBConnection connection,
			WFRRuleClient client, WFRFormData formData) throws Exception {
		Class<?> rule = WebrunClassLoader.forName(filePackage + a.a("")
				+ RulesFunctions.reduceVariable(ruleName));

		Constructor<?> constructor = rule.getConstructor(
				WFRRuleManager.class,
				DBConnection.class,
				WFRRuleClient.class,
				WFRFormData.class);

		WFRRule ruleInstance = WFRRule.class.cast(constructor.newInstance(this,
				connection, client, formData));
		ruleInstance.create(this, connection, client, formData);
		ruleInstance.setRuleName(ruleName);

		return ruleInstance;
	}

	/**
	 * Loads one row by rule name, checks its target, decodes the rule text, parses it and
	 * generates source. With compile true it compiles if needed and caches; with compile false it
	 * only writes the source, overwriting any existing file, and leaves the cache untouched.
	 * Returns null when checkHash finds an unchanged cached hash. SQLExceptions are logged rather
	 * than rethrown, so the caller then gets null, or a path already set.
	 */
	public String create(DBConnection connection, String ruleName,
			String suffix, boolean checkHash, boolean developmentMode,
			boolean debugMode, boolean profileMode, boolean compile) throws Exception {
		// The connection obtained here is handed to closeTempConnection in finally on every path.
		connection = sys.getFRConnection(connection);

		ResultSet rs = null;
		PreparedStatement ps = null;
		String path = null;

		try {
			StringBuilder sql = new StringBuilder();
			sql.append(a.a(""));
			sql.append(a.a(""));
			sql.append(a.a(""));
			ps = connection.getPreparedStatement(sql.toString());
			ps.setString(1, ruleName);

			if ((rs = ps.executeQuery()).next()) {
				int target = rs.getInt(a.a(""));
				checkTarget(ruleName, target);
				String nomeOriginal = rs.getString(a.a(""));
				String hash = rs.getString(a.a(""));
				String descricao = rs.getString(a.a(""));
				String textoRegra = "";

				int idx = rs.findColumn(a.a(""));

				// binary columns may hold the rule text gzip-compressed
				switch (rs.getMetaData().getColumnType(idx)) {
				case Types.LONGVARBINARY:
				case Types.BINARY:
				case Types.VARBINARY:
				case Types.BLOB:
					// The bytes are read once for the gzip check; uncompressed content is read
					// again and decoded with Settings.CHARSET.
					byte[] b = rs.getBytes(idx);
					if (Functions.isGZipCompressed(b))
						textoRegra = Functions.uncompressing(b);
					else {
						textoRegra = new String(rs.getBytes(idx),
								Settings.CHARSET);
					}
					break;
				default:
					textoRegra = rs.getString(idx);
				}

				Rule rule = new Rule();
				rule.setNomeOriginal(nomeOriginal);
				rule.setHash(hash);
				rule.setDescricao(descricao);
				rule.setDebugMode(debugMode);
				rule.setProfileMode(profileMode);

				// Equal hashes for the cached name+suffix entry mean the definition is unchanged,
				// so nothing is regenerated and null is returned.
				if (checkHash) {
					Rule existingRule = rules.get(ruleName + suffix);
					if ((existingRule != null)
							&& (existingRule.getHash().equals(rule.getHash()))) {
						return null;
					}
				}

				String nome = RulesFunctions.reduceVariable(rule
						.getNomeOriginal() + suffix);
				rule.setNome(nome);

				InputSource is = new InputSource();
				// Trimming removes whitespace before an XML declaration, which the parser would
				// otherwise reject.
				is.setCharacterStream(new StringReader(textoRegra.trim()));
				SAXBuilder builder = new SAXBuilder();
				// With external entities disabled, a DOCTYPE in the stored rule text cannot pull
				// in outside files.
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document doc = builder.build(is);
				Element root = doc.getRootElement();

				rule.setRoot(root);

				WFRRuleCompilerAb compiler = getRuleCompilerInstance(connection,
						developmentMode);
				compiler.getFunction(rule, filePackage, "");

				path = fileDir + rule.getNome() + a.a("");

				rule.setPath(path);

				if (compile) {
					if (!rulesClassLoader.classFileExists(filePackage + a.a("") + rule.getNome() + suffix,
							rule.getHash())) {

						Functions.saveBytesToFile(rule.getFunction().getBytes(Settings.CHARSET),
								path);

						rulesClassLoader.compile(path, rule.getNomeOriginal(),
								rule.getHash());

					}
					cleanRule(rule);
					// Stored under the unreduced ruleName + suffix, the same key getRuleClass and
					// getCompiledRuleClass look up.
					rules.put(ruleName + suffix, rule);
				} else {
					Functions.saveBytesToFile(rule.getFunction().getBytes(
							Settings.CHARSET), path);
				}
			} else {
				// When no row matches, a cached entry still supplies its path; only an uncached
				// rule throws.
				if (rules.get(ruleName + suffix) == null) {
					throw new WFRRuleException(
							ExceptionMessage.ERROR_RULE_NOT_FOUND, ruleName
									+ suffix);
				}

				path = rules.get(ruleName + suffix).getPath();
			}
		} catch (SQLException ex) {
			logger.error("", sys.getCode(), ex.getMessage(), ex);
		} finally {
			DBConnection.close(rs);
			sys.closeTempConnection(connection);
		}

		return path;
	}

	/**
	 * Needs a cache entry for name+suffix, normally made by create. The class is loaded by reduced
	 * name and hash; a null class raises WFRException. The instance is built with the no-argument
	 * constructor, then create is called on it.
	 */
	public WFRRule getCompiledRuleClass(String ruleName, String suffix,
			WFRRuleClient client, DBConnection connection, WFRFormData formData)
			throws Exception {
		Rule rule = rules.get(ruleName + suffix);
		Class<?> ruleClass = rulesClassLoader.loadClass(
				filePackage + a.a("") + rule.getNome(),
				rule.getHash());

		if (ruleClass == null) {
			throw new WFRException(
					ExceptionMessage.ERROR_RULE_CLASS_NOT_FOUND,
					a.a("") + sys.getCode().toLowerCase() + a.a("")
							+ rule.getNome());
		}

		WFRRule ruleInstance = WFRRule.class.cast(ruleClass.newInstance());
		ruleInstance.create(this, connection, client, formData);
		ruleInstance.setRuleName(ruleName);
		return ruleInstance;
	}

	/**
	 * On reloadable systems, an active debug session takes precedence over an active profiler.
	 * Either one sets a suffix of a string plus the session ID and forces debug true. A cached
	 * rule is rebuilt, with the hash check, only when debug is set. An uncached rule is always
	 * created, without the hash check. Non-reloadable systems load the class directly and ignore
	 * debug.
	 */
	public WFRRule getRuleClass(String ruleName, WFRRuleClient client,
			DBConnection connection, WFRFormData formData, boolean debug)
			throws Exception {

		String sufix;
		WFRRule ruleInstance;
		boolean debugMode;
		boolean profileMode;

		if (sys.isReloadable()) {
			debugMode = false;
			profileMode = false;
			sufix = "";

			if (client != null) {
				DebugManager dm = DebugManager.getDebugManager(client
						.getSessionID(), sys);
				ProfileManager pm = ProfileManager.getProfileManager(sys,
						client.getSessionID());
				if (dm.isActive()) {
					debugMode = true;
					sufix = a.a("")
							+ dm.getSessionID();
					debug = true;
				} else if (pm.isActive()) {
					profileMode = true;
					sufix = a.a("") + pm.getSessionID();
					debug = true;
				}
			}

			if (rules.containsKey(ruleName + sufix)) {
				if (debug)
					create(connection, ruleName, sufix, true, debug, debugMode,
							profileMode, true);
			} else {
				create(connection, ruleName, sufix, false, debug, debugMode,
						profileMode, true);
			}

			ruleInstance = getCompiledRuleClass(ruleName, sufix, client,
					connection, formData);
			// Receives debug, which may have been forced true above.
			ruleInstance.setDevelopmentMode(debug);
			return ruleInstance;
		}

		return getRuleInstance(ruleName, connection, client, formData);
	}

	/**
	 * A second rule with the same RID replaces the first.
	 */
	public synchronized void addRunningRule(WFRRule rule) {
		runningRules.put(Integer.valueOf(rule.getRID()), rule);
	}

	/**
	 * Removes whichever rule is stored under this RID, even if it is a different instance.
	 */
	public synchronized void removeRunningRule(WFRRule rule) {
		runningRules.remove(Integer.valueOf(rule.getRID()));
	}

	/**
	 * Same row loading and XML parsing as create, but with no target check, suffix, compilation or
	 * caching. A missing row always throws. The XML root stays set on the returned Rule.
	 */
	public Rule getRuleDefinition(DBConnection connection, String ruleName)
			throws Exception {
		connection = sys.getFRConnection(connection);

		ResultSet rs = null;
		PreparedStatement ps = null;
		Rule rule = null;

		try {
			StringBuilder sql = new StringBuilder();
			sql.append(a.a(""));
			sql.append(a.a(""));
			sql.append(a.a(""));

			ps = connection.getPreparedStatement(sql.toString());
			ps.setString(1, ruleName);

			if (!(rs = ps.executeQuery()).next()) {
				throw new WFRRuleException(ExceptionMessage.ERROR_RULE_NOT_FOUND, ruleName);
			}

			String nomeOriginal = rs.getString(a.a(""));
			String hash = rs.getString(a.a(""));
			String descricao = rs.getString(a.a(""));
			String textoRegra = "";

			int idx = rs.findColumn(a.a(""));

			// binary columns may hold the rule text gzip-compressed
			switch (rs.getMetaData().getColumnType(idx)) {
			case Types.LONGVARBINARY:
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.BLOB:
				byte[] b = rs.getBytes(idx);
				if (Functions.isGZipCompressed(b))
					textoRegra = Functions.uncompressing(b);
				else {
					textoRegra = new String(rs.getBytes(idx),
							Settings.CHARSET);
				}
				break;
			default:
				textoRegra = rs.getString(idx);
			}

			rule = new Rule();
			rule.setNomeOriginal(nomeOriginal);
			rule.setHash(hash);
			rule.setDescricao(descricao);

			String nome = RulesFunctions.reduceVariable(rule.getNomeOriginal());
			rule.setNome(nome);

			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(textoRegra.trim()));
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = builder.build(is);
			Element root = doc.getRootElement();

			rule.setRoot(root);
		} finally {
			DBConnection.close(rs);
			sys.closeTempConnection(connection);
		}

		return rule;
	}

	/**
	 * Only writes the source: no hash check, development mode on, debug and profile off, no
	 * compilation.
	 */
	public String createSourceFile(DBConnection connection, String ruleName)
			throws Exception {
		return create(connection, ruleName, "", false, true, false, false,
				false);
	}

	/**
	 * The simple class name ends with the absolute hashCode of functionName, e.g. hashCode -42
	 * gives 42. Source is generated and compiled only when no class file exists. The instance is
	 * built with the no-argument constructor and gets no rule name.
	 */
	public WFRRule getJavaFunction(String functionName,
			DBConnection connection, WFRRuleClient client, WFRFormData formData)
			throws Exception {
		String className;
		Class<?> functionClass;

		if ((className = javaFunctions.get(functionName)) != null) {
			functionClass = WebrunClassLoader.forName(className);
		} else {
			String path;
			String simpleName = a.a("") + Math.abs(functionName.hashCode());

			if (!WebrunClassLoader.classFileExists(className = filePackage + a.a("") + simpleName)) {
				StringBuilder source = getRuleCompilerInstance(connection,
						false).compileJavaFunction(functionName, filePackage,
						simpleName, "");

				Functions.saveBytesToFile(source.toString().getBytes(
						Settings.CHARSET), (path = fileDir + simpleName + a.a("")));

				Functions.compileFile(path, a.a("") + className
						+ "");
			}

			javaFunctions.put(functionName, className);
			functionClass = WebrunClassLoader.forName(className);
		}

		WFRRule ruleInstance = WFRRule.class.cast(functionClass.newInstance());
		ruleInstance.create(this, connection, client, formData);

		return ruleInstance;
	}

	public WFRSystem getSys() {
		return this.sys;
	}

	/**
	 * Afterwards the Rule keeps name, hash, description and path.
	 */
	private void cleanRule(Rule rule) {
		rule.setFunction(null);
		rule.setRoot(null);
	}

	/**
	 * Returns an array copy, so callers can iterate it without holding the lock.
	 */
	public synchronized Object[] getRunningRules() {
		return this.runningRules.values().toArray();
	}

	/**
	 * An RID missing from the map is reported as a stopped rule execution.
	 */
	public synchronized WFRRule getRunningRule(int rid) throws Exception {
		if (!runningRules.containsKey(rid)) {
			throw new WFRException(
					ExceptionMessage.ERROR_STOPPED_RULE_EXECUTION);
		}

		return runningRules.get(rid);

	}
}
