/*
 * A PrintWriter without auto-flush whose write(String) and println(String) drop text that is blank
 * or, once trimmed, starts with one of three prefix strings; a null argument throws at trim.
 */
package wfr.sys;

import java.io.PrintWriter;
import java.io.Writer;

import unnamed.a;

public class InnerPrintWriter extends PrintWriter{

	public void write(String c) {
		if (c.trim().length() > 0 && !c.trim().startsWith(a.a("")) && !c.trim().startsWith(a.a("")) && !c.trim().startsWith(a.a(""))){  
			super.write(c);
		}
	}
	
	public InnerPrintWriter(Writer out){
		super(out, false);
	}

	public void println(String line){
		if (line.trim().length() > 0 && !line.trim().startsWith(a.a("")) && !line.trim().startsWith(a.a("")) && !line.trim().startsWith(a.a(""))){  
			super.println(line);
		}
	}
}
