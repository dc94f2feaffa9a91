/*
 * Callback that HTMLElementFactory uses to build chart or series elements in place of its built-in
 * classes.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;

public interface HTMLElementInstance {
	public HTMLElement newInstance(HTMLInterface html, WFRData data, WFRSystem system, WFRComponent component, ResultSet navigate, PrintWriter outFile) throws Exception;
}
