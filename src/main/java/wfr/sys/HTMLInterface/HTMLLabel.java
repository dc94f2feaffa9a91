/*
 * Renders a label component by printing script lines to the inherited out writer. The constructor
 * reads two advanced system properties into scriptDisabled and the component's automatic
 * line-break property into wrap. innerHTML and designJsObject pick the shown value the same way: a
 * DB-aware label uses getJsShowValue, HTML-escaped only when wrap and scriptDisabled are both
 * true. designJsObject prints one line with the label's identity, geometry and value, then
 * optional alignment and wrap lines.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

public class HTMLLabel extends HTMLElement {
	private static final long serialVersionUID = -1539993806327604851L;

	private boolean scriptDisabled;

	public HTMLLabel(HTMLInterface htmlInterface, WFRData data, WFRSystem system, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmlInterface, data, system, component, rs, out);
		tabable = false;

		// Either property reading as true is enough to set the flag, since the two stringToBoolean
		// results are OR-ed.
		scriptDisabled = Functions.stringToBoolean(system.getAdvancedProperty(a.a("")))
				|| Functions.stringToBoolean(system.getAdvancedProperty(a.a("")));

		// wrap is set after the super constructor returns, so code running inside that constructor
		// still sees it as false.
		wrap = component.getPropertyAsBool(ComponentProperty.QUEBRA_AUTOMATICA_DE_LINHA);
	}

	private boolean wrap;

	@Override
	public void innerHTML(WFRPrintWriter writer, String content) throws Exception {
		// A label that is not DB-aware prints nothing here. The content argument is never read.
		if (component.isDBAware()) {
			String hydratedValue = getJsShowValue();

			// Escaping needs both flags. With wrap on and scriptDisabled off, the raw show value
			// is printed.
			if (wrap && scriptDisabled) {
				hydratedValue = Functions.stringToHTMLString(hydratedValue);
			}

			// Written to the element's own output, not to the writer argument
			out.println(a.a("") 
					+ component.getCode() 
					+ a.a("") 
					+ hydratedValue
					+ a.a(""));
		}
	}

	@Override
	public int getWidth() {
		return component.getWidth();
	}

	@Override
	public void designJsObject() throws Exception {
		StringBuilder designJsObject = new StringBuilder();

		// The order of these appends fixes the position of each value on the printed line: class
		// name, system code, form code, component code, x, y, width and height, then the value.
		designJsObject.append(a.a("")).append(component.getCode()).append(a.a(""))
				.append(this.getClass().getSimpleName()).append(a.a(""));

		designJsObject.append(component.getForm().getSystem().getCode()).append(a.a(""));
		designJsObject.append(component.getForm().getCode()).append(a.a(""));
		designJsObject.append(component.getCode()).append(a.a(""));

		designJsObject.append(this.getX()).append(a.a(""));
		designJsObject.append(this.getY()).append(a.a(""));
		designJsObject.append(this.getWidth()).append(a.a(""));
		designJsObject.append(this.getHeight()).append(a.a(""));

		designJsObject.append(a.a(""));

		String showValue;
		if (component.isDBAware()) {
			showValue = getJsShowValue();
			if (wrap && scriptDisabled) {
				showValue = Functions.stringToHTMLString(showValue);
			}
		} else {
			// Only a non-DB-aware label falls back to its description, which is passed through
			// toJs.
			showValue = toJs(getDescription());
		}
		designJsObject.append(showValue);

		designJsObject.append(a.a(""));
		designJsObject.append(a.a(""));

		out.println(designJsObject);

		String alignment = component.getProperty(ComponentProperty.HORIZONTAL_ALIGNMENT);
		// A blank or whitespace-only alignment prints no line. Any other value is printed trimmed
		// and lowercased, so " Center " becomes "center".
		if (alignment.trim().length() > 0) {
			out.println(a.a("") 
					+ component.getCode() 
					+ a.a("") 
					+ alignment.toLowerCase().trim()
					+ a.a(""));
		}

		alignment = component.getProperty(ComponentProperty.VERTICAL_ALIGNMENT);
		if (alignment.trim().length() > 0) {
			out.println(a.a("") 
					+ component.getCode() 
					+ a.a("") 
					+ alignment.toLowerCase().trim()
					+ a.a(""));
		}

		// This line is printed only when wrap is true, whatever scriptDisabled holds.
		if (this.wrap) {
			out.println(a.a("") + component.getCode() + a.a(""));
		}
	}
}
