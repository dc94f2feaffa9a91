/*
 * Overrides the DBMetadata queries with fixed per-method answers for PostgreSQL, and none of these
 * overrides reads a field of this object.
 */
package wfr.database;

import java.util.Collections;
import java.util.List;

import unnamed.a;

/**
 * DBMetadata pentru PostgreSQL
 */
public class DBPostgreSQLMetadata extends DBMetadata
{
	private static final long serialVersionUID = -2490503864826283257L;

	/**
	 * Procedure lookups never query the database: procedureExists is false for any name, and both
	 * field lists come back empty.
	 */
	@Override
	public boolean procedureExists(String procedureName) { return false; }
	
	@Override
	public List<String> procedureOUTFields(String procedureName) { return Collections.emptyList(); }
	
	@Override
	public String concatOperator() { return a.a(""); }
	
	@Override
	public String prepareStringParam(String param) { return param.replaceAll(a.a(""), a.a("")); }
	
	@Override
	public String checkSQL() { return a.a(""); }
	
	@Override
	public List<String> procedureINFields(String procedureName) { return Collections.emptyList(); }
}
