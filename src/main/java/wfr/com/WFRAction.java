/*
 * Describes an action bound to a moment: its ActionType, the numeric code taken from that type,
 * and its parameters. loadActionsFromXML reads an XML file and builds the actions, grouped in a
 * map keyed by the moment attribute of each enclosing element. For CHANGE_VALUE actions, create
 * also extracts the names of dependent fields from one parameter.
 */
package wfr.com;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import unnamed.a;

public class WFRAction implements Serializable
{
	protected ActionType type;
	protected int code;
	protected String moment;
	protected WebrunProperties parameters;
	protected ArrayList<String> fields;

	private static final long serialVersionUID = -7563937872655087659L;

	/**
	 * This constructor leaves code 0 and parameters and fields null, so getParam and the rule
	 * checks cannot be used on such an instance.
	 */
	public WFRAction() throws Exception{
		this.type = ActionType.UNKNOW;
	}

	public WFRAction(ActionType type,String moment,WebrunProperties parameters) throws Exception{
		create(type,moment,parameters);
	}

	public WebrunProperties getParameters(){
		return parameters;
	}

	public ActionType getType(){
		return type;
	}

	public int getCode(){
		return code;
	}

	public String getMoment(){
		return moment;
	}

  public List<String> getDependentFields(){
  	return fields;
  }
	protected void create(ActionType type,String moment,WebrunProperties parameters) throws Exception{
		this.type = type;
		this.code = type.getCode();
		this.moment = moment;
		this.parameters = parameters;
		this.fields = new ArrayList<String>();
		if (type==ActionType.CHANGE_VALUE){
			String dependentFields = getParam(a.a(""));
			// The parameter is split into lines; each line keeps only the text before the first
			// occurrence of the separator string and becomes one field name.
			StringTokenizer st = new StringTokenizer(dependentFields,"\n");
			while (st.hasMoreTokens()){
				String token = st.nextToken();
				token = token.substring(0,token.indexOf(""));
				fields.add(token);
			}
			this.fields.trimToSize();
		}
	}

	public String getParam(String param){
		return parameters.getString(param);
	}

	public boolean isRule(){
    // Code 12 marks a rule; isServerRule and isClientRule additionally check one parameter's
    // value.
    return ((this.code==12));
  }
  public boolean isServerRule(){
  	String serverRule = getParam(a.a(""));
  	return isRule() && serverRule!=null && serverRule.equals(a.a(""));
  }
  public boolean isClientRule(){
  	String clientRule = getParam(a.a(""));
  	return isRule() && clientRule!=null && clientRule.equals("");
  }
  
  public static Map<String, List<WFRAction>> loadActionsFromXML(File file) throws Exception
  {Map<String, List<WFRAction>> actionsMap=new HashMap<String, List<WFRAction>>();
   // A missing file yields an empty map rather than an error.
   if (file.exists())
   {Document doc=null;
    SAXBuilder builder=new SAXBuilder();
    // external entities are not resolved
    builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    doc=builder.build(file);
    List<Element> movements=doc.getRootElement().getChildren(a.a(""));
    for (Element movement: movements)
    {String moment=movement.getAttributeValue("TYPE");
     List<Element> xmlActions=movement.getChildren("ACTION");
     ArrayList<WFRAction> actions=new ArrayList<WFRAction>();
     for (Element xmlAction : xmlActions)
     {ActionType type=ActionType.getByDescription(xmlAction.getAttributeValue("TYPE"));
      WebrunProperties properties=new WebrunProperties();
      properties.load(xmlAction.getChild(a.a("")));
      WFRAction action=new WFRAction(type, moment, properties);
      actions.add(action);
     }
     actions.trimToSize();
     // Two elements with the same moment value leave only the later list, because HashMap.put
     // replaces the earlier one.
     actionsMap.put(moment, actions);
    }
   }
   return actionsMap;
  }
}
