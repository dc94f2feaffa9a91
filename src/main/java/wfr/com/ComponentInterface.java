package wfr.com;

import java.util.List;
import java.util.Map;

import wfr.sys.HTMLInterface.ComponentProperty;

/**
 * Minimum methods to be implemented on any WFR component
 */
public interface ComponentInterface
{
    /**
     * Get the list of actions in given component 
     * @param componentName name of the component
     * @return list of actions
     */
    public List<WFRAction> getActions(String componentName);

    /**
     * Get the map of actions, with each key as component name and its list
     * of actions.
     * @return map of actions
     */
    public Map<String, List<WFRAction>> getAllActions();

    /**
     * Get the given property for this component
     * @param property property to be retrieved
     */
    public String getProperty(ComponentProperty property);

    /**
     * Get the form associated to this component.
     * @return the form if available, or null otherwise
     */
    public WFRForm getForm();
}
