package wfr.rules;

import java.io.StringReader;
import java.util.Arrays;

import org.jdom.input.SAXBuilder;

import wfr.com.CommandLineSystem;
import wfr.com.WFREFile;
import wfr.com.WFRXMLSystem;
import wfr.database.DBConnection;
import wfr.database.DataRunner;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WebrunException;
import wfr.sys.WFRFormData;

/**
 * What the rules engine runs in. A system's loading (and its licence check) comes before its rule
 * managers, so the systems here begin behind it: code and managers set, nothing loaded.
 */
final class RuleHost {
	/** A system the code generator compiled: its rules are fixed classes. */
	static class CompiledSystem extends WFRXMLSystem {
		CompiledSystem() throws Exception {
			// No definition is read, and create is left empty, so this system builds no form maps.
			super(null);
			code = "TST";
			// Set by hand as loading would set them; getRuleManager then gives this manager.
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

	/**
	 * A rule as the compiler writes one: a step "Sum" that adds its inputs and variables (0 at first). With a
	 * client it is joined to its system's rule manager, as WFRRuleManager.getRuleInstance does.
	 */
	static class AddRule extends WFRRule {
		AddRule(WFRRuleClient client, String name, String[] inputs, String[] variables) {
			// With no client the rule stays unjoined, and only its name, input and variable arrays
			// are usable.
			if (client != null)
				create(client.getSystem().getRuleManager(), null, client, new WFRFormData());
			this.ruleName = name;
			this.inputNames = inputs;
			this.variableNames = variables;
			// One slot per declared input; setVariableValue fills a slot by its name.
			this.currentInputs = new Variant[inputs.length];
			this.currentVariables = new Variant[variables.length];
			// Every variable holds the same Variant of 0, so a variable must be replaced, never
			// changed in place.
			Arrays.fill(currentVariables, new Variant(0L));
		}

		@Override
		public Variant run(Variant... inputs) throws Exception {
			debug(new Variant("Sum"), Variant.VARIANT_NULL);
			// Inputs come first, then variables: inputs 2 and 40 with no variables give terms [2,
			// 40] and a sum of 42.
			Variant[] terms = Arrays.copyOf(inputs, inputs.length + currentVariables.length);
			System.arraycopy(currentVariables, 0, terms, inputs.length, currentVariables.length);
			return oprAddLong(terms);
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
		// Only for WebrunExceptions; any other exception fails with a ClassCastException.
		return ((WebrunException) e).getLabelMessage();
	}
}
