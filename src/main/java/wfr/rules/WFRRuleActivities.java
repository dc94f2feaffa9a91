/*
 * Collects static rule activities that share one signature. Most forward their first argument to
 * the WFRRuleClient's progress bar and warning methods and return Variant.VARIANT_NULL. manager,
 * connection and formData are not used in these bodies.
 */
package wfr.rules;

import wfr.database.DBConnection;
import wfr.exceptions.WFRRuleException;
import wfr.sys.WFRFormData;

public class WFRRuleActivities {
	public static Variant ActCloseProgressBar(WFRRuleManager manager, DBConnection connection, WFRRuleClient client,
			WFRFormData formData) throws Exception {
		client.closeProgressBar();
		return Variant.VARIANT_NULL;
	}

	/**
	 * Needs at least one argument: an empty args array throws ArrayIndexOutOfBoundsException. The
	 * same holds for every activity below that reads args[0].
	 */
	public static Variant ActIncProgressBar(WFRRuleManager manager, DBConnection connection, WFRRuleClient client,
			WFRFormData formData, Variant... args) throws Exception {
		client.incProgressBar(args[0].getDouble());
		return Variant.VARIANT_NULL;
	}

	/**
	 * Never returns normally. It always throws a WFRRuleException carrying args[0] as its text.
	 */
	public static Variant ActErrorMessage(WFRRuleManager manager, DBConnection connection, WFRRuleClient client,
			WFRFormData formData, Variant... args) throws Exception {
		throw new WFRRuleException(args[0].getString());
	}

	public static Variant ActShowProgressBar(WFRRuleManager manager, DBConnection connection, WFRRuleClient client,
			WFRFormData formData, Variant... args) throws Exception {
		client.showProgressBar(args[0].getString());
		return Variant.VARIANT_NULL;
	}

	public static Variant ActWarningMessage(WFRRuleManager manager, DBConnection connection, WFRRuleClient client,
			WFRFormData formData, Variant... args) throws Exception {
		client.showWarning(args[0].getString());
		return Variant.VARIANT_NULL;
	}

	public static Variant ActSetTextProgressBar(WFRRuleManager manager, DBConnection connection, WFRRuleClient client,
			WFRFormData formData, Variant... args) throws Exception {
		client.setTextProgressBar(args[0].getString());
		return Variant.VARIANT_NULL;
	}
}
