/*
 * SQL Server metadata that, on setConnection, loads each stored procedure with its input and
 * output parameter names into a map, which then answers the procedure lookups.
 */
package wfr.database;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.util.Logger;

/**
 * Class used for Microsoft SQL Server
 */
 
public class DBMSSQLMetadata extends DBMetadata implements Serializable {

	private static final long serialVersionUID = 6282880415437558374L;

	private Map<String, DBMSSQLProcedure> procedures = new HashMap<String, DBMSSQLProcedure>();
	private static Logger logger = Logger.getLogger(DBMSSQLMetadata.class);
	
	public void setConnection(DBConnection con) {
		
		super.setConnection(con);
		ResultSet list        = null;
					
		try {
			
			// For each procedure, a second query by its numeric id reads the parameters. The first
			// character of each name is dropped, so "@code" is stored as "code", and a boolean
			// column puts it in OUT or IN.
			list = con.getResultSet(a.a(""));
			
			while (list.next()) {
				
				DBMSSQLProcedure procedure = new DBMSSQLProcedure();
				ResultSet params           = null;
				
				try {
					params = con.getResultSetParameterized(a.a(""), list.getLong(a.a("")));
					
					while (params.next()) {
						
						String name = params.getString(a.a("")).substring(1);
						
						if (params.getBoolean(a.a("")))
							procedure.OUT.add(name);
						else
							procedure.IN.add(name);
						
					}
					
				} finally {
					DBConnection.close(params);	
				}	
				
				// A procedure is stored only after all its parameters load; any error is logged,
				// and the procedures already read stay in the map.
				procedures.put(list.getString(a.a("")), procedure);
			}
			
		} catch (Exception ex) {
			logger.error("", "", ex);
		} finally {
			DBConnection.close(list);
		}
		
	}
	
	/**
	 * Returns the stored list itself; unknown names, matched case-sensitively, give an empty list.
	 */
	public List<String> procedureOUTFields(String procedureName) {
		return procedureExists(procedureName) ? procedures.get(procedureName).OUT : Collections.emptyList();
	}
	
	public boolean procedureExists(String name) {
		return procedures.containsKey(name);
	}
	
	/**
	 * A WFRResultSet has data when it is positioned on a row. Other result sets are probed by
	 * reading column 1, and a read that throws means no data.
	 */
	public static boolean hasData(ResultSet rs) {
		
		boolean res = false;
		
		try {
			if (rs instanceof WFRResultSet)
				res = rs.getRow() != 0;
			else {
				rs.getObject(1);
				res = true;
			}
			
		} catch (Exception ex) {
		}
		
		return res;
		
	}
	
	public List<String> procedureINFields(String procedureName) {
		return procedureExists(procedureName) ? procedures.get(procedureName).IN : Collections.emptyList();
	}
	
	public String suportEmptyINSERT() {
		return a.a("");
	}
	
	//Private Classes
	
	private class DBMSSQLProcedure implements Serializable {
		
		private static final long serialVersionUID = -6176985634673561102L;

		public List<String> IN = new ArrayList<String>();
		
		public List<String> OUT = new ArrayList<String>();
	}
	
}
