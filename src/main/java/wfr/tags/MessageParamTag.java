package wfr.tags;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.SimpleTagSupport;

import wfr.exceptions.ExceptionMessage;
import wfr.util.Functions;
import wfr.util.Resources;

/**
 * <p>&lt;message-param&gt; tag wfr implementation.</p>
 * <p>This tag allows to set a parameter of a &lt;message&gt;.</p>
 * <p><b>Attributes:</b></p>
 * <ul>
 * 	<li>value: param of the message. If empty, the content of this tag is set as param of the message.</li>
 * 	<li>js: if true, message is converted in js with Functions.stringToJs.</li>
 *  <li>useproperties: determines if this tag is using properties to get the param value or not.</li>
 * </ul>
 * <p>Example of use:</p>
 * <ul>
 *  <li>&lt;w:message-param value="Nom de la aplicación màxi"/&gt;</li>
 * </ul>
 */
public class MessageParamTag extends SimpleTagSupport{
	
	private boolean js=false;	
	private String value;
	private boolean useProperties=false;	
	
	public boolean getJs(){
		return js;
	}
		
	/**
	 * <p>Performs the logic of this tag.</p>
	 */	
	public void doTag() throws JspException, IOException {
		
		PageContext pageContext=(PageContext)getJspContext();
		Resources res=Resources.getInstance((HttpServletRequest)pageContext.getRequest());
		
		//If exists a <message> tag, this continues.
		MessageTag mt=(MessageTag)findAncestorWithClass(this,MessageTag.class);
		if(mt==null){
			throw new JspException(res.getString(ExceptionMessage.ERROR_UNDEFINED_MESSAGE_TAG));
		}
		
		//Value is obtained from 'value' attribute or by the content of the tag.
		String valueParam=value;
		if(getJspBody()!=null){
			Writer bodyValue=new StringWriter();
			this.getJspBody().invoke(bodyValue);
			if(bodyValue.toString().trim().length()>0){
				valueParam=bodyValue.toString().trim();
			}
		}
		
		//Value management.
        if(useProperties){
        	valueParam=res.getString(valueParam);
        }
		if(js){
			valueParam=Functions.stringToJs(valueParam);
		}				
		
		//MessageTag should contain new value.
		mt.addList(valueParam);
	}	
	
	/**
	 * @return the useProperties
	 */
	public boolean getUseProperties() {
		return useProperties;
	}

	/**
	 * @param useProperties the useProperties to set
	 */
	public void setUseProperties(boolean useProperties) {
		this.useProperties = useProperties;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @param js the js to set
	 */
	public void setJs(boolean js) {
		this.js = js;
	}
}
