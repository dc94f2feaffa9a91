/*
 * Writes a button's script object as any HTMLElement does; when its IMAGEM property is not blank,
 * it also prints a statement tying the component's code to the image path that WFRImage resolves
 * for this system.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRImage;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public class HTMLButton extends HTMLElement {
	private static final long serialVersionUID = 2286547912095083419L;

	public HTMLButton(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, sys, component, rs, out);
	}

	@Override
	public void designJsObject() throws Exception {
		super.designJsObject();
		String image = component.getProperty(ComponentProperty.IMAGEM).trim();
		if (image.length() > 0) {
			out.println(a.a("") + component.getCode() + a.a("") + WFRImage.getImagePath(sys.getCode(), image) + a.a(""));
		}
	}
}
