/*
 * Prints a localized or literal message, or stores it in a page attribute. doTag first writes any
 * tag body. It then resolves the key through the request's Resources when useProperties is true,
 * or otherwise treats the key as literal text or a format pattern. Placeholders are filled from
 * the values collected by addList.
 */
package wfr.tags;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import unnamed.a;

import wfr.util.Functions;
import wfr.util.Resources;

public class MessageTag extends SimpleTagSupport {

	private boolean useSingleQuotes;

	private String key;

	private String var;

	/**
	 * Filled by addList in call order, and when it is empty no placeholder formatting is applied.
	 */
	private List<String> parameters;

	private boolean useProperties;

	private boolean js;

	public MessageTag(){
		this.useProperties = true;
		this.js = false;
		this.useSingleQuotes = false;
		this.parameters = new LinkedList<String>();
	}

	public void setJs(boolean js){
		this.js = js;
	}

	public void setVar(String var) {
		this.var = var;
	}

	public boolean getUseSingleQuotes() {
		return useSingleQuotes;
	}

	public boolean getUseProperties() {
		return useProperties;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setUseSingleQuotes(boolean useSingleQuotes) {
		this.useSingleQuotes = useSingleQuotes;
	}

	public String getKey() {
		return key;
	}

	public boolean getJs() {
		return js;
	}

	public void setUseProperties(boolean useProperties) {
		this.useProperties = useProperties;
	}

	public void doTag() throws JspException, IOException {
		PageContext context = (PageContext)getJspContext();
		JspWriter out = context.getOut();
		Resources resources = Resources.getInstance((HttpServletRequest)context.getRequest());
		if (getJspBody() != null) {
			// The body's output is written before the message text.
			getJspBody().invoke(out);
		}
		String value = null;
		if (useProperties){
			if (parameters.size() > 0){
				value = resources.getString(key,parameters.toArray());
			} else {
				value = resources.getString(key);
			}
		} else {
			if (parameters.size() > 0){
				value = Functions.formatMessage(key,parameters.toArray());
			} else {
				value = key;
			}
		}
		// Quote replacement runs before JavaScript escaping, so the escaping acts on the
		// substituted characters.
		if (useSingleQuotes){
			value = value.replace(a.a(""), a.a(""));
		}
		if (js){
			value = Functions.stringToJs(value);
		}
		// With var set nothing is printed, and the two-argument PageContext.setAttribute stores
		// the text in page scope.
		if (this.var == null){
			out.print(value);
		} else {
			context.setAttribute(this.var, value);
		}
	}

	public void addList(String parameter){
		this.parameters.add(parameter);
	}

	public String getVar() {
		return var;
	}
}
