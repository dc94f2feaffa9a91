package wfr.rules;

import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.jdom.input.SAXBuilder;

import wfr.com.CommandLineSystem;
import wfr.com.WFREFile;
import wfr.com.WFRXMLSystem;
import wfr.database.DBConnection;
import wfr.database.DataRunner;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WebrunException;

/**
 * What the rules engine runs in. A system's loading (and its licence check) comes before its rule
 * managers, so the systems here begin behind it: code and managers set, nothing loaded.
 */
final class RuleHost {
	/** A system the code generator compiled: its rules are fixed classes. */
	static class CompiledSystem extends WFRXMLSystem {
		CompiledSystem() throws Exception {
			super(null);
			code = "TST";
			ruleManager = new WFRRuleManager(this);
			jsManager = new WFRRuleJSSystemManager(this);
		}

		@Override
		protected void create(WFREFile file, boolean createFormMaps) {
		}
	}

	/** A system in development: its rules are read from the database and compiled on use. */
	static class DevSystem extends CommandLineSystem {
		DevSystem(String code) throws Exception {
			super(null);
			this.code = code;
			ruleManager = new WFRRuleManager(this);
			jsManager = new WFRRuleJSSystemManager(this);
		}

		@Override
		protected void create(WFREFile file, boolean createFormMaps) {
		}
	}

	/** A rule as the compiler writes one: it adds its inputs. */
	static class AddRule extends WFRRule {
		AddRule(WFRRuleClient client, String name, String[] inputs, String[] variables) {
			this.client = client;
			this.ruleName = name;
			this.inputNames = inputs;
			this.variableNames = variables;
			this.currentInputs = new Variant[inputs.length];
			this.currentVariables = new Variant[variables.length];
		}

		@Override
		public Variant run(Variant... inputs) throws Exception {
			return oprAddLong(inputs);
		}
	}

	static Rule rule(String name, String xml) throws Exception {
		Rule rule = new Rule();
		rule.setNomeOriginal(name);
		rule.setNome(name);
		rule.setHash("1");
		rule.setRoot(new SAXBuilder().build(new StringReader(xml)).getRootElement());
		return rule;
	}

	/** The database as DBConnection.main reaches it: driver, localhost URL, metadata class. */
	static DBConnection connect() throws Exception {
		return DataRunner.connect(false, -1);
	}

	static ExceptionMessage label(Throwable e) {
		return ((WebrunException) e).getLabelMessage();
	}

	/**
	 * The message bundle's name is hidden: Resources fails to initialise on first use
	 * (ExceptionInInitializerError) and is unusable after (NoClassDefFoundError).
	 */
	static void assertBundleMissing(Throwable e) {
		StringBuilder chain = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause())
			chain.append(t).append('\n');
		assertTrue(chain.toString(), e instanceof LinkageError
				&& chain.indexOf("MissingResourceException: Can't find bundle for base name , locale") >= 0);
	}
}
