/*
 * Public-field holder for statement data: SQL text or procedure name, form, field lists and value
 * lists.
 */
package wfr.database;

import java.util.List;

import wfr.com.WFRForm;

public class CachedUpdate {
	
	public List coms;
	public String procedure;
	public List values;
	public WFRForm form;
	public String SQL;
	public List valuesIN;
	public boolean checkoutput;
	public List fields;
	public List fieldsIN;
	
}
