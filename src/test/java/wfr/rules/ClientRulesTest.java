package wfr.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static wfr.rules.RuleHost.connect;
import static wfr.rules.RuleHost.label;
import static wfr.rules.RuleHost.rule;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.List;

import org.junit.Test;

import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.com.WebrunProperties;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRRuleException;
import wfr.rules.RuleHost.CompiledSystem;
import wfr.rules.RuleHost.DevSystem;
import wfr.sys.InnerPrintWriter;
import wfr.sys.HTMLInterface.HTMLInterface;

public class ClientRulesTest {
	@Test
	public void developmentSystemReadsItsClientRulesFromTheDatabase() throws Exception {
		WFRSystem sys = new DevSystem("DEV");
		DBConnection connection = connect();
		try {
			// the SQL that lists the client rules is hidden: PostgreSQL is sent an empty query
			SQLException e = assertThrows(SQLException.class, () -> sys.getJSManager().processRules(connection));
			assertEquals("No results were returned by the query.", e.getMessage());
			assertFalse(sys.getJSManager().distinctJSSupport());
		} finally {
			connection.closeConnection();
		}
	}

	@Test
	public void compilerWritesARuleAsAJavaScriptFunction() throws Exception {
		Rule rule = rule("Calc", "<RULE><PARAM TYPE=\"Inteiro\">A</PARAM><VAR TYPE=\"Letras\">X</VAR><VAR TYPE=\"Letras\">Y</VAR>"
				+ "<ACTION><EXPRESSION RETURN=\"X\"><CONSTANT TYPE=\"Letras\">hi</CONSTANT></EXPRESSION>"
				+ "<RULERETURN><VARIABLE NAME=\"A\"/></RULERETURN></ACTION></RULE>");
		// the statements' keywords and quotes are hidden strings; names, values and layout remain
		assertEquals("function () {\n  var inputs = arguments;\n  var variables = [null, null];\n"
				+ "  variables[0]hi\n  inputs[0]\n}\n", new WFRRuleJSCompiler(new CompiledSystem()).getJsFunction(rule));
		// an activity may name the variable it returns to in a child element
		assertEquals("function () {\n  var inputs = arguments;\n  var variables = [null];\n  variables[0]WFRRuleActivitiesActDo\n}\n",
				new WFRRuleJSCompiler(new CompiledSystem()).getJsFunction(rule("Calc",
						"<RULE><VAR TYPE=\"Letras\">X</VAR><ACTION><ACTIVITY REALNAME=\"ActDo\"><RETURN>X</RETURN></ACTIVITY></ACTION></RULE>")));
	}

	@Test
	public void compilerRefusesWhatARuleCannotHold() throws Exception {
		WFRRuleJSCompiler compiler = new WFRRuleJSCompiler(new CompiledSystem());
		WFRRuleException unknown = assertThrows(WFRRuleException.class, () -> compiler.getJsFunction(
				rule("Calc", "<RULE><ACTION><FOO COMPONENTNAME=\"c1\" DESCRIPTION=\"Step\"/></ACTION></RULE>")));
		assertEquals(ExceptionMessage.ERROR_RULE_UNKNOWN_TYPE, label(unknown));
		assertEquals("Calc", unknown.getRuleName());
		assertEquals("c1", unknown.getComponentName());
		assertEquals("Step", unknown.getComponentDescription());
		assertEquals(ExceptionMessage.ERROR_CONSTANT_TYPE_NEEDS_ALLOCATION, label(assertThrows(WFRRuleException.class, () -> compiler
				.getJsFunction(rule("Calc", "<RULE><ACTION><EXPRESSION><CONSTANT TYPE=\"Inteiro\">1</CONSTANT></EXPRESSION></ACTION></RULE>")))));
		// a rule whose script could not be read becomes a function throwing a message from the bundle
		Rule unread = new Rule();
		unread.setNomeOriginal("Calc");
		unread.setCompressedError(true);
		assertEquals("function () {\n  throw \"[ERROR_BUILDING_CLIENT_RULE]\";\n}\n", compiler.getJsFunction(unread));
	}

	@Test
	public void formDependencesAreAskedForByTheFormsCode() throws Exception {
		DBConnection connection = connect();
		try {
			WFRRuleJSDependence dependence = new WFRRuleJSDependence(new CompiledSystem(), 7);
			// the SQL's text is hidden: only the form's code reaches PostgreSQL
			SQLException e = assertThrows(SQLException.class, () -> dependence.process(connection));
			assertTrue(e.getMessage(), e.getMessage().startsWith("ERROR: syntax error at or near \"7\""));
		} finally {
			connection.closeConnection();
		}
	}

	@Test
	public void formTakesTheSystemsRuleFileWithoutPerFormSupport() throws Exception {
		WFRSystem sys = new CompiledSystem();
		WFRRuleJSManager form = new WFRRuleJSManager(sys, null);
		assertFalse(form.hasJsFile());
		form.process(null);
		assertTrue(form.hasJsFile());
		assertEquals(sys.getJSManager().getJsName(), form.getJsName((HTMLInterface) null));
		assertTrue(form.getJsName((HTMLInterface) null).startsWith("tst"));
	}

	@Test
	public void clientPushesJavaScriptCallsToThePage() throws Exception {
		WFRSystem sys = new CompiledSystem();
		StringWriter page = new StringWriter();
		WFRRuleClient client = new WFRRuleClient(sys, null, new PrintWriter(page));
		page.getBuffer().setLength(0);
		client.setVisible("C1", true);
		client.callJSRule("Calc", null, new Variant(5L), new Variant(true));
		assertEquals("\n\nC1true\n\n\n\nCalcTST5true\n\n", page.toString());
		// a text is escaped for the script (the escapes are hidden: quotes and line breaks drop out)
		page.getBuffer().setLength(0);
		client.setTextProgressBar("Step 'one'\nof two");
		assertEquals("\n\nStep oneof two\n\n", page.toString());
		// a form opens at the level asked for (the command's words are hidden: the values remain)
		page.getBuffer().setLength(0);
		client.openForm(new WFRForm() {
			{
				sys = client.getSystem();
				code = 3;
				codeStr = "3";
			}

			protected List<WFRComponent> createComponentsList() { return null; }
			protected WebrunProperties createFormProperties() { return null; }
			protected void updateLog(boolean logable, DBConnection db) {}
		}, 2);
		assertEquals("\n\nTST30-35true00truetruetruetruetrue2falseTST3\n\n", page.toString());
		// inside a page being written every line is filtered by hidden prefixes, which all lines have
		StringWriter inner = new StringWriter();
		new WFRRuleClient(sys, null, new InnerPrintWriter(inner)).setVisible("C1", true);
		assertEquals("", inner.toString());
	}
}
