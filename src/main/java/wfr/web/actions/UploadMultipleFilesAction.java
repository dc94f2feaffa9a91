/*
 * Handles a multipart upload posted from an HTML form. It resolves a target folder from a request
 * parameter and saves each file item whose field name matches a pattern into that folder. It then
 * writes a script response that either shows a success message or calls a named rule, passing the
 * saved paths and the prefixed request parameters gathered beforehand. An UploadProgressBar is
 * kept in the session under the form key while the body is parsed. Failures inside the main block
 * are logged and rendered as output rather than rethrown.
 */
package wfr.web.actions;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.WFRConfig;
import wfr.web.Action;
import wfr.web.UploadProgressBar;

public class UploadMultipleFilesAction extends Action {

    private static final long serialVersionUID = 6820977806319777371L;

    private static final String CONTENT_TYPE = "";

    private static final Logger logger = Logger.getLogger(UploadMultipleFilesAction.class);

    public UploadMultipleFilesAction(HttpServletRequest req, HttpServletResponse res, ServletContext ctx) throws Exception{
        super(req, res, ctx);
    }

    @Override
    protected void beforeExecute() throws Exception {
    	allowsExternalAccess = true;
    	checkFormAuthorization = true;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void execute() throws Exception {

        // jsRuleName decides what happens after saving; uploadPath is either a lookup key or a
        // path relative to the upload root, depending on the security mode below.
        String jsRuleName = getTrimParameter(a.a("")),
    		   uploadPath = getTrimParameter(a.a(""));
        

        //se obtiene el path donde se almacenan los archivos subidos por el html
        if(system.isSecurityVersion1()) {
        	// In this mode the parameter only selects an entry of the system's upload map, so the
        	// client picks a configured folder rather than building a path.
        	uploadPath = system.getHtmlUpload().get(uploadPath);
        } else {
        	File uploadRoot = new File(WFRConfig.dir() + a.a(""));
        	uploadPath = new File(uploadRoot, uploadPath).getPath();
        	// Canonical paths resolve .. segments, so a value such as ../other lands on the root's
        	// parent, fails startsWith and is denied; this check runs before the try, so the
        	// WFRException reaches the caller instead of the error output.
        	if (!new File(uploadPath).getCanonicalFile().toPath().startsWith(uploadRoot.getCanonicalFile().toPath()))
        		throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS);
        }

        //nombre de la variable -> contenido de la variable

        Map<String, String> variables = new TreeMap<String, String>();
        // Only parameters starting with the prefix are kept, after Functions.fromISOtoBASE; they
        // are later read back by variableNamePrefix plus an index from 0 to size-1, not by
        // iterating the map.
        Enumeration<String> names = request.getParameterNames();
        String variableName , variableValue;
        while(names.hasMoreElements())
            if((variableName = names.nextElement()).startsWith(a.a(""))) {
                variableValue = request.getParameter(variableName);
                variableValue = Functions.fromISOtoBASE(variableValue);
                variables.put(variableName, variableValue);
            }

        response.setContentType(CONTENT_TYPE);
        // Fetched outside the try, so a failure here also skips the error output.
        WFRForm htmlForm = system.getForm(form, this.htmlInterface.getData().connection());
        try {
        	List<String> filesSaved = null;
            File uploadFolder = new File(uploadPath);
            uploadFolder.mkdirs();
            String fileName = null,
                    filePath = null,
                    tmp[] = null;
            if (!ServletFileUpload.isMultipartContent(request))
                throw new ServletException(a.a(""));

            DiskFileItemFactory factory = new DiskFileItemFactory();
            // Items up to 1024 bytes stay in memory; larger ones are buffered as temp files in the
            // upload folder until written.
            factory.setSizeThreshold(1024);
            factory.setRepository(uploadFolder);
            ServletFileUpload upload = new ServletFileUpload(factory);
            upload.setFileSizeMax(Integer.MAX_VALUE);
			upload.setSizeMax(Integer.MAX_VALUE);
			UploadProgressBar progressBar = new UploadProgressBar(resources);
			upload.setProgressListener(progressBar);
			// Stored in the session so another request can read progress while parseRequest
			// consumes the body; it is set to 100 once parsing returns.
			session.setAttribute("" + form, progressBar);
			List<FileItem> files = upload.parseRequest(request);
            progressBar.setPercent(100);
            if (files != null) {
                filesSaved = new ArrayList<String>(files.size());
                for (FileItem file : files) {
                    filePath = file.getName();
                    // Items without a file name, or with a blank one, are skipped before any name
                    // handling.
                    if (filePath == null)
                        continue;
                    if (filePath.trim().length() == 0)
                        continue;
                    // When the name contains the separator, only the text after the last split
                    // match is kept, dropping client-side directories.
                    if (file.getName().indexOf(a.a("")) > -1) {
                        //se conserva solo el nombre del archivo, sin la ruta
                        tmp = file.getName().split(a.a(""));
                        fileName = tmp[tmp.length - 1];
                    } else
                        fileName = filePath;
                    if(!file.isFormField()) {
	                    // The extension is validated before the path is recorded and the bytes are
	                    // written, so a rejected file throws before anything is saved and goes to
	                    // the catch.
	                    if(file.getFieldName().matches(a.a(""))) {
	                    	 File fileSaved = new File(uploadFolder, fileName);
	                    	 htmlInterface.getSystem().getSecurityProperties().uploadValidateExtension(fileSaved);
	                         filesSaved.add(fileSaved.getAbsolutePath());
	                         file.write(fileSaved);
	                    }
                    }
                }
            }

            //modo de presentación: solo se aceptan 1 o 2, por defecto 1
            int  showMode = 1;
            // Example: "2" gives 2, while "3" or "abc" gives 1, and a blank value keeps 1.
            String showModeStr = getParameter(a.a(""));
            if (showModeStr.trim().length() > 0) {
                try {
                	showMode = Integer.parseInt(showModeStr);
                    if (showMode < 1 || showMode > 2)
                    	showMode = 1;
                } catch (NumberFormatException ex) {
                	showMode = 1;
                }
            }
            if (showMode == 1) {
                if (htmlForm.getRuleJSManager() != null && htmlForm.getRuleJSManager().hasJsFile()) {
                	out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
                    out.println(a.a("") + system.getFlowMethodsManager().getRulesFunctionsName() + a.a(""));
                    out.println(a.a("") + htmlForm.getRuleJSManager().getJsName(htmlInterface) + a.a(""));
                }
            }
            if (showMode == 1) {
                out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
                out.println("");
            	out.println(a.a(""));
            }
            out.println(a.a(""));
            if(jsRuleName.equals(a.a(""))|| jsRuleName.equals("")) {
                out.println(a.a("") + Functions.stringToJs(resources.getString(ExceptionMessage.INFO_SUCCESSFULL_SAVED_FILE)) + a.a(""));
            } else {
            	StringBuilder jsRuleCall = new StringBuilder();
            	int indexParam = 0;
    	        String variableNamePrefix = a.a("");
            	// Rules known to the JS manager get the saved paths and each variable as separate
            	// output lines; other rules get the variable values folded into the call string,
            	// in the same index order.
            	if(system.getJSManager().isJSRule(jsRuleName)) {
            		out.println(a.a(""));
            		if (filesSaved != null) {
            			String listOfFiles = Functions.listToString(filesSaved, "");
            			out.println(a.a("") +  Functions.stringToJs(listOfFiles) + a.a(""));
            		}
            		for(; indexParam < variables.size(); indexParam++) {
            	        out.println(a.a("") + Functions.stringToJs(variables.get(variableNamePrefix + indexParam)) + a.a(""));
            		}
            		jsRuleCall.append(a.a("")).append(system.getCode()).append(a.a(""));
            		jsRuleCall.append(form).append(a.a("")).append(Functions.stringToJs(jsRuleName))
            		          .append(a.a(""));
            		
            	} else {
	    	        String variableValues = "";
	        		for(; indexParam < variables.size(); indexParam++) {
	        			variableValues += a.a("") + Functions.stringToJs(variables.get(variableNamePrefix + indexParam)) + a.a("");
	        		}
	        		out.println(a.a(""));
	        		out.println(a.a(""));
	        		if (filesSaved != null) {
            			String listOfFiles = Functions.listToString(filesSaved, "");
            			out.println(a.a("") + Functions.stringToJs(listOfFiles) + a.a(""));
            		}
            		jsRuleCall.append(a.a("")).append(system.getCode()).append(a.a(""));
	        		jsRuleCall.append(form).append(a.a("")).append(Functions.stringToJs(jsRuleName)).append(a.a(""));
	        		jsRuleCall.append(a.a("")).append(variableValues).append(a.a(""));
	        	}
                
                // The two modes differ only in this line; the call is then written twice with
                // different leading text.
                if(showMode == 1)
                    out.println(a.a(""));
                else
                if(showMode == 2)
                    out.println(a.a(""));
                out.println(a.a("") + jsRuleCall);
                out.println(a.a("") +  jsRuleCall);
            }
            out.println(a.a(""));
            if (showMode == 1)
                out.println(a.a(""));
            out.println(a.a(""));
            if (showMode == 1) {
                out.println(a.a(""));
                out.println("");
            }
        } catch (Exception ex) {
        	// Covers an invalid multipart request, a rejected extension and write errors: each is
        	// logged with the user and system code, then written out as the stack trace and the
        	// JS-escaped message.
        	logger.error(htmlInterface.getUser(), system.getCode(), ex);
            out.println(a.a(""));
            out.println(a.a(""));
            ex.printStackTrace(out);
            out.println(a.a(""));
            out.println("");
            out.println(a.a(""));
            out.println(a.a("") + Functions.stringToJs(ex.getMessage()) + a.a(""));
            out.println(a.a(""));
            out.println("");
        }
        // Reached after both the normal path and the catch, so out is closed either way once the
        // try has been entered.
        out.close();
    }

}
