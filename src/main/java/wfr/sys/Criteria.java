/*
 * Parses a link string into key/value filter items with a join mode, then can resolve each string
 * value against a ResultSet row or a form component from the request. Items live in one HashMap
 * and are changed in place, so the constructors run parseLink before parseValues. The join mode
 * comes from a prefix on the link; in ignore-null mode, getKeys, size and toString skip null
 * items. toString joins the items with ';', and equals and compareTo compare those strings, so
 * HashMap iteration order affects them.
 */
package wfr.sys;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.util.Functions;
import wfr.util.Resources;
import wfr.util.WFRConfig;

public class Criteria implements Comparable<Criteria>, Serializable {

	/**
	 * Type codes set in this class: 5 for link items, 1 for metadata-key items, 15 for addItem
	 * without a type.
	 */
	private HashMap<String, CriteriaItem> criteria = new HashMap<String, CriteriaItem>();
	public static final int JOIN_TYPE_AND = 1;
	private static final long serialVersionUID = -6519269293656705280L;
	/**
	 * Group 1 of a match is used as the component name in parseValues.
	 */
	public static final Pattern COMPONENT_PATTERN = Pattern.compile(a.a(""));
	public static final int JOIN_TYPE_IGNORE_NULL = 3;
	public static final int JOIN_TYPE_OR = 2;
	private int joinType = JOIN_TYPE_AND;
	private boolean emptyData = false;
	/**
	 * One shared instance; items added to it are seen by every user of the constant.
	 */
	public static final Criteria BLANK_CRITERIA = new Criteria();
	
	/**
	 * Each recognised prefix sets joinType and is cut off by a fixed count of 4, 5 or 13
	 * characters. A link with none of them keeps the current joinType, which is AND by default.
	 */
	private String extractJoinType(String link){
		String ret = link;
		
		if (link.startsWith(a.a(""), 0)){
			joinType = JOIN_TYPE_OR;
			ret = link.substring(4);
		} else if (link.startsWith(a.a(""), 0)){
			joinType = JOIN_TYPE_AND;
			ret = link.substring(5);
		} else if (link.startsWith(a.a(""), 0)){
			joinType = JOIN_TYPE_IGNORE_NULL;
			ret = link.substring(13);
		}
		
		return ret;
	}
	
	/**
	 * Gives the prefix token that toString puts in front of criteria whose mode is not AND.
	 */
	public String getJoinTypeFlag(){
		String typeStr = a.a("");
		switch (joinType) {
		case JOIN_TYPE_AND: 
			typeStr = a.a("");
			break;
		case JOIN_TYPE_IGNORE_NULL: 
			typeStr = a.a("");
			break;
		case JOIN_TYPE_OR:
			typeStr = a.a("");
			break;
		default:
			typeStr = a.a("");
		}
		return typeStr;
	}
	
	/**
	 * Ignore-null mode still joins with AND; only OR gives a different connector.
	 */
	public String getJoinType(){
		String typeStr = a.a("");
		switch (joinType) {
		case JOIN_TYPE_AND: 
			typeStr = "AND";
			break;
		case JOIN_TYPE_IGNORE_NULL: 
			typeStr = "AND";
			break;
		case JOIN_TYPE_OR:
			typeStr = a.a("");
			break;
		default:
			typeStr = "AND";
		}
		return typeStr;
	}
	
	public boolean isEmptyData() {
		return emptyData;
	}

	public Criteria(String link, ResultSet rs) throws Exception{
		super();
		parseLink(link);
		parseValues(rs);
	}
	
	public Criteria(String link, ResultSet rs, WFRData data, HttpServletRequest request) throws Exception {
		this(link, rs, data, request, true);
	}


	public void addItem(String key, Object object, int type) {
		criteria.put(key, new CriteriaItem(object, type));
	}
	
	private void parseLink(String link) throws Exception {
		
		link = extractJoinType(link);
		
		// Both ';' and newlines separate entries.
		link = link.replace(';', '\n');
		
		List arr = Functions.stringToList(link, "\n");
		
		int i = 0;
		while (i < arr.size()){
			String tmp = (String)arr.get(i);
			String key = "", val = "";
			// An entry without the separator becomes a key with an empty value, which is then
			// stored as null.
			int dot = tmp.indexOf("");
			if (dot != -1){
				key = tmp.substring(0, dot);
				val = tmp.substring(dot + 1);
			} else {
				key = tmp;
			}

			// Empty keys are skipped, so blank entries produce no item.
			if (key.length() > 0){
				
				// Unless the config flag is set, the key is rebuilt from all pattern matches
				// joined in order, dropping any characters between matches.
				if (!Functions.stringToBoolean(WFRConfig.config().get(a.a(""), a.a("")))){
					Pattern p = Pattern.compile(a.a(""));
					Matcher m = p.matcher(key);
					tmp = "";
					while (m.find()){
						tmp += m.group(0);	
					}
					key = tmp;
				}
				
				Object value = val;
				// The value's suffix picks its type, tested in this order, so the first matching
				// suffix wins. replaceAll strips every regex match of the suffix before parsing.
				// An unmatched value stays a String and is resolved later as a column or component
				// name. A parse failure propagates out of the constructor.
				if (val.equals("")){
					value = null;
				} else if (val.endsWith(a.a(""))){
					val = val.replaceAll(a.a(""), "");
					value = Long.valueOf(val);
				} else if (val.endsWith(a.a(""))){
					val = val.replaceAll(a.a(""), "");
					Resources r = Resources.getThreadResources();
					// Number parsing follows the thread's locale symbols: grouping separators are
					// removed and the decimal separator is rewritten before Double.valueOf.
					String groupSep = String.valueOf(r.getDecimalSymbols().getGroupingSeparator());
					String decSep = String.valueOf(r.getDecimalSymbols().getDecimalSeparator());
					
					val = val.replaceAll(a.a("") + groupSep, "").replaceAll(a.a("") + decSep, a.a(""));
					value = Double.valueOf(val);
				} else if (val.endsWith(a.a(""))){
					val = val.replaceAll(a.a(""), "");
					value = Boolean.valueOf(val);
				} else if (val.endsWith(a.a(""))){
					val = val.replaceAll(a.a(""), "");
					// Dates and timestamps are parsed with the thread's resources and converted to
					// java.sql types.
					value = new java.sql.Date(Functions.toDate(val, Resources.getThreadResources()).getTime());
				} else if (val.endsWith(a.a(""))){
					val = val.replaceAll(a.a(""), "");
					value = new java.sql.Timestamp(Functions.toDate(val, Resources.getThreadResources()).getTime());
				}
				
				criteria.put(key, new CriteriaItem(value, 5));
			}
			
			i++;
		}
	}

	/**
	 * Only String values are resolved; others, including typed literals from parseLink, stay as
	 * they are.
	 */
	public void parseValues(ResultSet rs, WFRData data, HttpServletRequest request, boolean translateComponentsNames) throws Exception{
		Iterator<String> iterator = criteria.keySet().iterator();
		while (iterator.hasNext()){
			String key = iterator.next();
			CriteriaItem item = getItem(key);
			if (item.value != null && (item.value instanceof String)){
				try {
					String str = item.value.toString();
					Matcher m;
					// A component reference needs both data and request; otherwise the string is
					// read as a column name from rs.
					if ((m = COMPONENT_PATTERN.matcher(str)).find() && data != null && request != null){
						String componentID = m.group(1);
						
						// The form is looked up by a request parameter. With no form or no such
						// component, the value stays the original string.
						WFRForm form = data.getSystem().getForm(request.getParameter(a.a("")), data.connection());
						if (form != null){
							WFRComponent component = form.getComponentByName(componentID);
							if (component != null){
								// Keep a component expression unless the value can be taken from the request
								item.value = a.a("") + component.getName() + a.a("") + form.getGuid() + a.a("");
								
								// The request value replaces the expression when translation is on
								// or the request carries the component's parameter; an empty
								// request value becomes null.
								if (translateComponentsNames || request.getParameterMap().containsKey(a.a("") + component.getCode())){
									item.value = request.getParameter(a.a("") + component.getCode());
								} 
								if (item.value != null && item.value.toString().length() == 0){
									item.value = null;
								}
							}
						}
					} else {
						item.value = rs.getObject(str);
					}
					
					// A null from an auto-increment column is replaced by an AutoincValue that
					// reads the column later.
					if (item.value == null && rs.getMetaData().isAutoIncrement(rs.findColumn(str))){
						item.value = new AutoincValue(str, rs);
					}
					
				} catch (Exception e){
					// Any failure, including an unknown column, clears the value to null.
					item.value = null;
				}
			}
		}
	}
	
	/**
	 * Reads the column only when getObject is called, so it returns what the ResultSet's current
	 * row holds then, not the null seen during parsing.
	 */
	public class AutoincValue {
		private String field;
		private ResultSet rs;
		
		public AutoincValue(String field, ResultSet rs){
			this.field = field;
			this.rs = rs;
		}
		
		public Object getObject() throws SQLException{
			return rs.getObject(field);
		}
		
		public String toString(){
			return a.a("") + field + "" + rs; 
		}
	}

	public void parseValues(ResultSet rs, WFRData data, HttpServletRequest request) throws Exception{
		parseValues(rs, data, request, true);
	}

	private boolean isTimestamp(Object object) {
		return object instanceof java.sql.Timestamp;
	}
	
	private boolean isDate(Object object) {
		return (object instanceof java.sql.Date) || (object instanceof java.util.Date); 
	}
	
	/**
	 * Same column lookup as the request variant but without component handling; a failed lookup
	 * keeps the original string instead of nulling it.
	 */
	public void parseValues(ResultSet rs) throws Exception {
         Iterator iterator = criteria.keySet().iterator();
         while(iterator.hasNext()) {
                 String key = (String)iterator.next();
                 CriteriaItem item = getItem(key);
                 if(item.value != null && (item.value instanceof String)) {
                         String str = item.value.toString();
                         try {
                                 item.value = rs.getObject(str);
                                 if(item.value == null && rs.getMetaData().isAutoIncrement(rs.findColumn(str)))
                                         item.value = new AutoincValue(str, rs);
                         } catch(Exception e) {
                                 item.value = str;
                         }
                 }
         }
	}
	
	public void setEmptyData(boolean emptyData) {
		this.emptyData = emptyData;
	}

	public Criteria() {
		super();
	}

	public class CriteriaItem {
		public int type;
		public Object value;
		public boolean isNull(){
			return (value == null);
		}
		
		/**
		 * Numbers, booleans, timestamps and dates get a type suffix. Timestamp is checked before
		 * Date because a Timestamp is also a java.util.Date and would otherwise take the date
		 * format.
		 */
		public String toString(){
			if (value == null){
				return "";
			}
			
			if (Functions.isLong(value)){
				return value.toString() + a.a("");
			}
			if (Functions.isDouble(value)){
				return value.toString() + a.a("");
			}
			if (Functions.isBoolean(value)){
				return value.toString() + a.a("");
			}
			
			if (isTimestamp(value)){
				SimpleDateFormat format = new SimpleDateFormat(a.a(""));
				return format.format(value) + a.a("");
			}
			
			if (isDate(value)){
				SimpleDateFormat format = new SimpleDateFormat(a.a(""));
				return format.format(value) + a.a("");
			}
			return value.toString();
		}
		
		public CriteriaItem(Object value, int type){
			super();
			this.value = value;
			this.type = type;
		}
	}
	public Criteria(String link) throws Exception {
		super();
		parseLink(link);
	}

	public Iterator<String> getKeys() {
		// Ignore-null mode builds a fresh list without null-valued items; other modes iterate the
		// live key set.
		return (joinType == JOIN_TYPE_IGNORE_NULL) ? getKeyList().iterator() : criteria.keySet().iterator();
	}
	
	private List<String> getKeyList(){
		List<String> result = new ArrayList<String>();
		Iterator<String> iterator = criteria.keySet().iterator();	
		while(iterator.hasNext()){
			Object key = iterator.next();
			if(!criteria.get(key).isNull()){
				result.add(key.toString());
			}
		}
		return result;
	}
	
	public int size() {
		return (joinType == JOIN_TYPE_IGNORE_NULL) ? getKeyList().size() : criteria.size();
	}

	public CriteriaItem getItem(String key) {
		return criteria.get(key);
	}
	
	/**
	 * Uses equals against each non-null value, so a Long 5 does not match an Integer 5.
	 */
	public boolean hasValue(Object value) throws Exception{
		if (value == null){
			return false;
		}
		
		Iterator iterator = criteria.keySet().iterator();
		while (iterator.hasNext()){
			String tmpKey = (String)iterator.next();
			CriteriaItem criteriaItem = getItem(tmpKey);
			if (criteriaItem.value != null){
				if (criteriaItem.value.equals(value)){
					return true;
				} 
			}
		}
		
		return false;
	}

	public Criteria(List<WFRMetaData> keys, ResultSet rs) throws Exception{
		super();
		
		Iterator<WFRMetaData> iterator = keys.iterator();
		while (iterator.hasNext()){
			WFRMetaData key = iterator.next();
			// Keys are the real field names; values come from the row by each metadata's field
			// name.
			criteria.put(key.getRealField(), new CriteriaItem(rs.getObject(key.getField()), 1));
		}
		
	}

	public int compareTo(Criteria criteria) {
		// Ordering is by rendered string, so it depends on HashMap iteration order as well as on
		// content.
		return toString().compareTo(criteria.toString());
	}
	
	public void addItem(String key, Object object) {
		criteria.put(key, new CriteriaItem(object, 15));
	}
	
	public String toString(){
		Iterator<String> iterator = getKeys();
		StringBuffer buf = new StringBuffer();
		if (joinType != JOIN_TYPE_AND){
			// AND criteria get no prefix.
			buf.insert(0, getJoinTypeFlag() + a.a(""));
		}
		while (iterator.hasNext()){
			String key = iterator.next();
			buf.append(key).append("").append(criteria.get(key));
			if (iterator.hasNext()){
				buf.append(';');
			}
		}
		return buf.toString();
	}

	/**
	 * Takes a Criteria, so it is an overload that runs only when the argument's static type is
	 * Criteria.
	 */
	public boolean equals(Criteria criteria) {
		return toString().equals(criteria.toString());		
	}

	public Criteria(String link,  ResultSet rs, WFRData data,HttpServletRequest request, boolean translateComponentsNames) throws Exception{
		super();
		parseLink(link);
		parseValues(rs, data, request, translateComponentsNames);
	}

	/**
	 * For each key, the part after the last separator names a database field. The first component
	 * bound to that field supplies the data type from its first metadata.
	 */
	public void updateFieldsType(WFRForm form) throws Exception {
		Iterator<String> enumeration = getKeys();
		while (enumeration.hasNext()){
			String field = enumeration.next();
			int dot = field.lastIndexOf(a.a(""));
			String nameDB = field;
			if (dot > -1){
				nameDB = field.substring(dot + 1);	
			}
			List<WFRComponent> nameComponentArray = form.getComponentsByField2(nameDB);
			if (!nameComponentArray.isEmpty()) {
				WFRComponent nameComponent = nameComponentArray.get(0);
				if (nameComponent != null && nameComponent.getMetaDatas() != null && nameComponent.getMetaDatas().length > 0){
					WFRMetaData meta = nameComponent.getMetaDatas()[0];
					if (meta != null){
						String dataType = meta.getDataTypeAsString();
						if (dataType.length() > 0){
							CriteriaItem item = getItem(field);
							if (item.value != null && (item.value instanceof String)){
								// A component expression gets the data type spliced into it; a
								// plain string is converted through the field's data type.
								if (COMPONENT_PATTERN.matcher(item.value.toString()).find()){
									item.value = item.value.toString().replace(a.a(""), a.a("") + dataType + a.a(""));
								} else if (meta.getDataField() != null && meta.getDataField().getDataType() != null){
									item.value = meta.getDataField().getDataType().getUpdateObjectValue(item.value.toString());
								}
							}
						}
					}
				}
			}
		}

		
	}
}
