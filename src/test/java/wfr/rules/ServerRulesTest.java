/*
 * Checks the server side of rules: how the rule manager finds a rule class in a development or
 * compiled system, the Java and SQL output of the rule compiler, and compiling and loading a
 * rule's class. It also runs rules built with RuleHost's AddRule on Variant inputs and covers
 * Variant's conversions, operators, comparisons and text edits. The remaining tests look up a
 * rule's variables and its interruption, read from a TCP socket, and have activities write script
 * calls to a page or stop the rule with a message.
 */
package wfr.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static wfr.rules.RuleHost.connect;
import static wfr.rules.RuleHost.label;
import static wfr.rules.RuleHost.rule;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.sql.rowset.RowSetProvider;
import javax.sql.rowset.serial.SerialClob;

import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import wfr.com.WFRSystem;
import wfr.com.WebrunSocket;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRRuleException;
import wfr.rules.RuleHost.AddRule;
import wfr.rules.RuleHost.CompiledSystem;
import wfr.rules.RuleHost.DevSystem;
import wfr.sys.WFRFormData;

public class ServerRulesTest {
	/**
	 * The name is fully qualified because the package's own Rule class would otherwise take the
	 * simple name.
	 */
	@org.junit.Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void developmentSystemReadsTheRuleFromTheDatabase() throws Exception {
		WFRSystem sys = new DevSystem("DEV");
		DBConnection connection = connect();
		try {
			// the definition's SQL is hidden: it has no parameter for the rule's name (PostgreSQL's refusal is logged), so no rule is kept
			NullPointerException e = assertThrows(NullPointerException.class, () -> sys.getRuleManager()
					.getRuleClass("Calc", new WFRRuleClient(sys, null, null), connection, new WFRFormData(), false));
			// The JVM's own message shows that the lookup went on with a null rule and failed at
			// its first use.
			assertEquals("Cannot invoke \"wfr.rules.Rule.getNome()\" because \"rule\" is null", e.getMessage());
		} finally {
			connection.closeConnection();
		}
	}

	@Test
	public void compiledSystemLooksTheRuleClassUpByItsReducedName() throws Exception {
		WFRRuleManager manager = new CompiledSystem().getRuleManager();
		// reduceVariable strips a name at a hidden separator, found at 0 each time, until it runs out
		StringIndexOutOfBoundsException e = assertThrows(StringIndexOutOfBoundsException.class,
				() -> manager.getRuleClass("Calc", null, null, new WFRFormData(), false));
		// The message is from substring(1, 0) on an empty string, where the name has been cut down
		// to nothing.
		assertEquals("begin 1, end 0, length 0", e.getMessage());
		// The one-argument lookup gives null for a rule with no class instead of throwing.
		assertNull(manager.getRuleClass("Calc"));
	}

	@Test
	public void compilerWritesTheRulesSource() throws Exception {
		Rule rule = rule("Calc", "<RULE><ACTION><RULERETURN><CONSTANT TYPE=\"Inteiro\">42</CONSTANT></RULERETURN></ACTION></RULE>");
		// getFunction keeps the source it generates on the rule itself, where getFunction() reads
		// it back.
		new WFRRuleCompiler(new CompiledSystem(), false).getFunction(rule, "wfr.rules.tst", "");
		// the Java keywords are hidden strings; the package, the rule's name and its return value remain
		String source = rule.getFunction().toString();
		for (String part : new String[] { "wfr.rules.tst", "Calc", "42" })
			assertTrue(source, source.contains(part));
	}

	@Test
	public void ruleRunsOnItsInputsAndGivesItsOwnRefusal() throws Exception {
		WFRRuleClient client = new WFRRuleClient(new DevSystem("RUN"), null, null);
		AddRule calc = new AddRule(client, "Calc", new String[] { "A", "B" }, new String[0]);
		// The rule adds its two inputs: 2 + 40 = 42.
		assertEquals(Long.valueOf(42), calc.execute(new Variant(2L), new Variant(40L)).getLong());
		// The text "x" cannot become a long, so execute fails with the long conversion label.
		assertEquals(ExceptionMessage.ERROR_LONG_CONVERSION,
				label(assertThrows(WFRRuleException.class, () -> calc.execute(new Variant("x"), new Variant(40L)))));
		AddRule refusing = new AddRule(client, "Refuse", new String[0], new String[0]) {
			@Override
			public Variant run(Variant... inputs) throws Exception {
				// ActErrorMessage throws instead of returning, and execute passes its text "Wrong"
				// through unchanged as the exception's message.
				return WFRRuleActivities.ActErrorMessage(null, null, client, null, new Variant("Wrong"));
			}
		};
		assertEquals("Wrong", assertThrows(WFRRuleException.class, refusing::execute).getMessage());
	}

	@Test
	public void commandLineRuleKeepsItsSessionAttributesGlobal() throws Exception {
		AddRule r = new AddRule(new WFRRuleClient(new DevSystem("RUN"), null, null), "Calc", new String[0], new String[0]);
		// Set and removed with false, the value "v" comes back once. Asked for again with true,
		// nothing is left, and the shared VARIANT_NULL instance is returned.
		r.ebfSetSessionAttribute(new Variant("k"), new Variant("v"), Variant.VARIANT_FALSE);
		assertEquals("v", r.ebfRemoveSessionAttribute(new Variant("k"), Variant.VARIANT_FALSE).getString());
		assertSame(Variant.VARIANT_NULL, r.ebfGetSessionAttribute(new Variant("k"), Variant.VARIANT_TRUE));
	}

	@Test
	public void compileAndLoadStopAtSettingsReadUnderHiddenNames() throws Exception {
		RulesClassLoader loader = new RulesClassLoader();
		WFRException missing = assertThrows(WFRException.class, () -> loader.compile(new File(folder.getRoot(), "None.java"), ""));
		// A file that does not exist is refused with its own label before any compiler setting is
		// read.
		assertEquals(ExceptionMessage.ERROR_INEXSISTANT_FILE, label(missing));
		// WebrunCompiler and WebrunClassLoader read a class to use from System.getProperty("")
		File source = folder.newFile("Calc.java");
		assertEquals("key can't be empty", assertThrows(IllegalArgumentException.class, () -> loader.compile(source, "")).getMessage());
		ClassNotFoundException e = assertThrows(ClassNotFoundException.class, () -> loader.loadClass("wfr.rules.tst.Calc", "1"));
		// loadClass reports the failed property read as a ClassNotFoundException, with the
		// original exception as its cause.
		assertEquals("key can't be empty", e.getCause().getMessage());
	}

	@Test
	public void compilerWritesSqlConstantsAndOperators() throws Exception {
		WFRRuleCompiler compiler = new WFRRuleCompiler(new CompiledSystem(), false);
		StringBuilder sql = new StringBuilder();
		for (String constant : new String[] { "<C NULL=\"true\" TYPE=\"Inteiro\">1</C>", "<C TYPE=\"Inteiro\">42</C>",
				"<C TYPE=\"Logico\">true</C>", "<C TYPE=\"Logico\">no</C>", "<C TYPE=\"Letras\">abc</C>" })
			compiler.parseSQLConstant(rule("Calc", constant).getRoot(), null, "SOEQUAL", sql.append('|'));
		// text keeps no quotes: they are hidden strings
		assertEquals("=", compiler.getSqlFunctionOp(null, "soequal").toString());
		assertEquals("AND", compiler.getSqlFunctionOp(null, "SQLAND").toString());
		assertTrue(compiler.getSqlFunctionOp(null, "SOINLIST").isFunction());
		// PostgreSQL's compiler reads a number in the locale Resources names: an integer keeps its whole part
		new WFRRuleCompilerPostgreSQL(new CompiledSystem(), false)
				.parseSQLConstant(rule("Calc", "<C TYPE=\"Inteiro\">1.5</C>").getRoot(), null, "SOEQUAL", sql.append('|'));
		assertEquals("|NULL|42|1|0|abc|1", sql.toString());
	}

	@Test
	public void operatorsComputeOnVariantsOfAnyKind() throws Exception {
		// A null client is enough here, because these operators and conversions work on the
		// Variants alone.
		AddRule r = new AddRule(null, "Calc", new String[0], new String[0]);
		// 1 + 2.9 (truncated) + true (1) + 2
		assertEquals(Long.valueOf(6), r.oprAddLong(new Variant(1L), new Variant(2.9), new Variant(true), new Variant(2L)).getLong());
		// Subtraction runs left to right: 10 - 3 - 2 = 5. Multiplication gives 2 * 3 * 4 = 24.
		assertEquals(Long.valueOf(5), r.oprSubtractLong(new Variant(10L), new Variant(3L), new Variant(2L)).getLong());
		assertEquals(Long.valueOf(24), r.oprMultiplyLong(new Variant(2L), new Variant(3L), new Variant(4L)).getLong());
		// A long mixed into the double operators is taken as a double: 1.5 + 2 = 3.5 and 1.5 - 2 =
		// -0.5.
		assertEquals(3.5, r.oprAddDouble(new Variant(1.5), new Variant(2L)).getDouble(), 0);
		assertEquals(-0.5, r.oprSubtractDouble(new Variant(1.5), new Variant(2L)).getDouble(), 0);
		Variant yes = new Variant(1L), no = new Variant(2L);
		// oprIF returns the branch object itself, not a copy: 3 picks the first branch and 0 picks
		// the second.
		assertSame(yes, r.oprIF(new Variant(3L), yes, no));
		assertSame(no, r.oprIF(new Variant(0L), yes, no));
		Calendar march = Calendar.getInstance();
		march.set(2024, Calendar.MARCH, 5);
		// Calendar.MONTH counts from zero, so March is 2 there, but getFromDate gives 3.
		assertEquals(Long.valueOf(3), r.getFromDate(new Variant(march.getTime()), Calendar.MONTH).getLong());
		Variant negated = new Variant(4L);
		// not() changes the variant in place; it negates a long, turning 4 into -4, and flips a
		// boolean.
		negated.not();
		assertEquals(Long.valueOf(-4), negated.getLong());
		Variant flag = new Variant(true);
		flag.not();
		assertFalse(flag.getBoolean());
	}

	@Test
	public void variantConvertsBetweenKinds() throws Exception {
		assertEquals(Long.valueOf(1), new Variant(true).getLong());
		// A date converts to its milliseconds, and the double 2.5 becomes Date(3), rounded up to a
		// whole millisecond.
		assertEquals(Long.valueOf(1000), new Variant(new Date(1000)).getLong());
		assertEquals(new Date(3), new Variant(2.5).getDate());
		assertFalse(new Variant(-1.0).getBoolean());
		// A whole BigDecimal becomes LONG and a fractional one becomes DOUBLE; an Integer becomes
		// LONG as well.
		assertEquals(WFRRuleType.LONG, new Variant((Object) new BigDecimal("12")).getType());
		assertEquals(WFRRuleType.DOUBLE, new Variant((Object) new BigDecimal("1.25")).getType());
		assertEquals(WFRRuleType.LONG, new Variant((Object) Integer.valueOf(7)).getType());
		// An int array is held as a List of its elements.
		assertEquals(Arrays.asList(1, 2), new Variant((Object) new int[] { 1, 2 }).getObject());
		// a target that takes any object gets the value itself, and a decimal keeps its own digits
		assertEquals(Arrays.asList(1, 2), new Variant((Object) new int[] { 1, 2 }).toObject(Object.class));
		assertEquals(new BigDecimal("0.1"), new Variant(0.1).toObject(BigDecimal.class));
		// A single value asked for as String[] comes back as a one-element array, and int.class
		// gives a boxed Integer.
		assertEquals("7", ((String[]) new Variant(7L).toObject(String[].class))[0]);
		assertEquals(WFRRuleType.LONG, new Variant((Object) new JsonPrimitive(3)).getType());
		assertEquals(Integer.valueOf(7), new Variant(7L).toObject(int.class));
		assertEquals("7", new Variant(7L).getString());
		assertEquals("true", new Variant(true).getString());
		// the text of false is hidden
		assertEquals("", new Variant(false).getString());
		assertEquals("2.5", new Variant(2.5).toJS());
		assertEquals(Long.valueOf(12), new Variant(WFRRuleType.LONG, "12").getLong());
		// For a typed text, a blank text gives a null variant and not a conversion error.
		assertTrue(new Variant(WFRRuleType.LONG, "  ").isNull());
		assertTrue(new Variant(WFRRuleType.BOOLEAN, "true").getBoolean());
		assertEquals(Integer.class, Variant.getJNAType("int"));
		// text becomes a number, and a decimal text, in the locale Resources names
		assertEquals(Long.valueOf(12), new Variant("12").getLong());
		assertEquals("2.5", new Variant(2.5).getString());
		assertEquals("long text", new Variant((Object) new SerialClob("long text".toCharArray())).getString());
	}

	@Test
	public void variantRefusesWhatItCannotConvert() throws Exception {
		ResultSet rows = RowSetProvider.newFactory().createCachedRowSet();
		Variant table = new Variant(rows);
		// Neither the empty row set nor a null variant converts; getLong on a table fails with the
		// double conversion label.
		assertEquals(ExceptionMessage.ERROR_DOUBLE_CONVERSION, label(assertThrows(WFRRuleException.class, table::getLong)));
		assertEquals(ExceptionMessage.ERROR_BOOLEAN_CONVERSION, label(assertThrows(WFRRuleException.class, table::getBoolean)));
		assertEquals(ExceptionMessage.ERROR_NULL_CONVERSION_NOT_ALLOWED, label(assertThrows(WFRRuleException.class, new Variant()::getDate)));
		assertEquals(ExceptionMessage.ERROR_DEFINE_VALUE_TABLE_OBJECT, label(assertThrows(WFRRuleException.class, new Variant(1L)::getResultSet)));
		assertEquals(ExceptionMessage.ERROR_LONG_CONVERSION,
				label(assertThrows(WFRRuleException.class, () -> new Variant(WFRRuleType.LONG, "x"))));
		assertEquals(ExceptionMessage.ERROR_UNSUPPORTED_NATIVE_TYPE, label(assertThrows(WFRException.class, () -> Variant.getJNAType("xyz"))));
	}

	/**
	 * The timeout fails the test after ten seconds instead of letting it hang, which covers the
	 * empty-pattern replace below.
	 */
	@Test(timeout = 10000)
	public void variantAppendsReplacesAndCompares() throws Exception {
		Variant text = new Variant("a-b-b");
		// replaceAll changes the text in place, doubling every "b", and replaceFirst then changes
		// only the first "bb".
		text.replaceAll("b", "bb");
		assertEquals("a-bb-bb", text.getString());
		text.replaceFirst("bb", "c");
		assertEquals("a-c-bb", text.getString());
		// an empty text has nothing to replace
		assertEquals("a-c-bb", text.replaceAll("", "").getString());
		Variant joined = new Variant();
		// Appending to an empty variant joins the text of each argument: "x" then 5.
		joined.append(new Variant("x"), new Variant(5L));
		assertEquals("x5", joined.getString());
		// Appending to the shared empty-text constant, or to a long, throws.
		assertThrows(Exception.class, () -> Variant.VARIANT_STRING_EMPTY.append(new Variant("x")));
		assertThrows(Exception.class, () -> new Variant(1L).append(new Variant("x")));
		// text is true only for a hidden word, so never
		assertFalse(new Variant("true").getBoolean());
		// Comparison works across kinds: 2 equals 2.0, 3.5 is above 2, and texts compare by their
		// characters. A null variant against null gives 0.
		assertEquals(0, new Variant(2L).compareTo(new Variant(2.0)));
		assertEquals(1, new Variant(3.5).compareTo(new Variant(2L)));
		assertEquals(-1, new Variant("a").compareTo(new Variant("b")));
		assertEquals(0, new Variant().compareTo(null));
	}

	@Test
	public void ruleFindsItsValuesByNameAndStopsOnAnUnknownOne() throws Exception {
		// Inputs and variables are found by the same name lookup: A is input 0 and X is a
		// variable.
		AddRule r = new AddRule(null, "Calc", new String[] { "A" }, new String[] { "X" });
		r.setVariableValue("X", new Variant(5L));
		r.setVariableValue("A", new Variant(2L));
		assertEquals(Long.valueOf(5), r.getVariableValueByName("X").getLong());
		assertEquals(Long.valueOf(2), r.getCurrentInputs()[0].getLong());
		assertEquals(ExceptionMessage.ERROR_RULE_VARIABLE_NOT_FOUND,
				label(assertThrows(WFRRuleException.class, () -> r.setVariableValue("Z", Variant.VARIANT_NULL))));
		// checkInterrupt passes here, and after the failed lookup of Z the next call throws the
		// administrator-stop label.
		r.checkInterrupt();
		assertThrows(WFRRuleException.class, () -> r.getVariableValueByName("Z"));
		assertEquals(ExceptionMessage.ERROR_ADMINISTRATOR_STOPPED_RULE_EXECUTION, label(assertThrows(WFRException.class, r::checkInterrupt)));
	}

	@Test
	public void ruleReadsWhatItsSocketIsSentAtOnce() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			AddRule r = new AddRule(null, "Calc", new String[0], new String[0]);
			// Port 0 let the server socket take any free port, which is passed to the rule as
			// text.
			Variant socket = r.ebfTCPIPConnection(new Variant(""), new Variant(String.valueOf(server.getLocalPort())));
			((WebrunSocket) socket.getObject()).getSocket().setSoTimeout(5000);
			try (Socket peer = server.accept()) {
				peer.getOutputStream().write("ab\ncd\nef\n".getBytes());
				// All three lines arrive together. Two single-character reads take "a" and "b", so
				// the next line read gets what is left of "ab", which is nothing, and then "cd"
				// and "ef".
				assertEquals("a", r.ebfTCPIPDataReadChar(socket).getString());
				assertEquals("b", r.ebfTCPIPDataReadChar(socket).getString());
				assertEquals("", r.ebfTCPIPDataReadLine(socket).getString());
				assertEquals("cd", r.ebfTCPIPDataReadLine(socket).getString());
				assertEquals("ef", r.ebfTCPIPDataReadLine(socket).getString());
			}
			((WebrunSocket) socket.getObject()).close();
		}
	}

	@Test
	public void activitiesWriteToThePageOrStopTheRule() throws Exception {
		StringWriter page = new StringWriter();
		WFRRuleClient client = new WFRRuleClient(null, null, new PrintWriter(page));
		// The buffer is emptied so the comparison starts from an empty page.
		page.getBuffer().setLength(0);
		WFRRuleActivities.ActWarningMessage(null, null, client, null, new Variant("Saved"));
		// The progress value 42.6 is written as the whole number 43.
		WFRRuleActivities.ActIncProgressBar(null, null, client, null, new Variant(42.6));
		// each call on its own line, between the blank lines the hidden script tags leave
		assertEquals("\n\nSaved\n\n\n\n43\n\n", page.toString());
		assertEquals("Wrong", assertThrows(WFRRuleException.class,
				() -> WFRRuleActivities.ActErrorMessage(null, null, client, null, new Variant("Wrong"))).getMessage());
		// With no value argument, the activity's varargs array is empty, and reading its first
		// entry fails.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> WFRRuleActivities.ActIncProgressBar(null, null, client, null));
	}
}
