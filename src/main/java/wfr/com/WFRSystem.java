/*
 * The base of a loaded system. create builds it in a fixed order: the connection, properties,
 * subconnections, translations, flow and rule managers, the licence check in loadSystem, access
 * rules, data types and dictionary, forms and menus. It then runs the subclass hooks, builds the
 * skin, starts a flow-job timer and finally closes its setup connection. Subclasses supply the
 * properties, types, dictionary, forms, menus and reports through the abstract methods. After
 * that, forms load on demand through getForm and logon opens a WFRData for each user. Most
 * settings are read as advanced properties from the shared properties map.
 */
package wfr.com;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRSystemExpired;
import wfr.exceptions.WFRUserNotLogged;
import wfr.rules.DotNetFlowMethodsManager;
import wfr.rules.FlowMethodsManager;
import wfr.rules.WFRRuleJSSystemManager;
import wfr.rules.WFRRuleManager;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.sys.WFRData;
import wfr.util.ApplicationResources;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Resources;
import wfr.util.WFRConfig;
import wfr.util.WebrunClassLoader;

/**
 * A loaded system: its properties, forms, reports, menus, data dictionary, access rules and managers.
 */
public abstract class WFRSystem implements Serializable, ComponentInterface {

	private static final long serialVersionUID = 2310482751302894462L;

	private static Logger logger = Logger.getLogger(WFRSystem.class);

	private static final String TYPE = "Enterprise";

	/**
	 * The system's own connection. New connections come from it, and create closes it once setup
	 * is done.
	 */
	protected DBConnection db;
	/**
	 * Forms are kept by code string and by GUID, and addForm updates both. create only builds
	 * these maps when createFormMaps is true.
	 */
	protected Map<String, WFRForm> forms, formsByGuid;
	protected Map<String, Object> reports = new HashMap<String, Object>(), reportsByName = new HashMap<String, Object>();
	protected WebrunProperties properties = new WebrunProperties();
	/**
	 * check holds the licence string that loadSystem reads. SQLEntityData and SQLLimitDate are
	 * only set when that licence is not a matching passport.
	 */
	protected String code, realCode, description, check, resume, SQLEntityData, SQLLimitDate, subConnectionsList, database;
	protected Config config;
	protected boolean freePassport, forCodeGeneration, uploadAllowedOnExternalForm;
	protected WFREFile file;
	/**
	 * getAccess and redoAccess both read and write the same single key in this map.
	 */
	protected Map<String, WFRAccess> access = new HashMap<String, WFRAccess>();
	protected ApplicationResources applicationResources;
	protected FlowMethodsManager flowMethodsManager;
	protected WFRRuleManager ruleManager;
	protected WFRRuleJSSystemManager jsManager;
	protected List<WFRMenu> menus;

	private Map<String, WFRDataType> dataTypesByName = new HashMap<String, WFRDataType>();
	private Map<String, WFRField> fields = new HashMap<String, WFRField>();
	/**
	 * Maps each GUID to an integer handed out from 1 upward, in the order the GUIDs are first
	 * requested.
	 */
	private Map<String, Integer> guidCodes = new HashMap<String, Integer>();
	private List<String> subConnectionsNames;
	private WFRSkin skin;
	private WFRSecurityProperties securityProperties;
	private WFRAdvancedProperties advancedProperties;
	private WFRDigitalCapture digitalCapture;
	/**
	 * legacy is set only when the licence matches the legacy edition. closed is set by close and
	 * never cleared.
	 */
	private boolean legacy, fileTableExists, closed;
	/**
	 * These are transient, so a deserialized system has no timer or controller, and close then
	 * skips cancelling them.
	 */
	private transient Timer flowJobTimer;
	private transient FlowJobController flowJobController;

	/**
	 * Leaves every field at its declared default. Only the other constructor runs create.
	 */
	public WFRSystem() {
	}

	public WFRSystem(WFREFile file) throws Exception {
		create(file);
	}

	/**
	 * Picks the kind of system: a database one for code generation or debugging, the class the
	 * generator compiled when it is on the class path, a command-line one outside a servlet
	 * container, a database one otherwise.
	 */
	public static WFRSystem getInstance(WFREFile file, boolean debugManager, boolean forCodeGeneration) throws Exception {
		// Code generation and debugging both get a database system, with forCodeGeneration passed
		// on to it.
		if (forCodeGeneration || debugManager)
			return new WFRDBSystem(file, forCodeGeneration);

		String className = a.a("") + file.getCode().toLowerCase() + a.a("") + file.getRealCode().toUpperCase() + a.a("");
		// The compiled class must have a public constructor taking a WFREFile. Reflection failures
		// propagate to the caller.
		if (WebrunClassLoader.classFileExists(className))
			return (WFRSystem) WebrunClassLoader.forName(className).getConstructor(WFREFile.class).newInstance(file);

		// An empty servlet context name is taken as running outside a servlet container.
		if (WFRConfig.getServletContextName().length() == 0)
			return new CommandLineSystem(file);

		return new WFRDBSystem(file, false);
	}

	public static WFRSystem getInstance(WFREFile file) throws Exception {
		return getInstance(file, false, false);
	}

	/**
	 * TYPE is a fixed constant, so of these three checks only isEnterpriseType returns true.
	 */
	public static boolean isEnterpriseType() {
		return TYPE.equals("Enterprise");
	}

	public static boolean isProfessionalType() {
		return TYPE.equals("Professional");
	}

	public static boolean isStandardType() {
		return TYPE.equals("Standard");
	}

	protected void create(WFREFile file) throws Exception {
		create(file, true);
	}

	protected void create(WFREFile file, boolean createFormMaps) throws Exception {
		this.file = file;
		this.code = file.getCode();
		// realCode is the first three characters of the code: "ABC12" gives "ABC". A code shorter
		// than three characters throws StringIndexOutOfBoundsException.
		this.realCode = this.code.substring(0, 3);

		if (createFormMaps) {
			forms = new HashMap<String, WFRForm>();
			formsByGuid = new HashMap<String, WFRForm>();
		}

		// The setup connection is opened first because properties, subconnections, translations
		// and the flow functions are all read through it.
		db = DBConnection.createConnection(this.file);
		// Properties must be loaded before the subconnections and before loadSystem, which reads
		// the licence from them.
		createSystemProperties();
		db.createSubconnections(this);
		subConnectionsNames = new ArrayList<String>(db.getSubConnections().keySet());
		// Writes the subconnection list under the systems folder and keeps the returned text in
		// subConnectionsList.
		subConnectionsList = db.saveSubConnections(WFRConfig.systemsDir() + a.a("") + this.getCode() + a.a(""));
		this.config = WFRConfig.database();
		this.database = DBConnection.convert(file).getDBType();

		applicationResources = new ApplicationResources(this, this.db);
		applicationResources.generateTranslationsFile();

		// The platform decides which flow-methods manager is used. Its Java functions are compiled
		// before the rule managers are built.
		flowMethodsManager = Functions.isDotNetPlatform() ? new DotNetFlowMethodsManager(this) : new FlowMethodsManager(this);
		flowMethodsManager.setWebrunFunctions(this.db);
		flowMethodsManager.compileJavaFunctions();
		flowMethodsManager.removeFromSession();

		ruleManager = new WFRRuleManager(this);
		jsManager = new WFRRuleJSSystemManager(this);

		// Throws when the licence matches no edition, which stops creation before any access,
		// dictionary or forms are loaded.
		loadSystem(this.properties);
		access.put(a.a(""), new WFRAccess(this, db));

		new AutoDeploy(this).process();

		// Types are indexed by code only while the dictionary is built, since each dictionary
		// entry refers to its type by number. Only the by-name map is kept afterwards.
		Map<Integer, WFRDataType> dataTypesByCode = new HashMap<Integer, WFRDataType>();
		for (WebrunProperties type : createSystemDataTypes()) {
			WFRDataType dataType = new WFRDataType(type.getInt(a.a("")), type.getString(a.a("")), type.getString(a.a("")), type.getString(a.a("")), this);
			dataTypesByCode.put(dataType.getCode(), dataType);
			dataTypesByName.put(dataType.getType(), dataType);
		}
		for (WebrunProperties entry : createSystemDataDictionary()) {
			WFRField field = new WFRField(this, entry.getString(a.a("")), entry.getString(a.a("")), entry.getString(a.a("")), entry.getString(a.a("")),
					dataTypesByCode.get(entry.getInt(a.a(""))));
			// The key is upper-case "TABLE.FIELD". A duplicate key overwrites the earlier field,
			// and an unknown type code leaves the field with a null type.
			fields.put(fieldKey(field.getTable(), field.getField()), field);
		}

		// addForm skips null entries in the list.
		for (WFRForm form : createFormList())
			addForm(form);
		menus = createSystemMenus(db);

		// Both hooks are empty here. They run once forms and menus exist and before the skin is
		// built.
		afterCreate();
		manageUploadOnExternalForms();

		// The skin reads the access rules, so it must be built after access is stored.
		skin = new WFRSkin(this, getAccess());
		fileTableExists = Functions.tableExists(a.a(""), db);

		if (!forCodeGeneration) {
			flowJobController = new FlowJobController(this);
			flowJobTimer = new Timer(true);
			// The first run waits for the next whole minute, then repeats every 60000 ms. For
			// example, at 15000 ms past a minute the first delay is 45000 ms. The timer thread is
			// a daemon, so it does not keep the JVM alive.
			flowJobTimer.scheduleAtFixedRate(flowJobController, 60000 - System.currentTimeMillis() % 60000, 60000);
		}

		db.closeConnection();
	}

	/**
	 * Reads the licence from the properties: a passport (24 characters) must match one of the
	 * editions; a serial (25 characters) is checked at logon against the entity and limit date
	 * the two SQLs give.
	 */
	protected void loadSystem(WebrunProperties properties) throws Exception {
		// free stays true unless the check is a 25-character serial. An Enterprise check of any
		// other length, or one that matches no edition, reaches the throw below.
		boolean free = true;

		this.check = properties.getString(a.a(""));
		this.description = properties.getString(a.a(""));
		this.resume = properties.getString(a.a(""));

		if (TYPE.equals("Enterprise")) {
			if (check.length() == 24) {
				// The legacy edition is tried first, and the later editions only when it fails. So
				// legacy is true only when the legacy passport matched.
				freePassport = legacy = passportCalculate("Legacy", realCode, description, resume) == extractPassword(check);

				if (!freePassport)
					freePassport = passportCalculate("Enterprise", realCode, description, resume) == extractPassword(check);

				if (!freePassport)
					freePassport = passportCalculate("Professional", realCode, description, resume) == extractPassword(check);

				if (!freePassport)
					freePassport = passportCalculate("Standard", realCode, description, resume) == extractPassword(check);
			} else if (check.length() == 25) {
				// A serial is not checked here. logon checks it through checkSerial each time a
				// user logs on.
				freePassport = false;
				free = false;
			}
		} else if (TYPE.equals("Professional")) {
			freePassport = passportCalculate("Professional", realCode, description, resume) == extractPassword(check);

			if (!freePassport)
				freePassport = passportCalculate("Standard", realCode, description, resume) == extractPassword(check);
		} else if (TYPE.equals("Standard")) {
			freePassport = passportCalculate("Standard", realCode, description, resume) == extractPassword(check);
		}

		if (!freePassport && free)
			throw new WFRException(ExceptionMessage.ERROR_INVALID_VERSION, TYPE);

		if (!freePassport) {
			this.SQLEntityData = properties.getString(a.a(""));

			// An SQL of three characters or fewer after trimming counts as missing: " ab " trims
			// to two characters and throws.
			if ((this.SQLEntityData == null) || (this.SQLEntityData.trim().length() <= 3))
				throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_CUSTOMER_DATA);

			this.SQLLimitDate = properties.getString(a.a(""));

			if ((this.SQLLimitDate == null) || (this.SQLLimitDate.trim().length() <= 3))
				throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_EXPIRATION);
		}
	}

	/**
	 * Always refuses: the maker's passport scheme is not in these files, so no passport is
	 * computed (NaN equals nothing, so no check string matches).
	 */
	protected double passportCalculate(String type, String code, String description, String resume) {
		return Double.NaN;
	}

	/**
	 * Always refuses: the maker's passport scheme is not in these files, so no passport is
	 * read from a check string (NaN equals nothing).
	 */
	protected double extractPassword(String check) {
		return Double.NaN;
	}

	/**
	 * Checks the serial in check against the system code, the entity name SQLEntityData gives and
	 * the date SQLLimitDate gives (today when it gives none).
	 */
	public void checkSerial(DBConnection connection) throws Exception {
		// The serial is given the real code, the entity name and the check string. Its validity
		// date is then compared below.
		WFRSerial serial = new WFRSerial();
		serial.setCodigoSistema(realCode);
		serial.setNomeEntidade(getEntityName(connection));
		serial.setChaveSerial(check);

		// The limit date defaults to now. It is replaced only when the SQL returns a row with a
		// non-null first column.
		Calendar limitDate = Calendar.getInstance();
		ResultSet rs = null;
		try {
			rs = connection.getResultSet(SQLLimitDate);
			if (rs.next() && rs.getTimestamp(1) != null)
				limitDate.setTime(rs.getTimestamp(1));
		} finally {
			DBConnection.close(rs);
		}

		// The system counts as expired when the limit date falls after the serial's validity date.
		// For example, a serial valid to the 30th with a limit date of the 31st throws
		// WFRSystemExpired, naming the entity.
		if (limitDate.after(serial.getDataValidade()))
			throw new WFRSystemExpired(ExceptionMessage.ERROR_SYSTEM_ACCESS_PERIOD_EXPIRED, serial.getNomeEntidade());
	}

	public String getEntityName(WFRData data) throws Exception {
		return getEntityName(data.connection());
	}

	private String getEntityName(DBConnection connection) throws Exception {
		// Passport licences have no entity SQL, so this returns null without running a query.
		if (SQLEntityData == null)
			return null;

		ResultSet rs = null;
		try {
			rs = connection.getResultSet(SQLEntityData);
			// Only the first column of the first row is used.
			return rs.next() ? rs.getString(1) : null;
		} finally {
			DBConnection.close(rs);
		}
	}

	public WFRData logon(String user, String password, String domain, boolean keepLogged, String host, String address) throws Exception {
		return logon(user, password, domain, keepLogged, host, address, false, null, null, null);
	}

	/**
	 * Opens the user's data: the default user when the system asks no authentication and no
	 * login is given, otherwise the user whose login and (encrypted) password match.
	 */
	public WFRData logon(String user, String password, String domain, boolean keepLogged, String host, String address,
			boolean development, PrintWriter out, HttpServletRequest request, HTMLInterface htmlInterface) throws Exception {
		// The WFRData is opened first so the serial check and the user lookup share its
		// connection. On any failure it is closed and the exception is rethrown.
		WFRData data = new WFRData(this, htmlInterface);
		try {
			// Runs on every logon, but only for serial licences.
			if (!freePassport)
				checkSerial(data.connection());

			WFRAccessUser accessUser;
			// The default user applies only when the authentication property and both the login
			// and password equal fixed configured values.
			if (getAdvancedProperty(ComponentProperty.REQUER_AUTENTICACAO.getDescription()).equalsIgnoreCase(a.a(""))
					&& user.equals(a.a("")) && password.equals(a.a(""))) {
				accessUser = WFRAccessUser.DEFAULT_USER;
			} else {
				// An empty login or password is refused before any query runs.
				if (user.length() == 0 || password.length() == 0)
					throw new WFRUserNotLogged(ExceptionMessage.ERROR_EMPTY_USER_OR_PASSWORD, user, password);

				ResultSet rs = null;
				try {
					// The password is encrypted with Functions.encrypt before it is passed as a
					// query parameter. A returned row means the pair matched, and the access user
					// is then loaded by login.
					rs = data.connection().getResultSetParameterized(a.a(""), user, Functions.encrypt(password));
					accessUser = rs.next() ? getAccess().getUser(user, data.connection()) : null;
				} finally {
					DBConnection.close(rs);
				}
				if (accessUser == null)
					throw new WFRUserNotLogged(ExceptionMessage.ERROR_INVALID_USER_OR_PASSWORD, user, password);

				// May throw when the user's access period has ended.
				accessUser.checkAccessPeriodExpiredAtLogon();
			}

			data.setUser(accessUser);
			logger.info(user, code, a.a("") + host + a.a("") + address);
			return data;
		} catch (Exception e) {
			data.close(null);
			throw e;
		}
	}

	public String getCode() {
		return code;
	}

	public String getRealCode() {
		return realCode;
	}

	public String getDescription() {
		return description;
	}

	public WFREFile getFile() {
		return file;
	}

	public WebrunProperties getProperties() {
		return properties;
	}

	public Map<String, WFRForm> getForms() {
		return forms;
	}

	public List<WFRMenu> getMenus() {
		return menus;
	}

	/**
	 * @return the form by code or GUID, loading it through connection (a connection of its own
	 *         when null) the first time
	 */
	public WFRForm getForm(String formCode, DBConnection connection) throws Exception {
		// The first lookups try the code map and then the GUID map, without locking.
		WFRForm form = forms.get(formCode);
		if (form == null)
			form = formsByGuid.get(formCode);
		if (form == null) {
			// Under the lock only the code map is checked again, so a form another thread put
			// there meanwhile is reused.
			synchronized (this) {
				form = forms.get(formCode);
				if (form == null) {
					// A connection passed in by the caller is used and left open. Otherwise a new
					// one is opened and closed in the finally block.
					DBConnection formConnection = connection != null ? connection : getNewDBConnection();
					try {
						form = loadForm(formConnection, formCode);
					} finally {
						if (connection == null)
							formConnection.closeConnection();
					}
				}
			}
		}
		return form;
	}

	public WFRForm getFormByGuid(String guid) {
		return formsByGuid.get(guid);
	}

	public boolean formIsLoaded(String formCode) {
		return forms.containsKey(formCode) || formsByGuid.containsKey(formCode);
	}

	public void addForm(WFRForm form) {
		if (form != null) {
			forms.put(form.getCodeStr(), form);
			formsByGuid.put(form.getGuid(), form);
		}
	}

	public void addForm(WFRForm form, WFRXMLMenuItem menuItem) {
		addForm(form);
	}

	public void addReport(WFRMenuReport report) {
		reports.put(String.valueOf(report.getDBCode()), report);
	}

	/**
	 * @return the code given to a GUID: the same each time, a new one for a GUID not seen before
	 */
	public synchronized int getGuidCode(String guid) {
		// A null or blank GUID gives 0, which no real GUID receives. For example, "x" gives 1,
		// then "y" gives 2, and "x" again gives 1.
		if (guid == null || guid.trim().length() == 0)
			return 0;
		Integer guidCode = guidCodes.get(guid);
		if (guidCode == null) {
			guidCode = guidCodes.size() + 1;
			guidCodes.put(guid, guidCode);
		}
		return guidCode;
	}

	public Map<String, WFRDataType> getAllDataTypesByName() {
		return dataTypesByName;
	}

	public Map<String, WFRField> getAllFields() {
		return fields;
	}

	/**
	 * @return the dictionary field of table (or of schema.table), null when the dictionary has none
	 */
	public WFRField getField(String schema, String table, String field) {
		// Looks up by table first, then by schema.table when a schema is given. For schema "dbo",
		// table "Cli" and field "id", the keys tried are "CLI.ID" then "DBO.CLI.ID".
		WFRField result = fields.get(fieldKey(table, field));
		if (result == null && schema != null && schema.length() > 0)
			result = fields.get(fieldKey(schema + "." + table, field));
		return result;
	}

	private static String fieldKey(String table, String field) {
		// Upper-casing makes lookups ignore the case of table and field names.
		return (table + "." + field).toUpperCase();
	}

	public ApplicationResources getApplicationResources() {
		return applicationResources;
	}

	public Resources getResources() {
		return Resources.getThreadResources();
	}

	public FlowMethodsManager getFlowMethodsManager() {
		return flowMethodsManager;
	}

	public WFRRuleManager getRuleManager() {
		return ruleManager;
	}

	public WFRRuleJSSystemManager getJSManager() {
		return jsManager;
	}

	public WFRSkin getSkin() {
		return skin;
	}

	public WFRAccess getAccess() {
		return access.get(a.a(""));
	}

	/**
	 * Reads the access rules again through the main connection and replaces the stored WFRAccess.
	 * A temporary connection opened for this is closed afterwards.
	 */
	public void redoAccess(DBConnection connection) throws Exception {
		DBConnection accessConnection = getAccessConnection(connection);
		try {
			access.put(a.a(""), new WFRAccess(this, accessConnection));
		} finally {
			closeTempConnection(accessConnection);
		}
	}

	/**
	 * @return the main connection of connection (a temporary one when null), where the access tables are
	 */
	public DBConnection getAccessConnection(DBConnection connection) throws Exception {
		return getMainConnection(connection);
	}

	/**
	 * @return the main connection of connection (a temporary one when null), where the rule tables are
	 */
	public DBConnection getFRConnection(DBConnection connection) throws Exception {
		return getMainConnection(connection);
	}

	/**
	 * Follows parent links up to the root connection. When given null, it opens a new connection
	 * marked temporary, so closeTempConnection closes that one but leaves callers' own connections
	 * open.
	 */
	private DBConnection getMainConnection(DBConnection connection) throws Exception {
		if (connection == null) {
			connection = getNewDBConnection();
			connection.setTempConnection(true);
			return connection;
		}
		while (connection.getParent() != null)
			connection = connection.getParent();
		return connection;
	}

	public void closeTempConnection(DBConnection connection) throws Exception {
		if (connection != null && connection.isTempConnection())
			connection.closeConnection();
	}

	public boolean useGroupsDefaultPermission() {
		return Functions.stringToBoolean(getAdvancedProperty(a.a("")));
	}

	public DBConnection getNewDBConnection() throws Exception {
		return db.getNewDBConnection();
	}

	/**
	 * @return a new connection on the system's connection named connectionName (the system's own
	 *         when it has none of that name); data takes that connection's file
	 */
	public DBConnection getNewDBConnection(String connectionName, WFRData data) throws Exception {
		// A null or unknown name falls back to the system connection and leaves data unchanged.
		WFREFile connectionFile = connectionName != null ? file.getConnections().get(connectionName) : null;
		if (connectionFile == null)
			return getNewDBConnection();
		if (data != null)
			data.setFile(connectionFile);
		return DBConnection.createConnection(connectionFile);
	}

	public DBConnection getNewDBConnection(String connectionName, String guid) throws Exception {
		return getNewDBConnection(connectionName, guid, null, null);
	}

	public DBConnection getNewDBConnection(String connectionName, String guid, String dataConnection, WFRData data) throws Exception {
		return getNewDBConnection(connectionName, data);
	}

	public List<String> getSubConnectionsName() {
		return subConnectionsNames;
	}

	/**
	 * WFRDigitalCapture uses this to build the path of its capture file.
	 */
	public String getFolderSettingsCode() {
		return realCode;
	}

	public List<String> getExternalForms() {
		return getAdvancedList(a.a(""));
	}

	public List<String> getExternalReports() {
		return getAdvancedList(a.a(""));
	}

	public List<String> getExternalRules() {
		return getAdvancedList(ComponentProperty.FLUXOS_EXTERNOS.getDescription());
	}

	public boolean ruleTypeIsWebFlow(String ruleName) {
		return getAdvancedList(ComponentProperty.FLUXOS_WEB.getDescription()).contains(ruleName);
	}

	/**
	 * The property text is split on newlines, one entry per line.
	 */
	private List<String> getAdvancedList(String name) {
		return Functions.stringToList(getAdvancedProperty(name), "\n");
	}

	public WFRSecurityProperties getSecurityProperties() {
		// Built on first call and cached. WFRSecurityProperties reads the properties once, in its
		// constructor.
		if (securityProperties == null)
			securityProperties = new WFRSecurityProperties(this);
		return securityProperties;
	}

	public int getSecurityVersion() {
		// A missing or non-numeric value gives version 1: "2" gives 2 and "abc" gives 1.
		String version = getAdvancedProperty(a.a(""), "1");
		return Functions.isNumeric(version) ? Integer.parseInt(version) : 1;
	}

	public boolean isSecurityVersion1() {
		return getSecurityVersion() == 1;
	}

	/**
	 * @return the folders uploads may go to, by name
	 */
	public Map<String, String> getHtmlUpload() {
		return Functions.stringToMap(getAdvancedProperty(a.a("")), "\n", "");
	}

	/**
	 * @return the system property name (from the system's table or its system component), or
	 *         defaultValue when the system has none
	 */
	public String getAdvancedProperty(String name, String defaultValue) {
		// A property that is present but empty is returned as is. Only a missing one falls back to
		// defaultValue.
		String value = properties.getString(name);
		return value != null ? value : defaultValue;
	}

	public String getAdvancedProperty(String name) {
		return getAdvancedProperty(name, "");
	}

	public WFRAdvancedProperties getAdvancedProperties() {
		if (advancedProperties == null)
			advancedProperties = new WFRAdvancedProperties(this);
		return advancedProperties;
	}

	public WFRDigitalCapture getDigitalCapture() throws Exception {
		// Created on first call. Its constructor reads the capture file, so an IOException may
		// surface here.
		if (digitalCapture == null)
			digitalCapture = new WFRDigitalCapture(this);
		return digitalCapture;
	}

	/**
	 * @return the value of the system constant name: the user, the system, today, now, the
	 *         caller's address, or else the request's value of the component name
	 */
	public Object getSystemConstant(DBConnection connection, HTMLInterface htmlInterface, String name, HttpServletRequest request) throws Exception {
		// Names are compared ignoring case and tried in this order, and the first match wins. The
		// last rule strips a prefix and reads the remainder as a request parameter. The result is
		// null when no rule matches or when the needed request or interface is null.
		if (name.equalsIgnoreCase(a.a("")))
			return htmlInterface != null ? htmlInterface.getUser() : null;
		if (name.equalsIgnoreCase(a.a("")))
			return code;
		if (name.equalsIgnoreCase(a.a("")))
			return new java.sql.Date(System.currentTimeMillis());
		if (name.equalsIgnoreCase(a.a("")))
			return new Timestamp(System.currentTimeMillis());
		if (name.equalsIgnoreCase(a.a("")))
			return request != null ? request.getRemoteAddr() : null;
		if (name.startsWith(a.a("")) && request != null)
			return request.getParameter(name.substring(a.a("").length()));
		return null;
	}

	public boolean getFileTableExists() {
		return fileTableExists;
	}

	public boolean importAllJSScripts() {
		return Functions.stringToBoolean(getAdvancedProperty(a.a("")));
	}

	public boolean isDynamicallyImportJSRule() {
		return Functions.stringToBoolean(getAdvancedProperty(a.a("")));
	}

	public boolean multiplyUsingHighPrecisionValue() {
		return Functions.stringToBoolean(getAdvancedProperty(a.a("")));
	}

	/**
	 * @return false for a system the generator compiled (its files are fixed), true otherwise
	 */
	public boolean isReloadable() {
		// isEditable returns this same result.
		return !(this instanceof WFRXMLSystem);
	}

	public boolean isEditable() {
		return isReloadable();
	}

	/**
	 * @return true when the licence is a passport of the legacy edition
	 */
	public boolean isLegacy() {
		return legacy;
	}

	/**
	 * Ends a reload: the client-side rules are written again from the definitions now loaded.
	 */
	public void endReload() throws Exception {
		// Uses a connection of its own, which is closed even when processRules fails.
		DBConnection connection = getNewDBConnection();
		try {
			jsManager.processRules(connection);
		} finally {
			connection.closeConnection();
		}
	}

	public void close() throws Exception {
		// closed is set first. Then the timer task is cancelled, the timer stopped and running
		// jobs killed, before the system connection is closed.
		closed = true;
		if (flowJobController != null) {
			flowJobController.cancel();
			flowJobTimer.cancel();
			flowJobController.killAll();
		}
		db.closeConnection();
	}

	public boolean isClosed() {
		return closed;
	}

	protected void afterCreate() throws Exception {
	}

	public void manageUploadOnExternalForms() throws Exception {
	}

	/**
	 * Called once by create, after the dictionary is built. Each returned form is registered under
	 * its code and GUID.
	 */
	protected abstract List<WFRForm> createFormList() throws Exception;

	public abstract WFRForm getForm();

	protected abstract List<WebrunProperties> createSystemDataDictionary() throws Exception;

	protected abstract List<WebrunProperties> createSystemDataTypes() throws Exception;

	/**
	 * Called by create right after the connection opens. loadSystem later reads the licence from
	 * the properties it fills.
	 */
	protected abstract void createSystemProperties() throws Exception;

	protected abstract List<WFRMenu> createSystemMenus(DBConnection connection) throws Exception;

	/**
	 * getForm calls this under the system lock for a code not found in either map.
	 */
	protected abstract WFRForm loadForm(DBConnection connection, String formCode) throws Exception;

	public abstract WFRReport getReport(String reportCode, DBConnection connection) throws Exception;

	public abstract void reloadForm(String formCode, DBConnection connection) throws Exception;

	public abstract void reloadReport(String reportCode) throws Exception;

	public abstract List<WFRAction> getActions(String componentName);

	public abstract Map<String, List<WFRAction>> getAllActions();

	public abstract String getProperty(ComponentProperty property);

	public abstract void updateSubconection(Integer subconnCode, String realCode, WFREFile file, Boolean resetDictionary) throws Exception;
}
