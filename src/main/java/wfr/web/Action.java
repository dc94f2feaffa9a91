/*
 * Base class for one web request handler: the constructor binds the request, response and session,
 * finds the HTMLInterface kept in the session for the requested system or builds a new one, and
 * copies system, data and resources from it. doAction then runs the beforeExecute hook, the fixed
 * setup in _beforeExecute, the subclass execute and afterExecute, in that order. Subclasses switch
 * checks on through flags such as requiresAuthentication, checkFormAuthorization or
 * requiresManagerUser, which must be set before doAction reaches _beforeExecute. getParameter is
 * the single read path for request parameters and never returns null.
 */
package wfr.web;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Resources;
import wfr.util.Settings;

public abstract class Action implements Serializable {

	protected WFRData data;
	protected WFRSystem system;
	/**
	 * When false, defineCache adds headers that keep the response out of caches.
	 */
	protected boolean isCacheable = true;
	protected boolean requiresAuthentication = false;
	/**
	 * Starts as GET; the constructor and searchURLMethodType may switch it to POST.
	 */
	protected int methodType = GET_METHOD;
	protected String dataConnection;
	protected HttpServletRequest request;
	protected HTMLInterface htmlInterface;
	protected HttpServletResponse response;
	protected String form;
	protected PrintWriter out;
	protected OutputStream outputStream;
	protected ServletContext servletContext;
	protected Resources resources;
	protected HttpSession session;
	protected boolean requiresManagerUser = false;
	protected boolean showLoadTime = true;
	protected boolean allowsExternalAccess = false;
	protected boolean checkFormAuthorization = false;
	protected boolean checkRuleAuthorization = false;
	protected boolean checkReportAuthorization = false;
	protected boolean isInnerPrintWriter = false;
	/**
	 * Chooses in defineOutput whether out or outputStream is opened; only one of them is set per
	 * request.
	 */
	protected int outputType = PRINT_WRITER;
	private static final long serialVersionUID = -5230064406637868652L;
	/**
	 * These two values are the only ones searchURLMethodType accepts.
	 */
	public static final int GET_METHOD = 2;
	public static final int POST_METHOD = 1;
	public static final int PRINT_WRITER = 0;
	public static final int OUTPUT_STREAM = 1;

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	protected void checkAuthorization() throws Exception {
		try {
			// When a given parameter is empty and no user is logged in, logon runs with arguments
			// taken from request parameters and a fixed rule is executed; a WFRUserNotLogged from
			// either call becomes a WFRException.
			if ("".equals(this.getParameter(a.a("")))
					&& !htmlInterface.isAuthenticated()) {
				htmlInterface.logonSys(out, this.getParameter(a.a("")),
						this.getParameter(a.a("")),
						this.dataConnection, this.request, this.response, true,
						false);
				this.htmlInterface.executeRule(this.htmlInterface.getSystem(),
						a.a(""),
						new WFRFormData(), out, request, response, true);
			}
		} catch (WFRUserNotLogged e) {
			throw new WFRException(
					ExceptionMessage.ERROR_CANNOT_ACCESS_EXTERNAL_FORM_NOT_LOADED);
		}

		// When no data is loaded yet and the system property REQUER_AUTENTICACAO equals a fixed
		// value, logon runs with fixed arguments and no data connection.
		if ((this.htmlInterface.getData() == null)
				&& this.system.getProperty(
						ComponentProperty.REQUER_AUTENTICACAO)
						.equalsIgnoreCase(a.a(""))) {
			htmlInterface.logonSys(out, a.a(""),
					 a.a(""), null, request, response,
					false, false);
		}

		// verificar accesso ao formulario apenas quando requerido
		if (checkFormAuthorization) {
			String tForm = this.form;
			// Only the part before the first underscore is checked, e.g. "CLIENT_2" is checked as
			// "CLIENT"; a form without an underscore is checked whole.
			int pos = tForm.indexOf('_');
			if (pos != -1) {
				tForm = tForm.substring(0, pos);
			}
			htmlInterface.checkFormAuthorization(tForm);
		}

		// verificar acesso a regra apenas quando necessario
		if (checkRuleAuthorization) {
			// The rule name is the first non-empty value among three parameters; if all are empty,
			// an empty name is checked.
			String rule = this.getParameter(a.a(""));
			if (rule.length() == 0) {
				rule = this.getParameter(a.a(""));
			}
			if (rule.length() == 0) {
				rule = this.getParameter(a.a(""));
			}
			htmlInterface.checkRuleAuthorization(rule, this.form);
		}

		// verificar acesso ao relatouri apenas quando necessario
		if (checkReportAuthorization) {
			String report = this.getParameter(a.a(""));
			htmlInterface.checkReportAuthorization(report);
		}

		// verificar se acesso externamente
		if (this.allowsExternalAccess && !this.htmlInterface.isAuthenticated()) {
			allowsAnonymousAccess();
		}

		// Read again because the logon calls above may have loaded data.
		data = htmlInterface.getData();
	}

	public WFRData getData() {
		return data;
	}

	public boolean isRequiresManagerUser() {
		return requiresManagerUser;
	}

	protected boolean getBooleanParameter(String param) {
		return Functions.stringToBoolean(this.getParameter(param));
	}

	protected void defineCache() {
		// Two fixed headers and a date header of 0L are set only for non-cacheable actions.
		if (!isCacheable) {
			response.setHeader(a.a(""),
					a.a(""));
			response.setHeader(a.a(""),
					a.a(""));
			response.setDateHeader(a.a(""), 0L);
		}
	}

	protected void defineOutput() throws Exception {
		// A servlet response allows either getWriter or getOutputStream, not both, so only the
		// branch for outputType runs; any other value leaves both unset.
		switch (outputType) {
		case PRINT_WRITER:
			if (isInnerPrintWriter) {
				out = new InnerPrintWriter(response.getWriter());
			} else {
				out = response.getWriter();
			}
			break;
		case OUTPUT_STREAM:
			this.outputStream = this.response.getOutputStream();
			break;
		}
	}

	protected void allowsAnonymousAccess() throws Exception {
		// The session timeout is changed only when it differs from the interface's session time.
		if (session.getMaxInactiveInterval() != htmlInterface.getSessionTime()) {
			session.setMaxInactiveInterval(htmlInterface.getSessionTime());
		}
		htmlInterface.connect(dataConnection);
		// Marks the request with a fixed attribute set to true after the anonymous connection.
		request.setAttribute(a.a(""), true);
	}

	public PrintWriter getOut() {
		return out;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	public WFRSystem getSystem() {
		return system;
	}

	public boolean isInnerPrintWriter() {
		return isInnerPrintWriter;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public boolean isAllowsExternalAccess() {
		return allowsExternalAccess;
	}

	private void _beforeExecute() throws Exception {
		// Output comes first because the authorization step passes out to logonSys and
		// executeRule; the checks then run as authentication, authorization, manager, and any
		// exception stops the request before execute.
		defineOutput();
		defineCache();
		checkAuthentication();
		checkAuthorization();
		checkManagerUser();
	}

	public int getOutputType() {
		return outputType;
	}

	public void setOut(PrintWriter out) {
		this.out = out;
	}

	public void doAction() throws Exception {
		// The hook runs before _beforeExecute, so a subclass can set outputType or the check flags
		// there.
		this.beforeExecute();
		long initMs = 0;
		_beforeExecute();

		// medir o tempo de execucao

		if (this.showLoadTime) {
			// initMs is taken after setup, so the printed time covers only execute.
			initMs = System.currentTimeMillis();
		}
		execute();

		if (this.showLoadTime) {
			// With OUTPUT_STREAM, out stays null unless setOut was called, and no time is written.
			if (this.getOut() != null) {
				this.getOut().write(
						a.a("")
								+ (System.currentTimeMillis() - initMs)
								+ a.a(""));
			}
		}
		afterExecute();
	}

	protected String getParameter(String param) {
		String result = request.getParameter(param);
		// Settings.CHARSET decides whether fromISOtoBASE is applied to every value or only when
		// the binary flag parameter is false.
		boolean binaryData = Functions.stringToBoolean(request
				.getParameter(a.a("")));

		if (!Settings.CHARSET.equalsIgnoreCase("")) {
			result = Functions.fromISOtoBASE(result);
		} else {
			if (!binaryData) {
				result = Functions.fromISOtoBASE(result);
			}
		}

		// Missing parameters come back as an empty string, so callers never get null.
		if (result == null) {
			result = "";
		}

		return result;
	}

	protected double getDoubleParameter(String param) {
		double result = 0;
		String temp = getParameter(param);
		// getParameter never returns null, so blank input gives 0 and text that is not a number
		// makes Double.parseDouble throw NumberFormatException.
		if (temp != null) {
			if (temp.trim().length() != 0) {
				result = Double.parseDouble(temp.trim());
			}
		}
		return result;
	}

	public void setCacheable(boolean isCacheable) {
		this.isCacheable = isCacheable;
	}

	protected void afterExecute() throws Exception {
	}

	public String getForm() {
		return form;
	}

	protected void beforeExecute() throws Exception {
	}

	public HttpSession getSession() {
		return session;
	}

	public Action(HttpServletRequest request, HttpServletResponse response,
			ServletContext context) throws Exception {
		// Delegates with newInstance true, so a missing interface is created rather than rejected.
		this(request, response, context, true);
	}

	public Action(HttpServletRequest request, HttpServletResponse response,
			ServletContext context, boolean newInstance) throws Exception {
		this.request = request;
		this.response = response;
		this.session = request.getSession();
		this.servletContext = context;
		this.form = getParameter(a.a(""));
		this.dataConnection = this
				.getParameter(a.a(""));

		String systemId = this.getParameter(a.a(""));

		// The interface is looked up under a fixed prefix plus the system id parameter, so each
		// system in one session has its own interface.
		htmlInterface = (HTMLInterface) (request.getSession())
				.getAttribute(a.a("")
						+ systemId);
		if ((this.htmlInterface == null) || (this.htmlInterface.getSystem() == null)) {
			// With newInstance false, a missing or unloaded interface is an error instead of being
			// created from the request.
			if (!newInstance) {
				throw new WFRException(ExceptionMessage.ERROR_SYSTEM_NOT_LOADED);
			}
			this.htmlInterface = HTMLInterface.getInstance(request);
			this.htmlInterface.setRemoteAddress(request.getRemoteAddr());
			this.htmlInterface.setRemoteHost(request.getRemoteHost());
		}

		// A closed system's attribute is removed so the next request builds a fresh interface, and
		// this request is told to try again.
		if (this.htmlInterface.getSystem().isClosed()) {
			(request.getSession()).removeAttribute(a.a("")
					+ systemId);
			throw new WFRException(
					ExceptionMessage.INFO_SYSTEM_RELOADED_TRY_AGAIN);
		}

		// Stores the interface on the request under a fixed name for later code handling the same
		// request.
		this.request.setAttribute(a.a(""), htmlInterface);
		this.system = this.htmlInterface.getSystem();
		this.data = this.htmlInterface.getData();
		this.resources = this.htmlInterface.getResources();
		// Any other method keeps the GET default.
		if (request.getMethod().equals(a.a(""))) {
			this.methodType = POST_METHOD;
		}
	}

	public boolean isCacheable() {
		return isCacheable;
	}

	public boolean isCheckReportAuthorization() {
		return checkReportAuthorization;
	}

	protected void reloadParentOpener(PrintWriter out) {
		this.reloadParentOpener(out, true);
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	protected boolean isPostMethod() {
		return this.methodType == POST_METHOD;
	}

	public HttpServletResponse getResponse() {
		return response;
	}

	protected void forward(String resource) throws ServletException,
			IOException {
		RequestDispatcher rd = request.getRequestDispatcher(resource);
		rd.forward(request, response);
	}

	protected void checkManagerUser() throws WFRAccessDenied {
		if (requiresManagerUser) {
			checkManager();
		}
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public boolean isRequiresAuthentication() {
		return requiresAuthentication;
	}

	protected boolean isGetMethod() {

		boolean getForced = false;
		// Since getParameter maps null to an empty string, Boolean.parseBoolean decides: only
		// "true" in any letter case forces GET.
		if (this.getParameter(a.a("")) != null) {
			getForced = Boolean
					.parseBoolean(this
							.getParameter(a
									.a("")));
		}
		return (this.methodType == GET_METHOD) || getForced;
	}

	public boolean isCheckFormAuthorization() {
		return this.checkFormAuthorization;
	}

	public boolean isShowLoadTime() {
		return showLoadTime;
	}

	protected int getIntegerParameter(String param) {
		int result = 0;
		String temp = getParameter(param);
		if (temp != null) {
			if (temp.trim().length() != 0) {
				// Blank input gives 0; non-numeric text makes Integer.parseInt throw
				// NumberFormatException.
				result = Integer.parseInt(temp.trim());
			}
		}
		return result;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	protected void reloadParentOpener(PrintWriter out, boolean closeWindow) {
		out.println("");
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(
				a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		// One more fixed line is written only when closeWindow is true; the one-argument overload
		// always passes true.
		if (closeWindow) {
			out.println(a.a(""));
		}
		out.println(a.a(""));
		out.println("");
	}

	public void setShowLoadTime(boolean showLoadTime) {
		this.showLoadTime = showLoadTime;
	}

	protected abstract void execute() throws Exception;

	public void setAllowsExternalAccess(boolean externalAccess) {
		this.allowsExternalAccess = externalAccess;
	}

	public void setMethodType(int methodType) {
		this.methodType = methodType;
	}

	protected void searchURLMethodType() {
		String methodTypeParam = getParameter(a.a(""));
		// Only the values 1 and 2 are kept, e.g. "3" leaves methodType as it was.
		if (Functions.isNumeric(methodTypeParam)) {
			int value = Integer.parseInt(methodTypeParam.trim());
			if (value == GET_METHOD || value == POST_METHOD) {
				this.methodType = value;
			}
		}
	}

	public HTMLInterface getHtmlInterface() {
		return htmlInterface;
	}

	public void setSystem(WFRSystem system) {
		this.system = system;
	}

	public void setForm(String form) {
		this.form = form;
	}

	protected void reloadParent(PrintWriter out) {
		out.println("");
		out.println(a.a(""));
		out.println(a.a(""));
		out.println(a.a(""));
		out.println("");
	}

	public void setData(WFRData data) {
		this.data = data;
	}

	protected void sendRedirect(String resource) throws IOException {
		response.sendRedirect(resource);
	}

	public void setCheckFormAuthorization(boolean checkFormAuthorization) {
		this.checkFormAuthorization = checkFormAuthorization;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public void setRequiresManagerUser(boolean requiresManagerUser) {
		this.requiresManagerUser = requiresManagerUser;
	}

	protected void checkManager() throws WFRAccessDenied {
		// Rejects a non-manager with WFRAccessDenied; checkManagerUser calls this only when
		// requiresManagerUser is set.
		if (!this.htmlInterface.isManager()) {
			throw new WFRAccessDenied(ExceptionMessage.ERROR_LOG_LIKE_MANAGER);
		}
	}

	public void setRequiresAuthentication(boolean requiresAuthentication) {
		this.requiresAuthentication = requiresAuthentication;
	}

	protected void checkAuthentication() throws Exception {
		if (this.requiresAuthentication) {
			// Runs only for actions that set requiresAuthentication; checkAccess decides the
			// outcome.
			htmlInterface.checkAccess(true);
		}
	}

	public void setSession(HttpSession session) {
		this.session = session;
	}

	public int getMethodType() {
		return methodType;
	}

	protected float getFloatParameter(String param) {
		float result = 0;
		String temp = getParameter(param);
		if (temp != null) {
			if (temp.trim().length() != 0) {
				// Same rule as the other number readers: blank gives 0, non-numeric text throws
				// NumberFormatException.
				result = Float.parseFloat(temp.trim());
			}
		}
		return result;
	}

	public void setHtmlInterface(HTMLInterface htmlInterface) {
		this.htmlInterface = htmlInterface;
	}

	public boolean isCheckRuleAuthorization() {
		return this.checkRuleAuthorization;
	}

	public void setCheckReportAuthorization(boolean checkReportAuthorization) {
		this.checkReportAuthorization = checkReportAuthorization;
	}

	protected String getTrimParameter(String param) {
		// getParameter never returns null, so trim always has a string to work on.
		return getParameter(param).trim();
	}

	public void setCheckRuleAuthorization(boolean checkRuleAuthorization) {
		this.checkRuleAuthorization = checkRuleAuthorization;
	}

	public void setInnerPrintWriter(boolean isInnerPrintWriter) {
		this.isInnerPrintWriter = isInnerPrintWriter;
	}

	public void setOutputType(int outputType) {
		this.outputType = outputType;
	}
}
