/*
 * Compile error type that adds no state and forwards each constructor to WFRException.
 */
package wfr.exceptions;

public class WFRCompileException extends WFRException {

    private static final long serialVersionUID = 633493873649024409L;

    /**
     * Chosen over the Object... form when every parameter is an ExceptionMessage, so those
     * parameters are localized when the message is shown.
     */
    public WFRCompileException(ExceptionMessage msgLabel, ExceptionMessage... objs)
	{
		super(msgLabel, objs);
	}
    
    public WFRCompileException(Throwable throwable, ExceptionMessage msg) {
		super(throwable, msg);
	}

	public WFRCompileException(Throwable throwable) {
		super(throwable);
	}

	public WFRCompileException(ExceptionMessage msgLabel, Object...objs)
	{
		super(msgLabel, objs);
	}

	public WFRCompileException(Throwable throwable, ExceptionMessage msgLabel, Object...objs)
	{
		super(throwable, msgLabel, objs);
	}
	
	public WFRCompileException(ExceptionMessage msgLabel){
		super(msgLabel);
	}
}
