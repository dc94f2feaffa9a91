package wfr.rules;

/**
 * Kinds of rules a form's actions can run.
 */
public enum WFRAvailableRuleType {
	/**
	 * JS is the only kind. For it, HTMLAction leaves server rules out.
	 */
	JS
}
