/*
 * Report error type that forwards to WebrunException; the (label, String) constructor keeps free
 * text, which the shown message appends after the label's text.
 */
package wfr.exceptions;

public class WFRReportException extends WebrunException {
	
	private static final long serialVersionUID = -8619623284983010893L;
	
	public WFRReportException(ExceptionMessage msg) {
		super(msg);
	}

	
	public WFRReportException(ExceptionMessage msg, String msgStr){
		super(msg, msgStr);
	}

	public WFRReportException(Throwable t) {
		super(t);
	}

	public WFRReportException(ExceptionMessage msg, Object...objs) {
		super(msg, objs);
	}
	

}
