/*
 * Keeps a case-insensitive map of named values and reads them back through typed getters that
 * convert values or fall back to defaults. Entries come from XML files or elements, JDBC result
 * set columns, other instances or direct puts. generateXML walks the keys in sorted order and
 * writes each value as an XML element. Values carrying a fixed three-character prefix are decoded
 * first. When a metadata instance exists and holds the same key, its entry is written ahead of the
 * value, and save writes the generated text to a file.
 */
package wfr.com;

import com.oreilly.servlet.Base64Decoder;

import java.io.File;
import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;
import wfr.util.Settings;




public class WebrunProperties implements Serializable{
	/**
	 * Keys compare ignoring case, so "Name" and "name" share one entry and a later put replaces
	 * the earlier value.
	 */
	private Map<String,Object> properties = new TreeMap<String,Object>(String.CASE_INSENSITIVE_ORDER);
	private static final long serialVersionUID = -9028988474180070235L;
	/**
	 * Created lazily by getMetadata; while it is null, generateXML writes no metadata entries.
	 */
	private WebrunProperties metadata;

	public void load(File file) throws Exception {
		// A missing file is not an error: nothing is loaded and existing entries stay.
		if (file.exists()) {
			SAXBuilder builder = new SAXBuilder();
			Document doc = builder.build(file);
			load(doc.getRootElement());
		}
	}

	public void putAll(WebrunProperties toPut){
		// Entries from toPut overwrite keys already here, matched ignoring case.
		this.properties.putAll(toPut.getMap());
		
	}
	
	public Collection<Object> values(){
		return this.properties.values();
	}
	
	
	public Map<ComponentProperty,String> getComponentProperties(){
		Map<ComponentProperty,String> ret = new HashMap<ComponentProperty,String>();
		// Keys with no matching ComponentProperty are skipped; a matched key with a null value
		// maps to null.
		for (String key : keySey()) {
			ComponentProperty componentProperty = ComponentProperty.getByDescription(key);
			if(componentProperty != null){
				ret.put(componentProperty, getString(key));
			}
		}
		
		return ret;
	}
	
	public int getInt(String key) {
		Object obj = properties.get(key);
		// Null and empty strings read as 0, and a Number is truncated (3.9 gives 3). Other text
		// must parse as a whole int, so "3.9" throws NumberFormatException.
		if ((obj == null) || ((obj instanceof String) && (((String) obj).length() == 0)))
			return 0;
		if (obj instanceof Number)
			return ((Number) obj).intValue();
		return Integer.parseInt(obj.toString());
	}

	public void load(Element props) throws Exception {
		List subProps = props.getChildren(a.a(""));
		
		for (Iterator localIterator = subProps.iterator(); localIterator.hasNext();) {
			Element e = (Element) localIterator.next();
			// Each child with the fixed tag name gives one entry: the key comes from a fixed
			// attribute and the value from the element's full text. Existing keys are overwritten,
			// so repeated loads merge.
			put(e.getAttributeValue(a.a("")), e.getValue());
		}
	}

	public String getString(String key, boolean empty) {
		// A key stored with a null value, as putRsString gives for SQL NULL, reads as absent here
		// although containsKey still reports it.
		if (properties.get(key) != null) {
			return properties.get(key).toString();
		}
		return empty ? "" : null;
	}

	public Map<String,Object> getMap() {
		// Returns the live map, so changes made through it alter this object.
		return this.properties;
	}

	public Object get(String key) {
		return properties.get(key);
	}

	public void put(String key, Object o) {
		this.properties.put(key, o);
	}

	public StringBuffer generateXML() throws Exception {
		return generateXML(true);
	}

	public boolean getBoolean(String key) {
		Object obj = properties.get(key);
		if (obj == null)
			return false;
		if (obj instanceof Boolean)
			return ((Boolean) obj).booleanValue();
		// Anything that is not a Boolean is converted from its text by Functions.stringToBoolean.
		return Functions.stringToBoolean(obj.toString());
	}
	
	public Set<String> keySey(){
		return this.properties.keySet();
	}

	public void save(String fileName) throws Exception {
		save(new File(fileName));
		
	}

 
	public void putXMLString(String key, Element root) throws Exception {
		this.properties.put(key, getXMLString(root, key));
		
	}


	public void save(File xmlFile) throws Exception {
		Functions.saveBytesToFile(generateXML(), xmlFile.getAbsolutePath());
		
	}
	
	private boolean isSignatured(String str) {
		if (str.length() < 3)
			return false;
		
		// Compares the first three characters to a fixed marker; strings shorter than three never
		// match.
		return str.substring(0, 3).equals(a.a(""));
	}
	

	public void putRsString(String key, ResultSet rs) throws Exception {
		this.properties.put(key, rs.getString(key));
		
	}
	
	public void putRsObject(String key, ResultSet rs) throws Exception {
		this.properties.put(key, rs.getObject(key));
		
	}



	public void putRsInt(String key, ResultSet rs) throws Exception {
		this.properties.put(key, rs.getInt(key));
		
	}

	public String getString(String key){
		return getString(key,false);
	}
	
	public boolean containsKey(String key) {
		return this.properties.containsKey(key);
	}

	public StringBuffer generateXML(boolean includeHeader) throws Exception {
	
		ArrayList sortedProps = new ArrayList();
		sortedProps.addAll(keySey());
		sortedProps.trimToSize();
		// Natural String order is case-sensitive, unlike the map, so keys "apple" and "Banana"
		// come out as "Banana" then "apple".
		Collections.sort(sortedProps);
		
		StringBuffer sb = new StringBuffer();
		if (includeHeader)
			sb.append(a.a("")).append(Settings.CHARSET).append(a.a(""));
		
		sb.append(a.a(""));
		
		Iterator itr;
		for ( itr= sortedProps.iterator(); itr.hasNext();) {
			String key = (String) itr.next();
			// Absent or null values become empty strings, so isSignatured and the escape step
			// never see null.
			String value = getString(key, true);

			if (isSignatured(value)) {
	
				// Drops the three-character marker, Base64-decodes the rest and passes it to
				// Functions.xorDecrypt, so the result is what gets written.
				value = Functions.xorDecrypt(Base64Decoder.decode(value.substring(3)));
	
			}
			
			
			if(this.metadata!=null){
				if(this.metadata.containsKey(key)){
					// The metadata entry for a key is written just before that key's value
					// element.
					sb.append(a.a("")).append(key).append(a.a("")).append(this.metadata.getString(key)).append(a.a(""));
				}
				
			}

			
			// Only the value is escaped by Functions.stringToXMLString; the key is written as it
			// is.
			sb.append(a.a("")).append(key).append(a.a(""))
			.append(Functions.stringToXMLString(value))
			.append(a.a(""));
		}

		sb.append(a.a(""));

		return sb;
	}

	
	private String getXMLString(Element root,String tag){
		String value = null;
		try{
			
			// The expression wraps tag in fixed text; an invalid expression or no match yields
			// null instead of an exception.
			XPath xpath = XPath.newInstance(a.a("")+tag+a.a(""));
			Element tmp = (Element) xpath.selectSingleNode(root);
			if(tmp!=null){
				value = tmp.getValue();
			}
			
		}catch(Exception e){
			value = null;
		}
		
		return value;
	}


	public void load(String fileName) throws Exception {
		load(new File(fileName));
		
	}


	public double getDouble(String key) {
		Object obj = properties.get(key);
		// Unlike getInt, an empty string reaches parseDouble and throws NumberFormatException.
		if (obj == null)
			return 0.0D;

		if (obj instanceof Number)
			return ((Number) obj).doubleValue();
		return Double.parseDouble(obj.toString());
	}
	
	public WebrunProperties getMetadata(){
		// Calling this even once creates metadata, after which generateXML checks it for every
		// key.
		if(this.metadata==null){
			this.metadata = new WebrunProperties();
		}
		
		return this.metadata;
	}

	



}
