/*
 * Runs a named server-side rule over HTTP, for both GET and POST, and writes its result to the
 * response. It reads the system, form and mode values from multipart fields or plain parameters,
 * then reuses the session's HTMLInterface for that system or creates one. A request with no
 * session data is connected by allowsAnonymousAccess and disconnected when the request ends. The
 * rule is resolved from the servlet path, and its inputs are bound by matching request field names
 * case-insensitively against the rule's input names; FORBIDDEN_PARAMS blocks some of those names.
 * The rule runs inside a transaction; when a form was named, its changed components are then
 * re-rendered, and a byte[] result is written raw while any other non-null result is written as
 * text.
 */
package wfr.web;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.SystemNotFoundException;
import wfr.exceptions.WFRException;
import wfr.exceptions.WebrunException;
import wfr.rules.Variant;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.rules.WFRRuleMetaData;
import wfr.rules.WFRRuleType;
import wfr.sys.HTMLInterface.HTMLElement;
import wfr.sys.HTMLInterface.HTMLElementFactory;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class ExternalRulesServlet extends HttpServlet {
  private static final long serialVersionUID = -5037974416177596278L;
  /**
   * Five names that may never be bound to a rule input; a request field with one of these names
   * that also matches an input name aborts the request.
   */
  private static final List<String> FORBIDDEN_PARAMS = new ArrayList<String>();

  static {
    FORBIDDEN_PARAMS.add(a.a(""));
    FORBIDDEN_PARAMS.add(a.a(""));
    FORBIDDEN_PARAMS.add("");
    FORBIDDEN_PARAMS.add(a.a(""));
    FORBIDDEN_PARAMS.add(a.a(""));
  }
  /**
   * Returns the index of the first case-insensitive match, or -1 for a null or empty array or no
   * match; for {"Name","Age"} and "age" it returns 1.
   */
  private int getParamPosition(String[] params, String param) {
    int pos = -1;
    if (params != null && params.length>0) {
      for (int i = 0; i < params.length; i++) 
        { if (params[i].equalsIgnoreCase(param)) { pos = i; break; } }
    }
    return pos;
  }
  public void process(
    HttpServletRequest request,
    HttpServletResponse response)
    throws ServletException, IOException {
    Resources resources = null;
    boolean jutil = false;
    HTMLInterface hti = null;
    try {
      String formName = "";
      String systemName = "";
      String devmode = null;
      // Multipart uploads larger than the in-memory threshold are written to this directory, so it
      // is created before parsing.
      File tempDir = new File(WFRConfig.dir() + a.a(""));
      tempDir.mkdirs();
      boolean multipartContent = false;
      List<FileItem> items = null;
      // The parsed items are kept in items so the same list can be scanned a second time for rule
      // inputs after the rule is known.
      if (multipartContent = ServletFileUpload.isMultipartContent(request)) {
        DiskFileItemFactory factory = new DiskFileItemFactory();
        factory.setSizeThreshold(1024*1024*1024);                 // 1 Gigabyte in-memory threshold.
        factory.setRepository(tempDir);
        ServletFileUpload upload = new ServletFileUpload(factory);
        items = upload.parseRequest(request);
        Iterator<FileItem> itr = items.iterator();
        while(itr.hasNext()) {
          FileItem item = itr.next();
          String fieldName = item.getFieldName();
          if(item.isFormField()) {
            String value = item.getString(Settings.CHARSET);
            if (fieldName.equals(a.a(""))) { systemName = value; }
            else if (fieldName.equals(a.a(""))) { formName = value; }
            else if (fieldName.equals("")) { devmode = value; }
          }
        }
      }
      else {
        formName = request.getParameter(a.a(""));
        systemName = request.getParameter(a.a(""));
        devmode = request.getParameter("");
      }
      if (systemName == null || systemName.trim().length() == 0) {
        throw new SystemNotFoundException(ExceptionMessage.ERROR_SPECIFY_SYSTEM_CODE);
      }
      boolean formToFill = formName != null && formName.trim().length()>0;
      // The HTMLInterface is looked up in the session under a key built from the system name, so
      // each system gets its own instance; a new one is created when none is stored.
      if ((hti = (HTMLInterface) request.getSession().getAttribute(a.a("") + systemName)) == null) {
        hti = HTMLInterface.getInstance(request, systemName, devmode);
        hti.setRemoteAddress(request.getRemoteAddr());
        hti.setRemoteHost(request.getRemoteHost());
      }
      WFRSystem system = hti.getSystem();
      PrintWriter jurw = new PrintWriter(new StringWriter());
      // Gets the rule name.
      String ruleName = request.getServletPath().substring(1).replace(a.a(""),"");
      // jutil marks that this request opened the connection, so the finally block disconnects it.
      if (hti.getData() == null) { allowsAnonymousAccess(request, hti); jutil = true; }
      if (!system.ruleTypeIsWebFlow(ruleName)) {
        throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_WEB_RULE, ruleName);
      }
      WFRData data = hti.getData();
      resources = hti.getResources();
      WFRFormData formData = null;
      WFRResultSet resultset = null;
      // With a form name, the form's result set is loaded and filled from the request so the rule
      // sees the current field values; otherwise the rule gets an empty WFRFormData.
      if (formToFill) {
        // Form data
        WFRForm form = system.getForm(formName, data.connection());
        resultset = (WFRResultSet) data.getFormResultSet(formName, request);
        formData = new WFRFormData(resultset, request, form, data, jurw);
        formData.fill();
      } else {
        formData = new WFRFormData();
      }
      // Resolves the rule.
      WFRRuleClient ruleClient = new WFRRuleClient(system, data, jurw, request);
      WFRRule rule = system.getRuleManager().getRuleClass(ruleName, ruleClient, data.connection(), formData, hti.isDevelopmentMode());
      // Gets parameters.
      WFRRuleMetaData meta = rule.getMetaData();
      Variant[] params = new Variant[meta.size()];
      // Positions in argNames are used to index both params and meta, so the names must be in the
      // same order as the metadata.
      String[] argNames = rule.getInputNames();
      if (meta.size() > 0) {
        if (multipartContent && items != null) {
          Iterator<FileItem> itr = items.iterator();
          while (itr.hasNext()) {
            FileItem item = itr.next();
            String fieldName = item.getFieldName(); int i = getParamPosition(argNames, fieldName);
            // The forbidden check applies only to names that match an input; a forbidden name that
            // matches no input is skipped.
            if (!allowedParam(fieldName) && i >=0) { throw new WFRException(ExceptionMessage.ERROR_INVALID_RULE_INPUT_PARAMETER, fieldName); }
            // The length check skips input names whose position is past the metadata size; a field
            // repeated in the upload overwrites the earlier value.
            if (i >=0 && params.length>i) {
              if(item.isFormField()) {
                WFRRuleType type = meta.get(i);
                String value = item.getString(Settings.CHARSET);
                params[i] = new Variant(type, value);
              } else { 
                // An uploaded file becomes a raw byte Variant; an empty upload is deleted and its
                // input stays unset.
                if (item.getSize() > 0) { params[i] = new Variant(item.get()); } else { item.delete(); } 
              }
            }
          }
        } else {
          Enumeration<String> paramsNames = request.getParameterNames();
          while (paramsNames.hasMoreElements()) {
            String paramName = paramsNames.nextElement();
            boolean allowed = allowedParam(paramName);
            int i = getParamPosition(argNames, paramName);
            if (!allowed && i >=0) { throw new WFRException(ExceptionMessage.ERROR_INVALID_RULE_INPUT_PARAMETER, paramName); }
            // request.getParameter returns the first value only, so extra values for the same name
            // are ignored.
            if (i >=0 && params.length>i) { params[i] = new Variant(meta.get(i), request.getParameter(paramName)); }
          }
        }
      }
      // Every input the request did not supply is passed as VARIANT_NULL, so execute never sees a
      // null array slot.
      for (int i = 0; i < params.length; i++) { if (params[i] == null) { params[i] = Variant.VARIANT_NULL; } }
      // The commit runs only if execute returns normally; an exception skips it and goes to the
      // catch block.
      data.connection().startTransactionIfNecessary();
      Variant results = rule.execute(params);
      data.connection().commitTransaction();
      // Updates the form with the changed data.
      if (formToFill) {
        // Only components the rule changed are rendered, and each renderer writes into jurw, not
        // into the response.
        List<WFRComponent> changed = formData.updateResultSetWithChanged(data);
        for (int p = 0; p < changed.size(); p++) {
          HTMLElement hte = HTMLElementFactory.getInstance(hti, data, changed.get(p), system, resultset, jurw);
          hte.setHttpServletRequest(request);
          hte.setHttpServletResponse(response);
          hte.innerHTML(new WFRPrintWriter(jurw), "");
        }
      }
      // Does the rule return any value?
      if (!results.isNull()) {
        Object value = results.getObject();
        // Binary results go through getOutputStream and text through getWriter, so each request
        // uses only one of the two.
        if (value != null && value instanceof byte[]) {
          response.getOutputStream().write(((byte[]) value));
        } else {
          response.getWriter().println(results.toString());
        }
      }
    }
    catch (Exception _ex) {
      String m = null;
      // If the failure came before the session resources were read, thread-level resources are
      // used to localize the message.
      if (resources == null) resources = Resources.getThreadResources();
      if (_ex instanceof WebrunException)
        m = ((WebrunException) _ex).getShowMessage(resources);
      else
        m = _ex.getMessage();
      System.out.println(m);
      // Only the message text is passed to the ServletException.
      throw new ServletException(m);
    } finally {
      // Disconnects only connections this request opened; a session that already had data is left
      // connected.
      if (jutil && hti != null) hti.disconnect();
    }
  }
  private boolean allowedParam(String param) throws Exception {
    return !FORBIDDEN_PARAMS.contains(param);
  }
  protected void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    process(request, response);
  }
  /**
   * Does nothing for an authenticated interface; otherwise it sets the session timeout to the
   * interface's session time, connects using a request parameter, and marks the request with an
   * attribute set to true.
   */
  private void allowsAnonymousAccess(HttpServletRequest ghttpRQ, HTMLInterface hti) throws Exception {
    boolean authenticated = hti.isAuthenticated();
    if (!authenticated) {
      HttpSession session = ghttpRQ.getSession();
      if (session.getMaxInactiveInterval() != hti.getSessionTime()) { 
         session.setMaxInactiveInterval(hti.getSessionTime()); 
      }
      hti.connect(ghttpRQ.getParameter(a.a("")));
      ghttpRQ.setAttribute(a.a(""), true);
    }
  }
  protected void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    process(request, response);
  }
}
