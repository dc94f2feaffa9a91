package wfr.rules;

/**
 * Data types of rule values. Each has the flow type name it is written with; the other flow names
 * of its group (see WFRRuleCompilerAb) map to it too.
 */
public enum WFRRuleType {
	NULL(RulesConstants.NULL),
	LONG(RulesConstants.INTEIRO),
	DOUBLE(RulesConstants.FRACIONADO, RulesConstants.NUMERO),
	/**
	 * The empty name makes a blank flow type a STRING, because get trims before matching.
	 */
	STRING(RulesConstants.LETRAS, RulesConstants.CAMPO, RulesConstants.COMPONENTE, RulesConstants.FORMULARIO, ""),
	DATE(RulesConstants.DATA, RulesConstants.HORA),
	BOOLEAN(RulesConstants.LOGICO),
	RESULTSET(RulesConstants.TABELA),
	/**
	 * Also the answer of get for any name no type lists.
	 */
	OBJECT("OBJETO");

	private final String[] flowNames;

	private WFRRuleType(String... flowNames) {
		this.flowNames = flowNames;
	}

	public String getFlowName() {
		// The first name of the list is the one written out.
		return flowNames[0];
	}

	/**
	 * @return the type of a flow type name (ignoring case and surrounding blanks); OBJECT for any other name
	 */
	public static WFRRuleType get(String flowName) {
		if (flowName != null) {
			String name = flowName.trim().toUpperCase();
			for (WFRRuleType type : values()) {
				for (String n : type.flowNames) {
					if (n.equals(name)) {
						return type;
					}
				}
			}
		}
		return OBJECT;
	}
}
