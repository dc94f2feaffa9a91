/*
 * Holds the opening and closing tags for embedding JavaScript in generated HTML.
 */
package wfr.sys.HTMLInterface;

public class HTMLConstants {

	public static final String OPEN_TAG_SCRIPT = "<script type=\"text/javascript\" language=\"JavaScript1.2\">";
	public static final String CLOSE_TAG_SCRIPT = "</script>";
    
}
