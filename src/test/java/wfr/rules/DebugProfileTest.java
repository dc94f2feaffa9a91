/*
 * Drives DebugManager and ProfileManager through AddRule, whose run pauses at the step "Sum"
 * before adding its inputs and variables. A debugged rule runs on its own thread while the test
 * thread steers it by RID: step into, set a variable, resume or stop. Debugger activation works
 * per session, falls back to the global manager and needs development mode first. The profiler
 * records marks only while active and not paused, and finish returns its XML and resets it. A last
 * test follows where the timing audit writes, and how it fails once a context is set.
 */
package wfr.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static wfr.rules.RuleHost.label;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.rules.RuleHost.AddRule;
import wfr.rules.RuleHost.DevSystem;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class DebugProfileTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A rule of the session "" (a client without a request), input A and variable X, under an active debugger. */
	private static AddRule debugged(WFRSystem sys, DebugManager debugger) throws Exception {
		// Development mode must come before activation; without it setActive leaves the manager
		// inactive.
		debugger.setDevelopmentMode(true);
		assertEquals("", debugger.setActive(true));
		// The client joins the rule to sys's rule manager, and X starts at 0.
		AddRule rule = new AddRule(new WFRRuleClient(sys, null, null), "Calc", new String[] { "A" }, new String[] { "X" });
		rule.setDevelopmentMode(true);
		// The debugger finds a rule by RID only while it is registered as running.
		sys.getRuleManager().addRunningRule(rule);
		return rule;
	}

	/** The rule runs on input 2 in a thread of its own, as a page's request does, until it reaches a step. */
	private static FutureTask<Variant> step(AddRule rule, DebugManager debugger) throws Exception {
		// A FutureTask lets get return the sum or wrap what the rule threw in an
		// ExecutionException.
		FutureTask<Variant> step = new FutureTask<>(() -> rule.execute(new Variant(2L)));
		new Thread(step).start();
		// Polls at most 100 times 50 ms, about 5 seconds, and returns even if no pause came, so
		// callers check isPaused.
		for (int i = 0; i < 100 && !debugger.isPaused(); i++)
			Thread.sleep(50);
		return step;
	}

	@Test
	public void debuggerPausesARuleAtTheNextStepAndAVariableSetThenCounts() throws Exception {
		WFRSystem sys = new DevSystem("DBG");
		DebugManager debugger = DebugManager.getDebugManager("", sys);
		AddRule rule = debugged(sys, debugger);
		// Set before the run so the rule's first debug call, at "Sum", pauses.
		debugger.defineNextDebugStep(rule.getRID(), DebugManager.STEPINTO);
		FutureTask<Variant> step = step(rule, debugger);
		assertTrue(debugger.isPaused());
		assertEquals(WFRRule.PAUSED, rule.getStatusId());
		assertEquals("Sum", rule.getBreakPointName());
		// Input 2 plus X, now 40, gives the 42 returned after resume.
		debugger.defineVariableValue(rule.getRID(), "X", "40", "INTEIRO", null, false);
		debugger.defineNextDebugStep(rule.getRID(), DebugManager.RESUME);
		assertEquals(Long.valueOf(42), step.get(10, TimeUnit.SECONDS).getLong());
		assertFalse(debugger.isPaused());
	}

	@Test
	public void debuggerSetsVariablesAndStopsARunningRuleOnly() throws Exception {
		WFRSystem sys = new DevSystem("STP");
		DebugManager debugger = DebugManager.getDebugManager("", sys);
		AddRule rule = debugged(sys, debugger);
		// Outside a pause the value is set at once; passing true as the last argument makes X null
		// whatever value is given.
		debugger.defineVariableValue(rule.getRID(), "X", "12", "INTEIRO", null, false);
		assertEquals(Long.valueOf(12), rule.getVariableValueByName("X").getLong());
		debugger.defineVariableValue(rule.getRID(), "X", "12", "INTEIRO", null, true);
		assertTrue(rule.getVariableValueByName("X").isNull());
		debugger.defineNextDebugStep(rule.getRID(), DebugManager.STEPINTO);
		FutureTask<Variant> step = step(rule, debugger);
		// STOP makes the paused run throw, and get rethrows that as an ExecutionException.
		debugger.defineNextDebugStep(rule.getRID(), DebugManager.STOP);
		ExecutionException stopped = assertThrows(ExecutionException.class, () -> step.get(10, TimeUnit.SECONDS));
		assertEquals(ExceptionMessage.ERROR_ADMINISTRATOR_STOPPED_RULE_EXECUTION, label(stopped.getCause()));
		sys.getRuleManager().removeRunningRule(rule);
		// After removal, the same RID is no longer found.
		assertThrows(DebugManager.DubugRuleNotFoundException.class, () -> debugger.defineNextDebugStep(rule.getRID(), DebugManager.RESUME));
	}

	@Test
	public void debuggerAndProfilerTakeTurnsPerSession() throws Exception {
		WFRSystem sys = new DevSystem("ACT");
		DebugManager session = DebugManager.getDebugManager("s1", sys);
		// outside development mode activation changes nothing
		session.setActive(true);
		assertFalse(session.isActive());
		DebugManager global = DebugManager.getGlobalDebugManager(sys);
		global.setActive(true);
		// While the session's manager is inactive, the lookup answers with the active global one.
		assertSame(global, DebugManager.getDebugManager("s1", sys));
		session.setDevelopmentMode(true);
		session.setActive(true);
		// Once the session's own manager is active, it is chosen over the global one.
		assertSame(session, DebugManager.getDebugManager("s1", sys));
		// profiling a session under debug is refused with an error written as XML (its tags are hidden)
		ProfileManager profiler = ProfileManager.getMyProfileManager(sys, "s1");
		profiler.setDevelopmentMode(true);
		// The refusal comes back as text containing Settings.CHARSET, and the profiler stays off.
		assertTrue(profiler.start().contains(Settings.CHARSET));
		assertFalse(profiler.isActive());
	}

	@Test
	public void profilerRecordsTheFlowAndItsSteps() throws Exception {
		ProfileManager profiler = ProfileManager.getMyProfileManager(new DevSystem("PRO"), "s1");
		profiler.setDevelopmentMode(true);
		assertEquals("", profiler.start());
		// With a null client no rule manager is joined; the profiler only needs the rule object.
		AddRule rule = new AddRule(null, "Calc", new String[0], new String[0]);
		profiler.markFlowStart(rule);
		profiler.markExpressionStart(rule, "Total", "Sum the items", "EXPRESSION");
		profiler.markExpressionEnd(rule);
		assertTrue(profiler.markDecisionStart(rule, "Check", "Is it big"));
		assertFalse(profiler.markDecisionEnd(rule, false));
		// Marks made while paused are dropped, so "Skipped" never reaches the XML.
		profiler.setPaused(true);
		profiler.markExpressionStart(rule, "Skipped", "", "EXPRESSION");
		profiler.setPaused(false);
		profiler.markFlowEnd(rule);
		// size counts the records kept; the paused mark is not among them.
		assertEquals(3, profiler.size());
		assertTrue(rule.getProfileFlow().executed);
		// finish returns the XML and resets the profiler: inactive, with size 0.
		String xml = profiler.finish();
		for (String recorded : new String[] { "Calc", "Total", "Sum the items", "Check", "Is it big" })
			assertTrue(recorded, xml.contains(recorded));
		assertFalse(xml.contains("Skipped"));
		assertFalse(profiler.isActive());
		assertEquals(0, profiler.size());
	}

	@Test
	public void timingAuditWritesEachRunBelowTheConfigFolder() throws Exception {
		AddRule rule = new AddRule(new WFRRuleClient(new DevSystem("AUD"), null, null), "Calc", new String[0], new String[0]);
		// the audit setting has a hidden name, and every hidden boolean setting reads as on: each run is audited;
		// before any context the config folder is "null" in the working directory
		File audit = new File("null", "aud");
		try {
			rule.execute();
			// The entry holds the RID followed directly by the rule name.
			assertTrue(new String(Files.readAllBytes(audit.toPath()), "UTF-8").contains(rule.getRID() + "Calc"));
		} finally {
			audit.delete();
		}
		WFRConfig.setContext(folder.getRoot().getPath());
		try {
			// with a context, configDir() reads System.getProperty("")
			IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new FlowAuditTime(rule).process());
			assertEquals("key can't be empty", e.getMessage());
		} finally {
			// Clearing the context restores the "null" folder for the tests that follow.
			WFRConfig.setContext((String) null);
		}
	}
}
