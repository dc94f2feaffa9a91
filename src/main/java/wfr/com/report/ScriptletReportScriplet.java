/*
 * Supplies helper methods that JasperReports expressions call through a scriptlet. They format
 * strings, numbers, dates, times and timestamps with a display mask in a fixed locale, and fetch
 * single values or binary columns by running SQL on a connection passed as a report parameter.
 * Query results are cached per query text, positioned on their first row. Binary columns are
 * copied into memory and cached, so later calls rewind and reuse them, and main prints a few
 * sample formattings.
 */
package wfr.com.report;

import com.borland.dx.dataset.Variant;
import com.borland.dx.text.VariantFormatStr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.sf.jasperreports.engine.JRDefaultScriptlet;
import net.sf.jasperreports.engine.JRScriptletException;

import unnamed.a;

public class ScriptletReportScriplet extends JRDefaultScriptlet {
	/**
	 * Keyed by the query's hashCode joined as text to the field name, e.g. hash 42 and field "IMG"
	 * give "42IMG".
	 */
	private final Map<String,InputStream> streamMap = new HashMap<String,InputStream>();
	/**
	 * Keyed by the exact query text; each entry stays open on the row reached by its first next()
	 * call.
	 */
	private final Map<String,ResultSet> resultSetMap = new HashMap<String,ResultSet>();
	
		
	
	public String getStringMasked(String value,String mask){
		Variant varValue =  new Variant();
		varValue.setString(value);
		
		return getMasked(varValue, mask, Variant.STRING);
	}
	
	private String getMasked(Variant varValue,String mask,int varType){
		String toReturn = varValue.toString();
		
		// An empty mask skips formatting and returns the Variant's own text; a null result from
		// either path becomes an empty string.
		if(mask.length()>0){			
			toReturn = new VariantFormatStr(mask, varType, new Locale(a.a(""), a.a(""))).format(varValue);					
		}
		
		if(toReturn == null){
			toReturn = "";
		}
		
		return toReturn;
			
	}
	
	private ResultSet getResultSet(String sqlQuery) throws JRScriptletException{
		try{
			ResultSet rs = resultSetMap.get(sqlQuery);
			
			
			// Only the first call for a query runs it. next() is called once and its result is not
			// checked, so on an empty result later column reads throw SQLException.
			if(rs==null){
				Connection conn = (Connection) this.getParameterValue(a.a(""));
				Statement ps = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				
				rs = ps.executeQuery(sqlQuery);
				rs.next();			
				
				
				resultSetMap.put(sqlQuery, rs);
			}
			
			
			return rs;
		}catch(SQLException se){
			// Only the message is kept; the SQLException itself is not attached as the cause.
			throw new JRScriptletException(se.getMessage());
		}
	
	}

	
	public static void main(String[] args){
	System.out.println(a.a(""));
	
	ScriptletReportScriplet teste2 = new ScriptletReportScriplet();
		
		System.out.println(teste2.getStringMasked( a.a(""), a.a("")));
		// 1.57777454454E08 is 157777454.454.
		System.out.println(teste2.getDoubleMasked( Double.valueOf(1.57777454454E08),a.a("")));
		System.out.println(teste2.getDateMasked( new Date(0),a.a("")));
	}

	public String getString(String sqlQuery,String field) throws JRScriptletException{
		try{
			// Same caching as getResultSet, so both share one ResultSet per query and read its
			// first row.
			ResultSet rs = resultSetMap.get(sqlQuery);
			
			
			if(rs==null){
				Connection conn = (Connection) this.getParameterValue(a.a(""));
				Statement ps = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				
				rs = ps.executeQuery(sqlQuery);
				rs.next();			
				
				
				resultSetMap.put(sqlQuery, rs);
			}
			
			
			return rs.getString(field);
		}catch(SQLException se){
			throw new JRScriptletException(se.getMessage());
		}
	}
	public String getDateMasked(Date date, String mask) {
		// The mask goes through two regex replacements before formatting; afterwards three fixed
		// fragments are removed from the result and it is trimmed.
		String temp_mask = mask.replaceAll(a.a(""), a.a(""));
		temp_mask = temp_mask.replaceAll(a.a(""), a.a(""));
		
		Variant varValue =  new Variant();
		varValue.setDate(date);	
		
	    String toReturn =  getMasked(varValue, temp_mask, Variant.DATE);
	    toReturn = toReturn.replace(a.a(""), "");
	    toReturn = toReturn.replace(a.a(""), "");
	    toReturn = toReturn.replace(a.a(""), "");	    
	    return toReturn.trim();
	}

	/**
	 * The BigDecimal and Double overloads differ only in the Variant setter and type code handed
	 * to getMasked.
	 */
	public String getDoubleMasked(BigDecimal value, String mask) {
		Variant varValue =  new Variant();
		varValue.setBigDecimal(value);		
	    return getMasked(varValue, mask, Variant.BIGDECIMAL);
	}
	
	
	public String getDoubleMasked(Double value, String mask) {
		Variant varValue =  new Variant();
		varValue.setDouble(value);		
	    return getMasked(varValue, mask, Variant.DOUBLE);
	}	
	
	public String getTimestampMasked(Timestamp value, String mask) {
		String temp_mask = mask.replaceAll(a.a(""), a.a(""));
		temp_mask = temp_mask.replaceAll(a.a(""), a.a(""));
		
		Variant varValue =  new Variant();
		varValue.setTimestamp(value);		
	    return getMasked(varValue, temp_mask, Variant.TIMESTAMP);
	}	
	
	

	public InputStream getBinaryStream(String sqlQuery,String field) throws JRScriptletException{
		InputStream in = null;
		
		try{
			in = streamMap.get(sqlQuery.hashCode()+field);
			
			if(in==null){
				
				
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				InputStream init =  getResultSet(sqlQuery).getBinaryStream(field);
				// Copies the column one byte at a time into memory, so the data no longer depends
				// on the ResultSet and can be read again.
				int temp = init.read();
				while(temp!=-1){
					out.write(temp);
					temp = init.read();
				}
				
				in = new ByteArrayInputStream(out.toByteArray());
				// The stream is marked at its start; ByteArrayInputStream ignores the read limit,
				// so a later reset always returns to the first byte.
				streamMap.put(sqlQuery.hashCode()+field, in);
				
				//Rewinder
				in.mark(in.available());
				
			}else{
				//Rewind
				in.reset();
				
			}
			
			
			// Each caller for the same query and field gets the same stream object, so a later
			// call rewinds it under any reader still consuming it.
			return in;
		}catch(SQLException se){
			throw new JRScriptletException(se.getMessage());
		}catch (IOException ioe) {
			throw new JRScriptletException(ioe.getMessage());
		}
		
	}

	public String getIntegerMasked(Integer valueTemp, String mask) {
		Variant varValue =  new Variant();
		// setInt takes an int, so valueTemp is unboxed here.
		varValue.setInt(valueTemp);	
		
	    return getMasked(varValue, mask, Variant.INT);
	}	
	
	
	public String getTimeMasked(Time time, String mask) {
		// Applies the same two mask replacements as getDateMasked but does not clean up the
		// formatted result.
		String temp_mask = mask.replaceAll(a.a(""), a.a(""));
		temp_mask = temp_mask.replaceAll(a.a(""), a.a(""));
		
		Variant varValue =  new Variant();
		varValue.setTime(time);	
		
	    return getMasked(varValue, temp_mask, Variant.TIME);
	}

}
