/*
 * Collects text in a buffer and never passes it to the wrapped writer. With translate on,
 * write(String) applies three regex replacements unless the trimmed text starts with one of three
 * prefixes, then appends. println adds a newline only when the two-argument constructor turned
 * translate off.
 */
package wfr.sys;

import java.io.PrintWriter;
import java.io.Writer;

import unnamed.a;

public class WFRPrintWriter extends PrintWriter{

	protected StringBuffer saida = new StringBuffer();
	private boolean translate = true;

	public String getSaida() {
		return saida.toString().trim();
	}

	public WFRPrintWriter(Writer out, boolean translate) {
		super(out, false);
		this.translate = translate;
	}

	public WFRPrintWriter(Writer out) {
		super(out, false);
	}

	public void println() {
		if(!translate) {
			saida.append("\n");
		}
	}

	public void write(String s) {
		if(this.translate
				&& !s.trim().startsWith(a.a("")) 
				&& !s.trim().startsWith(a.a(""))
				&& !s.trim().startsWith(a.a("")))
		{
			s = s.replaceAll(a.a(""), a.a(""));
			s = s.replaceAll(a.a(""), a.a(""));
			s = s.replaceAll(a.a(""), a.a(""));
		}
		saida.append(s);
	}

	public void setSaida(String saida) {
		this.saida = new StringBuffer();
		this.saida.append(saida);
	}
}
