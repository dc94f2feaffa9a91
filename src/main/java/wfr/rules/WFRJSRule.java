/*
 * Represents a rule that does no work of its own while it runs. init reads the definition's PARAM
 * and VAR elements to size the input and variable arrays and fill them with VARIANT_NULL. run
 * copies the inputs, then polls once a second until a resume flag is set or endExecution clears
 * dummyRunning. Names passed to setVariableValue are recorded so hasChanged can report them, and
 * debug clears that record first.
 */
package wfr.rules;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

import wfr.exceptions.WFRRuleException;
import wfr.sys.WFRFormData;
import wfr.util.Logger;

public class WFRJSRule extends WFRRule implements RulesConstants {
	private static Logger logger = Logger.getLogger(WFRJSRule.class);
	protected boolean dummyRunning = false;
	protected List<String> changedVariables;
	protected Object variableSemaphore = new Object();

	public WFRJSRule(WFRRuleManager manager, WFRRuleClient client, String ruleName) throws Exception {
		super(manager, client.getData().connection(), client, new WFRFormData());
		changedVariables = new ArrayList<String>();
		// ruleName must be set before init, which looks up the definition by that name.
		this.ruleName = ruleName;
		init();
	}

	/**
	 * Children are finished depth first: each WFRJSRule child has its own flag cleared and is then
	 * waited on, before this rule's flag is cleared.
	 */
	public void endExecution() {
		WFRRule rule;
		Iterator it = this.children.iterator();

		while (it.hasNext()) {
			rule = (WFRRule) it.next();
			if (rule instanceof WFRJSRule) {
				((WFRJSRule) rule).endExecution();
				((WFRJSRule) rule).waitEnd();
			}
		}

		dummyRunning = false;
	}

	public void setVariableValue(String name, Variant variable) throws WFRRuleException {
		// A name is added on every call, so it can appear more than once. hasChanged only tests
		// membership.
		changedVariables.add(name);
		super.setVariableValue(name, variable);
	}

	public Variant debug(Variant value, Variant id) throws Exception {
		clearChangedVariables();
		return super.debug(value, id);
	}

	public Variant execute(Variant... inputs) throws Exception {
		return execute(true, inputs);
	}

	public void waitEnd() {
		try {
			// An interrupted sleep is ignored and the loop continues. An exception from
			// checkInterrupt ends the wait and is only logged.
			while (dummyRunning) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}

				checkInterrupt();

				if (resumedAll || resumedCurrent) {
					return;
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	private void init() throws Exception {
		Element element, paramElement, varElement;
		List params, vars;

		element = manager.getRuleDefinition(connection, ruleName).getRoot();

		params = element.getChildren(PARAM);
		inputNames = new String[params.size()];
		currentInputs = new Variant[params.size()];

		for (int i = 0; i < params.size(); i++) {
			paramElement = (Element) params.get(i);
			inputNames[i] = paramElement.getValue();
			currentInputs[i] = Variant.VARIANT_NULL;
			metaData.add(paramElement.getAttributeValue(TYPE));
		}

		vars = element.getChildren(VAR);
		variableNames = new String[vars.size()];
		currentVariables = new Variant[vars.size()];

		for (int i = 0; i < vars.size(); i++) {
			varElement = (Element) vars.get(i);
			variableNames[i] = varElement.getValue();
			currentVariables[i] = Variant.VARIANT_NULL;
		}
	}

	public boolean hasChanged(String id) {
		return (this.changedVariables.contains(id));
	}

	private void clearChangedVariables() {
		this.changedVariables.clear();
	}

	public WFRJSRule() throws Exception {
		changedVariables = new ArrayList<String>();
		init();
	}

	public Variant run(Variant... inputs) throws Exception {
		setTimeout(Long.MAX_VALUE);

		// inputs must not be longer than the number of PARAM elements, or this throws
		// ArrayIndexOutOfBoundsException. Shorter inputs leave the remaining slots as they were.
		for (int i = 0; i < inputs.length; i++) {
			currentInputs[i] = inputs[i];
		}

		dummyRunning = true;
		while (dummyRunning) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}

			checkInterrupt();

			if (resumedAll || resumedCurrent) {
				break;
			}
		}

		return Variant.VARIANT_NULL;
	}
}
