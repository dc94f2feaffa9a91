package wfr.com;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

import unnamed.a;

/**
 * Implementa um componente a partir de um bloco 'component' dentro de um
 * arquivo .xml.
 */

public class WFRXMLComponent extends WFRComponent {

	private static final long serialVersionUID = -740108140627706904L;

	/** Elemento JDOM que define o componente. */
	private Element element;
	
	/** Valor inicial para o código de componentes automáticos (gerados pelo sistema). */
	private static int maxXMLCode = 100000000;
	
	/**
	 * Cria um novo componente a partir de um elemento JDOM.
	 * @param form Formulário que contém o componente.
	 * @param element Elemento JDOM que define o componente.
	 * @throws Exception
	 */
	public WFRXMLComponent(WFRForm form, Element element) throws Exception {
		this.element = element;
		code = getXMLGenCode();
		type = element.getAttribute(a.a("") ).getValue().charAt(0);
		formCode = form.getCode();
		this.form = form;
		
		WebrunProperties properties = createComponentProperties();
		Map<String, List<WFRAction>> actions = createComponentActions();
		
		create(db, form, properties, actions);
		
	}

	/**
	 * Gera um novo código para componentes automáticos (gerados pelo sistema).
	 * @return Novo código de componente automático.
	 */
	protected synchronized static int getXMLGenCode() {
		maxXMLCode++;
		return maxXMLCode;
	}
	
	/**
	 * Cria as propriedades do componente.
	 * @return Objeto <code>WebrunProperties</code> com as propriedades do componente.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	protected WebrunProperties createComponentProperties() throws Exception {
		WebrunProperties properties = new WebrunProperties();

		for (Element el : ((List<Element>) element.getChildren(a.a("") ) ))
        {
    		String eventProp = "";   		
    		eventProp = el.getValue();  
    		if(eventProp == null)
    			eventProp = "";
    		
        	if (el.getAttribute(a.a("") ).getValue().equalsIgnoreCase(a.a("") ))
        	{
            	eventProp = String.valueOf(form.getSystem().getGuidCode(el.getValue()));
            }
        		properties.put(el.getAttribute(a.a("") ).getValue(),
        		          eventProp); 			
        }		
		return properties;
	}
	
	/**
	 * Cria uma lista de ações definidas para o componente.
	 * @return Mapa associando o nome da ação com a lista de tarefas a serem executadas quando o evento ocorrer no componente.
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	protected Map<String, List<WFRAction>> createComponentActions() throws Exception
	{
		List<WFRAction> actionList;
		actions = new HashMap<String, List<WFRAction>>();
		dependentFields = new ArrayList<String>();

		List<Element> actionsNodes =  element.getChildren(a.a("")); 		
		for (int i = 0; i < actionsNodes.size(); i++)
		{
		    Element actionsEl = actionsNodes.get(i);
			actionList = actions.get(actionsEl.getAttribute(a.a("") ).getValue()); 
			
			if (actionList == null) {
			  actionList = new ArrayList<WFRAction>();
			  actions.put(actionsEl.getAttribute(a.a("") ).getValue(), actionList);
			}
			List<Element> actionNodes = actionsEl.getChildren( a.a("") );
			for(int ij = 0; ij < actionNodes.size(); ij++)
			{
                WFRXMLAction wfrAction = null;
    			wfrAction = new WFRXMLAction(actionsEl.getAttribute(a.a("") ).getValue(), actionNodes.get(ij) ); 
                actionList.add(wfrAction); 
			}
			
		}		
		
		return actions;
	}

}
