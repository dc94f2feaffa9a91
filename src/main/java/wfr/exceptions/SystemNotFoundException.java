/*
 * A WFRException whose constructors pass a message label, with or without format arguments,
 * unchanged to the superclass.
 */
package wfr.exceptions;

public class SystemNotFoundException extends WFRException {

	private static final long serialVersionUID = 7206425374120658436L;

	public SystemNotFoundException(ExceptionMessage msgLabel) {
		super(msgLabel);
	}

	public SystemNotFoundException(ExceptionMessage msgLabel, Object... objs) {
		super(msgLabel, objs);
	}
}
