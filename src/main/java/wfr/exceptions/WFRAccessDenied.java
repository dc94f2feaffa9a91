/*
 * A WFRUserNotLogged built from a message label, so its handlers catch it too.
 */
package wfr.exceptions;

public class WFRAccessDenied extends WFRUserNotLogged {

	private static final long serialVersionUID = 4018829327960187021L;

	public WFRAccessDenied(ExceptionMessage msgLabel) {
		super(msgLabel);
	}
}
