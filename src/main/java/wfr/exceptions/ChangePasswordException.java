/*
 * Exception for a password change that keeps the user, the current password and the new password
 * next to a localized message label. Its two-argument getShowMessage resolves the label with any
 * parameters. When that text is empty it falls back to the raw message, and without a label it
 * shows the cause's text. The three-argument form, which toXML and printStackTrace call, is
 * inherited unchanged, so this override does not reach them.
 */
package wfr.exceptions;

import wfr.util.Functions;
import wfr.util.Resources;

public class ChangePasswordException extends WebrunException {

    private String password = "";
    private static final long serialVersionUID = 792080059029109860L;    
    private String newPassword = "";
    private String user = "";
    
    
	@Override
	public String getShowMessage(Resources res, boolean showCause) {
		StringBuilder builder = new StringBuilder();
    	if ( message != null && message != ExceptionMessage.LABEL_EMPTY_STRING) {
		
	    	String msg;
	    	if (parameters != null) {
	    		// With localizeParameters set, each parameter is cast to String and looked up as a
	    		// resource key before it is formatted into the label's text.
	    		if (localizeParameters) {
	    			Object[] objs = new Object[parameters.length];
	    			for(int i=0; i<parameters.length; i++){
	    				objs[i] = res.getString(  (String) parameters[i] );
	    			}
	    			msg = res.getString(message, objs);
	    		}
	    		else
	    			msg = res.getString(message, parameters);
	    	}
	    	else
	    		msg = res.getString(message);
	    	builder.append(msg);
	
	    	// An empty resolved label still gets a line: getMessage() passed through
	    	// getExceptionMessage, or the "not specified" resource.
	    	if (msg.length() == 0)
				builder.append("\n").append(getExceptionMessage(getMessage(), res));
			if ( showCause )
	    		builder.append("\n").append(getCauseMessage());
    	}
    	else if (getCause() != null) {
    		// Without a label, a WebrunException cause supplies its own localized text; any other
    		// cause contributes its plain message.
    		Throwable e = getCause();
    		if (e instanceof WebrunException)
    			builder.append( ((WebrunException) e ).getShowMessage(res, showCause) );
    		else if (getCauseMessage() != null)
    				builder.append(getCauseMessage());
    	}
    	else if ( getMessage() != null )
    		builder.append( getMessage() );
    	return builder.toString();	
	}
	
	
    public ChangePasswordException(ExceptionMessage msgLabel){
    	super(msgLabel);
    }
	public ChangePasswordException(java.lang.Throwable t)
	{
		super(t);
	}


	public ChangePasswordException(Throwable throwable, ExceptionMessage msg) {
		super(throwable, msg);
	}


	public String getPassword() {
		return password;
	}
	public ChangePasswordException(ExceptionMessage msgLabel, String user, String pass, String newPass, Object...objs)
	{
		super(msgLabel, objs);
		this.user = user;
		this.password = pass;
		this.newPassword = newPass;
	}
	
	
	public String getUser() {
		return user;
	}


	public String getNewPassword() {
		return newPassword;
	}


	public ChangePasswordException(ExceptionMessage msgLabel, String user, String pass, String newPass)
	{
		super(msgLabel);
		this.user = user;
		this.password = pass;
		this.newPassword = newPass;
	}

	
	/**
	 * Null or blank text becomes the "error not specified" resource; any other text goes through
	 * Functions.handleUserErrorMessage.
	 */
	private String getExceptionMessage(String message, Resources res) {
		String m = "";
		if (message != null && message.trim().length() > 0) {
			message = Functions.handleUserErrorMessage(message);
			m = message;
		}
		else
			m = res.getString(ExceptionMessage.ERROR_ERROR_NOT_SPECIFIED);
		return m;
	}



	
}
