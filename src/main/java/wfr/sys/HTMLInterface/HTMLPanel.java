/*
 * A panel element that takes all its state and rendering from HTMLElement; it writes no inner HTML
 * and adds no z-index script.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;

public class HTMLPanel extends HTMLElement 
{
	
	private static final long serialVersionUID = 3609711386278830056L;

	@Override
	public void innerHTML(WFRPrintWriter htmf, String formula) throws Exception 
	{
		
	}
	public HTMLPanel(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent comp, ResultSet rs, PrintWriter out) throws Exception 
	{
		super(htmli, data, sys, comp, rs, out);
	}

	@Override
	protected void setZIndexJS()
	{
	}
}
