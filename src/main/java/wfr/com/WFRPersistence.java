/*
 * Keeps a key-value map for a code. At construction it reads the map with XStream from an XML file
 * in the configuration directory, creating that directory if needed. setPersistence and
 * getPersistence work on the in-memory map.
 */
package wfr.com;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.util.HashMap;

import unnamed.a;

import wfr.util.WFRConfig;

public class WFRPersistence {
	
	private HashMap<Object, Object> map = new HashMap<Object, Object>();
	
	private XStream xstream = new XStream();

	private String code;
	
	public void save() {
		xstream.toXML(this);
	}
	
	public void setPersistence( Object key, Object value ) {
		map.put(key, value);
	}

	public String getCode() {
		return code;
	}

	public WFRPersistence(String code ) throws  Exception {
		this.code = code;
		
		String file = WFRConfig.configDir() + a.a("") + code + a.a("");
		
		new File( WFRConfig.configDir() + a.a("") ).mkdirs();
		
		File f = new File(file);
		
		// If the file is absent, the map starts empty.
		if ( f.exists() ) 
			map = (HashMap<Object, Object>)xstream.fromXML( f );
		
	}
	
	public Object getPersistence( Object key ) {
		return map.get(key);
	}

}
