package wfr.com;

/**
 * Kinds of component actions; the code is the one stored in a system database, the description the
 * TYPE written in an actions file.
 */
public enum ActionType {
	/**
	 * The codes are persisted values, so they must never change or repeat. getByCode returns the
	 * first match.
	 */
	UNKNOW(0), CHANGE_VALUE(11), EXECUTE_RULE(12), OPEN_WINDOW(13), OPEN_REPORT(14);

	private final int code;

	private ActionType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return name();
	}

	/**
	 * @return the type of that code, UNKNOW for any other
	 */
	public static ActionType getByCode(int code) {
		for (ActionType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return UNKNOW;
	}

	/**
	 * @return the type of that description (ignoring case), UNKNOW for any other
	 */
	public static ActionType getByDescription(String description) {
		// The description is the constant's name, so renaming a constant changes what files must
		// say. A null description matches nothing.
		for (ActionType type : values()) {
			if (type.getDescription().equalsIgnoreCase(description)) {
				return type;
			}
		}
		return UNKNOW;
	}
}
