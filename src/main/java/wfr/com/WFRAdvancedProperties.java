package wfr.com;

import java.io.Serializable;

import unnamed.a;

import wfr.util.Functions;

/**
 * Advanced settings of a system that the pages read often, taken once from its properties.
 */
public class WFRAdvancedProperties implements Serializable {

	private static final long serialVersionUID = 6032417915827714103L;

	/** the click event of an element runs when its form opens */
	public final boolean callOnClickOnFormEnter;

	public WFRAdvancedProperties(WFRSystem sys) {
		// Read once, here. Later changes to the system's advanced property do not reach this
		// field.
		callOnClickOnFormEnter = Functions.stringToBoolean(sys.getAdvancedProperty(a.a("")));
	}
}
