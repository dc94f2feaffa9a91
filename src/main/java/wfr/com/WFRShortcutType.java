package wfr.com;

/**
 * What a shortcut opens; the function is the page's JavaScript function that opens it.
 */
public enum WFRShortcutType {
	/**
	 * Each string must stay the name of a function defined by the page's script.
	 */
	FORM("openForm"), REPORT("openReport");

	private final String function;

	private WFRShortcutType(String function) {
		this.function = function;
	}

	public String getFunction() {
		return function;
	}
}
