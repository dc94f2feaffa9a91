/*
 * Three shared string constants used as keys for locale, authentication data and a rule progress
 * bar.
 */
package wfr.util;

public interface SessionKeys {
	
	public static final String LOCALE = "locale";
	public static final String AUTHENTICATION_DATA = "AuthenticationData";
	public static final String RULE_PROGRESS_BAR = "ruleProgressBar";
	
}
