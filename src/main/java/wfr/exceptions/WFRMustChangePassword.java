/*
 * A WFRUserNotLogged built from a message label alone, caught by its handlers.
 */
package wfr.exceptions;

public class WFRMustChangePassword extends WFRUserNotLogged {

	private static final long serialVersionUID = -2716465806117313582L;

	public WFRMustChangePassword(ExceptionMessage msgLabel) {
		super(msgLabel);
	}
}
