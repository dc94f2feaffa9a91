/*
 * Interbase metadata that returns fixed values for checkSQL and concatOperator instead of the
 * configured ones, and reports no stored procedures, with empty parameter lists for any name.
 */
package wfr.database;

import java.util.Collections;
import java.util.List;

import unnamed.a;

/**
 * Class used for Interbase
 */
public class DBInterbaseMetadata extends DBMetadata {

	private static final long serialVersionUID = 1869093060767097996L;

	public DBInterbaseMetadata() {
	}
	
	public List<String> procedureINFields(String procedureName) {
		return Collections.emptyList();
	}
	
	public String checkSQL() {
		return a.a("");
	}
	
	public String concatOperator() {
		return a.a("");
	}
	
	public boolean procedureExists(String name) {
		return false;	
	}
	
	public List<String> procedureOUTFields(String procedureName) {
		return Collections.emptyList();
	}
	
}
