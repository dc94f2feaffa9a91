/*
 * Adapts DBMetadata to Progress by loading five settings through getConfig into inherited fields
 * whenever a connection is attached. It also reports no stored procedures.
 */
package wfr.database;

import java.util.Collections;
import java.util.List;

import unnamed.a;

import wfr.util.Functions;

/**
 * DBMetadata pentru Progress
 */
public class DBProgressMetadata extends DBMetadata
{
	private static final long serialVersionUID = -6292287386896242451L;

	/**
	 * Establecer la conexion con su base de datos
	 * @param connection
	 */
	@Override
	public void setConnection(DBConnection connection)
	{
		// The superclass runs first, so the getConfig values assigned below overwrite anything it
		// put in these inherited fields, and each call to setConnection reloads all five.
		super.setConnection(connection);			
		checkSQLCommand=getConfig(a.a(""),a.a(""));
		concatOpr=getConfig(a.a(""),a.a(""));
		upperFunctionStart=getConfig(a.a(""));
		upperFunctionEnd=getConfig(a.a(""));
		concatIsOperator=Functions.stringToBoolean(getConfig(a.a(""),a.a("")));
	}
	
	/**
	 * No name exists as a procedure and both field lists are empty, without any query being made.
	 */
	@Override
	public boolean procedureExists(String procedureName) { return false; }
	
	@Override
	public List<String> procedureOUTFields(String procedureName) { return Collections.emptyList(); }
	
	@Override
	public List<String> procedureINFields(String procedureName) { return Collections.emptyList(); }

}
