/*
 * Tracks rule debugging per user session for each system. A static registry, keyed by system code
 * and then by session ID, holds one DebugManager per session, plus one shared global manager
 * stored under GLOBAL_SESSION_ID. A session turns debugging on with setActive, which needs
 * development mode, and then sends its breakpoints as XML. Running rules call existsBreakPoint to
 * decide whether to pause, and defineNextDebugStep sets stepBreak and resumes the paused rule.
 * Call stacks, variables and the list of sessions are returned as formatted text built from
 * running rules, and all registry access goes through static methods synchronized on the class.
 */
package wfr.rules;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.xml.sax.InputSource;

import unnamed.a;

import wfr.com.WFRSystem;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;

public class DebugManager {
	public final static String GLOBAL_SESSION_ID = "00000000000000000000000000000000";	
	public static final int NOSTATUS = 0;
	public static final int STEPINTO = 1;
	public static final int RESUME = 2;
	public static final int RESUMEALL = 3;
	public static final int STOP = 4;
	public static final int STEPOVER = 5;
	public static final int STEPRETURN = 6;
	
	/**
	 * Outer key is the system code and inner key is the session ID. getMap creates the inner map
	 * on first use, and every reader or writer is a static synchronized method, so both levels are
	 * guarded by the class lock.
	 */
	private static final Map<String, Map<String, DebugManager>> debugManagers = new HashMap<String, Map<String, DebugManager>>(0);
	
	/**
	 * stepBreak holds the RID of the root rule that must pause at its next step, and -1 means no
	 * step is pending. currentStatus keeps the last step command sent by defineNextDebugStep.
	 */
	private int stepBreak = -1, currentStatus = NOSTATUS;
	private static final Logger logger = Logger.getLogger(DebugManager.class);
	private static final String MAKER_USER_AGENT = "";
	private boolean developmentMode = false;	
	/**
	 * global is set only by addDebugManager for GLOBAL_SESSION_ID, and it makes the host, user,
	 * date and user agent setters do nothing.
	 */
	private boolean active = false, global = false;
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(a.a(""));	
	private static final String IDENT = "  ";
	private String sessionID = "", username = "", userAgent = "", host = "";
	private Date date = new Date();	
	/**
	 * Keyed by flowID concatenated with expressionID, the same key existsBreakPoint looks up.
	 * defineBreakPoints replaces the whole map.
	 */
	private Map<String, BreakPointInfo> breakPoints = new HashMap<String, DebugManager.BreakPointInfo>(0);
	private WFRSystem system;
	
	private DebugManager(WFRSystem system) {
		this.system = system;
	}

	/**
	 * Ignored on the global manager, so it keeps the blank identity given in addDebugManager.
	 */
	public void setHost(String value) {
		if(!global)
			this.host = value;
	}

	/**
	 * Does nothing when inactive. currentStatus is stored before the rule lookup, so it changes
	 * even when the lookup fails and the exception below is thrown.
	 */
	public void defineNextDebugStep(int ruleID, int value) throws Exception {
		if(active) {
			currentStatus = value;
			WFRRule rule = getRule(ruleID);
			// getRule swallows lookup errors and returns null, so both an unknown ID and a failing
			// lookup end here.
			if(rule == null)
				throw new DubugRuleNotFoundException(a.a(""));
			WFRRule rootRule = rule.getRoot();

			// STEPINTO, STEPOVER and STEPRETURN point stepBreak at the root rule's RID, so the
			// next step check in that call tree returns true and pauses. RESUME, RESUMEALL and
			// STOP reset it to -1, so only real breakpoints pause execution.
			switch (value) {
			case NOSTATUS:
				break;
			case STEPINTO:
				this.stepBreak = rootRule.getRID();
				if(rule != null)
					rule.resumeInto();
				break;
			case RESUME:
				stepBreak = -1;
				if(rule != null)
					rule.resumeNext();
				break;
			case RESUMEALL:
				stepBreak = -1;
				if(rule != null)
					rule.resumeAll();
				break;
			case STOP:
				stepBreak = -1;
				if(rule != null)
					rule.stop();
				break;
			case STEPOVER:
				this.stepBreak = rootRule.getRID();
				if(rule != null)
					rule.resumeNextChild();
				break;
			case STEPRETURN:
				for(;;)
					if(true) {
						this.stepBreak = rootRule.getRID();
						if(rule != null)
							rule.resumeCurrent();
						break;
					}
				break;
			default:
				break;
			}
		}
	}

	public String getUserAgent() {
		return userAgent;
	}

	/**
	 * Only runs when active. Breakpoints missing from the new XML are dropped, and an empty list
	 * clears them all.
	 */
	public void defineBreakPoints(String inputData) {
		if(active) {
			List<Element> breakPointsList = getDocument(inputData).getRootElement().getChildren(a.a(""));
			Map<String, BreakPointInfo> breakPoints = new HashMap<String, DebugManager.BreakPointInfo>(breakPointsList.size());
			for (Element breakPoint : breakPointsList) {
				BreakPointInfo breakPointInfo = new BreakPointInfo();
				breakPointInfo.flowID = breakPoint.getAttributeValue(a.a(""));
				breakPointInfo.expressionID = breakPoint.getAttributeValue(a.a(""));
				// Two entries with the same flow and expression IDs share one key, so the last one
				// wins.
				breakPoints.put(breakPointInfo.flowID + breakPointInfo.expressionID, breakPointInfo);
			}
			this.breakPoints = breakPoints;
		}		
	}

	/**
	 * Appends one rule at the indent given by workspace. When ruleRef is true, only the header
	 * line is written, which is the form getDebugState uses. When it is false, inputs, variables
	 * and child rules are also written, and children recurse with two more IDENTs: with workspace
	 * "  ", the sections open at four spaces and each child header starts at six.
	 */
	private void addRuleToCallStack(WFRRule rule, StringBuilder result, String workspace, boolean ruleRef) throws Exception {
		result.append(workspace).append(Functions.formatMessage(a.a("")+(ruleRef?a.a(""):"")+a.a(""), 
				Functions.stringToXMLString(rule.getRuleName()),
				String.valueOf(rule.getRID()),
				Functions.stringToXMLString(rule.getLastAnalyzedBreakPointName()),
				rule.getStatusCode(),
				rule instanceof WFRJSRule ? a.a("") : a.a(""), String.valueOf(rule.getCurrentStepTime())));
		if(!ruleRef) {			
			String nextIdent = workspace + IDENT;
			result.append(nextIdent).append(a.a(""));
			String[] inputNames = rule.getInputNames();
			for (int i = 0; i < inputNames.length; i++) {
				String inputName = inputNames[i];
				Variant inputValue = rule.getVariableValueByName(inputName);
				Variant.VariantReducedInfo reducedInfo = inputValue.getReducedString();
				result.append(nextIdent).append(IDENT);
				result.append(Functions.formatMessage(a.a(""), 
						Functions.stringToXMLString(inputName), 
						inputValue.getType().getFlowName(),
						reducedInfo.reduced,
						inputValue.isNull(),
						Functions.stringToXMLString(reducedInfo.value)));
			}
			result.append(nextIdent).append(a.a(""));
			result.append(nextIdent).append(a.a(""));
			String[] variableNames = rule.getVariableNames();
			for (int i = 0; i < variableNames.length; i++) {
				String variableName = variableNames[i];
				Variant variableValue = rule.getVariableValueByName(variableName);
				Variant.VariantReducedInfo reducedInfo = variableValue.getReducedString();
				result.append(nextIdent).append(IDENT);
				result.append(Functions.formatMessage(a.a(""), 
						Functions.stringToXMLString(variableName), 
						variableValue.getType().getFlowName(),
						reducedInfo.reduced,
						variableValue.isNull(),
						Functions.stringToXMLString(reducedInfo.value)));
			}

			result.append(nextIdent).append(a.a(""));			
			result.append(nextIdent).append(a.a(""));
			Object[] children = rule.getChildren().toArray();
			for (int i = 0; i < children.length; i++) {
				WFRRule child = (WFRRule)children[i];
				// Only children whose parent link points back to this rule are written beneath it.
				if(child.getParent() == rule)
					addRuleToCallStack(child, result, workspace + IDENT + IDENT, false);
			}
			result.append(nextIdent).append(a.a(""));
			result.append(workspace).append(a.a(""));		
		}		
	}

	/**
	 * Trims the text and parses it with external general and parameter entities, external DTD
	 * loading and entity expansion all turned off. Any failure is logged and null is returned.
	 */
	private Document getDocument(String xml) {
		try {
			InputSource inputSource = new InputSource();
			inputSource.setCharacterStream(new StringReader(xml.trim()));
			SAXBuilder sax = new SAXBuilder();
			sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
			sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			sax.setExpandEntities(false);
			return sax.build(inputSource);
		} catch (Exception e) {
			logger.error("", "", e);
			return null;
		}
	}

	/**
	 * Fetching the global manager first creates it if it does not exist yet. Only non-global
	 * managers in development mode are listed in the loop, and the global entry is always written
	 * once at the end.
	 */
	public static synchronized String getActiveSessions(WFRSystem system) {
		StringBuilder result = new StringBuilder(), SPACES = new StringBuilder();
		result.append(a.a("")+ Settings.CHARSET + a.a(""));
		result.append(a.a(""));		

		DebugManager globalDebugManager = getGlobalDebugManager(system);
		for (Iterator<DebugManager> i = getMap(system).values().iterator(); i.hasNext();) {
			DebugManager debugManager = i.next();
			// The global manager is skipped here because it is written separately after the loop.
			if(debugManager.isDevelopmentMode() && !debugManager.getSessionID().equals(GLOBAL_SESSION_ID))
			{
				result.append(IDENT).append(a.a("")).append(debugManager.getSessionID())
				.append(a.a(""))
				.append(debugManager.isActive()).append(a.a(""))
				.append(debugManager.isPaused()).append(a.a(""));

				result.append(IDENT).append(IDENT).append(Functions.formatMessage(a.a(""), debugManager.getHost()));

				result.append(IDENT).append(IDENT).append(Functions.formatMessage(a.a(""), Functions.stringToXMLString(debugManager.getUserName())));

				result.append(IDENT).append(IDENT).append(Functions.formatMessage(a.a(""), DATE_FORMAT.format(debugManager.getDate())));

				result.append(IDENT).append(IDENT).append(Functions.formatMessage(a.a(""), Functions.stringToXMLString(debugManager.getUserAgent())));

				result.append(IDENT).append(a.a(""));
			}
		}
		result.append(IDENT).append(a.a("")).append(globalDebugManager.isActive()).append(a.a("")).append(globalDebugManager.isPaused()).append(a.a(""));
		// SPACES is the fixed double indent used for the global entry's detail lines.
		SPACES.append(IDENT).append(IDENT);
		result.append(SPACES).append(Functions.formatMessage(a.a(""),  globalDebugManager.getHost()));

		result.append(SPACES).append(Functions.formatMessage(a.a(""), globalDebugManager.getUserName()));

		result.append(SPACES).append(Functions.formatMessage(a.a(""), DATE_FORMAT.format(globalDebugManager.getDate())));

		result.append(SPACES).append(Functions.formatMessage(a.a(""), globalDebugManager.getUserAgent()));

		result.append(IDENT).append(a.a(""));

		result.append(a.a(""));
		return result.toString();
	}

	public void setUserName(String value) {
		if(!global)
			this.username = value;
	}

	public void setDate(Date date) {
		if(!global)
			this.date = date;
	}

	public String getHost() {
		return host;
	}

	public Date getDate() {
		return date;
	}

	public void setUserAgent(String value) {
		if(!global)
			this.userAgent = value;
	}

	public String getUserName() {
		return username;
	}

	/**
	 * Callers already hold the class lock, so the check-then-put on the outer map cannot
	 * interleave with other registry calls.
	 */
	private static final synchronized Map<String,DebugManager> getMap(WFRSystem system) {
		Map<String,DebugManager> debug = debugManagers.get(system.getCode());
		if(debug == null) {
			debug = new HashMap<String, DebugManager>();
			debugManagers.put(system.getCode(), debug);
		}
		return debug;
	}
	/**
	 * For a normal session, the lookup order is: the session's own manager if active, otherwise
	 * the global one if active, otherwise the session's own, which is created if needed. So with
	 * the session inactive and the global manager active, the global one is returned.
	 * GLOBAL_SESSION_ID itself simply gets the global manager, which is created on first use.
	 */
	public static final synchronized DebugManager getDebugManager(String sessionID, WFRSystem system) {
		DebugManager result = getMap(system).get(sessionID), globalDM;
		if(!sessionID.equals(GLOBAL_SESSION_ID)) {
			globalDM = getGlobalDebugManager(system);
			if(result == null)
				result = addDebugManager(sessionID, system);
			if(result.isActive())
				return result;
			else if(globalDM.isActive())
				return globalDM;
			return result;			
		}
		if(result == null)
			result = addDebugManager(sessionID, system);
		return result;
	}

	/**
	 * Unlike getDebugManager, this always returns the session's own manager and never falls back
	 * to the global one.
	 */
	public static final synchronized DebugManager getMyDebugManager(String sessionID, WFRSystem system) {
		DebugManager result = getMap(system).get(sessionID);
		if(result == null)
			result = addDebugManager(sessionID, system);
		return result;		
	}

	/**
	 * A later lookup for this session creates a fresh, inactive manager.
	 */
	public static final synchronized void removeDebugManager(String sessionID, WFRSystem system) {
		getMap(system).remove(sessionID);
	}


	/**
	 * The global instance is marked global, given a blank identity and put in development mode, so
	 * setActive can switch it on without further setup.
	 */
	private static final synchronized DebugManager addDebugManager(String sessionID, WFRSystem system) {
		DebugManager debugManager = new DebugManager(system);
		debugManager.setSessionID(sessionID);
		getMap(system).put(sessionID, debugManager);
		if(sessionID.equals(GLOBAL_SESSION_ID)) {
			debugManager.global = true;
			debugManager.host = "";
			debugManager.username = "";
			debugManager.userAgent = "";
			debugManager.date = new Date();
			debugManager.developmentMode = true;
		}
		return debugManager;
	}

	private void setSessionID(String value) {
		this.sessionID = value;
	}
	public String getSessionID() {
		return sessionID;
	}	

	public class BreakPointInfo {
		public String flowID;
		public String expressionID;
	}

	/**
	 * Returns false whenever inactive. Otherwise a pending step matches on stepID, and a
	 * breakpoint matches on the same flowID+expressionID key used by defineBreakPoints.
	 */
	public boolean existsBreakPoint(int stepID, String flowID, String expressionID) {
		return active && (
				stepBreak == stepID ||
				breakPoints.containsKey(flowID+expressionID));
	}

	private WFRRuleManager getRuleManager() {
		return system.getRuleManager();
	}

	/**
	 * Returns null when the rule manager throws, as well as when no running rule has this ID.
	 */
	private WFRRule getRule(int ruleID) {
		WFRRule rule = null;
		try{rule = getRuleManager().getRunningRule(ruleID);}catch(Exception e){}
		return rule;
	}

	/**
	 * Lists only paused running rules, as header lines. When inactive, the output holds only the
	 * opening and closing parts.
	 */
	public String getDebugState() throws Exception { 
		StringBuilder result = new StringBuilder();
		result.append(a.a("")+ Settings.CHARSET + a.a(""));
		result.append(a.a(""));
		if(active)
			for (Object obj : getRuleManager().getRunningRules()) {
				if(((WFRRule)obj).isPaused())
					addRuleToCallStack((WFRRule)obj, result, IDENT, true);
			}
		result.append(a.a(""));
		return result.toString();
	}


	/**
	 * Walks only top-level running rules (no parent) whose status ID is not 1, writing each with
	 * its full subtree. Errors are logged at debug level and rethrown.
	 */
	public String getDebugInfo() throws Exception {
		StringBuilder result = new StringBuilder();
		try {
			result.append(a.a("")+ Settings.CHARSET + a.a(""));
			result.append(a.a("") + isActive() +a.a(""));

			result.append(IDENT).append(a.a(""));

			if(active)
				for (Object obj : getRuleManager().getRunningRules())
					if(((WFRRule)obj).getParent() == null && ((WFRRule)obj).getStatusId() != 1)
						addRuleToCallStack((WFRRule)obj, result, IDENT+IDENT, false);

			result.append(IDENT).append(a.a(""));

			result.append(a.a(""));
		} catch(Exception e) {			
			logger.debug(e);
			throw e;
		}
		return result.toString();
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Matches running rules by the session ID of their debug manager, so a rule attached to
	 * another manager with the same session ID also counts.
	 */
	public boolean isPaused() {
		if(active)
			for (Object obj : getRuleManager().getRunningRules()) {
				WFRRule rule = (WFRRule)obj;
				if(rule.getDebugManager().getSessionID().equals(this.sessionID) && rule.isPaused())
					return true;
			}
		return false;
	}

	public boolean isGlobal() {
		return global;
	}

	/**
	 * Turning development mode off deactivates debugging first, because setActive only changes
	 * state while development mode is still on.
	 */
	public void setDevelopmentMode(boolean b) throws Exception {
		if(developmentMode != b) {
			if(!b && active)
				setActive(false);
			developmentMode = b;
		}
	}

	public boolean isDevelopmentMode() {
		return developmentMode;
	}

	public class DubugRuleNotFoundException extends Exception {
		private static final long serialVersionUID = 1604543753634885025L;
		public DubugRuleNotFoundException(String msg){				
			super(msg);
		}
	}

	/**
	 * Returns an empty string when inactive or when the rule is not running.
	 */
	public String getVariableValue(int ruleID, String variableName) throws Exception {
		WFRRule rule;
		if(active && (rule = getRule(ruleID)) != null)
			return rule.getVariableValueByName(variableName).getXMLString();
		return "";
	}

	/**
	 * A null flag or a null value stores VARIANT_NULL. A codification equal to the tested constant
	 * decodes the value from Base64, and any other value is converted using the rule type looked
	 * up from dataType.
	 */
	public void defineVariableValue(int ruleID, String variableName, String value, String dataType, String codification, boolean isNull) throws Exception {
		WFRRule rule;
		if(active && (rule = getRule(ruleID)) != null)
			if(isNull || value == null)
				rule.setVariableValue(variableName, Variant.VARIANT_NULL);
			else if(a.a("").equals(codification) && value != null) {
				rule.setVariableValue(variableName, new Variant(Functions.getFromBase64(value)));
			} else {
				rule.setVariableValue(variableName, new Variant(WFRRuleType.get(dataType), value, false));
			}
	}

	/**
	 * Rules built from the XML are registered with this session ID, which runExpression appends
	 * when it looks them up. Returns true even when the XPath finds no expression node, and false
	 * on any exception or when inactive.
	 */
	public boolean defineExpression(String flowXML) throws Exception {		
		if(active) {
			DBConnection connection = null;
			try {
				Document document = Functions.parseXMLString(flowXML, null, false);
				XPath xPath = XPath.newInstance(a.a(""));
				Element expression = Element.class.cast(xPath.selectSingleNode(document.getRootElement()));
				if(expression != null) {
					connection = system.getNewDBConnection();
					system.getRuleManager().createFromXML(connection, document.getRootElement(), sessionID);
				}
				return true;
			} catch (Exception e) {
				return false;
			} finally {
				DBConnection.closeObject(connection);
			}
		}
		return false;
	}

	/**
	 * The expression rule is found by expression ID plus session ID. It runs on the paused rule's
	 * connection, client and fields, with that rule's current variables and inputs. When inactive,
	 * the rule is missing or no instance exists, the XML of an empty string Variant is returned.
	 */
	public String runExpression(String strIDExpression, int ruleID) throws Exception{
		WFRRule rule;
		if(active && (rule = getRule(ruleID)) != null) {
			WFRRule expressionRule = system.getRuleManager().getRuleInstance(strIDExpression+sessionID, rule.connection, rule.getClient(), rule.fields);
			if(expressionRule != null) {
				expressionRule.setCurrentVariables(rule.getCurrentVariables());
				return expressionRule.start(rule.getCurrentInputs()).getXMLString();
			}
		}
		return Variant.VARIANT_STRING_EMPTY.getXMLString();
	}

	public int getCurrentStatus() {
		return currentStatus;
	}

	/**
	 * Clears any pending step so existsBreakPoint only matches defined breakpoints again.
	 */
	public void removeStepFlag() {
		stepBreak = -1;
		currentStatus = NOSTATUS;
	}

	/**
	 * Returns error XML if the system is not the enterprise type, or if activation is asked for
	 * while profiling is active for this session. State changes only in development mode and only
	 * when the value actually differs. On deactivation, resumeAll is called on the first running
	 * rule tied to this session, and the method then returns.
	 */
	public synchronized String setActive(boolean active) throws Exception{
		if(!WFRSystem.isEnterpriseType())
			return Functions.exceptionToXML(new WFRException(ExceptionMessage.ERROR_UPGRADE_ENTERPRISE_VERSION), system.getResources());
		else if(active) {
			ProfileManager profileManager = ProfileManager.getProfileManager(system, sessionID);
			if(profileManager.isActive())
				return Functions.exceptionToXML(new WFRException(ExceptionMessage.ERROR_DEBUG_PROFILE_ON_ACTIVATION), system.getResources());
		}
		if(developmentMode && this.active != active) {
			this.active = active;
			Object[] runningRules;
			if(!active && (runningRules = getRuleManager().getRunningRules()).length > 0)
				for(Object obj : runningRules) {
					WFRRule runningRule = (WFRRule)obj;
					if(runningRule.getDebugManager().getSessionID().equals(this.sessionID)) {
						runningRule.resumeAll();
						return "";
					}
				}
		}
		return "";
	}

	/**
	 * Throws access denied when there is no current request or when the compared header does not
	 * equal MAKER_USER_AGENT. It returns normally only when they match.
	 */
	public static void validateSecurity() throws Exception {
		HttpServletRequest httpRequest = HTMLInterface.CURRENT_REQUEST.get();
		if(httpRequest != null)
			if(!MAKER_USER_AGENT.equals(httpRequest.getHeader(a.a(""))))
				throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS);
			else
				return;
		throw new WFRException(ExceptionMessage.ERROR_DENIED_ACCESS);
	}

	/**
	 * Creates the global manager on first call for a system.
	 */
	public static final DebugManager getGlobalDebugManager(WFRSystem system) {
		return getDebugManager(DebugManager.GLOBAL_SESSION_ID, system);
	}

	public WFRSystem getSystem() {
		return system;
	}
	
	/**
	 * A separator is written before every item except the first. When inactive or when no
	 * breakpoints exist, only the two empty appends are made.
	 */
	public String getJsonBreakPoints() {
		StringBuilder strResult = new StringBuilder(); 
		strResult.append("");
		if(isActive() && breakPoints.size() > 0) {
			boolean firstItem = true;
			for (BreakPointInfo breakPoint : breakPoints.values()) {
				if(firstItem)
					firstItem = false;
				else
					strResult.append(a.a(""));				
				strResult.append(a.a("")).append(breakPoint.flowID).append(a.a("")).
				append(a.a("")).append(breakPoint.expressionID).
				append(a.a(""));				
			} 
		}
		strResult.append("");
		return strResult.toString();
	}

	public void setSystem(WFRSystem system) {
		this.system = system;		
	}
}
