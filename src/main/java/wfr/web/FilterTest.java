/*
 * Adds every init parameter of the filter as a response header, then makes sure a directory exists
 * for the request path under a subfolder of WFRConfig.dir(), and passes the request down the
 * chain. init must run before doFilter, because the header loop reads fc.
 */
package wfr.web;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.util.WFRConfig;

public class FilterTest implements Filter {
  private FilterConfig fc;

  public FilterTest() { super(); }

  public void init(FilterConfig fc) { this.fc = fc; }

  public void destroy() { this.fc = null; }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    HttpServletResponse gresponse = (HttpServletResponse) response;
    HttpServletRequest grequest = (HttpServletRequest) request;
    for (Enumeration<String> e = fc.getInitParameterNames(); e.hasMoreElements(); ) {
      String parameter = e.nextElement();
      gresponse.addHeader(parameter, fc.getInitParameter(parameter));
    }
    // The request URL is URL-decoded as UTF-8 before its path is taken, so escaped characters
    // become real path characters.
    URL u = new URL(URLDecoder.decode(grequest.getRequestURL().toString(), "UTF-8"));
    String gmmRoot = WFRConfig.dir() + File.separatorChar + a.a("");
    File backupFile = new File(gmmRoot + File.separatorChar + u.getPath());
    // Only the parent of the mapped path is kept, so the directory for the requested file is
    // created, not a directory named after the file.
    String backupDir = backupFile.getParent();
    backupFile = new File(backupDir);
    // mkdirs runs only if the canonical directory stays under the canonical root; otherwise
    // nothing is created and the request still continues.
    if (backupFile.getCanonicalFile().toPath().startsWith(new File(gmmRoot).getCanonicalFile().toPath()))
      backupFile.mkdirs();
    chain.doFilter(request, gresponse);
  }

}
