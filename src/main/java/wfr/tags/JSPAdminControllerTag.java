/*
 * Gets or creates one HTMLAdminInterface per session, exposes it to the page, and lets it check
 * access when authentication is required. Any failure is logged and its stack trace written into a
 * script block through the response writer. After that, a WFRUserNotLogged makes the interface
 * draw a logon, and any other exception forwards the request to a page ending in
 * Settings.PAGES_EXTENSION.
 */
package wfr.tags;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import unnamed.a;

import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.HTMLInterface.HTMLAdminInterface;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * <p>JSP tag that prepares the admin interface for the page and checks the access to it.</p>
 * <p>Methods:</p>
 * <ul>
 * 	<li>doTag(): performs the logic of this tag.</li>
 * </ul>
 */
public class JSPAdminControllerTag extends SimpleTagSupport{
	
	private static final Logger logger=Logger.getLogger(JSPAdminControllerTag.class);
	/**
	 * Defaults to true, so the access check runs unless the tag turns it off.
	 */
	private Boolean requiresAuthentication=true;
	
	public Boolean getRequiresAuthentication() {
		return requiresAuthentication;
	}

	public void setRequiresAuthentication(Boolean requiresAuthentication) {
		this.requiresAuthentication=requiresAuthentication;
	}
		
	/**
	 * <p>Performs the logic of this tag.</p>
	 */	
	public void doTag() throws JspException, IOException {
				
		PageContext pageContext=(PageContext)getJspContext();
		
		HttpServletRequest request=(HttpServletRequest)pageContext.getRequest();
		HttpServletResponse response=(HttpServletResponse)pageContext.getResponse();
		
		// The error output below goes straight to the response writer, while the access check
		// writes through the page's JspWriter.
		PrintWriter out=response.getWriter();			
		
		//Es crea o es recupera la sessió de l'usuari
		Resources res=Resources.getInstance(request);
		
		//Es guarda la instancia de la base de definicions al contexto
		WFRConfig.setContext(pageContext.getServletContext(),request);
		
		HTMLAdminInterface interfaceAdm=null;
			
		try{
			// The interface is cached in the session, so later pages reuse the one built with the
			// first request's Resources.
			if((interfaceAdm=(HTMLAdminInterface)request.getSession().getAttribute(a.a("")))==null){
				interfaceAdm=new HTMLAdminInterface(res);
				request.getSession().setAttribute(a.a(""),interfaceAdm);
			}
			// Storing it as a page attribute lets the rest of the page use it.
			pageContext.setAttribute(a.a(""),interfaceAdm);
			if(requiresAuthentication){
				interfaceAdm.checkJSPAccess(pageContext.getOut());
			}
		}catch(Exception E){
			// A request parameter names the user for logging, or is empty when absent.
			String requestUser = (request.getParameter(a.a(""))==null?"":request.getParameter(a.a("")));
			logger.error("SYSTEM",requestUser,E);
			out.println("<script type=\"text/javascript\" language=\"JavaScript1.2\">");
			out.println(a.a(""));
			out.println(Functions.getStackTrace(E, res));
			out.println(a.a(""));
			out.println("</script>");
			try{
				// Rethrowing lets the catch clauses choose the handling by exception type.
				throw E;
			} catch(WFRUserNotLogged WFR){
				logger.error("SYSTEM",requestUser,WFR);
				try{					
					// This is null if the failure happened before the interface was obtained, and
					// then no logon is drawn.
					if(interfaceAdm!=null){
						interfaceAdm.designLogon(out,requestUser,WFR);
					}
				} catch (Exception e){	
					logger.error("SYSTEM",requestUser,e);
				}
			}catch(Exception E2){
				try{
					// Only ServletException is caught here, so an IOException from the forward
					// leaves doTag.
					request.getRequestDispatcher(a.a("")+Settings.PAGES_EXTENSION).forward(request,response);
					logger.error("SYSTEM",requestUser,E2);
				} catch (ServletException e) {					
					logger.error("SYSTEM",requestUser,e);
				}				
			}					
		}				
	}
}
