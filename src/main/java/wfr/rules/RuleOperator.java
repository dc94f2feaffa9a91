package wfr.rules;

/**
 * An SQL operator a rule's query uses, written between its operands.
 */
public class RuleOperator {

	private final String operator;

	public RuleOperator(String operator) {
		this.operator = operator;
	}

	public boolean isFunction() {
		return false;
	}

	@Override
	public String toString() {
		return operator;
	}
}
