/*
 * Abstract base of the runtime's checked exceptions, pairing an ExceptionMessage label and its
 * numeric code with optional format parameters, free text and a cause. getShowMessage turns these
 * into user text through a Resources lookup. It tries the label first, then the free text, then
 * the cause, then the Throwable message. toXML puts that text, the stack trace and the code into a
 * static XML template, and printStackTrace writes the shown text before the standard trace.
 */
package wfr.exceptions;

import java.io.Serializable;
import java.text.DecimalFormat;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.Resources;
import wfr.util.Settings;

public abstract class WebrunException extends java.lang.Exception implements Serializable {

	private static final long serialVersionUID = -3195506377273098927L;
	protected Object[] parameters;
	
	/**
	 * When true, each parameter is resolved through Resources before it is formatted into the
	 * label text; the ExceptionMessage... constructors set it.
	 */
	protected boolean localizeParameters;

	/**
	 * Free text shown after or instead of the label, and returned by getMessage when not blank.
	 */
	protected String messageStr;
	
	protected ExceptionMessage message;
	
	/**
	 * Taken from the label's getCode(), or 0 when the label is null or the exception was built
	 * from a string or throwable alone.
	 */
	protected long code;
	
	public long getCode() {
		return code;
	}

	public WebrunException(ExceptionMessage exceptionMessage, Object... objs) {
		// Parameters stay unlocalized here and are formatted as given.
		this(exceptionMessage);
		this.parameters = objs;
	}
	
	public WebrunException(ExceptionMessage exceptionMessage, ExceptionMessage... objs) {
		this(exceptionMessage);
		this.parameters = objs;
		
		localizeParameters = true;
	}

	/**
	 * Built once when the class loads, with Settings.CHARSET; toXML passes code, message and stack
	 * trace to Functions.formatMessage in that order to fill it.
	 */
	public static final StringBuilder XML_ERROR;
	static {
		XML_ERROR = new StringBuilder();
		XML_ERROR.append(a.a("")).append(Settings.CHARSET).append(a.a(""));
		XML_ERROR.append(a.a(""));
		XML_ERROR.append(a.a(""));
		XML_ERROR.append(a.a(""));
		XML_ERROR.append(a.a(""));
	}

	
	/**
	 * Uses the three-argument getShowMessage with no cause and no style, so a subclass override of
	 * the two-argument form does not change this output.
	 */
	public String toXML(Resources res) {
		String message = Functions.stringToXMLString( getShowMessage(res, false, false) );
		String stack = Functions.stringToXMLString( Functions.getStackTrace(this, res, false));
		
		DecimalFormat formatterFloat = new DecimalFormat(a.a(""));
		
		String codeStr = a.a("") + formatterFloat.format(code);
		
		return Functions.formatMessage(XML_ERROR.toString(), codeStr, message, stack);
	}


	public boolean localizeParameters() {
		return localizeParameters;
	}

	/**
	 * Final shortcut to the two-argument form without the cause; a subclass that overrides that
	 * form changes what this returns.
	 */
	public final String getShowMessage(Resources res) {
		return getShowMessage(res, false);
	}


	/**
	 * @return the message
	 */
	public ExceptionMessage getLabelMessage() {
		return message;
	}


	public WebrunException(Throwable t, ExceptionMessage msgLabel)
	{
		this(t);
		this.message = msgLabel;
		this.code = msgLabel != null ? msgLabel.getCode() : 0;
	}


	public WebrunException(String messageStr) {
		this.messageStr = messageStr;
	}

	public WebrunException(ExceptionMessage msgLabel)
	{
		super();
		this.message = msgLabel;
		this.code = msgLabel != null ? msgLabel.getCode() : 0;
	}

	protected String getCauseMessage() {
		if (getCause() != null)
		return getCause().getMessage();
		else return null;
	}
	/**
	 * Defaults showStyle to true.
	 */
	public String getShowMessage(Resources res, boolean showCause) {
		return getShowMessage(res, showCause, true);
	}


	public WebrunException(ExceptionMessage msgLabel, String message)
	{
		this.messageStr = message;
		this.message = msgLabel;
		this.code = msgLabel != null ? msgLabel.getCode() : 0;
	}

	public WebrunException(ExceptionMessage exceptionMessage, String messageStr, Object...objs)
	{
		this.messageStr = messageStr;
		this.message = exceptionMessage;
		this.code = exceptionMessage != null ? exceptionMessage.getCode() : 0;
		parameters = objs;
	}

	@Override
	public void printStackTrace() {
		Resources res = Resources.getThreadResources();
		// With thread Resources the localized text, cause included, is printed; otherwise only
		// nonblank free text is printed, and the standard stack trace follows in both cases.
		if ( res != null ){
			System.out.println( getShowMessage(res, true, false) );
		}
		else if (messageStr != null && messageStr.trim().length()>0) {
			System.out.println(a.a("") + messageStr);
		}
		super.printStackTrace();
	}

	@Override
	public String getMessage() {
		// Blank free text falls back to Throwable's message, which for the throwable constructors
		// is the cause's toString().
		return messageStr != null && messageStr.trim().length() > 0 
				? this.messageStr 
				: super.getMessage();
	}

	/**
	 * @param throwable
	 * @param msgLabel
	 * @param objs
	 */
	public WebrunException(Throwable throwable, ExceptionMessage msgLabel, Object... objs) {
		this(throwable, msgLabel);
		this.parameters = objs;
	}

	public Object[] getParameters() {
		return parameters;
	}

	/**
	 * Order: label text (with free text on a new line), else free text, else the cause's text,
	 * else getMessage(). showCause and showStyle matter here only when forwarded to a
	 * WebrunException cause.
	 */
	public String getShowMessage(Resources res, boolean showCause, boolean showStyle) {
		StringBuilder builder = new StringBuilder();
		if ( message != null ) {
			String msg;
			if (parameters != null) {
				if (localizeParameters) {
					Object[] objs = new Object[parameters.length];
					for(int i=0; i<parameters.length; i++){
						// An ExceptionMessage parameter is resolved through the ExceptionMessage
						// lookup; any other parameter is cast to String and used as a key.
						if (parameters[i] instanceof ExceptionMessage)
							objs[i] = res.getString( ExceptionMessage.class.cast( (ExceptionMessage)parameters[i]) );
						else                             
							objs[i] = res.getString( String.class.cast( (String)parameters[i]) );
					}
					msg = res.getString(message, objs);
				}
				else
					msg = res.getString(message, parameters);
			}
			else
				msg = res.getString(message);
			builder.append(msg);
			
			// A label that resolves to empty text is replaced by the "not specified" resource; the
			// newline before free text is added only when the label gave text.
			boolean hasMessage = builder.length() > 0;
			if (!hasMessage)
				builder.append(res.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED));
			
			if (messageStr != null && messageStr.trim().length()>0) {
				if (hasMessage)
					builder.append("\n");
				builder.append(messageStr);
			}
		}
		else if (messageStr != null && messageStr.trim().length()>0) {
			builder.append(messageStr);
		}
		else if (getCause() != null) {
			Throwable e = getCause();
			if (e instanceof WebrunException)
				builder.append( ((WebrunException) e ).getShowMessage(res, showCause, showStyle) );
			else if (getCauseMessage() != null && getCauseMessage().trim().length()>0)
				builder.append(getCauseMessage());
		}
		else if ( getMessage() != null && getMessage().trim().length()>0)
			builder.append( getMessage() );
		
		return builder.toString();	
	}

	/**
	 * @param throwable
	 */
	public WebrunException(java.lang.Throwable throwable) {
		super(throwable);
	}

	public WebrunException(Throwable throwable, ExceptionMessage msgLabel, ExceptionMessage... objs) {
		this(throwable, msgLabel);
		this.parameters = objs;
		localizeParameters = true;
	}
}
