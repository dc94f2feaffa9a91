package wfr.util;

/**
 * An object known by a GUID (SerializedList names its file after it).
 */
public interface GUIDInterface {

	/**
	 * SerializedList names the object's file after this value.
	 */
	public String getGUID();
}
