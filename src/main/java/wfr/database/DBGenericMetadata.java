/*
 * Fallback metadata without stored procedure support: procedureExists is always false and both
 * parameter lookups return empty lists, while other settings come from the inherited
 * configuration.
 */
package wfr.database;

import java.util.Collections;
import java.util.List;

/**
 * A generic class used for all database for common operations
 */

public class DBGenericMetadata extends DBMetadata {

	private static final long serialVersionUID = 7851706993582350048L;

	public DBGenericMetadata() {
	}

	public List<String> procedureINFields(String procedureName) {
		return Collections.emptyList();
	}
	
	public boolean procedureExists(String name) {
		return false;	
	}
	
	public List<String> procedureOUTFields(String procedureName) {
		return Collections.emptyList();
	}

}
