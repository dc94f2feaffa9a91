/*
 * Rewrites SQL text by replacing each named parameter found by WFRData.getParams, and keeps a
 * values list that lines up by position with those names. Every constructor runs create first,
 * which puts one null in values per parameter. The other constructors then fill values from a
 * result set, from system constants looked up with the request, or from a form's cached values.
 * With SQL alone, no data is set and all values stay null. Later fills overwrite by index, so
 * params and values must stay the same length.
 */
package wfr.sys;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRForm;

public class PreparedSQL {
	/**
	 * getComponentName reads capture groups 1 to 4 of each match, so the pattern needs at least
	 * four groups.
	 */
	public static final Pattern COMPONENT_PATTERN = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);
	
	private List<String> params = new ArrayList<String>();
	private List<Object> values = new ArrayList<Object>();
	/**
	 * Null when the object is built from SQL alone; addValuesFromResultSet then reads every
	 * parameter from the result set by column name.
	 */
	private WFRData data;
	private String SQL;

	public PreparedSQL(String SQL) {
		super();
		create(SQL);
	}

	public PreparedSQL(String SQL, WFRData data) throws Exception {
		super();
		this.data = data;
		create(SQL);
		addValuesFromResultSet(null, null);
	}  
	
	public PreparedSQL(String SQL, WFRData data,HttpServletRequest request) throws Exception {
		super();
		this.data = data;
		create(SQL);
		addValuesFromResultSet(null, request);
	} 
	
	public PreparedSQL(String SQL, WFRData data, ResultSet resultSet,HttpServletRequest request) throws Exception {
		super();
		this.data = data;
		create(SQL);
		addValuesFromResultSet(resultSet, request);
	}
	
	public PreparedSQL(String SQL, WFRData data, WFRForm form,HttpServletRequest request) throws Exception {
		super();
		this.data = data;
		create(SQL);
		addValuesFromCache(data, form,request);
	}
	
	public String getMainTable(){
		return WFRData.getMainTable(SQL);
	}
	
	public boolean hasWherePlaceHolder(){
		// Searches the rewritten SQL stored by create, not the text passed in.
		return SQL.indexOf(a.a("")) >= 0;
	}
	
	public boolean hasOrderPlaceHolder(){
		return SQL.indexOf(a.a("")) >= 0;
	}
	
	/**
	 * Replaces only the text; params and values keep what create found in the earlier SQL.
	 */
	public void setSQL(String SQL) {
		this.SQL = SQL;
	}
	
	public String getSQL() {
		return SQL;
	}
	
	public String toString(){
		return SQL;
	}
	
	/**
	 * Returns the live list, ordered like the parameters in the original SQL, so changes made by
	 * the caller show up here.
	 */
	public List<Object> getValues() {
		return values;
	}
	
	/**
	 * Works from the data argument, not the field, and fills each slot by its index in params.
	 */
	public void addValuesFromCache(WFRData data, WFRForm form,HttpServletRequest request) throws Exception{
		for(int i = 0; i < params.size();i++){
			String original = params.get(i);
			Matcher matcher;
			if((matcher = COMPONENT_PATTERN.matcher(original)).find()){
				String componentName = getComponentName(matcher);
				Object val = data.getSystem().getSystemConstant(data.connection(), data.getHtmlInterface(), a.a("") + componentName,request);
				values.set(i, val);
			}else if(!original.startsWith(a.a("")) && !original.startsWith(a.a(""))){
				// Names with neither prefix are read from the form's cached values.
				values.set(i, data.getCachedValue(form, params.get(i)));
			}else{
				original = original.replace(a.a(""),"");
				original = original.replace(a.a(""),"");
				// Example: a remaining name A_B is looked up as the system constant A:B.
				original = original.replace('_',':');
				
				Object o = data.getSystem().getSystemConstant(data.connection(), data.getHtmlInterface(), original, request);
				values.set(i, o);
			}
		}
	}

	public void addValuesFromResultSet(ResultSet resultSet,HttpServletRequest request) throws Exception{
		for(int i = 0; i < params.size();i++){
			String original = params.get(i); 
			if(data != null){
				Matcher matcher;
				if((matcher = COMPONENT_PATTERN.matcher(original)).find()){
					String componentName = getComponentName(matcher);
					Object val = data.getSystem().getSystemConstant(data.connection(), data.getHtmlInterface(), a.a("") + componentName,request);
					values.set(i, val);
				}else if(!original.startsWith(a.a("")) && !original.startsWith(a.a(""))){
					// Without a result set, these slots keep their current value, which is null
					// right after construction.
					if(resultSet != null){
						// When data.hasData reports no data, the slot is set to null instead of
						// being read.
						if(data.hasData(resultSet)){
							values.set(i, resultSet.getObject(params.get(i)));
						}else{
							values.set(i,null);
						}
					}
				}else{
					original = original.replace(a.a(""),"");
					original = original.replace(a.a(""),"");
					original = original.replace('_',':');
					
					Object o = data.getSystem().getSystemConstant(data.connection(), data.getHtmlInterface(), original, request);
					values.set(i, o);
				}
			} else {
				// Without data, every name is read as a column, even names the branches above
				// would treat as constants.
				if(resultSet != null){
					values.set(i, resultSet.getObject(params.get(i)));
				}
			}
		}
	}

	public void create(String SQL){
		// paramsList keeps the order in which names appear, and values follows that order; only
		// the sorted copy below drives the replacement.
		List<String> paramsList = WFRData.getParams(SQL);
		List<Object> valuesList = new ArrayList<Object>();
		if(paramsList != null && paramsList.size() > 0){
			for(int i = 0; i < paramsList.size(); i++){
				valuesList.add(null);
			}
		}

		// Reverse sorted order so longer names sharing a prefix are replaced first
		List<String> params = new ArrayList<String>(paramsList);
		// Example: names ID and IDX come out as IDX, ID after sorting and reversing.
		Collections.sort(params);
		Collections.reverse(params);
		
		for(int i = 0; i < params.size();i++){
			// replaceAll treats the name as a regular expression and rewrites every occurrence of
			// it.
			SQL = SQL.replaceAll("" + params.get(i), a.a(""));
		}
		
		// Appends, so a second call to create extends both lists by the same count and keeps them
		// aligned.
		this.params.addAll(paramsList);
		this.values.addAll(valuesList);
		
		this.SQL = SQL;
	}
	
	/**
	 * Returns the first group among 1 to 4 that captured, or null if none did.
	 */
	private String getComponentName(Matcher matcher){
		String componentName = matcher.group(1);
		if(componentName == null){
			componentName = matcher.group(2);
		}
		if(componentName == null){
			componentName = matcher.group(3);
		}
		if(componentName == null){
			componentName = matcher.group(4);
		}
		return componentName;
	}
	
}
