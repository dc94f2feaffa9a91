/*
 * Receives a multipart upload, saves its files under the web application's real path, and passes
 * the first file with the key and rule parameters to htmlInterface.updateFile. The file's
 * extension is checked first; on rejection that file is deleted and the WFRException is rethrown.
 */
package wfr.web.actions;

import com.oreilly.servlet.MultipartRequest;

import java.awt.Image;
import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.a;

import wfr.exceptions.WFRException;
import wfr.web.Action;

public class WebcamCaptureAction extends Action {

	private static final long serialVersionUID = 8186281506776859572L;

	@Override
	protected void beforeExecute() throws Exception {
		allowsExternalAccess = true;
		checkFormAuthorization = true;
		this.outputType = 1;
	}
	
	public WebcamCaptureAction(HttpServletRequest request,
			HttpServletResponse response, ServletContext context) throws Exception {
		super(request, response, context);
	}
	public PrintWriter out;
	public Image img;
	@Override
	protected void execute() throws Exception {
		String key = getParameter(a.a("")), 
		 	   rule = getParameter(a.a(""));
		MultipartRequest multi;
		String savePath = getServletContext().getRealPath("") + a.a("");
		new File(savePath).mkdirs();
		savePath = getServletContext().getRealPath("") + a.a("");
	   	// MultipartRequest parses the body and writes the files to savePath while it is being
	   	// constructed, so they are on disk before validation.
	   	multi = new MultipartRequest(request, savePath, Integer.MAX_VALUE);
	   	Enumeration<?> files = multi.getFileNames();
	   	File file = null;
	   	// Only the first file name is used; any others stay where MultipartRequest saved them.
	   	if (files.hasMoreElements()) {
	   		String component = (String) files.nextElement();
	   		file = multi.getFile(component);
	   	}
	   	try {
	   		htmlInterface.getSystem().getSecurityProperties().uploadValidateExtension(file);
	   	} catch (WFRException e) {
	   		file.delete();
	   		throw e;
	   	}
	   	htmlInterface.updateFile(key, rule, file, out, request, response);
	}

}
