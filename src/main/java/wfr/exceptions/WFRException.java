/*
 * General checked exception that adds no state and only forwards its constructors to
 * WebrunException.
 */
package wfr.exceptions;

public class WFRException extends WebrunException {

    private static final long serialVersionUID = 633493873649024409L;

	public WFRException(ExceptionMessage msgLabel){
		super(msgLabel);
	}
	
	public WFRException(Throwable throwable, ExceptionMessage msg) {
		super(throwable, msg);
	}
	
	public WFRException(ExceptionMessage msgLabel, Object...objs)
	{
		super(msgLabel, objs);
	}

	public WFRException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * The ExceptionMessage... overloads mark the parameters for localization; the Object...
	 * overloads pass them to the format as given.
	 */
	public WFRException(ExceptionMessage msgLabel, ExceptionMessage... objs)
	{
		super(msgLabel, objs);
	}

	public WFRException(Throwable throwable, ExceptionMessage msgLabel, ExceptionMessage... objs)
	{
		super(throwable, msgLabel, objs);
	}
	
	public WFRException(Throwable throwable, ExceptionMessage msgLabel, Object...objs)
	{
		super(throwable, msgLabel, objs);
	}
}
