package wfr.web.actions;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.util.WFRConfig;
import wfr.web.Action;

/**
 * <p>The action a JSP page runs (through JSPControllerTag) before its body: Action's checks only.</p>
 */
public class JspAction extends Action {

	private static final long serialVersionUID = -1727465139457019873L;

	public JspAction(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws Exception {
		// Nothing may run before super(...), so the context is set inside its argument. setContext
		// returns the context unchanged.
		super(request, response, setContext(context, request));
	}

	// WFRConfig must know the context before Action's constructor loads the system.
	private static ServletContext setContext(ServletContext context, HttpServletRequest request) throws Exception {
		WFRConfig.setContext(context, request);
		return context;
	}

	@Override
	protected void execute() throws Exception {
		// the page body is the output: nothing beyond Action's pipeline
	}
}
