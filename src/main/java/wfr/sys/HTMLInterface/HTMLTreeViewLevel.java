package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

/**
 * A level of a tree: its SQL gives its nodes as HTMLTreeview's does.
 */
public class HTMLTreeViewLevel extends HTMLTreeview {
	private static final long serialVersionUID = -2473630866805291034L;

	public HTMLTreeViewLevel(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent component, ResultSet rs, PrintWriter out) throws Exception {
		super(htmli, data, sys, component, rs, out);
		// A level is not tabable; set after HTMLTreeview's constructor so this value holds.
		tabable = false;
	}
}
