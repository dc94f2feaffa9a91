/*
 * Runs a named rule from outside a request. callRule wraps each argument in a new Variant, loads
 * the system named by the public system field and builds a data context. It also builds a rule
 * client whose output goes to a CharArrayWriter that is never read. The rule runs inside a
 * transaction that is committed on success and rolled back and rethrown on any exception, and the
 * context is always closed.
 */
package wfr.rules;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

import wfr.com.WFRSystem;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;

public class WFRExternalRule {
	public String system = "STR";

	protected String user = "master";
	protected String password = "1";

	public WFRExternalRule() {
		super();
	}

	protected Variant callRule(String name, Object... parameters) throws Exception {
		Variant[] inputs = new Variant[parameters.length];
		for (int i = 0; i < parameters.length; i++) {
			inputs[i] = new Variant(parameters[i]);
		}

		Variant result = Variant.VARIANT_NULL;

		WFRData data = null;

		try {
			WFRSystem sys = WFRLoader.getWFR(system).getSystem();
			PrintWriter out = new PrintWriter(new CharArrayWriter());
			data = new WFRData(sys);
			WFRRuleClient client = new WFRRuleClient(sys, data, out, HTMLInterface.CURRENT_REQUEST.get());
			WFRRule rule = sys.getRuleManager().getRuleClass(name, client, data.connection(), new WFRFormData(), false);

			try {
				data.connection().startTransactionIfNecessary();
				result = rule.start(inputs);
				data.connection().commitTransaction();
			} catch (Exception e) {
				data.connection().rollbackTransaction();
				throw e;
			}
		} finally {
			// data stays null if loading the system or building WFRData throws, so close runs only
			// once a context exists.
			if (data != null) {
				data.close();
			}
		}

		return result;
	}
}
