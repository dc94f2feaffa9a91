/*
 * A WFRRuleException holding a message label plus a free text, kept in the inherited messageStr.
 */
package wfr.exceptions;

public class WFRRuleStopException extends WFRRuleException {

	private static final long serialVersionUID = 1482737914032165734L;

	public WFRRuleStopException(ExceptionMessage msgLabel, String message) {
		super(msgLabel);
		this.messageStr = message;
	}
}
