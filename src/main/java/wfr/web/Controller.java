/*
 * Runs each request by loading the class of wfr.web.actions named by the path, building it with
 * the request, response and servlet context, and calling doAction. A name that finds no class, or
 * a class that is not an Action, answers 404. Any failure while building or running the action
 * goes to handleException. That method logs it and writes either the logon page or the error to
 * the output the action was using.
 */
package wfr.web;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * <p>Front controller: the path after the servlet's names the Action of wfr.web.actions to run,
 * e.g. .../UploadMultipleFilesAction.</p>
 */
public class Controller extends HttpServlet {

	private static final long serialVersionUID = 3020486351474582117L;

	private static final Logger logger = Logger.getLogger(Controller.class);

	private static final String ACTIONS_PACKAGE = "wfr.web.actions.";

	private static final String CONTENT_TYPE = "text/html; charset=" + Settings.CHARSET;

	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		WFRConfig.setContext(getServletContext(), request);
		response.setContentType(CONTENT_TYPE);

		// Drops the leading slash. With no path info the name is empty, the class lookup fails and
		// the answer is 404.
		String name = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
		Class<? extends Action> actionClass;
		try {
			actionClass = Class.forName(ACTIONS_PACKAGE + name).asSubclass(Action.class);
		} catch (ClassNotFoundException | ClassCastException e) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		Action action = null;
		try {
			try {
				action = actionClass.getConstructor(HttpServletRequest.class, HttpServletResponse.class,
						ServletContext.class).newInstance(request, response, getServletContext());
			} catch (InvocationTargetException e) {
				// Unwraps the constructor's own exception, so the failure is logged and reported
				// as itself rather than as a reflection wrapper; a cause that is an Error stays
				// wrapped.
				if (e.getCause() instanceof Exception) {
					throw (Exception) e.getCause();
				}
				throw e;
			}
			action.doAction();
		} catch (Exception e) {
			try {
				handleException(request, response, action, e);
			} catch (Exception e1) {
				throw new ServletException(e1);
			}
		}
	}

	/**
	 * <p>Answers an action's failure: the logon when the user must log on (again), else the error.</p>
	 * 
	 * @param action the failed action; null when its constructor failed
	 */
	public static void handleException(HttpServletRequest request, HttpServletResponse response, Action action,
			Exception e) throws IOException {
		HTMLInterface htmlInterface = action == null ? null : action.getHtmlInterface();
		Resources resources = htmlInterface == null ? Resources.getInstance(request) : htmlInterface.getResources();
		logger.error(htmlInterface == null ? "" : htmlInterface.getUser(),
				action == null || action.getSystem() == null ? "" : action.getSystem().getCode(), e);

		PrintWriter out = null;
		// A streaming action gets the message on its output stream in the configured charset.
		// Other actions use their writer, and the response's writer is the fallback when the
		// action has none.
		if (action != null && action.getOutputType() == Action.OUTPUT_STREAM) {
			if (action.getOutputStream() != null) {
				out = new PrintWriter(new OutputStreamWriter(action.getOutputStream(), Settings.CHARSET));
			}
		} else if (action != null) {
			out = action.getOut();
		}
		if (out == null) {
			out = response.getWriter();
		}

		// WFRAccessDenied and WFRMustChangePassword are WFRUserNotLogged too
		if (htmlInterface != null && e instanceof WFRUserNotLogged) {
			htmlInterface.designLogon(out, request, (WFRUserNotLogged) e, resources);
		} else {
			Functions.formatFinalException(e, out, response, resources);
		}
		// Needed so the text buffered in a writer wrapped around the stream reaches it.
		out.flush();
	}
}
