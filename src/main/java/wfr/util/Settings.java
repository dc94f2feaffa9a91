/*
 * Mutable static defaults for character set, page extension and Java runtime level.
 */
package wfr.util;

public class Settings {
	
	public static String CHARSET = "ISO-8859-1";
	public static String PAGES_EXTENSION = "";
	public static String JRE = "17";
	
}
