/*
 * Pairs a value with an int type code; getObject unwraps a Data to its value and passes anything
 * else through. toString returns null, not "null", for a null value.
 */
package wfr.sys;

public class Data {

	private Object value;
	private int type;

	public Data(Object value, int type) {
		super();
		this.value = value;
		this.type = type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
	
	public static final Object getObject(Object obj){
		if (obj instanceof Data){
			return ((Data)obj).getValue();
		} else {
			return obj;
		}
	}

	public int getType() {
		return type;
	}

	public String toString(){
		return (value != null) ? value.toString() : null;
	}
}
