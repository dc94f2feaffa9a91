/*
 * An element whose shown value is a string built from the system, form, component, field and row
 * number, standing for the record's image.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public class HTMLImage extends HTMLElement {
	private static final long serialVersionUID = -1870370693117853095L;

	public HTMLImage(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, sys, component, rs, out);
	}

	// the page shows the record's image through its address (HTMLInterface.designImageStream), not its bytes
	@Override
	public String getShowValue() {
		// Returns empty when there is no result set, the component isn't bound, the set has no
		// data or the field is null. An exception is logged and also gives empty.
		try {
			if (rs != null && component.isDBAware() && data.hasData(rs) && rs.getObject(component.getField()) != null) {
				// Ending the string with the current time makes it change from one render to the
				// next, even for the same row.
				return a.a("") + sys.getCode() + a.a("") + component.getForm().getCodeStr() + a.a("") + component.getCodeStr()
					+ a.a("") + component.getField() + a.a("") + rs.getRow() + a.a("") + System.currentTimeMillis();
			}
		} catch (Exception e) {
			logger.error(htmli.getUser(), sys.getCode(), e);
		}
		return "";
	}
}
