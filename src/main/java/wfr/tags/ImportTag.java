/*
 * Writes one line of markup into the page, made from fixed text around the trimmed version
 * attribute and the path that JS.getPath returns for the trimmed src. A missing or blank src stops
 * the tag with a JspException carrying a localized message.
 */
package wfr.tags;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.util.JS;
import wfr.util.Resources;

public class ImportTag extends SimpleTagSupport{
		
	private String src;	
	private static final String DEFAULT_VERSION="JavaScript1.2";		
	private String version=DEFAULT_VERSION;		
			
	public String getSrc() {
	
		return src;
	}
	
	public void setSrc(String src) {
		this.src=src;
	}
	
	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	
	public void doTag() throws JspException, IOException {
		
		PageContext pageContext=(PageContext)getJspContext();
		JspWriter out=pageContext.getOut();
		Resources res=Resources.getInstance((HttpServletRequest)pageContext.getRequest());
		
		if(src==null||src.trim().length()==0){
			throw new JspException(res.getString(ExceptionMessage.ERROR_UNDEFINED_FILE_PATH));
		}else{			
			// A blank version is written back to the field as JavaScript1.2, so the getter also
			// returns the default afterwards.
			if(version==null||version.trim().length()==0){
				version=DEFAULT_VERSION;
			}
			
			// For example, a version of " 1.5 " is written as "1.5".
			String code=a.a("")+version.trim()+a.a("")+JS.getPath(src.trim())+a.a("");
			out.println(code);			
		}
			
	}
}
