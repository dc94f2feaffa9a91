/*
 * Configures and runs a JspAction at the start of a custom JSP tag, passing along the security,
 * caching and output flags that are set as tag attributes. doStartTag sets the response content
 * type, copies every flag onto a new JspAction, runs it and includes the tag body only when the
 * action completes without an exception. Otherwise Controller.handleException deals with the
 * failure and the body is skipped. The getter and setter pairs only hold the attribute values
 * until that call.
 */
package wfr.tags;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import unnamed.a;

import wfr.util.Settings;
import wfr.web.Controller;
import wfr.web.actions.JspAction;

public class JSPControllerTag extends BodyTagSupport {

	protected boolean checkRuleAuthorization;

	private static final long serialVersionUID = 6400667157861808478L;

	protected boolean allowsExternalAccess;
	
	protected boolean requiresAuthentication;
	
	/**
	 * Defaults to true through this initializer, and the constructor leaves it alone.
	 */
	protected boolean isCacheable = true;
	
	protected boolean requiresManagerUser;
	
	protected boolean isInnerPrintWriter;
	
	protected boolean checkFormAuthorization;
	
	/**
	 * Evaluated once when the class loads, so later changes to Settings.CHARSET are not picked up.
	 */
	private static final String CONTENT_TYPE = a.a("") + Settings.CHARSET;
	
	protected boolean checkReportAuthorization;

	protected boolean showLoadTime;


	public void setAllowsExternalAccess(boolean allowsExternalAccess) {
		this.allowsExternalAccess = allowsExternalAccess;		
	}

	public boolean isRequiresManagerUser() {
		return requiresManagerUser;
	}

	public boolean isRequiresAuthentication() {
		return requiresAuthentication;
	}

	public void setRequiresManagerUser(boolean requiresManagerUser) {
		this.requiresManagerUser = requiresManagerUser;		
	}

	public boolean isCacheable() {
		return isCacheable;
	}

	public void setCheckReportAuthorization(boolean checkReportAuthorization) {
		this.checkReportAuthorization = checkReportAuthorization;
	}

	public int doStartTag() throws JspException {

		HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();

		HttpServletResponse response = (HttpServletResponse) pageContext.getResponse();

		// Set before the action runs, so any output the action writes goes out with this type and
		// charset.
		response.setContentType(CONTENT_TYPE);

		JspAction action = null;

		try {
			action = new JspAction(request, response, pageContext.getServletContext());
			action.setCacheable(isCacheable);
			action.setRequiresAuthentication(requiresAuthentication);
			action.setInnerPrintWriter(isInnerPrintWriter);
			action.setRequiresManagerUser(requiresManagerUser);
			action.setShowLoadTime(showLoadTime);
			action.setAllowsExternalAccess(allowsExternalAccess);
			action.setCheckFormAuthorization(checkFormAuthorization);
			action.setCheckRuleAuthorization(checkRuleAuthorization);
			action.setCheckReportAuthorization(checkReportAuthorization);
			// All flags must be copied before doAction, because they reach the action only through
			// these setters.
			action.doAction();
			// EVAL_BODY_INCLUDE writes the body straight to the page output without buffering it
			// in a body content.
			return EVAL_BODY_INCLUDE;
		} catch (Exception e) {
			try {
				// action is still null here when the JspAction constructor itself threw.
				Controller.handleException(request,response,action,e);
			} catch (Exception e1) {
				// Only a failure inside the exception handler itself reaches the JSP container.
				throw new JspException(e1);
			}
			// Once the exception has been handled, the tag body is not evaluated.
			return SKIP_BODY;
		}
	}

	public void setRequiresAuthentication(boolean requiresAuthentication) {
		this.requiresAuthentication = requiresAuthentication;
	}

	public void doInitBody() throws JspException {
	}

	public boolean isCheckRuleAuthorization() {
		return this.checkRuleAuthorization;
	}

	public void setShowLoadTime(boolean showLoadTime) {
		this.showLoadTime = showLoadTime;
	}

	public boolean isInnerPrintWriter() {
		return isInnerPrintWriter;
	}

	public boolean isCheckFormAuthorization() {
		return checkFormAuthorization;
	}

	public void setCheckFormAuthorization(boolean checkFormAuthorization) {
		this.checkFormAuthorization = checkFormAuthorization;
	}

	/**
	 * showLoadTime starts true, and every other flag set here starts false.
	 */
	public JSPControllerTag(){
		this.requiresAuthentication = false;
		this.isInnerPrintWriter = false;
		this.requiresManagerUser = false;
		this.showLoadTime = true;
		this.allowsExternalAccess = false;
		this.checkFormAuthorization = false;
		this.checkRuleAuthorization = false;
		this.checkReportAuthorization = false;
	}

	public void setCacheable(boolean isCacheable) {
		this.isCacheable = isCacheable;
	}

	public void setCheckRuleAuthorization(boolean checkRuleAuthorization) {
		this.checkRuleAuthorization = checkRuleAuthorization;
	}

	public boolean isCheckReportAuthorization() {
		return checkReportAuthorization;
	}

	public boolean isShowLoadTime() {
		return showLoadTime;
	}

	public boolean isAllowsExternalAccess() {
		return allowsExternalAccess;
	}

	public void setInnerPrintWriter(boolean isInnerPrintWriter) {
		this.isInnerPrintWriter = isInnerPrintWriter;
	}

}
