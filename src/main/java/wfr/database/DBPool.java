/*
 * Process-wide cache of connection pools keyed by an id. getConnection builds or reuses a
 * DataSource under a lock on the shared map, then borrows a connection from it; close shuts down
 * and forgets one entry.
 */
package wfr.database;

import java.io.Serializable;
import java.sql.Connection;
import java.util.HashMap;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * Pool of connections on memory
 */
public class DBPool {

	public static HashMap<String,DataSource> dataSources = new HashMap<String, DataSource>();
	
	/**
	 * Only a dbcp BasicDataSource is closed, and any other source is just forgotten. Errors are
	 * ignored, and the entry is removed in every case.
	 */
	public static void close(String id) {
		
		synchronized (dataSources) {
			try {
			
				DataSource ds;
			
				if ((ds = dataSources.get(id)) instanceof org.apache.commons.dbcp.BasicDataSource && ds != null)
					((BasicDataSource)ds).close();
			
			} catch (Exception ex) {
			} finally {
				dataSources.remove(id);	
			}
		}
		
	}
	
	public static void close(DBPoolProperties props) {
		close(props.id);
	}
	
	public static Connection getConnection(DBConnection.DBConnectionProperties con, DBPoolProperties config) throws Exception {
		
		// Without an id, the key is the url, user and password joined, written back to config so
		// that close(props) finds the same entry; user and password must be non-null for
		// String.concat.
		if (config.id == null)
			config.id = con.url.concat(con.user).concat(con.password);
		
		DataSource ds = null;
		
		synchronized (dataSources) {
			if (dataSources.containsKey(config.id))
				ds = dataSources.get(config.id);
			else {
				// A named data source from DBConnection is preferred; a new BasicDataSource sized
				// from config is built only when none is found.
				if (con.dataSource != null && con.dataSource.length() > 0)
					ds = DBConnection.getDataSource(con.dataSource);
				
				if (ds == null) {	
				
					BasicDataSource datasource = new BasicDataSource();
				
					datasource.setUsername(con.user);
					datasource.setPassword(con.password);
					datasource.setUrl(con.url);
					datasource.setInitialSize(config.initialSize);
					datasource.setMinIdle(config.minIdle);
					datasource.setMaxActive(config.maxActive);
					datasource.setMaxWait(config.maxWait);
					datasource.setMaxIdle(config.maxIdle);
				
					ds = datasource;
				}
			
				dataSources.put(config.id, ds);
			}
		}
		
		return ds.getConnection();
		
	}
	
	public static class DBPoolProperties implements Serializable, Cloneable {
		
		private static final long serialVersionUID = 3107698939852004359L;

		public String id                  = null;
		public int initialSize            = -1;
		public int minIdle                = 20;
		public int maxIdle                = -1;
		public int maxActive              = -1;
		public int maxWait                = -1;
		
		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

	}
}
