/*
 * A WebrunException built from a message label and a text, both passed up unchanged.
 */
package wfr.exceptions;

public class WFRSystemExpired extends WebrunException {

	private static final long serialVersionUID = -5367512250316824730L;

	public WFRSystemExpired(ExceptionMessage msgLabel, String message) {
		super(msgLabel, message);
	}
}
