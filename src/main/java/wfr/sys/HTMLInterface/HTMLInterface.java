/*
 * Keeps one user's state for one system within an HTTP session and renders forms, rules, reports,
 * images, files and search results for that user. getInstance finds or creates the instance under
 * a session attribute keyed by system code and refreshes its Resources on each call. Storing it in
 * the session triggers valueBound, which sets the session timeout and records the session id used
 * by the debug and profile managers; removal triggers valueUnbound, which closes the data
 * connection and drops those managers. logonSys or connect fills the data field that most
 * rendering and streaming methods read, and the access checks test whether user and password are
 * non-empty.
 */
package wfr.sys.HTMLInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.Writer;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import unnamed.a;

import wfr.com.ComponentInterface;
import wfr.com.WFRAccessUser;
import wfr.com.WFRAction;
import wfr.com.WFRComponent;
import wfr.com.WFRDefaultValue;
import wfr.com.WFRExport;
import wfr.com.WFRFieldDefaultValue;
import wfr.com.WFRForm;
import wfr.com.WFRImage;
import wfr.com.WFRSkin;
import wfr.com.WFRSystem;
import wfr.com.WFRTabableField;
import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRCompileException;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRMustChangePassword;
import wfr.exceptions.WFRUserNotLogged;
import wfr.rules.DebugManager;
import wfr.rules.ProfileManager;
import wfr.rules.Variant;
import wfr.rules.VariantPool;
import wfr.rules.WFRRule;
import wfr.rules.WFRRuleClient;
import wfr.sys.Criteria;
import wfr.sys.Data;
import wfr.sys.InnerPrintWriter;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.sys.WFRLoader;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.JS;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

/**
 * As a session binding listener the container calls valueBound and valueUnbound when this object
 * is put into or removed from a session; it is serializable so it can travel with the session, but
 * sys is transient, so getInstance replaces an instance whose getSystem returns null.
 */
public class HTMLInterface implements HttpSessionBindingListener, Serializable{
	/**
	 * Inactivity timeout in seconds. It starts at 120 and is replaced in valueBound by the
	 * configured value, which also defaults to 120.
	 */
	private int sessionTime;
	/**
	 * Cache of default values per form code, then per field name, filled lazily by
	 * getFieldDefaultValue and never evicted here.
	 */
	private Map<String, Map<String,WFRFieldDefaultValue>> defaultValuesMap;
	/**
	 * Count of failed logons. logonSys increments it in its catch block, resets it to zero on
	 * success, and refuses new attempts once it is above maxTries.
	 */
	private int tries;
	/**
	 * Not serialized; after a session is restored this is null and getInstance builds a new
	 * instance.
	 */
	private transient WFRSystem sys;
	/**
	 * Matches a rule parameter that names a form field; group 1 is the field name passed to
	 * formData.getValue.
	 */
	private static final Pattern fieldPattern;
	public static final int ACCESS_TYPE_REPORT = 2;
	private static final long serialVersionUID = -8933230054373894904L;
	private String password;
	/**
	 * Per-thread request read by executeRule and the image-name overload of designImageStream;
	 * ThreadLocal.get returns null on a thread where nothing was set.
	 */
	public static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<HttpServletRequest>();
	private String remoteHost;
	private String sysCode;
	/**
	 * Starts true and is overwritten from the access user on each successful logon.
	 */
	private boolean isinternal;
	/**
	 * Tried before fieldPattern in executeRule; a match also falls back to a request parameter
	 * when the form data has no value.
	 */
	private static final Pattern fieldNoDBAwarePattern;
	private Resources resources;
	private static Logger logger = Logger.getLogger(HTMLInterface.class);
	private WFRData data;
	/**
	 * NORMAL by default and reset to NORMAL by every successful logon; DEVELOPMENT affects logon,
	 * the debug and profile managers, and isDevelopmentMode.
	 */
	private AccessType access;
	/**
	 * An empty string means no one is logged on; the access checks and getSkin test its length, so
	 * it must not be null.
	 */
	private String user = "";
	/**
	 * Tried first for each rule parameter; group 1 is the literal text handed to VariantPool.
	 */
	private static final Pattern literalPattern;
	static{
		// Compiled once when the class loads; Pattern objects are immutable, so these static
		// instances can be shared by all sessions and threads.
		literalPattern = Pattern.compile(a.a(""));
		fieldPattern = Pattern.compile(a.a(""));
		fieldNoDBAwarePattern = Pattern.compile(a.a(""));
		
	}
	private Map<String,List<WFRTabableField>> tabableFieldMap;
	private WFRAccessUser accessuser;
	public static final int ACCESS_TYPE_ALL = 1;
	/**
	 * With the test tries > maxTries, six failures are allowed; the seventh attempt throws before
	 * any credential check, and that throw also counts as a failure.
	 */
	private final int maxTries = 5;
	/**
	 * Cached on the first call to getUserInfo, the only place that assigns it.
	 */
	private WFRSkin.WFRUserInfo userInfo;
	public static final ThreadLocal<HttpServletResponse> CURRENT_RESPONSE = new ThreadLocal<HttpServletResponse>();
	private String sessionID;
	
	/**
	 * The key is a prefix, the system code and the form name. When no order is stored, a fresh
	 * WFRGridOrder is returned without being added to orders, so changes to it persist only if the
	 * caller stores it.
	 */
	public WFRGridOrder getOrder(final String formName) {
		WFRGridOrder order = this.orders.get(a.a("") + this.sys.getCode() + formName);
		if (order == null) {
			order = new WFRGridOrder();
		}
		return order;
	}
	
	/**
	 * An anonymous or null access user counts as not a root manager.
	 */
	public boolean isRootManager(){
		if(accessuser != null){
			return accessuser.isRootManager();
		}else{
			return false;
		}
	}
	
	public String getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * Grid orders keyed as in getOrder; shared with callers through getOrders.
	 */
	private Map<String, WFRGridOrder> orders;
	/**
	 * Rebuilt on each successful logon; null before the first one.
	 */
	private HTMLShortcut shortcut;
	private String remoteAddress;
	private WFRSkin.WFRSkinInfo skin;
	/**
	 * When true, checkAccess with ACCESS_TYPE_REPORT skips the authentication check.
	 */
	private boolean webModule;
	
	/**
	 * Loaded on first use: the user's own skin when someone is logged on, otherwise the system
	 * default. logonSys clears the cache so the next call loads the new user's skin.
	 */
	public WFRSkin.WFRSkinInfo getSkin(){
		if(skin==null){
			if(user.length()>0){
				skin = sys.getSkin().getSkin(data,user);			
			}else{
				skin = sys.getSkin().getDefaultSkin();			
			}
		}
		return skin;
	}
	
	public int getTries(){
		return tries;
	}
	
	/**
	 * Builds an HTMLForm without criteria and writes the same bytes to every field bound to the
	 * named component. Each write also passes the component's digital-print code property and the
	 * file name, and overWriteFileName decides whether an existing name is replaced.
	 */
	public void updateDigital(String formName,String componentName,byte[] digital,String fileName, boolean overWriteFileName, PrintWriter out, HttpServletRequest request,HttpServletResponse response) throws Exception{
    	WFRComponent component = sys.getForm(formName, data.connection()).getComponent(componentName);
    	HTMLForm form = createForm(formName,out,request,response,"", true);
    	for (String field: component.getFields()){
    		form.writeDigitalToStream(field, component.getProperty(ComponentProperty.CAMPO_COD_IMP_DIGITAL),digital,fileName,overWriteFileName);
    	}
    }
	
	/**
	 * When user or password is empty and the system's authentication property matches a fixed
	 * value, this logs on automatically with fixed credentials and redirect enabled. Otherwise it
	 * throws WFRUserNotLogged. Nothing happens when both credentials are already set.
	 */
	public void checkLogon(HttpServletRequest request,HttpServletResponse response,PrintWriter out) throws Exception{
		if(user.length()==0 || password.length()==0){
			if (this.sys.getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase(a.a(""))){
				logonSys(out, a.a(""),a.a(""),null,request,response,false, true);
			}else{
				throw new WFRUserNotLogged(ExceptionMessage.LABEL_EMPTY_STRING);
			}
		}
	}
	
	public void setSessionTime(int sessionTime) {
		this.sessionTime = sessionTime;
	}
	
	/**
	 * Private, so instances come only from getInstance. It sets the anonymous access user, NORMAL
	 * access, empty credentials, a 120-second session time and empty caches.
	 */
	private HTMLInterface(WFRSystem sys){
		this.defaultValuesMap = new HashMap<String, Map<String,WFRFieldDefaultValue>>();
		this.tabableFieldMap = new HashMap<String, List<WFRTabableField>>();
		this.remoteHost = "";
		this.remoteAddress = "";
		sessionTime = 120;
		this.sessionID = "";
		this.password = "";
		this.tries=0;
		this.access = AccessType.NORMAL;
		this.orders = new HashMap<String, WFRGridOrder>();
		this.accessuser = WFRAccessUser.ANONYMOUS_USER;
		this.isinternal = true;
		this.sys = sys;
		this.sysCode = sys.getCode();
	}
	
	/**
	 * The system code comes from a request parameter or, failing that, a request attribute; if
	 * both are absent, null is passed on to the lookup.
	 */
	public static HTMLInterface getInstance(HttpServletRequest request) throws Exception {
		String systemCode = request.getParameter(a.a(""));
		if (systemCode == null && request.getAttribute(a.a("")) != null) {
			systemCode = String.valueOf(request.getAttribute(a.a("")));
		}
		return getInstance(request, systemCode);
	}
	
	public static HTMLInterface getInstance(HttpServletRequest request, String systemCode) throws Exception {
		return getInstance(request, systemCode, null);
	}
	
	/**
	 * Looks up the instance stored under a prefix plus the system code and creates a new one when
	 * it is missing or has lost its system through serialization. The Resources come from lang
	 * when it is non-blank, otherwise from the request, and are set on every call so messages
	 * follow the current request's language.
	 */
	public static HTMLInterface getInstance(HttpServletRequest request, String systemCode, String lang) throws Exception {
		HTMLInterface htmlInterface = (HTMLInterface) request.getSession().getAttribute(a.a("") + systemCode);
		Resources resources;
		if (lang != null && lang.trim().length() != 0) {
			resources = Resources.getInstance(request, lang);
		} else {
			resources = Resources.getInstance(request);
		}
		if (htmlInterface == null || htmlInterface.getSystem() == null) {
			htmlInterface = new HTMLInterface(WFRLoader.getWFR(systemCode).getSystem());
			// Setting the attribute fires valueBound, so sessionID and the timeout are set before
			// any logon uses them.
			request.getSession().setAttribute(a.a("") + systemCode, htmlInterface);
		}
		htmlInterface.setResources(resources);
		return htmlInterface;
	}
	
	private void setResources(Resources resources) throws Exception {
		this.resources = resources;
	}
	
	/**
	 * Registers the error message to get a key, appends it to the logon page URL for this system,
	 * and stores the stack trace in the session as a JavaScript string before writing markup that
	 * loads that page.
	 */
	public void designLogon(PrintWriter out,HttpServletRequest request,WFRUserNotLogged e2,Resources resources){
		try{
			String key = "";
			if (e2!=null){
				key = WFRLoader.errorMessagesManager.put(e2.getShowMessage(resources));
				key = a.a("") + key;
			}
			String page = (a.a("")+ Settings.PAGES_EXTENSION + a.a("")+ sys.getCode() + key);
			request.getSession().setAttribute(a.a(""),Functions.stringToJs(Functions.getStackTrace(e2,resources)));

            out.println(a.a("")+ JS.getPath(a.a(""))+ a.a(""));
            out.println("");
            out.println(a.a(""));
            out.println(a.a("")+ page+ a.a(""));
            out.println(a.a(""));
            out.println("");
        }catch(Exception e){}
	
	}
	
	/**
	 * Same output as the WFRUserNotLogged overload, for a compilation error.
	 */
	public void designLogon(PrintWriter out,HttpServletRequest request,WFRCompileException e2,Resources resources,String info){
		try{
			String key = "";
			if (e2!=null){
				key = WFRLoader.errorMessagesManager.put(e2.getShowMessage(resources));
				key = a.a("") + key;
			}
			String page = (a.a("")+ Settings.PAGES_EXTENSION + a.a("")+ sys.getCode() + key);
			request.getSession().setAttribute(a.a(""),Functions.stringToJs(Functions.getStackTrace(e2,resources)));

            out.println(a.a("")+ JS.getPath(a.a(""))+ a.a(""));
            out.println("");
            out.println(a.a(""));
            out.println(a.a("")+ page+ a.a(""));
            out.println(a.a(""));
            out.println("");
        }catch(Exception e){}
	
	}
	
	/**
	 * ACCESS_TYPE_ALL reaches the default branch of checkAccess, so the webModule flag is not
	 * consulted.
	 */
	public void checkAccess(boolean checkAuth) throws WFRAccessDenied,WFRUserNotLogged,WFRMustChangePassword{
		this.checkAccess(checkAuth,ACCESS_TYPE_ALL);
	}

	public void logonSys(PrintWriter out, String loginName, String pwd, String domain,HttpServletRequest request,HttpServletResponse response,boolean keepLogged,boolean redirect) throws Exception{
		logonSys(out, loginName, pwd, domain, request, response, keepLogged, redirect, true);
	}

	/**
	 * Steps in order: the attempt limit, an optional reCAPTCHA check chosen by the try count, the
	 * system logon that replaces data, then credential, access-user and skin updates, the
	 * must-change-password check, the shortcut and grid info, and an optional redirect. The debug
	 * and profile managers are updated only after success, because failures rethrow.
	 */
	public void logonSys(PrintWriter out, String loginName, String pwd, String domain,HttpServletRequest request,HttpServletResponse response,boolean keepLogged,boolean redirect, boolean relocate) throws Exception{
		WFRData tempData=null;
		try{
			// Checked before the credentials, so once the limit is passed even a correct password
			// is rejected.
			if (tries > maxTries) {
				throw new WFRUserNotLogged(ExceptionMessage.ERROR_ACCESS_LIMIT_EXCEEDED, loginName, pwd);
			}else if (Functions.isReCaptchaDefined(tries)) {
				Functions.checkLoginReCaptcha(request);
			}			
			// The previous data is kept and exposed as a request attribute after the new logon
			// succeeds, since data is overwritten.
			tempData=data;
			// The development flag comes from the access in force before this logon; access is
			// reset to NORMAL only afterwards.
			data = sys.logon(loginName, pwd, domain, keepLogged, request.getRemoteHost(), request.getRemoteAddr(), this.getAccess() == AccessType.DEVELOPMENT, out, request, this);
			if (tempData!=null) request.setAttribute(a.a(""), tempData);
			// Falls back to the typed login name when the logon result has no user object.
			this.user = (data.getUser() != null ? data.getUser().getLogin() : loginName);
			this.password = pwd;
			accessuser = data.getUser();
			isinternal = accessuser.isInternal();
			skin = null;
			this.access = AccessType.NORMAL;
			// The must-change-password check is skipped only for the automatic logon, where
			// authentication is not required and both login and password equal the fixed values
			// used by checkLogon.
			if (!(this.sys.getProperty(ComponentProperty.REQUER_AUTENTICACAO).equalsIgnoreCase(a.a("")) && loginName.equals(a.a("")) && pwd.equals(a.a("")))){
						accessuser.checkMustChangePasswordAtLogon();
			}
			this.shortcut = new HTMLShortcut(this);		
			if(sys.getFileTableExists()){
				updateGridUserInfo();
			}
			if (redirect) {
				out.println("");
				// The load page gets the original query string when there is one, otherwise a
				// parameter naming this system; relocate false adds one more suffix.
				String loadPage = a.a("");
				if (request.getQueryString() != null && request.getQueryString().length() > 0) {
					loadPage = loadPage + request.getQueryString();
				}else {
					loadPage = loadPage + a.a("") + this.sys.getCode();
				}
				if (!relocate) loadPage = loadPage + a.a("");
				loadPage = loadPage + a.a("");
				out.println(loadPage);
				out.println("");
			}
			// Reached only when every step above succeeded, so a failed attempt keeps its
			// increment.
			tries=0;
			logger.info(getUser(), getSystem().getCode(), a.a(""), a.a("") + user + a.a("") + new Date()+ a.a("") + sys.getCode() + a.a("") + request.getRemoteAddr());
		}catch(Exception e){
			this.tries=this.tries+1;
			// A must-change-password failure keeps user and password, and data has already been
			// replaced, so the session stays logged on for the password-change flow. Any other
			// failure clears both credentials.
			if (!(e instanceof WFRMustChangePassword)){
				this.user = "";
				this.password = "";
			}
			throw e;
		}
		DebugManager.getMyDebugManager(sessionID,this.sys).setHost(request.getRemoteAddr());
		DebugManager.getMyDebugManager(sessionID,this.sys).setUserName(loginName);
		DebugManager.getMyDebugManager(sessionID,this.sys).setDate(new Date());
		DebugManager.getMyDebugManager(sessionID,this.sys).setUserAgent(request.getHeader(a.a("")));

		ProfileManager.getMyProfileManager(this.sys,sessionID).setHost(request.getRemoteAddr());
		ProfileManager.getMyProfileManager(this.sys,sessionID).setUserName(loginName);
		ProfileManager.getMyProfileManager(this.sys,sessionID).setDate(new Date());
		ProfileManager.getMyProfileManager(this.sys,sessionID).setUserAgent(request.getHeader(a.a("")));

	}

	public String getUser() {
		return user;
	}

	/**
	 * Also switches development mode on or off in this session's debug and profile managers, found
	 * by sessionID.
	 */
	public void setAccess(AccessType access) throws Exception {
		this.access = access;
		DebugManager.getMyDebugManager(sessionID,this.sys).setDevelopmentMode(this.access == AccessType.DEVELOPMENT);
		ProfileManager.getMyProfileManager(this.sys,sessionID).setDevelopmentMode(this.access == AccessType.DEVELOPMENT);
		
	}
	
	/**
	 * Does nothing until connect or logonSys has created data.
	 */
	public void beginWork(HttpServletRequest request){
		if (this.data != null) {
			this.data.beginWork(request);
		}
	}

	public void endWork(HttpServletRequest request){
		if (this.data != null) {
			this.data.endWork(request);
		}
	}

	public Map<String,List<WFRTabableField>> getTabableFieldMap() {
		return this.tabableFieldMap;
	}

	public Map<String, Map<String,WFRFieldDefaultValue>> getDefaultValuesMap() {
		return this.defaultValuesMap;
	}

	public Map<String, WFRGridOrder> getOrders() {
		return this.orders;
	}

	public AccessType getAccess() {
		return this.access;
	}
	
	/**
	 * Reads and writes through data, so it requires a connection; logonSys calls it only when the
	 * system's file table exists.
	 */
	public void updateGridUserInfo() {
		sys.getSkin().setGridDefinition(data, user);
	}
	
	public void setPassword(String password){
		this.password = password;
	}
	
	/**
	 * The first call for a form builds its whole field map with WFRDefaultValue and caches it
	 * under the form code; later calls are plain lookups. A field without a default yields null.
	 */
	public WFRFieldDefaultValue getFieldDefaultValue(WFRForm form,String fieldName) {
		WFRFieldDefaultValue ret = null;
		Map<String,WFRFieldDefaultValue>defaultValueByField = defaultValuesMap.get(form.getCodeStr());
		if (defaultValueByField == null) {
			defaultValueByField = new HashMap<String, WFRFieldDefaultValue>();
			WFRDefaultValue dfValues = new WFRDefaultValue(this, form);
			dfValues.loadFieldDefaultValuesMap(defaultValueByField);	
			defaultValuesMap.put(form.getCodeStr(), defaultValueByField);
		}
		ret = defaultValueByField.get(fieldName);
		return ret;
	}
	
	/**
	 * Runs the system's own actions for the trigger with empty form data and no writer, request or
	 * response, so the re-rendering step after the rule is skipped.
	 */
	public void executeRule(String ruleName) throws Exception {
		this.executeRule(getSystem(), ruleName, new WFRFormData(), null, null, null);
	}
	
	public void executeRule(ComponentInterface component, String triggeredAction, WFRFormData formData, PrintWriter out, HttpServletRequest request, HttpServletResponse response) throws Exception {
		this.executeRule(component, triggeredAction, formData, out, request, response, false);
	}

	/**
	 * Only the first action for the trigger is used, and only when its code is 12. The rule name
	 * and parameter list come from that action's parameters. The rule runs inside a transaction on
	 * data's connection, which is rolled back and rethrown on any exception. After a commit, when
	 * a form code is present, the changed components are re-rendered into out.
	 */
	public void executeRule(ComponentInterface component, String triggeredAction, WFRFormData formData, PrintWriter out, HttpServletRequest request, HttpServletResponse response, boolean includeRuleFunctions) throws Exception {
		List<WFRAction> actions = component.getActions(triggeredAction);
		if (actions != null && actions.size() > 0) {
			WFRAction action = actions.get(0);
			if (action.getCode() == 12) {
				String ruleName = action.getParam(a.a(""));
				String params = action.getParam(a.a(""));
				// An empty parameter string ends the call before the rule is loaded or a
				// transaction is started.
				if(params.equals("")) return;
				try {
					WFRRuleClient ruleClient = new WFRRuleClient(sys, data, out, request);
					WFRRule rule = this.getSystem().getRuleManager().getRuleClass(ruleName, ruleClient,this.data.connection(), formData,this.isDevelopmentMode());
					List<String> paramsList = Functions.stringToList(action.getParam(a.a("")), a.a(""));
					// Sized to the rule's declared inputs, and every slot starts as VARIANT_NULL,
					// so inputs with no matching entry, or whose entry matches no pattern, are
					// passed as null.
					Variant[] ruleParams = new Variant[rule.getInputNames().length];
					for (int i = 0; i < ruleParams.length; i++) {
						ruleParams[i] = Variant.VARIANT_NULL;
					}
					// Entry i fills input i. For example, a literal, then a field whose form value
					// is null, then a Data-valued field give a pooled literal Variant,
					// VARIANT_NULL and a Variant wrapping the Data.
					for (int i = 0; i < paramsList.size(); i++) {
						String value = paramsList.get(i);
						Matcher literalMatcher = literalPattern.matcher(value);
						if (literalMatcher.find()) {
							ruleParams[i] = VariantPool.get(literalMatcher.group(1));
						}else {
							Matcher fieldNoDBAwarepPattern = fieldNoDBAwarePattern.matcher(value);
							if (fieldNoDBAwarepPattern.find()) {
								String fieldValue = fieldNoDBAwarepPattern.group(1);
								// A missing form value falls back to the current request's
								// parameter named after the component with that name; this needs
								// both a form on the component and a request stored in
								// CURRENT_REQUEST.
								Object objValue = formData.getValue(new String[]{fieldValue});
								if (objValue==null && component.getForm()!=null){
									WFRComponent parentComponent = component.getForm().getComponentByName(fieldValue);
									HttpServletRequest httpRequest = CURRENT_REQUEST.get();
									if (parentComponent!=null && httpRequest!=null){
										objValue = httpRequest.getParameter(a.a("") + parentComponent.getCode());
									}
								}
								if (objValue == null) {
									ruleParams[i] = Variant.VARIANT_NULL;
								}else {
									// Converts the value's text to the type from the rule's
									// metadata at the same index.
									ruleParams[i] = new Variant(rule.getMetaData().get(i),objValue.toString());
								}
							}else{
								Matcher fieldPattern = HTMLInterface.fieldPattern.matcher(value);
								if (fieldPattern.find()) {
									String fieldValue = fieldPattern.group(1);
									Object objValue = formData.getValue(new String[]{fieldValue});
									if (objValue == null) {
										ruleParams[i] = Variant.VARIANT_NULL;
									}else if (objValue instanceof Data){
										// Data values are wrapped as they are, without using the
										// metadata type.
										ruleParams[i] = new Variant((Data)objValue);
									}else {
										ruleParams[i] = new Variant(rule.getMetaData().get(i),objValue.toString());
									}
								}							
							}
						}
					}
					WFRForm form = null;
					// The form code for both branches below comes from the request, so it is null
					// when there is no request.
					String formCode = request != null ? request.getParameter(a.a("")) : null;
					// With includeRuleFunctions the rule-function script names are written before
					// the rule runs, and the re-render step below is skipped.
					if (includeRuleFunctions) {
						out.println(a.a("") + this.sys.getFlowMethodsManager().getRulesFunctionsName() + a.a(""));
						form = sys.getForm(formCode, this.data.connection());
						if (form.getRuleJSManager() != null) {
							out.println(a.a("") + form.getRuleJSManager().getJsName(this) + a.a(""));
						}							
					}
					// Begins a transaction only when none is active; the commit follows the rule
					// directly, so the re-render below reads committed data.
					this.data.connection().startTransactionIfNecessary();
					rule.execute(ruleParams);
					this.data.connection().commitTransaction();
					// EXECUTA NOVAMENTE A NAVEGAÇÃO PARA TRAZER A NOVA FICHA
					if (!includeRuleFunctions && request != null) {
						boolean hasForm = (formCode != null && formCode.length() > 0);
						if (hasForm) {
							// Refreshes the form's result set and returns only the components
							// whose values changed, so only those are re-rendered.
							List<WFRComponent> components = formData.updateResultSetWithChanged(this.data);
							// The wrapping markup is written only when out is not an
							// InnerPrintWriter.
							if (!(out instanceof InnerPrintWriter)) {
								out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));									
								out.println(a.a(""));
							}
							for(int i = 0;i < components.size();i++) {
								HTMLElement element = HTMLElementFactory.getInstance(this, data, components.get(i), sys, formData.getResultSet(), out);
								element.setHttpServletRequest(request);
								element.setHttpServletResponse(response);
								element.innerHTML(new WFRPrintWriter(out), "");
							}
							if (!(out instanceof InnerPrintWriter)) {
								out.println(a.a(""));
							}
						}
					}
				}catch (Exception e) {
					// The rollback needs data; rule loading above already used data.connection(),
					// so the call expects a connection to exist.
					if (this.data != null) this.data.connection().rollbackTransaction();
					throw e;
				}
			}
		}
	}
	
	/**
	 * Tests only the user name; unlike the check methods, an empty password still counts as
	 * authenticated.
	 */
	public boolean isAuthenticated(){
		return (user != null && user.length()>0);
	}
		
	/**
	 * The first call opens the named connection with the current access user. Later calls reopen
	 * only when a non-empty name differs from the open one; null or empty keeps the current
	 * connection.
	 */
	public void connect(String connection_name) throws Exception {
		if (data == null) {
			data = new WFRData(sys,this,connection_name);
			data.setUser(accessuser);
		}else if(connection_name!=null && connection_name.length()>0){
			if (!connection_name.equals(data.getDataConnection())){
				data.close();
				data = new WFRData(sys,this,connection_name);
				data.setUser(accessuser);
			}
		}
	}
	
	public WFRExport getExport(Writer out){
		PrintWriter pw = new PrintWriter(out);
		return new WFRExport(this.data.connection(),pw);
	}
	
	/**
	 * Errors while closing are ignored, and data is cleared in any case so the next connect opens
	 * a new one.
	 */
	public void disconnect(){
		try{
			if (this.data != null) this.data.close(null);
		}catch(Exception e){
		} finally {
			this.data = null;
		}
	}
	
	/**
	 * Maps an empty string to null and returns any other value unchanged; a null argument throws
	 * NullPointerException from equals.
	 */
	public String checkNull(String value){
		if (!value.equals("") && !value.equals("")) {
			return value;
		}
		else {
			return null;
		}
	}
	
	public String getPassword() {
		return password;
	}
	
	public WFRData getData() {
		return data;
	}
	
	public WFRSystem getSystem(){
		return sys;
	}
	
	/**
	 * The report mode is handed to the other overload as its mode.
	 */
	public void designForm(String formName,PrintWriter out,HttpServletRequest request,HttpServletResponse response,String criteria, int abs,boolean includeLogReg,int addReport) throws Exception{
		HTMLForm form = this.createForm(formName,  out,  request,  response, criteria,  includeLogReg);
		designForm(form, abs, addReport);
	}
	
	/**
	 * Mode 0 puts the form in edit state, 1 in include state, and any other value leaves it as
	 * constructed before design renders it.
	 */
	public void designForm(HTMLForm form, int abs, int mode) throws Exception {
		form.setAccess(access);
		form.absolute(abs);
		if (mode == 0) {
			form.edit();
		}
		if (mode == 1) {
			form.include();
		}
		form.design();
	}
	
	/**
	 * An empty criteria string picks the constructor without Criteria; otherwise the string is
	 * parsed into one. A null criteria throws. The new form gets this session's request, response
	 * and access type.
	 */
	public HTMLForm createForm(String formName,PrintWriter out,HttpServletRequest request,HttpServletResponse response,String criteria, boolean includeLogReg) throws Exception{
		HTMLForm ret = null;
		if(criteria.length()==0){
			ret = new HTMLForm(this,sys,formName, data,out,includeLogReg, true, request);
		}else{
			ret = new HTMLForm(this,sys,formName, data,out,new Criteria(criteria),includeLogReg, true,false, request);
		}
		ret.setHttpServletRequest(request);
		ret.setHttpServletResponse(response);
		ret.setAccess(getAccess());
		return ret;
	}
	
	/**
	 * Logs a logout only when someone was logged on, then closes data with the ending session. The
	 * debug and profile managers are removed after the try block, so they are dropped even when
	 * closing fails.
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		try {
			if(user.length()>0) {
				logger.info(getUser(), getSystem().getCode(), a.a(""), a.a("")+getUser()+a.a("")+new Date()+a.a("")+sys.getCode());
			}
			if(data != null) {
				data.close(event.getSession());
			}
			logger.info(getUser(), getSystem().getCode(), a.a("")+event.getSession().getId());
		}catch (Exception ex) {
			
		}
		DebugManager.removeDebugManager(event.getSession().getId(),this.getSystem());
		ProfileManager.removeProfileManager(this.getSystem(),event.getSession().getId());
	}
	
	/**
	 * Sets the container's inactivity limit from configuration (120 seconds by default) and
	 * records the session id used as the key for this session's debug and profile managers.
	 */
	public void valueBound(HttpSessionBindingEvent event) {
		this.sessionTime = WFRConfig.config().getInt(a.a(""), a.a(""), 120);
		event.getSession().setMaxInactiveInterval(this.sessionTime);
		logger.info(getUser(), getSystem().getCode(), a.a("")+event.getSession().getId()+a.a("")+event.getSession().getMaxInactiveInterval()+a.a(""));
		this.sessionID = event.getSession().getId();
	}
	
	public int getSessionTime() {
		return sessionTime;
	}
	
	public void disconnectIfNotLogged(){
		if((this.user==null || this.user.length()==0)){
			this.disconnect();
		}
	}

	public Resources getResources() {
		return resources;
	}

	/**
	 * Always false once both user and password are set, so an authenticated session is never
	 * treated as a web module here.
	 */
	public boolean getWebModule() {
		if (user.length() != 0 && password.length() != 0) {
			return false;
		}
		return webModule;
	}

	public void setWebModule(boolean webModule) {
		this.webModule = webModule;
	}
	
    /**
     * Writes the same file into every field bound to the component through a form built without
     * criteria; it needs an open connection for the form lookup.
     */
    public void updateFile(String formName,String componentName,File file,PrintWriter out,HttpServletRequest request,HttpServletResponse response) throws Exception{
    	WFRComponent component = sys.getForm(formName, this.data.connection()).getComponent(componentName);
    	HTMLForm form = createForm(formName,out,request,response, "", true);
    	for (String field: component.getFields()){
    		form.writeFileToStream(field, file);
    	}
    }

	/**
	 * The result set must already be on the wanted row. Binary columns are copied to the response
	 * in 1024-byte chunks while the size is counted, and the content length is set after copying.
	 * Any other column is treated as a path under the files directory.
	 */
	public void writeStream(ResultSet rs,String attachedField,HttpServletResponse response,ServletContext ctx) throws Exception{
		InputStream st = null;
		if (WFRData.isBinary(rs,attachedField)) {
			st = rs.getBinaryStream(attachedField);
			response.setContentType(a.a(""));
			if (st != null) {
				OutputStream out = response.getOutputStream();	
				try {
					byte buf[] = new byte[ 1024];
					int letti;
					int size=0;
					while ((letti = st.read(buf)) >= 0){
						out.write(buf, 0, letti);
						size = size + letti;
					}
					response.setContentLength(size);
				}finally{
					st.close();
					out.close();
				}
			}
			return;
		}
		File file = new File(WFRConfig.filesDir() + File.separator + rs.getString(attachedField));
		new File(file.getParent()).mkdirs();
		// An existing file is copied once into the web application directory and the client is
		// redirected there. When it is missing, the column value itself is used as the redirect
		// target.
		if (file.exists()) {
			File fileSystem = new File(WFRConfig.dir() + a.a("") + rs.getString(attachedField));
			new File(fileSystem.getParent()).mkdirs();
			if (!fileSystem.exists()) {
				Functions.copyFileTo(file, fileSystem);
			}
			response.sendRedirect(a.a("") + rs.getString(attachedField));
		}else {
			response.sendRedirect(rs.getString(attachedField));
		}
	}
	
	/**
	 * Joins each field with the value at the same index, using one prefix for the first term and a
	 * connector for the rest; whereValue must be at least as long as whereField. Only the first
	 * matching row is streamed, and no row means nothing is written.
	 */
	public void writeStream(String table,String attachedField,List whereField,List whereValue,HttpServletResponse response,ServletContext ctx) throws Exception{
		ResultSet rs = null;
		try{
			String whereClause = "";
			for (int i = 0; i < whereField.size(); i++) {
				if (i == 0) {
					whereClause = a.a("");
				}else {
					whereClause = whereClause + a.a("");					
				}
				whereClause = whereClause + (String)whereField.get(i) + a.a("") + (String)whereValue.get(i)+a.a("");
			}
			rs = data.connection().getResultSet(a.a("")+attachedField+a.a("") + table + whereClause);
			if (rs.next()){
				writeStream(rs,attachedField,response,ctx);
			}
		}finally{
			// The result set is closed even when streaming throws.
			DBConnection.close(rs);
		}
	}
	
	public void designImageStream(String formName,String componentName,String attachedField,PrintWriter out,HttpServletResponse response,ServletContext ctx) throws Exception{
		// Streams from the result set data currently holds for the form, at its current row.
		ResultSet rs = data.getFormResultSet(formName);
		writeStream(rs, attachedField, response, ctx);
	}
	
	public void designImageStream(String formName,String attachedField,String criteria,HttpServletResponse response,HttpServletRequest request,ServletContext ctx) throws Exception{
		WFRForm form = sys.getForm(formName, data.connection());
		ResultSet rs = null;
		try{
			// Runs the form's SQL with the criteria on the form's own connection, derived from
			// data's.
			rs = data.doMasterDetail((ResultSet) null, form.getSQL(), new Criteria(criteria), false, form.getConnection(data.connection()));
			writeStream(rs, attachedField, response, ctx);
		}finally{
			DBConnection.close(rs);
		}
	}
	
	public void designImageStream(String formName,String attachedField,String criteria,HttpServletResponse response,ServletContext ctx) throws Exception{
		WFRForm form = sys.getForm(formName, data.connection());
		ResultSet rs = null;
		try{
			// Same as the overload above, but without naming the form's connection.
			rs = data.doMasterDetail(null, form.getSQL(), new Criteria(criteria), false);
			writeStream(rs, attachedField, response, ctx);
		}finally{
			DBConnection.close(rs);
		}
	}
	
	/**
	 * Needs a request in CURRENT_REQUEST. If the image exists in the system image directory it is
	 * forwarded. Otherwise its binary content is read from the database once into a cached file,
	 * and later calls skip the query. Whether Functions.forwardResource or the request dispatcher
	 * forwards depends on the server info prefix.
	 */
	public void designImageStream(String imageName,HttpServletResponse response,ServletContext ctx) throws Exception{
		HttpServletRequest request = CURRENT_REQUEST.get();
		response.addHeader(a.a(""), a.a(""));
		response.addHeader(a.a(""), a.a(""));
		boolean forwardResource = ctx.getServerInfo().startsWith(a.a(""));
		File imageFile = new File(WFRConfig.dir() + a.a("") + WFRImage.getImagePath(sys.getCode(), imageName));
		if (imageFile.exists()) {
			if (forwardResource) {
				Functions.forwardResource(request, response, imageFile);
			}else {
				request.getRequestDispatcher(WFRImage.getImagePath(sys.getCode(), imageName)).forward(request, response);
			}
		}else {
			// cached copy of the image stored in the database
			File cachedFile = new File(WFRConfig.dir() + a.a("") + imageName + a.a(""));
			cachedFile.getParentFile().mkdirs();
			// With no row or a null stream the cache file is not created, and the forward below
			// still runs.
			if (!cachedFile.exists()) {
				ResultSet rs = null;
				try{
					rs = data.connection().getResultSet(a.a("") + imageName + a.a(""));
					if (rs.next()) {
						InputStream st = null;
						OutputStream os = null;
						try {
							st = rs.getBinaryStream(a.a(""));
							if (st != null) {
								int size = 0;
								os = new FileOutputStream(cachedFile);
								byte buf[] = new byte[ 1024];
								int letti = 0;
								while ((letti = st.read(buf)) >= 0){
									os.write(buf, 0, letti);
									size = size + letti;
								}
							}
						}finally{
							if (st != null) {
								st.close();
							}
							if (os != null) {
								os.close();
							}
						}
					}
				}finally{
					DBConnection.close(rs);
				}
			}
			if (forwardResource) {
				Functions.forwardResource(request, response, cachedFile);
			}else {
				request.getRequestDispatcher(a.a("") + imageName + a.a("")).forward(request, response);
			}
		}
	}
	
	/**
	 * Authenticated sessions pass. Otherwise the rule must be in the system's external rules, or,
	 * in legacy security mode, the form must load and list the rule as an external form-dependent
	 * rule; a failed form lookup counts as no form.
	 */
	public void checkRuleAuthorization(String ruleName,String form) throws Exception{
    	if(!isAuthenticated()){
    		boolean legacy = sys.isSecurityVersion1();
    		WFRForm wfrForm = null;
    		if(legacy) {
    			try {
        			wfrForm = sys.getForm(form, null);    				
    			}catch (Exception e) {
					
				}
    		}
    		if (!sys.getExternalRules().contains(ruleName) 
    				&& !(legacy && wfrForm!=null && wfrForm.isExternalFormDependentRule(ruleName))) {
    			throw new WFRException(ExceptionMessage.ERROR_CANNOT_EXECUTE_EXTERNAL_RULE,ruleName);
    		}
    	}
	}
    
	/**
	 * For anonymous sessions, the form must already be loaded and its GUID must be in the system's
	 * external forms list; authenticated sessions skip both checks.
	 */
	public void checkFormAuthorization(String formCode) throws Exception{
    	if (!isAuthenticated()){
    		if (!sys.formIsLoaded(formCode)) throw new WFRException(ExceptionMessage.ERROR_CANNOT_ACCESS_EXTERNAL_FORM_NOT_LOADED);
    		WFRForm form = sys.getForm(formCode, null);
    		if (!sys.getExternalForms().contains(form.getGuid())) throw new WFRException(ExceptionMessage.ERROR_CANNOT_ACCESS_EXTERNAL_FORM);
    	}
    }
	
    /**
     * Anonymous sessions may view only reports in the system's external reports list.
     */
    public void checkReportAuthorization(String reportName) throws Exception{
    	if(!isAuthenticated() && !sys.getExternalReports().contains(reportName)){
    		throw new WFRException(ExceptionMessage.ERROR_CANNOT_VIEW_EXTERNAL_REPORT, reportName);
    	}
    }
    
    public boolean isExternalUserOrForm(){
    	return Functions.isExternalUserOrForm(user);
    }
    
    public void checkJSPAccess(Writer out,boolean renderLogon) throws Exception{
    	checkJSPAccess(out, renderLogon, ACCESS_TYPE_ALL);
    }
    
    /**
     * On failure it writes the error message into the page and then rethrows the same exception,
     * so callers see both the output and the error.
     */
    public void checkJSPAccess(Writer out,boolean renderLogon,int accessType) throws Exception{
        PrintWriter writer = new PrintWriter(out);
        Exception ret = null;
        try{
        	this.checkAccess(renderLogon,accessType);
        }catch(Exception e){
			ret = e;
        }
        if (ret != null) {
            writer.println(a.a("")+ JS.getPath(a.a(""))+ a.a(""));
            writer.println("");
            writer.println(a.a(""));
            writer.println(a.a("") + ret.getMessage() + a.a(""));
            writer.println(a.a(""));
            writer.println("");
            throw ret;
        }
    }
    
	/**
	 * For reports, a web-module session skips the check entirely; any other access type always
	 * checks.
	 */
	public void checkAccess(boolean renderLogon,int accessType) throws WFRAccessDenied,WFRUserNotLogged,WFRMustChangePassword{
		switch(accessType) {
		case ACCESS_TYPE_REPORT:
			if (!webModule) this.doCheckAccess(renderLogon);
			break;
		default:
			this.doCheckAccess(renderLogon);
			break;
		}	
	}
	
	/**
	 * Both user and password must be non-empty. Only when renderLogon is set is the access user
	 * asked for its own check.
	 */
	private void doCheckAccess(boolean renderLogon) throws WFRAccessDenied,WFRUserNotLogged,WFRMustChangePassword {
		if(user.length()==0 || password.length()==0){
			throw new WFRAccessDenied(ExceptionMessage.ERROR_DENIED_ACCESS);
		}
		if (renderLogon && this.accessuser!=null){
			this.accessuser.checkAccess(false);
		}
	}
	
	/**
	 * Same as doCheckAccess with renderLogon true.
	 */
	public void checkAuthentication() throws WFRAccessDenied,WFRUserNotLogged,WFRMustChangePassword{
		if(user.length()==0 || password.length()==0){
			throw new WFRAccessDenied(ExceptionMessage.ERROR_DENIED_ACCESS);
		}
		if (this.accessuser!=null) this.accessuser.checkAccess(false);
	}
	
	/**
	 * Unlike checkAuthentication, missing credentials raise WFRUserNotLogged rather than
	 * WFRAccessDenied, and the access user is not consulted.
	 */
	public void checkLogon() throws WFRUserNotLogged{
		if(user.length()==0 || password.length()==0){
			throw new WFRUserNotLogged(ExceptionMessage.LABEL_EMPTY_STRING);
		}
	}
	
	/**
	 * Opens a dedicated connection for the serial check and closes it when the check throws.
	 */
	public void checkSerial() throws Exception{
		DBConnection connection = sys.getNewDBConnection();
		try{
			sys.checkSerial(connection);
		}catch(Exception e){
			connection.closeConnection();
			throw e;
		}
	}
	
	public WFRAccessUser getAcessUser(){
		return this.accessuser;
	}
    
    public boolean isInternal(){
    	return this.isinternal;
    }
    
	public ProfileManager getProfileManager(){
		return ProfileManager.getProfileManager(this.getSystem(), sessionID);
	}
	
	public DebugManager getDebugManager(){
		return DebugManager.getDebugManager(this.sessionID, this.getSystem());
	}
	
	/**
	 * Only reloadable systems report development mode, and then it is on when this session has
	 * DEVELOPMENT access or the system-wide debug or profile manager is active.
	 */
	public boolean isDevelopmentMode(){
		if(this.sys.isReloadable()){
			return this.getAccess() == AccessType.DEVELOPMENT || DebugManager.getGlobalDebugManager(this.sys).isActive() || ProfileManager.getGlobalProfileManager(this.sys).isActive();
		}else{
			return false;
		}
	}
	
	public WFRSkin.WFRUserInfo getUserInfo(){
		if(userInfo==null){
			userInfo = sys.getSkin().getUserInfo(data,user);
		}
		return userInfo;
	}
	
	public HTMLShortcut getShortcut() {
		return shortcut;
	}
	
	public void setRemoteHost(String remoteHost) {
		this.remoteHost = remoteHost;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}
	
	
	public String getRemoteHost() {
		return remoteHost;
	}
	
	/**
	 * Management is checked against the system's real code rather than getCode.
	 */
	public boolean isManager(){
		if(accessuser!=null){
			return accessuser.isManagerOf(sys.getRealCode());
		}else{
			return false;
		}
	}
	
	// ======================= REPORTS =======================================
	public HTMLReportBuilder createReport(String report,PrintWriter out,HttpServletRequest request,HttpServletResponse response,String criteria,boolean popup) throws Exception{
		HTMLReportBuilder ret = null;
		if(criteria.length()==0){
			ret = new HTMLReportBuilder(this,sys,report, this.data,out,"", popup,true,true);
		}else{
			ret = new HTMLReportBuilder(this,sys,report, this.data,out,criteria, popup,true,true);
		}
		ret.setHttpServletRequest(request);
		ret.setHttpServletResponse(response);
		return ret;
	}

	// ================== NAVIGATION ==========================================
	@SuppressWarnings("unchecked")
	public void designComSearch(int navigateType,int type, HttpServletRequest request,HttpServletResponse response,PrintWriter out) throws Exception{
		ArrayList navigateFields = new ArrayList();
		ArrayList navigateValues = new ArrayList();
		ArrayList navigateOperators = new ArrayList();
		ArrayList crypt = new ArrayList();
		String formName = Functions.fromISOtoBASE(request.getParameter(a.a("")));
		String componentName = request.getParameter(a.a(""));
		String searchFields = request.getParameter(a.a(""));
		String navType = Functions.fromISOtoBASE(request.getParameter(a.a("")));
		boolean isPlain = request.getParameter(a.a("")) != null && request.getParameter(a.a("")).equals("");
		boolean h5Cache = request.getParameter(a.a("")) != null && request.getParameter(a.a("")).equals("");
		// Missing means -1, which disables the repositioning below.
		int scrollTop = (request.getParameter(a.a("")) == null) ? -1 : Integer.parseInt(request.getParameter(a.a("")));
		WFRForm form = sys.getForm(formName,this.data.connection());
		// Throws only when the session is a web module, the form is not in the configured list and
		// its GUID is not among the external forms; the component code is read later as an
		// integer, so it must be numeric.
		if ((webModule && WFRConfig.config().getList(a.a(""), a.a("")).indexOf(formName)==-1) && 
				sys.getExternalForms().indexOf(form.getGuid())==-1 ) {
			throw new WFRException(ExceptionMessage.ERROR_FORM_EXTERNAL_ACCESS_NOT_ALLOWED);
		}
		if(isPlain){
			response.setContentType(a.a("") + Settings.CHARSET);
		}
		if(isPlain || h5Cache){
			response.setHeader(a.a(""), a.a(""));
			response.setHeader(a.a(""), a.a(""));
			response.setDateHeader(a.a(""), 0L);
		}
		if(searchFields==null) searchFields="";
		// For a form-level search, field i is kept only when its value parameter i is non-empty,
		// and its operator and crypt entry are kept at the same position. For example, fields A
		// and B with values "" and "x" give fields [B], values ["x"] and crypt [second crypt
		// entry].
		if (Integer.parseInt(componentName) == -1){
			ArrayList fieldList = (ArrayList)Functions.stringToList(searchFields, a.a(""));
			ArrayList cryptList = (ArrayList)Functions.stringToList(Functions.fromISOtoBASE(request.getParameter(a.a(""))), a.a(""));
			fieldList.trimToSize();
			cryptList.trimToSize();
			for (int i=0;i<fieldList.size();i++){
				if (request.getParameter(a.a("") + i).length() > 0){
					navigateValues.add(Functions.fromISOtoBASE(request.getParameter(a.a("") + i)));
					navigateFields.add(fieldList.get(i));
					navigateOperators.add(request.getParameter(a.a("") + i));
					crypt.add(cryptList.get(i));
				}
			}
		}else{
			navigateFields.add(searchFields);
			navigateValues.add(Functions.fromISOtoBASE(request.getParameter(a.a(""))));
			navigateOperators.add(request.getParameter(a.a("")));
		}
		navigateFields.trimToSize();
		navigateValues.trimToSize();
		navigateOperators.trimToSize();
		crypt.trimToSize();
		if (!isPlain && !h5Cache){
			out.println(a.a(""));
			out.println(a.a(""));
			out.println(a.a("") + getSkin().getCss() + a.a(""));
			out.println(a.a(""));
			out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
			out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
			out.println(a.a("") + JS.getPath(a.a("")) + a.a(""));
			out.println(a.a("") + Settings.CHARSET + a.a(""));
			out.println(a.a(""));
			out.println("");
			out.println(a.a(""));
			out.println(a.a("") + getSkin().getDir() + a.a(""));
			out.println(a.a(""));
			out.println("");
			out.println(a.a(""));
		}
		HTMLNavigationShow navigationShow = null;
		// A component search reuses the form's current result set and casts the created element to
		// HTMLNavigationShow.
		if (Integer.parseInt(componentName) != -1){
			ResultSet rs  =data.getFormResultSet(formName,request);
			WFRComponent component = form.getComponent(componentName);
			navigationShow = (HTMLNavigationShow)HTMLElementFactory.getInstance(this, data, component, sys, rs, out);
			((HTMLElement)navigationShow).setHttpServletRequest(request);
		}else{
			HTMLForm searchForm = this.createForm(formName, out, request, response,"",false);
			navigationShow = searchForm.getSearch();
			((HTMLFormSearch)navigationShow).setShowType(type);
			// Only form-level searches have crypt entries. Each value is encrypted when the first
			// matching component is encrypted, otherwise converted to that field's update value
			// type; fields with no component keep the raw text.
			for (int i=0;i<crypt.size();i++){
				List l = searchForm.getWFRForm().getComponentsByField2((String)crypt.get(i));
				if (!l.isEmpty()){
					WFRComponent component = (WFRComponent)l.get(0);
					String value = (String)navigateValues.get(i);
					if (component.isCrypt()){
						navigateValues.set(i, Functions.encrypt(value));
					}else{
						navigateValues.set(i, component.getDataField().getDataType().getUpdateObjectValue(value));
					}
				}
			}				
		}
		if(navType == null) navType = a.a("");
		// Moves the result set only for a positive scroll position that differs from the current
		// row.
		if(scrollTop>0 && navigationShow.getNavigationResultSet()!=null
				&& scrollTop != navigationShow.getNavigationResultSet().getRow()){
			navigationShow.getNavigationResultSet().absolute(scrollTop);
		}
		if(navigateType == 1){
			navigationShow.searchResults(navigateFields, navigateValues, navigateOperators,isPlain,h5Cache);	
		}else{
			navigationShow.navigateResults(navType,isPlain,h5Cache);
		}
		if (!isPlain && !h5Cache){
			if(type==1){
				// This extra block, which reports whether the form has links, is written only when
				// the component code is at most zero.
				if (Integer.parseInt(componentName)<= 0){
					out.println("");
					out.println(a.a("")+(getData().getFormLink(formName).size()!=0)+a.a(""));
					out.println(a.a(""));
					out.println("");
				}
				out.println(a.a(""));
				out.println(a.a(""));
			}
 		}
	}

	/**
	 * Inner, non-static class, so each instance is tied to an HTMLInterface. It holds a grid's
	 * ordering list and a map of fields, both untyped and public.
	 */
	public class WFRGridOrder {
		public ArrayList order;
		public HashMap fields = new HashMap();

		public WFRGridOrder() {
			order = new ArrayList();
		}
	}
}
