/*
 * Builds a per-form JavaScript file of client-side rule functions and decides which JS file name a
 * request should load. When distinct JS is supported, process runs the dependency rule for the
 * form in a transaction. It then collects the dependent rules and their hash, and compiles new or
 * changed rules into functions. The compiled rules are cached by code and by name, and the file
 * under the jsRule directory is written only if it is missing. Otherwise the system-wide name is
 * used. getJsName adjusts the stored name for active debug sessions and for dynamic import.
 */
package wfr.rules;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.Strings;

import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFRRuleJSManager {

	private static final String FILE_DIR = "jsRule";

	private WFRForm form;

	/**
	 * Makes the debug-mode reprocessing in getJsName happen at most once per manager.
	 */
	private boolean firstGetJsName = true;

	private WFRRuleJSCompiler ruleJSCompiler;

	private Map<String, Rule> rulesMapByNome = new HashMap<String, Rule>();

	public static final String RULE_DEP_NAME = "WFR - Gerar depend\u00eancias";

	private static Logger logger = Logger.getLogger(WFRRuleJSManager.class);
	
	private String jsName;

	/**
	 * Keeps compiled rules between process calls; its values make up the function text of the
	 * file.
	 */
	private Map<Long, Rule> rulesMapByCodigo = new HashMap<Long, Rule>();

	private WFRSystem sys;

	public String getJsName() {
		// Dereferences the current request, so this overload needs an active request on the
		// thread.
		HTMLInterface fi = (HTMLInterface) HTMLInterface.CURRENT_REQUEST.get()
				.getAttribute(Strings.decrypt(""));
		return getJsName(fi);
	}

	public boolean hasJsFile() {
		return this.jsName != null;
	}

	private String getJsFunctions(Map<Long, Rule> rulesMap) {

		StringBuilder strBuio = new StringBuilder();

		// Functions are emitted in HashMap iteration order, which is not tied to rule code or
		// insertion order.
		for (Rule r : rulesMap.values()) {

			strBuio.append(r.getFunction());

		}

		return strBuio.toString();

	}

	private void saveFile(String file, String name) throws IOException {
		File f = null;

		// Creates the jsRule directory under the config directory, but writes to config dir plus
		// name; process passes a name that already starts with that directory.
		f = new File(WFRConfig.dir() + File.separator + FILE_DIR);
		if (!f.exists()) {
			f.mkdirs();
		}
		Functions.saveBytesToFile(file.getBytes(Settings.CHARSET),
				WFRConfig.dir() + File.separator + name);
	}

	public String getJsName(HTMLInterface fi) {
		if (this.sys.isReloadable()) {
			DebugManager debugManager = DebugManager
					.getDebugManager(HTMLInterface.CURRENT_REQUEST.get()
							.getSession().getId(), this.sys);

			// In an active debug session the rules are reprocessed once, and failures are only
			// logged. The returned name then embeds the debug session ID by replacing a piece of
			// jsName.
			if (debugManager.isActive()) {
				if (this.firstGetJsName) {
					if (fi != null) {
						try {
							this.sys.getJSManager().processRules(
									fi.getData().connection());
						} catch (Exception e) {
							logger.error(fi.getUser(), this.sys.getCode(), e);
						}
					}
					this.firstGetJsName = false;
				}
				return this.jsName.replace(
						Strings.decrypt(""),
						Strings.decrypt("")
								+ debugManager.getSessionID()
								+ Strings.decrypt(""));
			}
		}

		// Outside development mode with dynamic import enabled, the system's reduced name is
		// returned instead of the form's own file.
		if ((fi != null) && (!fi.isDevelopmentMode())
				&& (this.sys.isDynamicallyImportJSRule())) {
			return this.sys.getJSManager().getReducedJsName();
		}

		return this.jsName;
	}

	public String getRulesFunctionsName() {
		return this.sys.getFlowMethodsManager().getRulesFunctionsName();
	}

	public boolean isJSRule(String ruleName) throws Exception {
		return this.sys.getJSManager().isJSRule(ruleName);
	}

	public WFRRuleJSManager(WFRSystem sys, WFRForm form) throws Exception {
		this.sys = sys;
		this.form = form;
		this.ruleJSCompiler = new WFRRuleJSCompiler(sys);
	}

	/**
	 * Returns true for an unseen code, which is also stored at once, or for a stored rule whose
	 * hash differs. A changed rule is replaced later by the caller.
	 */
	private boolean generateFunction(Rule newRule, Map<Long, Rule> rulesMap) {
		boolean newFunction = false;

		Rule oldRule;

		if ((oldRule = rulesMap.get(newRule.getCodigo())) == null) {
			rulesMap.put(newRule.getCodigo(), newRule);
			newFunction = true;
		} else {
			if (!oldRule.getHash().equals(newRule.getHash())) {
				newFunction = true;
			}
		}

		return newFunction;

	}

	public void process(DBConnection con) throws Exception {

		if (this.sys.getJSManager().distinctJSSupport()) {
			try {
				WFRRule rule = this.sys.getRuleManager().getRuleClass(
						RULE_DEP_NAME,
						new WFRRuleClient(this.sys, null, new PrintWriter(
								new StringWriter())), con, new WFRFormData(),
						false);

				// The dependency rule runs in its own transaction and is committed before the
				// dependency lookup reads from the same connection.
				con.startTransaction();
				rule.start(new Variant(Integer.valueOf(this.form.getCode())));
				con.commitTransaction();

				WFRRuleJSDependence depJsGenerator = new WFRRuleJSDependence(
						this.sys, this.form.getCode());

				depJsGenerator.process(con);

				int hash = depJsGenerator.getHash();

				// A hash of 0 means no dependency rows were hashed, so no file or name is produced
				// and jsName keeps its previous value.
				if (hash != 0) {

					String relativeFile = FILE_DIR
							+ File.separator
							+ depJsGenerator.getJSFileName();

					File jsFile = new File(WFRConfig.dir() + File.separator
							+ relativeFile);

					List<Rule> rules = depJsGenerator.getJSRules(con);

					StringBuilder strBuio = new StringBuilder();

					strBuio.append(Strings.decrypt(""))
							.append("\n");

					Iterator<Rule> it = rules.iterator();

					while (it.hasNext()) {
						Rule r = it.next();

						// Only new or changed rules are compiled; a piece of each function text is
						// replaced with the rule's reduced name.
						if (generateFunction(r, this.rulesMapByCodigo)) {
							String function = this.ruleJSCompiler
									.getJsFunction(r);
							r.setFunction(function.replace(
									Strings.decrypt(""),
									r.getNome()));
							this.rulesMapByCodigo.put(r.getCodigo(), r);
							this.rulesMapByNome.put(r.getNome(), r);
						}
					}

					strBuio.append(getJsFunctions(this.rulesMapByCodigo));

					strBuio.append(Strings.decrypt(""));

					logger.info("SYSTEM", this.sys.getCode(),
							Strings.decrypt(""));

					// Backslashes are converted so that the stored name always uses '/', even
					// where File.separator is '\'.
					this.jsName = relativeFile.replace('\\', '/');

					// An existing file is never overwritten, even if recompiled functions differ
					// from its contents.
					if (!jsFile.exists()) {
						saveFile(strBuio.toString(), this.jsName);
					}

				}
			} catch (Exception e) {
				// Failures roll back and are logged; process does not rethrow, so callers see only
				// that jsName is unchanged.
				con.rollbackTransaction();
				logger.error("SYSTEM", this.sys.getCode(), e.getMessage(), e);
			}
		} else {
			this.jsName = this.sys.getJSManager().getJsName();
		}
	}

}
