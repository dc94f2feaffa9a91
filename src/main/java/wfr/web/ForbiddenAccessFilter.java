/*
 * Blocks every request it is mapped to: each one gets a 403 with a localized message.
 * filterChain.doFilter is never called, so nothing behind the filter runs.
 */
package wfr.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Resources;

public class ForbiddenAccessFilter implements Filter {

  public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
    HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
    // Resources are taken from the request so the message is localized for that request.
    Resources resources = Resources.getInstance((HttpServletRequest) servletRequest);
    httpServletResponse.sendError(HttpServletResponse.SC_FORBIDDEN, resources.getString(ExceptionMessage.INFO_FORBIDDEN_ACCESS));
  }

  public void init(FilterConfig filterConfig) throws ServletException { }
  
  public void destroy() { }
}
