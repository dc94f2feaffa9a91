/*
 * Serves a file's bytes as the response, picking the file in one of two ways. If the first request
 * parameter, after conversion by Functions.fromISOtoBASE, holds a non-blank path, it is resolved
 * under WFRConfig.dir() and checked by canonical-path prefix before use. Otherwise
 * HTMLDownload.getRequest turns another parameter into the path, and the download name comes from
 * the request. The content type and headers are then chosen, and the file is copied to the output
 * stream in 1024-byte chunks.
 */
package wfr.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.sys.HTMLInterface.HTMLDownload;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.WFRConfig;

public class Download extends HttpServlet {
  private static final long serialVersionUID = 8948337422938815258L;
  private static Logger logger = Logger.getLogger(Download.class);
  /**
   * Applied only when the path came from HTMLDownload.getRequest and ends with one of two
   * suffixes; every other download gets a fixed content type instead.
   */
  private static final String CONTENT_TYPE = "";

  public void doGet(
    HttpServletRequest request,
    HttpServletResponse response)
    throws ServletException, IOException {
    Resources resources = Resources.getInstance(request);    
    String path = "";
    String fileName = null;
    boolean fromFileDir = false;
    File f = null;
    // The assignment inside the condition keeps the converted value in path, so a null or blank
    // value falls through to the HTMLDownload branch.
    if ( (path = Functions.fromISOtoBASE(request.getParameter(a.a("")))) != null && !path.trim().equals("")) {
      String localDir = WFRConfig.dir();
      f = new File(localDir + a.a("") + path); fileName = f.getName();
      // getCanonicalPath removes segments such as "..", and lowercasing both sides makes the later
      // prefix tests ignore case.
      String canonicalName   = f.getCanonicalPath().toLowerCase().replace(a.a(""), a.a(""));
      String canonicalRoot   = new File(localDir).getCanonicalPath().toLowerCase().replace(a.a(""), a.a("")).concat(a.a(""));
      boolean isHiddenOrRoot =  (canonicalName.startsWith(canonicalRoot + a.a("")) || canonicalName.startsWith(canonicalRoot + a.a("")));
      // Rejected with 403 only when the path matches the first pair of prefixes and a config
      // setting has one fixed value; with any other setting, a match there lets the request
      // through to the next test.
      if (isHiddenOrRoot && WFRConfig.config().get(a.a(""), a.a("")).equals(""))
        { response.sendError(HttpServletResponse.SC_FORBIDDEN); return; }
      else
        if (!(canonicalName.startsWith(canonicalRoot + a.a("")) || canonicalName.startsWith(canonicalRoot + a.a(""))) &&
            !(canonicalName.startsWith(canonicalRoot + a.a("")) || isHiddenOrRoot))
          { response.getWriter().write(resources.getString(ExceptionMessage.INFO_FILE_IN_DIRECTORY_NOT_PERMITTED)); return; }
      // Recorded so the suffix-based content type below is never used for files under the
      // configured directory.
      fromFileDir = true;
    }
    else {
      path = HTMLDownload.getRequest(request.getParameter(a.a("")));
      f = new File(path);    
      fileName = Functions.fromISOtoBASE(request.getParameter(a.a("")));
    }
    // Only the non-suffix case adds the download-name header and the length header.
    if (!fromFileDir && (path.endsWith(a.a("")) || path.endsWith(a.a("")))) { response.setContentType(CONTENT_TYPE); } else {
      response.setContentType(a.a(""));
      if (request.getParameter(a.a("")) != null && request.getParameter(a.a("")).equals("")) // It deduces the file name.
        { response.setHeader(a.a(""), a.a("") + f.getName() + a.a("")); }
      else if (fileName == null) // In this case, the file name is in the request.
        { response.setHeader(a.a(""), a.a("") + request.getParameter(a.a("")) + a.a("")); }
      else // The value of the fileName variable coincides with the name of the file.
        { response.setHeader(a.a(""), a.a("") + fileName + a.a("")); }
      // The length comes from File.length(), taken before the file is opened for copying.
      response.setHeader(a.a(""),  String.valueOf(f.length()));
    }
    InputStream in = null;
    ServletOutputStream op = null;
    byte[] bbuf = new byte[1024];
    int length = 0;
    try {
      in = new FileInputStream(f);
      op = response.getOutputStream();
      // A 2500-byte file is sent as reads of 1024, 1024 and 452 bytes, and the loop stops when
      // read returns -1.
      while ((in != null) && ((length = in.read(bbuf)) >= 0)) { op.write(bbuf, 0, length); }
      op.flush();
    } catch (IOException ex) { logger.error("", "", ex); return; } finally { if (in != null) in.close(); }
  }

  public void init() throws ServletException { }

  public void destroy() { }

}
