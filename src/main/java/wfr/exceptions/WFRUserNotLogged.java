/*
 * Exception holding a user name and password next to a message label. It overrides the
 * two-argument getShowMessage with the same steps as ChangePasswordException. It resolves the
 * label and falls back to the raw message when that text is empty, appending the cause text when
 * asked. Without a label it shows the cause's own text. The three-argument form used by toXML and
 * printStackTrace stays inherited.
 */
package wfr.exceptions;

import wfr.util.Functions;
import wfr.util.Resources;

public class WFRUserNotLogged extends WebrunException {

	private String user = "";
    private static final long serialVersionUID = -139342458314448581L;
    private String pass = "";
    
    
    public WFRUserNotLogged(ExceptionMessage msgLabel, String user, String pass)
	{
		super(msgLabel);
		this.user = user;
		this.pass = pass;
	}
    
    public WFRUserNotLogged(ExceptionMessage msglabel){
    	super(msglabel);
    }
    
    @Override
    public String getShowMessage(Resources res, boolean showCause) {
    	
    	StringBuilder builder = new StringBuilder();
    	if ( message != null && message != ExceptionMessage.LABEL_EMPTY_STRING) {
		
	    	String msg;
	    	if (parameters != null) {
	    		// With localizeParameters set, each parameter is cast to String and looked up as a
	    		// resource key before formatting.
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
	
	    	// An empty label text is followed by getMessage() or, if that is blank, the "not
	    	// specified" resource.
	    	if (msg.length() == 0)
				builder.append("\n").append(getExceptionMessage(getMessage(), res));
			if ( showCause )
	    		builder.append("\n").append(getCauseMessage());
    	}
    	else if (getCause() != null) {
    		// Without a label, a WebrunException cause shows its own localized text and any other
    		// cause its plain message.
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
    
    
    
   
	public WFRUserNotLogged(java.lang.Throwable t)
	{
		super(t);
	}

	/**
	 * Null or blank text becomes the "error not specified" resource; other text is passed through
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
	
	public String getPassword() {
		return pass;
	}

	public WFRUserNotLogged(Throwable throwable, ExceptionMessage msg) {
		super(throwable, msg);
	}

	public String getUser() {
		return user;
	}

	public WFRUserNotLogged(ExceptionMessage msgLabel, String user, String pass, Object...objs)
	{
		super(msgLabel, objs);
		this.user = user;
		this.pass = pass;
	}
	
}
