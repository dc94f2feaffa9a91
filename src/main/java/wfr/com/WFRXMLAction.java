package wfr.com;

import org.jdom.Element;

import unnamed.a;

/**
 * Ação de um componente lida de um bloco 'action' de um arquivo .xml.
 */
public class WFRXMLAction extends WFRAction {

	private static final long serialVersionUID = 2719548061933254187L;

	public WFRXMLAction(String moment, Element xmlAction) throws Exception {
		WebrunProperties properties = new WebrunProperties();
		properties.load(xmlAction.getChild(a.a("")));
		// The type comes from the upper-case TYPE attribute, matched by its description. The
		// moment is passed on as given.
		create(ActionType.getByDescription(xmlAction.getAttributeValue("TYPE")), moment, properties);
	}
}
