package wfr.rules;

/**
 * An SQL operator written as a function before its operands.
 */
public class RuleFunctionOperator extends RuleOperator {

	public RuleFunctionOperator(String operator) {
		super(operator);
	}

	@Override
	public boolean isFunction() {
		return true;
	}
}
