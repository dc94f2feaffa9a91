/*
 * Exercises the report scriptlet through real report fills. The fill helper builds a one-row
 * report design in memory that names the scriptlet class, declares one field per row entry and
 * prints a single text field. It then compiles and fills the design and returns that field's text.
 * The tests check the masked formatting helpers, that the query helpers fail when reaching for
 * their connection, and what the class's main prints.
 */
package wfr.com.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JRScriptletException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

import org.junit.Test;

public class ScriptletReportScripletTest {
	/**
	 * Prefix that calls a scriptlet method from a report expression.
	 */
	private static final String S = "$P{REPORT_SCRIPTLET}.";

	/** Fills a one-row report naming the scriptlet, with one text field, and gives that field's text. */
	private static String fill(String expression, Map<String, ?> row, Map<String, Object> parameters) throws Exception {
		StringBuilder x = new StringBuilder("<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"r\" pageWidth=\"595\""
				+ " pageHeight=\"842\" columnWidth=\"555\" leftMargin=\"20\" rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\""
				+ " scriptletClass=\"wfr.com.report.ScriptletReportScriplet\">");
		for (Map.Entry<String, ?> e : row.entrySet())
			x.append("<field name=\"" + e.getKey() + "\" class=\"" + e.getValue().getClass().getName() + "\"/>");
		x.append("<detail><band height=\"20\"><textField><reportElement x=\"0\" y=\"0\" width=\"555\" height=\"20\"/><textFieldExpression><![CDATA[")
				.append(expression).append("]]></textFieldExpression></textField></band></detail></jasperReport>");
		// The row becomes a one-record data source, so the detail band prints exactly once.
		JasperPrint print = JasperFillManager.fillReport(JasperCompileManager.compileReport(new ByteArrayInputStream(x.toString().getBytes("UTF-8"))),
				parameters, new JRMapCollectionDataSource(Collections.<Map<String, ?>>singletonList(row)));
		// The first element of the first page is the text field, as the design has no other
		// element.
		return ((JRPrintText) print.getPages().get(0).getElements().get(0)).getFullText();
	}

	@Test
	public void fillsMaskedValues() throws Exception {
		// LinkedHashMap keeps the field declarations in insertion order.
		Map<String, Object> row = new LinkedHashMap<String, Object>();
		row.put("price", 1234.5);
		row.put("total", new BigDecimal("-7.125"));
		row.put("day", Date.valueOf("2024-03-05"));
		row.put("code", "12345");
		row.put("qty", 7);
		row.put("at", Time.valueOf("13:45:10"));
		row.put("ts", Timestamp.valueOf("2024-03-05 13:45:10"));
		String text = fill(S + "getDoubleMasked($F{price}, \"#,##0.00\") + \"|\" + " + S + "getDoubleMasked($F{total}, \"0.00\") + \"|\" + "
				+ S + "getDateMasked($F{day}, \"dd/MM/yyyy\") + \"|\" + " + S + "getStringMasked($F{code}, \"###-##\") + \"|\" + "
				+ S + "getIntegerMasked($F{qty}, \"000\") + \"|\" + " + S + "getTimeMasked($F{at}, \"HH:mm\") + \"|\" + "
				+ S + "getTimestampMasked($F{ts}, \"yyyy-MM-dd HH:mm\") + \"|\" + " + S + "getStringMasked($F{code}, \"\")", row,
				new HashMap<String, Object>());
		// The expected text assumes a default locale that groups with commas. It expects -7.125
		// under mask 0.00 to give -7.12, so rounding there is not half-up. It expects 12345
		// through ###-## to give 123-45, and an empty mask to return the string unchanged.
		assertEquals("1,234.50|-7.12|05/03/2024|123-45|007|13:45|2024-03-05 13:45|12345", text);
	}

	@Test
	public void queriesStopAtTheHiddenConnectionParameter() throws Exception {
		Map<String, Object> parameters = new HashMap<String, Object>();
		try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/wfr", "wfr", "wfr")) {
			parameters.put(JRParameter.REPORT_CONNECTION, connection);
			// Both query helpers are expected to fail the same way, at the lookup of their
			// connection parameter, before any query runs.
			for (String call : new String[] { "getString", "getBinaryStream" }) {
				try {
					fill(S + call + "(\"SELECT 'x' AS name\", \"name\")", Collections.singletonMap("id", 1), parameters);
					fail(call);
				} catch (JRException e) {
					// the connection is read from the parameter named "" (hidden)
					assertTrue(e.getCause() instanceof JRScriptletException);
					assertEquals("Parameter not found: .", e.getCause().getMessage());
				}
			}
		}
	}

	@Test
	public void mainPrintsItsSamples() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			ScriptletReportScriplet.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		// title and the text sample are hidden strings; the samples' masks are hidden too, so each prints unmasked
		String n = System.lineSeparator();
		// The expected output is two empty lines, then the numeric sample in Double's exponent
		// notation, then the epoch date as java.sql.Date prints it in the local zone.
		assertEquals(n + n + "1.57777454454E8" + n + new Date(0) + n, out.toString("UTF-8"));
	}
}
