/*
 * A text area that writes up to two extra script lines after the parent's object: one for its
 * maximum length and one for its rich-text mode.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public class HTMLMemo extends HTMLElement {
	private static final long serialVersionUID = -6044727203659174187L;

	// 1 and 2 make it a rich text field
	private int richText;

	public HTMLMemo(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, sys, component, rs, out);
		String value = component.getProperty(ComponentProperty.TEXTO_RICO).trim();
		richText = value.length() > 0 ? Integer.parseInt(value) : 0;
	}

	@Override
	public void designJsObject() throws Exception {
		super.designJsObject();
		// A maximum of 0 or less falls back to the bound field's data-type size, but only for a
		// bound single-field component. For example, property 0 with a field of size 50 gives 50.
		// If the size is still 0, no length line is written.
		int size = component.getPropertyAsInt(ComponentProperty.TAMANHO_MAXIMO);
		if (size <= 0 && component.isDBAware() && !component.isMultipleField() && component.getDataField() != null) {
			size = component.getDataField().getDataType().getSize();
		}
		if (size > 0) {
			out.println(a.a("") + component.getCode() + a.a("") + size + a.a(""));
		}
		if (richText == 1 || richText == 2) {
			out.println(a.a("") + component.getCode() + a.a("") + richText + a.a(""));
		}
	}
}
