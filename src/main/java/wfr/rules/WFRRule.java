/*
 * Base class for executable rules: a subclass supplies run(), and this class drives it inside a
 * tree of parent and child rules that share debugging, timing and database cleanup. A caller uses
 * execute(), which copies the caller thread's resources, request and response, then runs call()
 * and start() on a one-thread executor under a timeout, or on a background thread. start() marks
 * the rule running, registers it with the manager and every ancestor, calls run(), and always
 * finishes in end(). Subrules are started through callRule(), which carries the parent link and
 * the debugger's resume flags down to the child. The rest are helper functions that generated rule
 * code calls for session attributes, sockets, SQL results, dates, arithmetic and text.
 */
package wfr.rules;

import com.oreilly.servlet.Base64Decoder;
import com.oreilly.servlet.Base64Encoder;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.sql.TIMESTAMP;

import unnamed.a;

import wfr.com.CommandLineSystem;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.com.WebrunSocket;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRRuleException;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.WFRConfig;

public abstract class WFRRule implements Cloneable, Callable<Variant> {
	public static final int RUNNING = 0;
	public static final int STOPPED = 1;
	public static final int PAUSED = 2;

	public static final Variant[] BLANK_VARIANTS = new Variant[0];
	/**
	 * Object whose runtime class getDotNetMethod() searches for public methods; it stays null
	 * until some other code assigns it.
	 */
	public static Object DOTNET_WRAPPER_CLASS = null;

	private static Logger logger = Logger.getLogger(WFRRule.class);
	/**
	 * Synchronized map shared by every rule instance in the JVM, keyed by attribute name text; it
	 * backs the global session attributes and all command-line session attributes.
	 */
	protected static Map<String, Variant> globalVars = Collections
			.synchronizedMap(new HashMap<String, Variant>());
	/**
	 * Static nesting counter shared by all rules: start() increments it, end() decrements it, and
	 * it is used only in log lines.
	 */
	private static int stackLevel = 0;
	/**
	 * Timeout in seconds, read from configuration; execute() waits this long before it considers
	 * maxExecutionTime.
	 */
	protected static long defaultTimeout = WFRConfig.config().getInt(
			a.a(""), a.a(""));
	static {
		// A missing, zero or negative configured value falls back to 60 seconds.
		if (defaultTimeout <= 0)
			defaultTimeout = 60;
	}
	protected String ruleName;
	protected boolean developmentMode;
	protected Variant[] currentVariables;
	protected Variant[] currentInputs;
	protected HttpServletRequest request;
	protected HttpServletResponse response;
	/**
	 * Form data of the calling screen; it may be null, in which case translate() falls back to no
	 * form.
	 */
	protected WFRFormData fields;
	protected boolean running;
	protected boolean resumedAll;
	protected boolean resumedCurrent;
	protected boolean resumedNextChild;
	protected Resources resources;
	protected WFRRuleClient client;
	protected DBConnection connection;
	protected int status = STOPPED;
	protected Date startTime;
	protected Date endTime;
	/**
	 * Holds every running descendant, not only direct children, because notifyStart() adds a
	 * starting rule to each ancestor in turn.
	 */
	protected List<WFRRule> children = Collections
			.synchronizedList(new ArrayList<WFRRule>());
	protected WFRRuleManager manager;
	protected String[] variableNames;
	protected String[] inputNames;
	/**
	 * Subrule instances cached by rule name so repeated callRule() calls reuse one object; end()
	 * clears it.
	 */
	protected HashMap<String, WFRRule> called = new HashMap<String, WFRRule>();
	/**
	 * Database objects opened during this run; end() closes them at the root or hands them to the
	 * parent otherwise.
	 */
	protected List<Object> openedResultSetList;
	protected WFRRule parent;
	/**
	 * Rules to tell once when this rule ends; notifyEnd() calls them and then drops the list.
	 */
	protected List<WFRRule> notifyEndListeners;
	/**
	 * Set by stop(); checkInterrupt() turns it into an exception, and start() clears it.
	 */
	protected boolean interrupted = false;
	protected String breakPointName = "";
	protected String lastAnalyzedBreakPointName;
	protected boolean paused = false;
	protected boolean audit;
	protected FlowAuditTime flowAuditTime;
	/**
	 * Nanoseconds from the root's step-profile start to this rule's last breakpoint; null until a
	 * breakpoint is reached.
	 */
	protected Long currentDebugStepTime;
	/**
	 * System.nanoTime() value taken when the step profile started; only the root rule's value is
	 * read.
	 */
	protected Long debugStepProfileTime;
	/**
	 * Timeout in seconds for this rule; it starts at defaultTimeout and setTimeout() can raise it.
	 */
	protected long maxExecutionTime = defaultTimeout;
	protected long subflowsTime;
	protected HashMap<String, Object> attributes;
	protected static final int PAUSE_SLEEP = 1000;
	private Variant[] inputs;
	private ProfileManager.ProfileFlow profileFlow;
	private ProfileManager profileManager;
	private DebugManager debugManager;
	protected WFRRuleMetaData metaData = new WFRRuleMetaData();

	public WFRRuleMetaData getMetaData() {
		return metaData;
	}

	@Deprecated
	public WFRRule() {

	}

	/**
	 * Checks server first, then user; only the first missing value is reported, and a value that
	 * is only whitespace counts as missing.
	 */
	protected final void validateDBConnectionData(String server, String user)
			throws WFRRuleException {
		if (server == null || server.trim().length() == 0) {
			throw new WFRRuleException(
					ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED,
					this.ruleName,
					new ExceptionMessage[] { ExceptionMessage.LABEL_SERVER });
		} else if (user == null || user.trim().length() == 0) {
			throw new WFRRuleException(
					ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED,
					this.ruleName,
					new ExceptionMessage[] { ExceptionMessage.LABEL_USER });
		}
	}

	/**
	 * Same as the two-argument check, with the database name tested between server and user.
	 */
	protected final void validateDBConnectionData(String server,
			String database, String user) throws WFRRuleException {
		if (server == null || server.trim().length() == 0) {
			throw new WFRRuleException(
					ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED,
					this.ruleName,
					new ExceptionMessage[] { ExceptionMessage.LABEL_SERVER });
		} else if (database == null || database.trim().length() == 0) {
			throw new WFRRuleException(
					ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED,
					this.ruleName,
					new ExceptionMessage[] { ExceptionMessage.LABEL_DATABASE });
		} else if (user == null || user.trim().length() == 0) {
			throw new WFRRuleException(
					ExceptionMessage.ERROR_RULE_DATA_DATABASE_CONNECTION_REQUIRED,
					this.ruleName,
					new ExceptionMessage[] { ExceptionMessage.LABEL_USER });
		}
	}

	/**
	 * The map is created on first write, so rules that never set an attribute carry none.
	 */
	protected void setAttribute(String attributeName, Object attributeValue) {
		if (this.attributes == null) {
			this.attributes = new HashMap();
		}
		this.attributes.put(attributeName, attributeValue);
	}

	/**
	 * Returns null both when the name is absent and when no attribute was ever set.
	 */
	protected Object getAttribute(String attributeName) {
		if (this.attributes == null) {
			return null;
		}
		return this.attributes.get(attributeName);
	}

	protected Object removeAttribute(String attributeName) {
		if (this.attributes == null) {
			return null;
		}
		return this.attributes.remove(attributeName);
	}

	/**
	 * Stores the value under name.toString() in the shared map and returns the previous value, or
	 * VARIANT_NULL if there was none.
	 */
	public static final Variant setGlobalSessionAttribute(Variant name,
			Variant value) {
		String nameKey = name.toString();
		Variant oldValue = getGlobalSessionAttribute(name);
		globalVars.put(nameKey, value);
		return oldValue == null ? Variant.VARIANT_NULL : oldValue;
	}

	public static final Variant getGlobalSessionAttribute(Variant name) {
		Variant attributeValue = globalVars.get(name.toString());
		return attributeValue == null ? Variant.VARIANT_NULL : attributeValue;
	}

	public static final Variant removeGlobalSessionAttribute(Variant name) {
		Variant lastValue = getGlobalSessionAttribute(name);
		globalVars.remove(name.toString());
		return lastValue == null ? Variant.VARIANT_NULL : lastValue;
	}

	/**
	 * With isGlobal true the value comes from the shared map; otherwise it comes from the client
	 * session and is wrapped through VariantPool. A missing value is returned as VARIANT_NULL,
	 * never null.
	 */
	protected final Variant ebfGetSessionAttribute(Variant name,
			Variant isGlobal) throws Exception {
		// A command-line system has no per-user session, so every lookup is forced to the global
		// map.
		if (this.manager.getSys() instanceof CommandLineSystem) {
			isGlobal = Variant.VARIANT_TRUE;
		}
		Variant value = null;

		if (isGlobal.getBoolean().booleanValue()) {
			value = globalVars.get(name.toString());
		} else {
			value = VariantPool.get(this.client.getAttribute(name.toString()));
		}
		return value == null ? Variant.VARIANT_NULL : value;
	}

	protected final Variant ebfSetSessionAttribute(Variant name, Variant value,
			Variant isGlobal) throws Exception {
		if (this.manager.getSys() instanceof CommandLineSystem) {
			isGlobal = Variant.VARIANT_TRUE;
		}
		String nameKey = name.toString();
		// The previous value is read before writing so it can be returned to the caller.
		Variant oldValue = ebfGetSessionAttribute(name, isGlobal);

		if (isGlobal.getBoolean().booleanValue()) {
			globalVars.put(nameKey, value);
		} else {
			// The session keeps the raw object rather than the Variant, which is why
			// ebfGetSessionAttribute wraps it back.
			this.client.setAttribute(nameKey, value.getObject());
		}
		return oldValue == null ? Variant.VARIANT_NULL : oldValue;
	}

	protected final Variant ebfRemoveSessionAttribute(Variant name,
			Variant isGlobal) throws Exception {
		if (this.manager.getSys() instanceof CommandLineSystem) {
			isGlobal = Variant.VARIANT_TRUE;
		}
		Variant oldValue = ebfGetSessionAttribute(name, isGlobal);

		if (isGlobal.getBoolean().booleanValue()) {
			globalVars.remove(name.toString());
		} else {
			this.client.removeAttribute(name.getString());
		}
		return oldValue == null ? Variant.VARIANT_NULL : oldValue;
	}

	public List<WFRRule> getChildren() {
		return this.children;
	}

	public String[] getVariableNames() {
		return this.variableNames;
	}

	public String[] getInputNames() {
		return this.inputNames;
	}

	/**
	 * Local variables are searched before inputs, so a local whose name matches an input wins. A
	 * name found in neither throws ERROR_RULE_VARIABLE_NOT_FOUND.
	 */
	public void setVariableValue(String name, Variant value)
			throws WFRRuleException {
		int varPos = -1;
		boolean local = false;
		boolean parameter = false;

		if (this.variableNames != null) {
			for (int i = 0; i < this.variableNames.length; i++) {
				if (this.variableNames[i].equals(name)) {
					local = true;
					varPos = i;
					break;
				}
			}
		}
		if ((!local) && (this.inputNames != null)) {
			for (int i = 0; i < this.inputNames.length; i++) {
				if (this.inputNames[i].equals(name)) {
					parameter = true;
					varPos = i;
					break;
				}
			}
		}

		if (local) {
			this.currentVariables[varPos] = value;
		} else {
			if (parameter) {
				this.currentInputs[varPos] = value;
			} else {
				throw new WFRRuleException(
						ExceptionMessage.ERROR_RULE_VARIABLE_NOT_FOUND, name,
						new Object[] { this.ruleName });
			}
		}
	}

	/**
	 * Lookup order matches setVariableValue. An input name is accepted only if currentInputs is
	 * long enough, since a caller may pass fewer inputs than the rule declares; an unknown name
	 * stops this rule and its descendants before the exception is thrown.
	 */
	public Variant getVariableValueByName(String name) throws WFRRuleException {
		int varPos = -1;
		boolean local = false;
		boolean parameter = false;

		if (this.variableNames != null) {
			for (int i = 0; i < this.variableNames.length; i++) {
				if (this.variableNames[i].equals(name)) {
					local = true;
					varPos = i;
					break;
				}
			}
		}
		if ((!local) && (this.inputNames != null)) {
			for (int i = 0; i < this.inputNames.length; i++) {
				if (this.inputNames[i].equals(name)) {
					parameter = true;
					varPos = i;
					break;
				}
			}
		}

		Variant value = null;
		if (local) {
			value = this.currentVariables[varPos];
		} else if ((parameter) && (this.currentInputs.length > varPos)) {
			value = this.currentInputs[varPos];
		} else {
			stop();
			throw new WFRRuleException(
					ExceptionMessage.ERROR_RULE_VARIABLE_NOT_FOUND, name,
					new Object[] { this.ruleName });
		}
		return value;
	}

	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}

	public HttpServletResponse getResponse() {
		return this.response;
	}

	public WFRRuleClient getClient() {
		return this.client;
	}

	public void setResources(Resources resources) {
		this.resources = resources;
	}

	public Resources getResources() {
		return this.resources;
	}

	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}

	public HttpServletRequest getRequest() {
		return this.request;
	}

	/**
	 * Uses the calling form's translations when form data is present, otherwise only the
	 * application resources.
	 */
	protected String translate(String key, Object... values) {
		if (this.fields == null) {
			return Functions.translate(key, (String) null,
					getSystem().getApplicationResources(), values);
		}

		return Functions.translate(key, this.fields.getForm(),
				getSystem().getApplicationResources(), values);
	}

	/**
	 * Registers this rule with the manager and climbs the parent chain so that child is added to
	 * the children list of every ancestor; the child != this test keeps a rule out of its own
	 * list.
	 */
	private void notifyStart(WFRRule child) {
		this.manager.addRunningRule(this);

		if (this.parent != null) {
			this.parent.notifyStart(child);
		}
		if (child != this)
			this.children.add(child);
	}

	/**
	 * Mirrors notifyStart(): removes child from every ancestor, and unregisters this rule from the
	 * manager only once it is stopped and has no running descendants. Listeners are told once and
	 * then dropped, so a second call notifies nobody.
	 */
	private void notifyEnd(WFRRule child) {
		if (child != this) {
			this.children.remove(child);
		}
		if (this.parent != null) {
			this.parent.notifyEnd(child);
		}
		if ((this.status == 1) && (this.children.size() == 0)) {
			this.manager.removeRunningRule(this);
		}
		if (this.notifyEndListeners != null) {
			Iterator itr = this.notifyEndListeners.iterator();
			while (itr.hasNext()) {
				((WFRRule) itr.next()).notifyEndListener(this);
			}
			this.notifyEndListeners.clear();
			this.notifyEndListeners = null;
		}
	}

	/**
	 * By default a parent told of a child's end clears its step-over flag, which ends any
	 * resume-current state it spread down.
	 */
	protected void notifyEndListener(WFRRule endedRule) {
		removeResumeNextChild();
	}

	/**
	 * The interrupted guard stops a rule from being visited twice while the stop spreads down the
	 * children lists.
	 */
	public void stop() {
		if (this.interrupted) {
			return;
		}
		this.interrupted = true;

		Iterator itr = this.children.iterator();
		while (itr.hasNext()) {
			((WFRRule) itr.next()).stop();
		}
	}

	/**
	 * Step over: the next subrule called runs without stopping at breakpoints, and callRule() or
	 * notifyEndListener() clears the flag once that subrule returns.
	 */
	public final void resumeNextChild() {
		this.resumedNextChild = true;
		this.paused = false;
		this.status = RUNNING;
	}

	/**
	 * Step into: clears the step-over flag so called subrules stop at their breakpoints.
	 */
	public final void resumeInto() {
		this.paused = false;
		this.resumedNextChild = false;
		this.status = RUNNING;
	}

	public final void resumeNext() {
		this.paused = false;
		this.status = RUNNING;
	}

	/**
	 * Makes debug() and breakPoint() skip breakpoints in this rule, and callRule() passes the flag
	 * on to subrules.
	 */
	public final void resumeCurrent() {
		this.resumedCurrent = true;
		this.paused = false;
		this.status = RUNNING;
	}

	/**
	 * Clears the flag here and in every descendant; descendants are visited only while this rule
	 * still had it set.
	 */
	private void cleanResumeCurrent() {
		if (this.resumedCurrent == true) {
			this.resumedCurrent = false;
			Iterator itr = this.children.iterator();
			while (itr.hasNext()) {
				((WFRRule) itr.next()).cleanResumeCurrent();
			}
		}
	}

	protected void removeResumeNextChild() {
		if (this.resumedNextChild) {
			this.resumedNextChild = false;
			cleanResumeCurrent();
		}
	}

	/**
	 * Spreads the flag up to the root and down to all descendants. The early return ends the
	 * recursion when parent and child call each other.
	 */
	public final void resumeAll() {
		if (this.resumedAll == true) {
			return;
		}
		if (this.parent != null) {
			this.parent.resumeAll();
		}
		this.resumedAll = true;

		Iterator itr = this.children.iterator();
		while (itr.hasNext()) {
			((WFRRule) itr.next()).resumeAll();
		}
		this.paused = false;
		this.status = RUNNING;
	}

	/**
	 * Links this rule under parent, asks to be told when parent ends, and copies parent's resume
	 * flags; a parent stepping over makes this rule resume-current.
	 */
	public final void addParentRunningRule(WFRRule parent) throws Exception {
		setParent(parent);
		addNotifyEndListener(parent);
		if (parent.resumedAll == true) {
			resumeAll();
		}
		if (parent.resumedCurrent == true) {
			resumeCurrent();
		}
		if (parent.resumedNextChild == true) {
			resumeCurrent();
		}
	}

	/**
	 * Called in the breakpoint wait loop, so stop() can end a paused rule.
	 */
	protected final void checkInterrupt() throws Exception {
		if (this.interrupted) {
			throw new WFRException(
					ExceptionMessage.ERROR_ADMINISTRATOR_STOPPED_RULE_EXECUTION,
					this.ruleName);
		}
	}

	protected synchronized void addNotifyEndListener(WFRRule listener) {
		if (this.notifyEndListeners == null) {
			this.notifyEndListeners = new ArrayList(1);
		}
		this.notifyEndListeners.add(listener);
	}

	/**
	 * Follows parent links until a rule has no parent; a rule without a parent is its own root.
	 */
	public WFRRule getRoot() {
		WFRRule rule = this;
		WFRRule root = rule;

		while ((rule = root.getParent()) != null) {
			root = rule;
		}
		return root;
	}

	public Date getStartTime() {
		return this.startTime;
	}

	public Date getEndTime() {
		return this.endTime;
	}

	public final boolean isRunning() {
		return this.running;
	}

	/**
	 * Maps each of the three status ids to a text, and any other value to a fallback text.
	 */
	public final String getStatus() {
		switch (this.status) {
		case 0:
			return a.a("");
		case 1:
			return a.a("");
		case 2:
			return a.a("");
		}

		return a.a("");
	}

	public final String getStatusCode() {
		switch (this.status) {
		case 0:
			return a.a("");
		case 1:
			return a.a("");
		case 2:
			return a.a("");
		}

		return a.a("");
	}

	public final int getStatusId() {
		return this.status;
	}

	public WFRRule getParent() {
		return this.parent;
	}

	public void setParent(WFRRule parent) {
		this.parent = parent;
	}

	public String getRuleName() {
		return this.ruleName;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getBreakPointName() {
		return this.breakPointName;
	}

	public String getLastAnalyzedBreakPointName() {
		return this.lastAnalyzedBreakPointName == null ? "" : this.lastAnalyzedBreakPointName;
	}

	public void setDevelopmentMode(boolean developmentMode) {
		this.developmentMode = developmentMode;
	}

	public boolean isDevelopmentMode() {
		return this.developmentMode;
	}

	public final boolean isPaused() {
		return this.paused;
	}

	public WFRSystem getSystem() {
		return this.client.getSystem();
	}

	public WFRData getData() {
		return this.client.getData();
	}

	public final Variant[] getCurrentVariables() {
		return this.currentVariables == null ? BLANK_VARIANTS
				: this.currentVariables;
	}

	public final Variant[] getCurrentInputs() {
		return this.currentInputs == null ? BLANK_VARIANTS : this.currentInputs;
	}

	public void setCurrentVariables(Variant[] currentVariables) {
		this.currentVariables = (currentVariables == null ? BLANK_VARIANTS
				: currentVariables);
	}

	/**
	 * Absolute value of hashCode(); debug() keys breakpoints by the root's value so every rule in
	 * one call tree shares them.
	 */
	public int getRID() {
		return Math.abs(hashCode());
	}

	/**
	 * Returns 0 until markCurrentDebugStepTime() has run.
	 */
	public long getCurrentStepTime() {
		return this.currentDebugStepTime == null ? 0 : this.currentDebugStepTime
				.longValue();
	}

	/**
	 * Binds the rule to its manager, connection, client and form data. Auditing is read from
	 * configuration here, and flowAuditTime exists only when it is on, which end() relies on.
	 */
	public void create(WFRRuleManager manager, DBConnection connection,
			WFRRuleClient client, WFRFormData fields) {
		this.connection = connection;
		this.client = client;
		this.fields = fields;
		this.manager = manager;
		this.resources = manager.getSys().getResources();
		this.audit = Functions.stringToBoolean(WFRConfig.config().get(
				a.a(""), a.a("")));
		if (this.audit) {
			this.flowAuditTime = new FlowAuditTime(this);
		}
	}

	public WFRRule(WFRRuleManager manager, DBConnection connection,
			WFRRuleClient client, WFRFormData fields) {
		create(manager, connection, client, fields);
	}

	/**
	 * Copies this prototype with clone() and binds the copy to the new caller through create().
	 */
	public WFRRule getNewInstance(WFRRuleManager manager,
			DBConnection connection, WFRRuleClient client, WFRFormData fields)
			throws CloneNotSupportedException {
		WFRRule rule = (WFRRule) clone();
		rule.create(manager, connection, client, fields);
		return rule;
	}

	public void setInputs(Variant... inputs) {
		this.inputs = inputs;
	}

	/**
	 * Runs in the foreground, waiting for the result under the timeout.
	 */
	public Variant execute(Variant... inputs) throws Exception {
		return execute(false, inputs);
	}

	/**
	 * Returns value unchanged so it can drive a loop. A rule attribute counts calls: the first
	 * true call opens the bar at count 0, and each true call advances it to count/total*100, so
	 * total 4 gives 0, 25, 50 and 75. A total of zero or less gives 0. A false value closes the
	 * bar and removes the counter if one exists.
	 */
	protected final Variant ebfWithProgressBar(Variant value,
			Variant message, Variant total) throws Exception {
		if (value.getBoolean().booleanValue()) {
			Integer progressValue = null;
			if (getAttribute(a.a("")) == null) {
				this.client.showProgressBar(message.toString());
				setAttribute(a.a(""), Integer.valueOf(0));
			}
			progressValue = (Integer) getAttribute(a.a(""));
			this.client.setTextProgressBar(message.toString());
			this.client.incProgressBar(total.getDouble().doubleValue() > 0.0D ? progressValue
					.intValue() / total.getDouble().doubleValue() * 100 : 0.0D);
			setAttribute(a.a(""),
					Integer.valueOf(progressValue.intValue() + 1));
		} else if (getAttribute(a.a("")) != null) {
			removeAttribute(a.a(""));
			this.client.closeProgressBar();
		}
		return value;
	}

	protected final void setTimeout(long timeout) {
		this.maxExecutionTime = timeout;
	}

	/**
	 * Captures the caller thread's resources, request and response before handing work to another
	 * thread, where start() installs them again.
	 */
	protected final Variant execute(boolean inBackground, Variant... inputs)
			throws Exception {
		Variant result = Variant.VARIANT_NULL;
		this.resources = Resources.getThreadResources();
		this.request = HTMLInterface.CURRENT_REQUEST.get();
		this.response = (HTMLInterface.CURRENT_RESPONSE
				.get());

		setInputs(inputs);
		if (!inBackground) {
			// A fresh single-thread executor per call; it is shut down in finally whatever the
			// outcome.
			ExecutorService executor = Executors.newFixedThreadPool(1);
			FutureTask<Variant> task = new FutureTask(this);
			executor.execute(task);
			try {
				try {
					// Example: defaultTimeout 60 and maxExecutionTime 300 waits 60 seconds, then
					// 240 more.
					result = task.get(
							defaultTimeout > 0L ? defaultTimeout : 60L,
							TimeUnit.SECONDS);
				} catch (TimeoutException e) {
					// a rule with a longer timeout gets the remaining time
					if (this.maxExecutionTime > defaultTimeout) {
						result = task.get(this.maxExecutionTime
								- defaultTimeout, TimeUnit.SECONDS);
					} else {
						throw e;
					}
				}
			} catch (TimeoutException e) {
				// Cancelling with true interrupts the worker thread, and the error reports
				// maxExecutionTime.
				task.cancel(true);
				throw new WFRException(
						ExceptionMessage.ERROR_EXCEEDED_TIME_STOPPED_RULE_EXECUTION,
						this.ruleName, Long.valueOf(this.maxExecutionTime));
			} catch (ExecutionException e) {
				// Rethrows the rule's own exception rather than the ExecutionException wrapper, so
				// callers see the same exception as a direct run.
				Throwable t = e.getCause();
				if ((t instanceof Exception))
					throw ((Exception) t);
				throw e;
			} finally {
				executor.shutdown();
			}
		} else {
			// Background runs return VARIANT_NULL at once; any failure is only logged by
			// WFRRuleThread.
			new WFRRuleThread().start();
		}

		return result;
	}

	public final Variant start() throws Exception {
		return start((Variant[]) null);
	}

	/**
	 * Sets the thread-local resources, request and response for this thread, because call() may
	 * run on an executor thread that has none. Whatever run() does, end() always runs.
	 */
	public final Variant start(Variant... inputs) throws Exception {
		Variant result = Variant.VARIANT_NULL;

		Resources.setThreadResources(this.resources);
		HTMLInterface.CURRENT_REQUEST.set(this.request);
		HTMLInterface.CURRENT_RESPONSE.set(this.response);

		stackLevel++;
		logger.info("", getSystem().getCode(),
				a.a("") + stackLevel + a.a("") + getRuleName(),
				a.a("") + new Date());
		try {
			this.interrupted = false;
			this.running = true;
			this.status = RUNNING;
			// Only a root rule starts the step profile; subrules use the root's start time.
			if (this.parent == null)
				startDebugStepProfile();
			this.openedResultSetList = new ArrayList();
			this.startTime = new Date();

			notifyStart(this);

			result = run(inputs);
		} finally {
			end();
		}
		return result;
	}

	protected final Variant callRule(WFRRule current, String ruleName, boolean execution) throws Exception {
		return callRule(current, ruleName, execution, (Variant[]) null);
	}

	protected final Variant callRule(WFRRule current, String ruleName, boolean execution, List<Variant> inputs) throws Exception {
		Variant[] arguments = new Variant[inputs.size()];
		return callRule(current, ruleName, execution, inputs.toArray(arguments));
	}

	/**
	 * When execution is false and current already has the requested name, the rule recurses by
	 * calling run() on this same instance, with no new start/end. Otherwise the subrule comes from
	 * the called cache or from the manager; it is cached only when execution is false.
	 */
	protected final Variant callRule(WFRRule current, String ruleName, boolean execution, Variant... inputs) throws Exception {
		// The execution argument also becomes this rule's developmentMode, which enables
		// breakpoints.
		setDevelopmentMode(execution);
		if ((current != null) && (current.getRuleName().equals(ruleName)) && !execution) {
			return run(inputs);
		}
		WFRRule rule = this.called.get(ruleName);
		if (rule == null) {
			rule = this.manager.getRuleClass(ruleName, this.client, this.connection, this.fields, execution);
			if (!execution) {
				this.called.put(ruleName, rule);
			}
		}
		rule.setParent(current);
		rule.setRequest(this.request);
		rule.setResponse(this.response);
		rule.setResources(this.resources);
		// Each call starts with zero subflow time, so audit totals from an earlier call of a
		// cached instance do not carry over.
		rule.setSubflowsTime(0L);

		if (this.resumedAll) {
			rule.resumeAll();
		}
		if (this.resumedCurrent) {
			rule.resumeCurrent();
		}
		// Step-over on the caller makes the child resume-current, so it runs through without
		// stopping.
		if (this.resumedNextChild) {
			rule.resumeCurrent();
		}

		Variant result = rule.start(inputs);
		// Once the stepped-over child returns, the step-over flag and the resume-current it spread
		// are cleared.
		removeResumeNextChild();
		return result;
	}

	public abstract Variant run(Variant... inputs) throws Exception;

	/**
	 * Requires start() to have created openedResultSetList. The root closes every database object
	 * still open, while a subrule hands its objects to the parent, so result sets returned to a
	 * caller stay usable until the root ends.
	 */
	protected final void end() {
		this.status = STOPPED;
		this.running = false;
		this.endTime = new Date();
		if (this.parent == null) {
			Iterator itr = this.openedResultSetList.iterator();
			while (itr.hasNext()) {
				Object dbObject = itr.next();
				DBConnection.closeObject(dbObject);
			}
		} else {
			Iterator itr = this.openedResultSetList.iterator();
			while (itr.hasNext()) {
				Object dbObject = itr.next();
				this.parent.openedResultSetList.add(dbObject);
			}
		}
		if (this.audit) {
			this.flowAuditTime.process();
			// Elapsed milliseconds of this run, added to the parent's subflow total.
			long subflowTime = getEndTime().getTime() - getStartTime().getTime();
			if (getParent() != null) {
				getParent().incSubflowsTime(subflowTime);
			}
		}
		this.openedResultSetList.clear();
		notifyEnd(this);
		logger.info("", getSystem().getCode(), a.a("") + stackLevel + a.a("")
				+ getRuleName(), a.a("") + this.endTime);
		stackLevel--;

		// Only the root clears the session's step flag, so a step still in progress survives
		// subrule ends.
		if (this.parent == null) {
			getDebugManager().removeStepFlag();
		}
		// Unlinking parent and clearing children, listeners and called lets a cached or cloned
		// instance start clean next time, and dropping request and response frees them.
		this.parent = null;
		if (this.children != null) {
			this.children.clear();
		}
		if (this.notifyEndListeners != null) {
			this.notifyEndListeners.clear();
		}
		if (this.called != null) {
			this.called.clear();
		}
		this.request = null;
		this.response = null;
	}

	public void incSubflowsTime(long time) {
		this.subflowsTime += time;
	}

	public long getSubflowsTime() {
		return this.subflowsTime;
	}

	public void setSubflowsTime(long subflowsTime) {
		this.subflowsTime = subflowsTime;
	}

	protected boolean hasData(ResultSet rset) throws Exception {
		return DBConnection.resultSetHasData(rset);
	}

	/**
	 * Removes the object from this rule and from every ancestor, since end() may already have
	 * moved it into a parent's list.
	 */
	protected void closeDBObject(Object dbObject) {
		DBConnection.closeObject(dbObject);
		this.openedResultSetList.remove(dbObject);
		if (this.parent != null) {
			this.parent.closeDBObject(dbObject);
		}
	}

	/**
	 * Returns null when either the form GUID or the component name is not found.
	 */
	protected final WFRComponent findComponent(String formGuid, String componentName) {
		WFRForm form = this.client.getSystem().getFormByGuid(formGuid);

		if (form != null) {
			WFRComponent component = form.getComponentByName(componentName);

			if (component != null) {
				return component;
			}

		}

		return null;
	}

	/**
	 * Always records on the root, so all rules in one tree measure step time from one start.
	 */
	private void startDebugStepProfile() {
		if (this.parent != null) {
			this.parent.startDebugStepProfile();
		} else {
			this.debugStepProfileTime = Long.valueOf(System.nanoTime());
			this.currentDebugStepTime = Long.valueOf(0L);
		}
	}

	private long getDebugStepProfileTime() {
		return this.parent != null ? this.parent.getDebugStepProfileTime()
				: this.debugStepProfileTime == null ? 0L
						: this.debugStepProfileTime.longValue();
	}

	/**
	 * Stores nanoseconds elapsed since the root's profile start.
	 */
	private void markCurrentDebugStepTime() {
		this.currentDebugStepTime = Long.valueOf(System.nanoTime()
				- getDebugStepProfileTime());
	}

	/**
	 * Created on first use for this client's session and then reused.
	 */
	protected final DebugManager getDebugManager() {
		if (this.debugManager == null) {
			this.debugManager = DebugManager.getDebugManager(this.client
					.getSessionID(), this.client.getSystem());
		}
		return this.debugManager;
	}

	protected final ProfileManager getProfileManager() {
		if (this.profileManager == null) {
			this.profileManager = ProfileManager.getProfileManager(this.client
					.getSystem(), this.client.getSessionID());
		}
		return this.profileManager;
	}

	public void setProfileFlow(ProfileManager.ProfileFlow profileFlow) {
		this.profileFlow = profileFlow;
	}

	public ProfileManager.ProfileFlow getProfileFlow() {
		return this.profileFlow;
	}

	/**
	 * Callable entry used both by the FutureTask in execute() and by WFRRuleThread.
	 */
	public Variant call() throws Exception {
		return VariantPool.get(start(this.inputs));
	}

	/**
	 * Active only in development mode and when no resume flag skips breakpoints; it records the
	 * name checked, then pauses if the debug manager holds a breakpoint for the root's RID, this
	 * rule and this message.
	 */
	public Variant debug(Variant message, Variant object) throws Exception {
		if (this.developmentMode) {
			if ((!this.resumedAll) && (!this.resumedCurrent)) {
				this.lastAnalyzedBreakPointName = message.getString();
				WFRRule rule = getRoot();
				if (getDebugManager().existsBreakPoint(rule.getRID(),
						this.ruleName, message.toString())) {
					breakPoint(Variant.VARIANT_NULL, message);
				}
			}
		}
		return Variant.VARIANT_NULL;
	}

	/**
	 * Blocks in a loop that sleeps one second while paused, until a resume method clears paused or
	 * stop() makes checkInterrupt() throw. Sleep interruptions are ignored, and the step profile
	 * restarts when the wait ends.
	 */
	protected final Variant breakPoint(Variant parameter, Variant nameToBreak)
			throws Exception {
		if (this.developmentMode) {
			if ((!this.resumedAll) && (!this.resumedCurrent)) {
				this.status = PAUSED;
				this.breakPointName = "";
				if (nameToBreak != null) {
					this.breakPointName = nameToBreak.toString();
				}
				markCurrentDebugStepTime();
				this.paused = true;
				WFRRule rule = this;

				while (rule.isPaused()) {
					try {
						Thread.sleep(1000L);
					} catch (Exception e) {
					}
					checkInterrupt();
				}

				startDebugStepProfile();
			}
		}
		return parameter;
	}

	/**
	 * Returns VARIANT_NULL unless the variant holds a WebrunSocket.
	 */
	protected final Variant ebfTCPIPDataReadChar(Variant socket)
			throws Exception {
		Object socketObject = socket.getObject();
		if ((socketObject != null) && ((socketObject instanceof WebrunSocket))) {
			return VariantPool.get(((WebrunSocket) socketObject).readChar());
		}
		return Variant.VARIANT_NULL;
	}

	protected final Variant ebfTCPIPDataReadLine(Variant socket)
			throws Exception {
		Object socketObject = socket.getObject();
		if ((socketObject != null) && ((socketObject instanceof WebrunSocket))) {
			return VariantPool.get(((WebrunSocket) socketObject).readLine());
		}
		return Variant.VARIANT_NULL;
	}

	/**
	 * A blank host is passed on as null. A blank port returns VARIANT_NULL without connecting, and
	 * a non-numeric port throws NumberFormatException.
	 */
	protected final Variant ebfTCPIPConnection(Variant strHost, Variant strPort)
			throws Exception {
		Variant socket = Variant.VARIANT_NULL;
		String host = strHost.getTrimString();
		String port = strPort.getTrimString();

		if (host.length() == 0) {
			host = null;
		}
		if (port.trim().length() > 0) {
			socket = VariantPool.get(new WebrunSocket(host, Integer.parseInt(port)));
		}
		return socket;
	}

	protected final Variant ebfTCPIPgetIPConnection() throws Exception {
		String ip = InetAddress.getLocalHost().getHostAddress();
		return VariantPool.get(ip);
	}

	protected final Variant ebfTCPIPDataSentString(Variant socket,
			Variant theString) throws Exception {
		Object socketObject = socket.getObject();
		Object stringObject = theString.getObject();
		if ((socketObject != null) && ((socketObject instanceof WebrunSocket))
				&& (stringObject != null)) {
			((WebrunSocket) socketObject).write(stringObject.toString());
		}
		return Variant.VARIANT_NULL;
	}

	/**
	 * Builds a JavaScript call from functionName and each parameter's toJS() form and runs it on
	 * the client. deleteCharAt drops only the separator appended after the last parameter, so that
	 * separator must stay one character long.
	 */
	protected final Variant callClientFunction(String functionName,
			Variant... parameters) throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append(a.a("") + functionName + a.a(""));
		if ((parameters != null) && (parameters.length > 0)) {
			for (Variant parameter : parameters) {
				sb.append(parameter.toJS()).append(a.a(""));
			}
			sb.deleteCharAt(sb.length() - 1);
		}
		sb.append(a.a(""));
		this.client.executeJavascript(sb.toString());
		return Variant.VARIANT_NULL;
	}

	/**
	 * Passes the text through Functions.xorDecrypt and Base64-encodes the result.
	 */
	protected final Variant ebfSQLEncrypt(Variant encrypt) throws Exception {
		return VariantPool.get(Base64Encoder.encode(Functions
				.xorDecrypt(encrypt.toString())));
	}

	/**
	 * Text of three characters or fewer gives an empty string; otherwise the first three
	 * characters are dropped, the rest is Base64-decoded and passed through Functions.xorDecrypt.
	 */
	protected final Variant ebfSQLDecrypt(Variant decrypt) throws Exception {
		return decrypt.toString().length() <= 3 ? VariantPool.get("")
				: VariantPool.get(Functions.xorDecrypt(Base64Decoder
						.decode(decrypt.toString().substring(3))));
	}

	/**
	 * Reads the column only when the result set has data, converting an Oracle TIMESTAMP to a
	 * date. The result set is always closed and detached from rs, even when reading fails.
	 */
	protected final Variant ebfSQLFieldCloseRS(Variant rs,
			Variant columnLabel) throws Exception {
		Variant result = Variant.VARIANT_NULL;
		ResultSet resultSet = null;
		try {
			resultSet = rs.getResultSet();
			if (hasData(resultSet)) {
				Object obj = resultSet.getObject(columnLabel.getString());
				if ((obj instanceof TIMESTAMP))
					result = VariantPool
							.get(((TIMESTAMP) obj).dateValue());
				else {
					result = VariantPool.get(obj);
				}
			}
		} finally {
			closeDBObject(resultSet);
			rs.setResultSet(null);
		}
		return result;
	}

	/**
	 * Returns hasData() for the result set, then always closes it and detaches it from rs.
	 */
	protected final Variant ebfSQLEOFCloseRS(Variant rs) throws Exception {
		ResultSet resultSet = null;
		try {
			resultSet = rs.getResultSet();
			return VariantPool.get(Boolean.valueOf(hasData(resultSet)));
		} finally {
			closeDBObject(resultSet);
			rs.setResultSet(null);
		}
	}

	/**
	 * Each later input contributes only its day-of-month field as a count of days: a base on the
	 * 10th plus a date falling on the 5th of any month gives the 15th.
	 */
	protected final Variant ebfDateSumDay(Variant... inputs) throws Exception {
		Date date = inputs[0].getDate();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		Calendar tempCal = Calendar.getInstance();
		for (int i = 1; i < inputs.length; i++) {
			tempCal.setTime(inputs[i].getDate());
			calendar.add(Calendar.DAY_OF_MONTH, tempCal.get(Calendar.DAY_OF_MONTH));
		}
		return new Variant(calendar.getTime());
	}

	protected final Variant ebfDateSubtractDay(Variant... inputs)
			throws Exception {
		Date date = inputs[0].getDate();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		Calendar tempCal = Calendar.getInstance();
		for (int i = 1; i < inputs.length; i++) {
			tempCal.setTime(inputs[i].getDate());
			calendar.add(Calendar.DAY_OF_MONTH, -tempCal.get(Calendar.DAY_OF_MONTH));
		}
		return new Variant(calendar.getTime());
	}

	/**
	 * Subtracts each later date's Calendar.MONTH field, which is zero-based, so a later date in
	 * March subtracts 2 months.
	 */
	protected final Variant ebfDateSubtractMonth(Variant... inputs)
			throws Exception {
		Date date = inputs[0].getDate();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		Calendar tempCal = Calendar.getInstance();
		for (int i = 1; i < inputs.length; i++) {
			tempCal.setTime(inputs[i].getDate());
			calendar.add(Calendar.MONTH, -tempCal.get(Calendar.MONTH));
		}
		return new Variant(calendar.getTime());
	}

	/**
	 * Subtracts each later date's whole year number from the base date's year.
	 */
	protected final Variant ebfDateSubtractYear(Variant... inputs)
			throws Exception {
		Date date = inputs[0].getDate();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		Calendar tempCal = Calendar.getInstance();
		for (int i = 1; i < inputs.length; i++) {
			tempCal.setTime(inputs[i].getDate());
			calendar.add(Calendar.YEAR, -tempCal.get(Calendar.YEAR));
		}
		return new Variant(calendar.getTime());
	}

	protected final Variant ebfDataExportToDBF(Variant rs, Variant fileName)
			throws Exception {
		Functions.exportResultSetToDBF(rs.getResultSet(), fileName.getString());
		return Variant.VARIANT_NULL;
	}

	protected final Variant ebfHttpConnection(Variant strEnderecoObjeto,
			Variant strPath, Variant shPorta, Variant strParametros,
			Variant strRedirectUTL) throws Exception {
		return new Variant(Functions.getURL(strEnderecoObjeto.toString(),
				strPath.toString(), shPorta.getLong().longValue(),
				strParametros.toString(), strRedirectUTL.toString()));
	}

	protected final Variant doNothing(Variant xxx) {
		return xxx;
	}

	protected final Variant oprIF(Variant bool, Variant trueValue,
			Variant falseValue) throws Exception {
		return bool.getBoolean().booleanValue() ? trueValue : falseValue;
	}

	/**
	 * An empty argument list gives 0, and long overflow wraps silently.
	 */
	protected final Variant oprAddLong(Variant... number) throws Exception {
		Long value = Long.valueOf(0L);
		for (Variant num : number) {
			value = Long.valueOf(value.longValue() + num.getLong().longValue());
		}
		return new Variant(value);
	}

	/**
	 * Needs at least one argument; the first is the minuend and each later one is subtracted.
	 */
	protected final Variant oprSubtractLong(Variant... number) throws Exception {
		Long value = number[0].getLong();
		for (int i = 1; i < number.length; i++) {
			Variant num = number[i];
			value = Long.valueOf(value.longValue() - num.getLong().longValue());
		}
		return new Variant(value);
	}

	/**
	 * An empty argument list gives 1.
	 */
	protected final Variant oprMultiplyLong(Variant... number) throws Exception {
		Long value = Long.valueOf(1L);
		for (Variant num : number) {
			value = Long.valueOf(value.longValue() * num.getLong().longValue());
		}
		return new Variant(value);
	}

	protected final Variant oprAddDouble(Variant... number) throws Exception {
		Double value = Double.valueOf(0.0D);
		for (Variant num : number) {
			value = Double.valueOf(value.doubleValue()
					+ num.getDouble().doubleValue());
		}
		return new Variant(value);
	}

	protected final Variant oprSubtractDouble(Variant... number)
			throws Exception {
		Double value = number[0].getDouble();
		for (int i = 1; i < number.length; i++) {
			Variant num = number[i];
			value = Double.valueOf(value.doubleValue()
					- num.getDouble().doubleValue());
		}
		return new Variant(value);
	}

	protected final Variant oprMultiplyDouble(Variant... number)
			throws Exception {
		// The BigDecimal path multiplies decimal forms of the doubles, so 0.1 times 0.2 gives 0.02
		// instead of 0.020000000000000004, and the product is then turned back into a double.
		if (getSystem().multiplyUsingHighPrecisionValue()) {
			BigDecimal value = BigDecimal.valueOf(1.0D);
			for (Variant num : number) {
				value = value.multiply(BigDecimal.valueOf(num.getDouble()
						.doubleValue()));
			}
			return new Variant(Double.valueOf(value.doubleValue()));
		}

		Double value = Double.valueOf(1.0D);
		for (Variant num : number) {
			value = Double.valueOf(value.doubleValue()
					* num.getDouble().doubleValue());
		}
		return new Variant(value);
	}

	/**
	 * Needs DOTNET_WRAPPER_CLASS to be set; it returns the first public method with that name, so
	 * overloads cannot be told apart, or null if there is none.
	 */
	public Method getDotNetMethod(String methodName) {
		for (Method method : DOTNET_WRAPPER_CLASS.getClass().getMethods()) {
			if (method.getName().equals(methodName)) {
				return method;
			}
		}
		return null;
	}

	/**
	 * field is a Calendar field constant; a null date gives VARIANT_NULL.
	 */
	protected Variant getFromDate(Variant date, int field) throws Exception {
		Variant result = Variant.VARIANT_NULL;
		Date value = date.getDate();
		if (value != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(value);
			long fieldValue = calendar.get(field);
			// months are zero-based in Calendar
			if (field == 2) {
				fieldValue += 1L;
			}
			result = new Variant(Long.valueOf(fieldValue));
		}
		return result;
	}

	/**
	 * Replaces only the first match and returns the input unchanged when there is none.
	 */
	protected String replaceFirst(String originData, String oldValue,
			String newValue) {
		StringBuilder data = new StringBuilder(originData);
		int startPos = data.indexOf(oldValue);
		int len = startPos + oldValue.length();
		if ((startPos >= 0) && (len <= data.length())) {
			data.replace(startPos, len, newValue);
		}
		return data.toString();
	}

	/**
	 * Searching resumes just after each inserted text, so a replacement that contains oldValue is
	 * not matched again: "aaa" with "a" to "ba" gives "bababa".
	 */
	protected String replaceAll(String originData, String oldValue,
			String newValue) {
		StringBuilder data = new StringBuilder(originData);
		int fromIndex = 0;
		int foundPos;

		while ((foundPos = data.indexOf(oldValue, fromIndex)) != -1) {
			int len = foundPos + oldValue.length();
			fromIndex = foundPos + newValue.length();
			if ((foundPos >= 0) && (len <= data.length())) {
				data.replace(foundPos, len, newValue);
			}
		}
		return data.toString();
	}

	/**
	 * Two regex passes: the first replaces each match with the value of the variable named by
	 * group 1 in rule, and quoteReplacement keeps any dollar signs and backslashes in that value
	 * literal. The second replaces every match of another pattern with a fixed replacement. An
	 * unknown variable name stops the rule and throws.
	 */
	protected final String parseJavaContent(WFRRule rule, String theValue)
			throws Exception {
		StringBuffer sb = new StringBuffer();
		Pattern p = Pattern
				.compile(a.a(""));
		Matcher m = p.matcher(theValue);
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(rule
					.getVariableValueByName(m.group(1)).toString()));
		}
		m.appendTail(sb);

		theValue = sb.toString();
		p = Pattern.compile(a.a(""));
		sb = new StringBuffer();
		m = p.matcher(theValue);
		while (m.find()) {
			m.appendReplacement(
					sb,
					a.a(""));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Background runner for execute(true, ...): it calls call() on its own thread and logs any
	 * exception instead of passing it on.
	 */
	private class WFRRuleThread extends Thread {
		WFRRuleThread() {
		}

		@Override
		public void run() {
			try {
				WFRRule.this.call();
			} catch (Exception e) {
				WFRRule.logger.error(e);
			}
		}
	}
}
