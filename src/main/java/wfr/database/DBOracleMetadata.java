/*
 * Oracle metadata that replaces the configured concatenation operator and check statement with
 * fixed values and reports no stored procedures, so procedure lookups give false or empty lists.
 */
package wfr.database;

import java.util.Collections;
import java.util.List;

import unnamed.a;

/**
 * Methods and settings for Oracle Database
 */

public class DBOracleMetadata extends DBMetadata {

	private static final long serialVersionUID = 3316911867417244232L;
	
	@Override
	public String concatOperator() {
		return a.a("");
	}
	
	@Override
	public boolean procedureExists(String name) {
		return false;	
	}
	
	@Override
	public String checkSQL() {
		return a.a("");
	}
	
	public List<String> procedureOUTFields(String procedureName) {
		return Collections.emptyList();
	}

	@Override
	public List<String> procedureINFields(String procedureName) {
		return Collections.emptyList();
	}
	
}
