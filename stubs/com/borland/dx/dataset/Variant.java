// Stand-in for com.borland.dx.dataset.Variant (an old commercial data library served by no registry):
// holds one typed value; the type numbers are those wfr.com.WFRDataType uses.
package com.borland.dx.dataset;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;

public class Variant {

	public static final int BYTE = 2;
	public static final int SHORT = 3;
	public static final int INT = 4;
	public static final int LONG = 5;
	public static final int FLOAT = 6;
	public static final int DOUBLE = 7;
	public static final int BIGDECIMAL = 10;
	public static final int BOOLEAN = 11;
	public static final int DATE = 13;
	public static final int TIME = 14;
	public static final int TIMESTAMP = 15;
	public static final int STRING = 16;

	/**
	 * Unlike the library's Variant, no setter here records a type; only the last value set is
	 * kept.
	 */
	private Object value;

	public void setString(String value) {
		this.value = value;
	}

	public void setInt(int value) {
		this.value = Integer.valueOf(value);
	}

	public void setLong(long value) {
		this.value = Long.valueOf(value);
	}

	public void setFloat(float value) {
		this.value = Float.valueOf(value);
	}

	public void setDouble(double value) {
		this.value = Double.valueOf(value);
	}

	public void setBigDecimal(BigDecimal value) {
		this.value = value;
	}

	public void setBoolean(boolean value) {
		this.value = Boolean.valueOf(value);
	}

	public void setDate(long millis) {
		this.value = new java.sql.Date(millis);
	}

	public void setDate(java.sql.Date value) {
		this.value = value;
	}

	public void setTime(Time value) {
		this.value = value;
	}

	public void setTimestamp(Timestamp value) {
		this.value = value;
	}

	public Object getAsObject() {
		return value;
	}

	public String toString() {
		return value == null ? "" : value.toString();
	}
}
