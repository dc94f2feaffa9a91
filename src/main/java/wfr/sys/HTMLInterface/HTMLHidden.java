/*
 * An element whose constructor clears the inherited tabable flag after HTMLElement's constructor
 * has run; everything else comes from HTMLElement.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public class HTMLHidden extends HTMLElement {
	private static final long serialVersionUID = 4183920562716130471L;

	public HTMLHidden(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, sys, component, rs, out);
		tabable = false;
	}
}
