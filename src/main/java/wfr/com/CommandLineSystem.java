/*
 * A WFRSystem variant that loads system properties, the system component and the edition check,
 * then sets up translations, flow functions and rule managers. Most form, report, menu and action
 * accessors return null or empty lists, or do nothing. create drives setup: it sets file, code and
 * realCode, may allocate the form maps, and opens the connection, which loads properties and
 * subconnections. It then builds the managers, runs loadSystem, registers access, runs AutoDeploy
 * and closes the connection. loadForm writes into forms and formsByGuid, which create allocates
 * only when createFormMaps is true.
 */
package wfr.com;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.SystemNotFoundException;
import wfr.exceptions.WFRException;
import wfr.rules.FlowMethodsManager;
import wfr.rules.WFRRuleJSSystemManager;
import wfr.rules.WFRRuleManager;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.util.ApplicationResources;
import wfr.util.Functions;
import wfr.util.WFRConfig;

/**
 * System variant that loads only the system properties, without forms, reports or menus.
 */
public class CommandLineSystem extends WFRSystem
{
    private static final long serialVersionUID = -1930832069020419907L;

    /**
     * Holds the first type 'S' component found across the system's forms, or null. getProperty
     * reads through it.
     */
    protected WFRComponent systemComponent;

    @Override
    public synchronized void reloadForm(String formCode, DBConnection connection) throws Exception
    {
    }

    @Override
    protected void createSystemProperties() throws Exception
    {
        // The system component is looked up first, because its properties are merged only after
        // the database values have been stored.
        systemComponent = createSystemComponent();

        ResultSet rs = null;
        try
        {
            // The system row is queried by realCode. When no row comes back,
            // SystemNotFoundException is thrown with that code.
            rs = db.getResultSetParameterized(a.a(""), realCode);
            if (rs.next())
            {
                ResultSet rsConnection = null;

                // This lookup has its own try, so any failure just leaves the value unset. Its
                // result set is still closed in the finally block.
                try
                {
                    rsConnection = db.getResultSet(a.a(""));
                    if (rsConnection.next())
                    {
                        this.properties.putRsString(a.a(""), rsConnection);
                    }
                }
                catch (Exception e)
                {
                    // optional value: failures are ignored
                }
                finally
                {
                    DBConnection.close(rsConnection);
                }

                this.properties.putRsString(a.a(""), rs);
                this.properties.putRsString(a.a(""), rs);
                this.properties.putRsInt(a.a(""), rs);
                this.properties.putRsInt(a.a(""), rs);
                this.properties.putRsString(a.a(""), rs);
                this.properties.putRsString(a.a(""), rs);

                // The column's presence is checked before it is read, so databases without it
                // still load. The value is stored only when it is non-null and not blank.
                if (WFRData.hasColumn(a.a(""), rs))
                {
                    String encryptedPassword = rs.getString(a.a(""));
                    if (encryptedPassword != null && encryptedPassword.trim().length() > 0)
                    {
                        this.properties.putRsString(a.a(""), rs);
                    }
                }

                this.properties.putRsString(a.a(""), rs);
            }
            else
                throw new SystemNotFoundException(ExceptionMessage.ERROR_SYSTEM_CODE_NOT_FOUND, new Object[]{realCode});
        }
        finally
        {
            // The system result set is closed even when the not-found exception is thrown.
            DBConnection.close(rs);
        }

        if (systemComponent != null)
            this.properties.putAll(systemComponent.getComponentProperties());
    }

    private void createConnection() throws Exception
    {
        // Order matters here. The connection is built from the file, then properties are loaded
        // through it, and only then are the subconnections created and saved to a path built from
        // the systems directory and this system's code.
        db = DBConnection.createConnection(this.file);
        createSystemProperties();
        db.createSubconnections(this);

        subConnectionsList = db.saveSubConnections(WFRConfig.systemsDir() +
                                                   a.a("") + this.getCode() + a.a(""));

        this.config = WFRConfig.database();
        this.database = DBConnection.convert(file).getDBType();
    }

    /**
     * @return an empty list, CommandLineSystem has no data dictionary
     */
    @Override
    protected List<WebrunProperties> createSystemDataDictionary() throws Exception
    {
        return Collections.emptyList();
    }

    @Override
    protected List<WebrunProperties> createSystemDataTypes() throws Exception
    {
        return Collections.emptyList();
    }

    @Override
    public List<WFRAction> getActions(String componentName)
    {
        return null;
    }

    @Override
    public WFRForm getForm()
    {
        return null;
    }

    @Override
    public void updateSubconection(Integer subconnCode, String realCode, WFREFile file, final Boolean resetDictionary)
        throws Exception
    {
    }

    @Override
    protected void create(WFREFile file, boolean createFormMaps) throws Exception
    {
        this.file = file;
        this.code = file.getCode();
        // realCode is the first three characters of the code, so "ABC01" gives "ABC". A code
        // shorter than three characters throws StringIndexOutOfBoundsException.
        this.realCode = this.code.substring(0,3);

        if (createFormMaps)
        {
            forms = new HashMap<>();
            formsByGuid = new HashMap<>();
        }

        // The connection must be open before the managers below are built, since they receive
        // this.db or this system.
        createConnection();

        applicationResources = new ApplicationResources(this, this.db);
        applicationResources.generateTranslationsFile();

        flowMethodsManager = new FlowMethodsManager(this);
        flowMethodsManager.setWebrunFunctions(this.db);
        flowMethodsManager.compileJavaFunctions();
        flowMethodsManager.removeFromSession();

        ruleManager = new WFRRuleManager(this);
        jsManager = new WFRRuleJSSystemManager(this);

        loadSystem(this.properties);
        access.put(a.a(""), new WFRAccess(this, db));

        new AutoDeploy(this).process();

        // The connection is closed once setup ends, so loadForm later works on the connection its
        // caller passes in.
        db.closeConnection();
    }

    @Override
    public String getProperty(final ComponentProperty property)
    {
        if (systemComponent == null)
        {
            // With no type 'S' component found, every property reads as an empty string.
            return "";
        }
        else
        {
            return systemComponent.getProperty(property);
        }
    }

    @Override
    protected WFRForm loadForm(DBConnection connection, String formCode) throws Exception
    {
        int formId = -1;

        // A non-numeric code is resolved to a form ID by query and throws WFRException when no row
        // matches. A numeric code such as "42" is parsed directly to 42.
        if (!Functions.isNumeric(formCode))
        {
            ResultSet rs = null;
            try
            {
                rs = connection.getResultSetParameterized(a.a(""), formCode);
                if (rs.next())
                {
                    formId = rs.getInt(a.a(""));
                }
                else
                    throw new WFRException(ExceptionMessage.ERROR_FORM_CODE_NOT_FOUND, formCode);
            }
            finally
            {
                DBConnection.close(rs);
            }
        }
        else
            formId = Integer.parseInt(formCode);

        WFRForm form = new WFRDBForm(this, connection, formId);
        // the form is cached by both ID & Guid
        forms.put(String.valueOf(formId), form);
        formsByGuid.put(form.getGuid(), form);
        return form;
    }

    /**
     * Finds the first component of type 'S' in the system's forms; its
     * properties are merged into the system properties.
     */
    protected WFRComponent createSystemComponent() throws Exception
    {
        WFRComponent component = null;
        ResultSet rs = null;

        try
        {
            // Forms are scanned in the query's row order and each form's own components in list
            // order. The first 'S' component is returned at once, and null is returned when none
            // exists. getForm may load and cache each scanned form.
            rs = db.getResultSetParameterized(a.a(""), realCode);

            while (rs.next())
            {
                WFRForm form = this.getForm(rs.getString(1), this.db);
                List<WFRComponent> components = form.getOwnComponents();

                for (int i = 0; i < components.size(); i++)
                {
                    if (components.get(i).getType() == 'S')
                    {
                        component = components.get(i);
                        return component;
                    }
                }
            }
        }
        finally
        {
            DBConnection.close(rs);
        }

        return component;
    }

    @Override
    public Map<String, List<WFRAction>> getAllActions()
    {
        return null;
    }

    @Override
    protected void loadSystem(WebrunProperties properties) throws Exception
    {
        // free stays true unless the check value has exactly 25 characters, which leaves
        // loadSystem with no exception for a failed match.
        boolean free = true;

        this.check = properties.getString(a.a(""));
        this.description = properties.getString(a.a(""));
        this.resume = properties.getString(a.a(""));

        if ("Enterprise".equals("Enterprise"))
        {
            // A 24-character check is compared with passportCalculate for four edition names in
            // turn, and the first match stops the search. Check values of any other length,
            // besides 25, leave freePassport at whatever value it already held.
            if (check.length() == 24)
            {
                freePassport = passportCalculate("Legacy", realCode, description, resume) == extractPassword(check);

                if (!freePassport)
                    freePassport = passportCalculate("Enterprise", realCode, description, resume) == extractPassword(check);

                if (!freePassport)
                    freePassport = passportCalculate("Professional", realCode, description, resume) == extractPassword(check);

                if (!freePassport)
                    freePassport = passportCalculate("Standard", realCode, description, resume) == extractPassword(check);
            }
            else if (check.length() == 25)
            {
                freePassport = false;
                free = false;
            }
        }
        else if ("Enterprise".equals("Professional"))
        {
            freePassport = passportCalculate("Professional", realCode, description, resume) == extractPassword(check);

            if (!freePassport)
                freePassport = passportCalculate("Standard", realCode, description, resume) == extractPassword(check);
        }
        else if ("Enterprise".equals("Standard"))
        {
            freePassport = passportCalculate("Standard", realCode, description, resume) == extractPassword(check);
        }

        // When no edition matched and free is still true, loading fails with
        // ERROR_INVALID_VERSION.
        if (!freePassport && free)
            throw new WFRException(ExceptionMessage.ERROR_INVALID_VERSION, "Enterprise");

        if (!freePassport)
        {
            // Without freePassport both SQL properties are required. A null value or a trimmed
            // length of three or less throws, so "abc" is rejected and "abcd" is accepted.
            this.SQLEntityData = properties.getString(a.a(""));

            if ( (this.SQLEntityData == null) || (this.SQLEntityData.trim().length() <= 3) )
                throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_CUSTOMER_DATA);

            this.SQLLimitDate = properties.getString(a.a(""));

            if ( (this.SQLLimitDate == null) || (this.SQLLimitDate.trim().length() <= 3) )
                throw new WFRException(ExceptionMessage.ERROR_EMPTY_SQL_FOR_EXPIRATION);
        }
    }

    @Override
    public WFRReport getReport(String reportCode, DBConnection connection) throws Exception
    {
        return null;
    }

    @Override
    public synchronized void reloadReport(String reportCode) throws Exception
    {
    }

    @Override
    protected List<WFRForm> createFormList() throws Exception
    {
        return Collections.emptyList();
    }

    @Override
    protected void afterCreate() throws Exception
    {
    }

    /*-- Constructor --*/

    public CommandLineSystem(WFREFile file) throws Exception
    {
        // WFRSystem's constructor receives the file. How create is reached from it is decided
        // there.
        super(file);
    }

    @Override
    protected List<WFRMenu> createSystemMenus(DBConnection connection) throws Exception
    {
        return null;
    }
}
