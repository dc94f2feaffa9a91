/*
 * Answers every GET and POST with a bare 403 and no body text, so mapped paths are refused without
 * reaching other code.
 */
package wfr.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ForbiddenServlet extends HttpServlet {
  private static final long serialVersionUID = 4564066827606360619L;

  protected void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
    // POST is routed to doGet so both methods get the same 403.
    doGet(httpServletRequest, httpServletResponse);  
  }

  protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {
    httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
  }
}
