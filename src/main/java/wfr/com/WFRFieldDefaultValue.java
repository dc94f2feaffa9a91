package wfr.com;

import java.io.Serializable;

/**
 * This class is responsible to store the field name and a value that
 * can be assigned to that field (the value can be a null).
 */

public class WFRFieldDefaultValue implements Serializable {
	private static final long serialVersionUID = -7307930508243479967L;
	private String fieldName;
	private Object fieldValue;
		
	/**
	 * Return the field name.
	 * @return String
	 */
	public String getFieldName() {
		return this.fieldName;
	}
	
	/**
	 * Define a field value (the value can be assigned to the
	 * field specified in the setFieldName(String) method).
	 * @param fieldValue Field default value
	 */
	public void setFieldValue(Object fieldValue) {
		this.fieldValue = fieldValue;
	}
	
	/**
	 * Return a field value to be used in the class WFRField.
	 * this is retrieved from the setFieldValue(Object) method.
	 * @return Object
	 */
	public Object getFieldValue() {
		return this.fieldValue;
	}
	
	/**
	 * Define a field name to be used in the class WFRField.
	 * This field will assume the value you are setting in the
	 * method setFieldValue(Object) method.
	 * @param fieldName Field name
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}
