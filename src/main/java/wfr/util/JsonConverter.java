package wfr.util;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * This class can be used to easily extract Json values from Strings. It also
 * offers convenient ways to convert the content to numbers, dates and booleans.
 */
public class JsonConverter {

	private String json;

	private Map<String, String> mappings;

	public JsonConverter(Map<String, String> mappings) {
		this.mappings = mappings;
	}

	public JsonConverter(String json) {
		this.json = json;
		this.mappings = Functions.fromJson(json);
	}

	/**
	 * Retrieves the Json value with the corresponding key.
	 * @param key property
	 * @return corresponding Json value
	 */
	public String getValue(String key) {
		return this.mappings.get(key);
	}

	/**
	 * Retrieves the Json value of the property provided and convert it to long.
	 * 
	 * @param key property
	 * @return value as long
	 */
	public long getValueAsLong(String key) {
		long longValue = 0;
		String value = getValue(key);
		if (value != null && value.trim().length() > 0) {
			try {
				longValue = Long.parseLong(value);
			} catch (NumberFormatException e) {
				longValue = 0;
			}
		}
		return longValue;
	}

	/**
	 * Retrieves the Json value of the property provided and convert it to int
	 * @param key property
	 * @return value as int
	 */
	public int getValueAsInt(String key) {
		int value = 0;
		String value_ = getValue(key);
		if (value_ != null && value_.trim().length() > 0) {
			try {
				value = Integer.parseInt(value_);
			} catch (NumberFormatException e) {
				value = 0;
			}
		}
		return value;
	}

	/**
	 * Retrieves the Json value of the property provided and convert it to double.
	 * @param key property
	 * @return value as double
	 */
	public double getValueAsDouble(String key) {
		double value = 0;
		String value_ = getValue(key);
		if (value_ != null && value_.trim().length() > 0) {
			try {
				value = Double.parseDouble(value_);
			} catch (NumberFormatException e) {
				value = 0;
			}
		}
		return value;
	}

	public boolean getValueAsBoolean(String key) {
		boolean value = false;
		value = Boolean.parseBoolean(getValue(key));
		return value;
	}

	/**
	 * Retrieves the Json value of the property provided and convert it to a date.
	 * @param key property
	 * @return value as a date
	 */
	public Date getValueAsDate(String key) {
		return getValueAsDate(key, "");
	}

	/**
	 * Retrieves the Json value of the property provided and convert it to a date.
	 * @param key property
	 * @param dateFormat (String)
	 * @return value as a date
	 */
	public Date getValueAsDate(String key, String dateFormat) {
		Date value = null;
		String value_ = getValue(key);
		if (value_ != null && value_.trim().length() > 0) {
			value = Functions.toDate(value_, dateFormat);
		}
		return value;
	}

	/**
	 * Returns the set of keys of Json
	 * @return keys
	 */
	public Set<String> getKeys() {
		return this.mappings.keySet();
	}

	/**
	 * Returns all values from the whole Json
	 * @return values (String)
	 */
	public Collection<String> getValues() {
		return this.mappings.values();
	}

	/**
	 * Returns the Map with all property keys and values.
	 * @return mappings
	 */
	public Map<String, String> getMappings() {
		return this.mappings;
	}

	public String toString() {
		return this.json;
	}

}
