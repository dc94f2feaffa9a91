/*
 * Wraps one JDBC connection, opened directly, taken from a JNDI DataSource, or borrowed lazily
 * from DBPool, together with per-driver settings read from the database configuration. It offers
 * query, update, insert, key-generation and transaction helpers over that connection.
 * createConnection builds a DBConnectionProperties from a WFREFile or from explicit arguments and
 * fills in the JDBC URL template; the constructor's create step then loads the driver, opens or
 * defers the connection, picks a shared DBMetadata and runs the initialize commands. Most query
 * helpers first call checkOpen, which borrows a pooled connection or probes and reopens a direct
 * one, and then checkStartTransaction, which starts a transaction that startTransactionIfNecessary
 * has armed. A connection can own keyed subconnections: children send key lookups to their parent,
 * and start, commit and rollback cascade to them when controlSubConnectionsTransactions is set.
 */
package wfr.database;

import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import unnamed.a;

import wfr.com.WFRAccessUser;
import wfr.com.WFREFile;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRUserNotLogged;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.PreparedSQL;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.RandomGUID;
import wfr.util.Resources;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class DBConnection implements Serializable {
    /**
     * Cleared by commitTransaction and rollbackTransaction; commitTransaction commits only while
     * this is true.
     */
    private boolean transactionStarted;          // indica si se ha iniciado ya la transaccion en el servidor
    private DBMetadata metadata;               //  reflexivo del driver
    private WFRAccessUser accessUser;
    private WFREFile wfreFile;                  // fichero WFRE utilizado por la conexion
    private DBConnectionProperties properties;       // propiedades de la conexion
    private boolean tempConnection;                  // conexion temporal
    /**
     * IDs start from a random value between 0 and 9999 instead of 0. create increments this while
     * holding the metadataCache lock, so each create call in the JVM, reconnects included, gets
     * the next number.
     */
    private static long lastConnectionID = Math.round(Math.random() * 9999.0);            // ultima conexion creada
    private static final long serialVersionUID = 8690242470616275204L;
    private boolean logSQL;               // indica si se se guarda el registro de log de SQL
    /**
     * Restored through setAutoCommit by commitTransaction, and by rollbackTransaction when a
     * transaction was started.
     */
    protected boolean autocommit;                 // indica el estado autocommit al iniciarse la trnasaccion
    private static Logger logger = Logger.getLogger(DBConnection.class);  // para log's
    /**
     * The map also serves as the lock that create holds while it bumps lastConnectionID and while
     * it stores a new metadata entry.
     */
    public static final HashMap<String, DBMetadata> metadataCache = new HashMap<String, DBMetadata>(); // cache de objetos metadata (uno por driver, url y usuario)
    /**
     * Transient, so it is not serialized with the object; a pooled instance gets a fresh one from
     * beginWork the next time it is used.
     */
    private transient Connection connection;
    public static final String ISO8859 = "";
    public static final String FIREBIRD = "";
    /**
     * Armed by startTransactionIfNecessary. checkStartTransaction turns it into a real
     * startTransaction on the next database access, and startTransaction, commitTransaction and
     * rollbackTransaction clear it.
     */
    private boolean canStartTransaction;
    public static final String POSTGRESQL = "";
    public static final String DB2 = "";
    public static final String ORACLE = "";
    public static final String MYSQL = "";
    /**
     * Exists only for pooled connections. beginWork(Object) adds requesters and endWork(Object)
     * removes them; the borrowed Connection is released only when the map becomes empty. Keys map
     * to themselves, so registering the same requester twice counts once.
     */
    private Map<Object, Object> poolRequesters;
    /**
     * The WFREFile exactly as passed to createConnection, before convert; saveSubConnections
     * writes copies of this one.
     */
    private WFREFile originalWfreFile;
    /**
     * Stays -1 until create assigns the next value of lastConnectionID.
     */
    private long connectionID = -1L;
    public static final String MSSQL = "";
    private String connectionGUID = "";
    private boolean useMetadataCache;
    protected String spname;
    public static final String MAIN_CONNECTION = "";
    private String server;
    /**
     * Set on subconnections only. Subconnection lookups, the access user and checkAllConnection
     * all go to the parent, so a chain always resolves at the root.
     */
    private DBConnection parent;
    private boolean saveMetadataCache;
    private String metadataCacheFolder = "";
    /**
     * Savepoint used when no start-transaction clause is configured. Non-null means a
     * savepoint-mode transaction is open, which is what hasStartedTransaction reports.
     */
    private Savepoint sp;
    /**
     * Static counters shared by every connection in the JVM and keyed only by generator name.
     * getGenID seeds each counter once from a max query and increments it in memory after that.
     */
    private static Map<String, Integer> genValues = new HashMap<String, Integer>();
    /**
     * Children by key. The map is created lazily; closeConnection closes every child and clears
     * it.
     */
    private HashMap<String, DBConnection> subConnections;
    private String sessionID = "";
    private String key = "";


    // select con PreparedStatement
    public synchronized ResultSet execQueryStatement(PreparedStatement stmt) throws Exception {
        // checkOpen borrows or validates the connection, and checkStartTransaction then begins any
        // armed transaction before the statement runs.
        checkOpen();
        checkStartTransaction();
        try {
            ResultSet rs;
            // For the driver isMicrosoftSQLServerDriver detects, the statement is run with execute
            // and getMoreResults and the current result set is taken, instead of executeQuery. If
            // this fails the statement is closed before rethrowing; on success the caller owns
            // both the statement and the result set.
            if (isMicrosoftSQLServerDriver()) {
                stmt.execute();
                stmt.getMoreResults();
                rs = stmt.getResultSet();
            } else {
                rs = stmt.executeQuery();
            }
            return rs;
        } catch (Exception e) {
            close(stmt);
            throw e;
        }
    }

    /**
     * Passing nulls keeps the parent's pooled flag, pool settings and session-update flag, and
     * getNewDBConnection(Boolean, DBPoolProperties, Boolean) fills in the parent's user and
     * password.
     */
    public DBConnection getNewDBConnection() throws Exception {
        return getNewDBConnection(null, null, null);  // con null se coge por defecto el valor de las propiedades de la conexion padre
    }

    public void setSession(String sys, String user, String computer, String terminal, String ip) throws Exception {
        ResultSet rs = null;
        // session_connection holds the hashCode of the Connection the session was last set on. A
        // reconnect or a newly borrowed pooled connection usually has a different hash, so the
        // session command runs again there. A cloned properties object starts at -1, so it always
        // runs once.
        if (properties.session_connection != connection.hashCode()) {// evita que se inicie 2 veces la sesion en la misma conexion
            try {
                // The command is built by concatenating the upper-cased user, computer, terminal,
                // ip and sys, and it runs through executeQuery, which also commits. The first
                // column of the first row of the follow-up query becomes sessionID. A failure is
                // logged and swallowed before the properties are updated, so the next call tries
                // again.
                executeQuery(
                        a.a("") + user.toUpperCase() + a.a("")
                                + computer + a.a("") + terminal + a.a("") + ip + a.a("") + sys + a.a("")
                );
                rs = getResultSet(a.a(""));
                if (rs.next()) {
                    sessionID = rs.getString(1);
                }
                properties.session_connection = connection.hashCode(); // se registra la conexion para NO volver a ejecutar lo mismo
                properties.session_sys = sys;
                properties.session_user = user;
                properties.session_name = computer;
                properties.session_host = terminal;
                properties.session_ip = ip;
            } catch (Exception e) {
                logger.error(user, sys, e);
            } finally {
                close(rs);
            }
        }
    }

    /**
     * Replaces the list by reference rather than copying it.
     */
    public void setExceptionPrimaryKey(List<String> primaryKeyExceptions) {
        properties.exceptPrimaryKey = primaryKeyExceptions;
    }

    /**
     * Full WFREFile variant. convert may swap the DB type first; the WFREFile's parameters are
     * then substituted into the driver's URL template, and the driver's group in the database
     * configuration supplies every other setting.
     */
    public static DBConnection createConnection(WFREFile wfr1, Boolean pooled, DBPool.DBPoolProperties poolProperties, Boolean updateSession) throws Exception {
        WFREFile wfr = wfr1;
        wfr = convert(wfr);
        DBConnectionProperties props = new DBConnectionProperties();
        String drivername = wfr.getDBType();
        Config database = WFRConfig.database();
        String url = database.get(drivername, a.a(""));
        String hostname = wfr.getParameter(database.get(drivername, a.a("")));
        props.fullHostname = hostname;
        // Only for the driver named by ISO8859, and only when the hostname contains the marker:
        // the hostname is cut at the marker and cleaned, then spliced into the URL through a
        // case-insensitive pattern built around that driver's configured host parameter name.
        if (drivername.equals(ISO8859) && hostname.indexOf(a.a("")) != -1) {
            hostname = hostname.substring(0, hostname.indexOf(a.a("")));
            hostname = hostname.replaceAll(a.a(""), a.a(""));
            Pattern patern1 = Pattern.compile(a.a("") + database.get(drivername, a.a("")) + a.a(""),
                    Pattern.CASE_INSENSITIVE);
            Matcher matcher = patern1.matcher(url);
            String defaultValue = null;
            // Group 2 of the first match is the default written into the URL template. It is used
            // only when the supplied hostname is blank; with no default, the placeholder becomes
            // empty.
            if (matcher.find()) defaultValue = matcher.group(2);
            if (hostname == null || hostname.trim().length() == 0) {
                if (defaultValue != null) hostname = defaultValue;
                else hostname = "";
            }
            // replaceAll resets the matcher after the find above, so every occurrence of the
            // placeholder is replaced, not only those after the first match.
            url = matcher.replaceAll(hostname);  //con el regexp se consigue solo modificar a los parametros en el url!!!!
        }
        // Every parameter of the WFREFile is tried against the URL. Keys with no placeholder leave
        // it unchanged, because replaceAll with no match returns the input as it is; blank values
        // fall back to the template default as above.
        Object[] keys = wfr.getKeys();
        for (int n = 0; n < keys.length; n++) {
            String key = (String) keys[n];
            String value = wfr.getParameter(key);
            value = value.replaceAll(a.a(""), a.a(""));
            Pattern patern1 = Pattern.compile(a.a("") + key + a.a(""), Pattern.CASE_INSENSITIVE);
            Matcher matcher = patern1.matcher(url);
            String defaultValue = null;
            if (matcher.find()) defaultValue = matcher.group(2);
            if (value == null || value.trim().length() == 0) {
                if (defaultValue != null) value = defaultValue;
                else value = "";
            }
            url = matcher.replaceAll(value);  //con el regexp se consigue solo modificar a los parametros en el url!!!!
        }
        // Placeholders that are still present are reduced to their first captured group.
        // appendReplacement and appendTail rebuild the URL, keeping all text between matches.
        if (url.indexOf(a.a("")) != -1) {
            Pattern patern1 = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);
            Matcher matcher = patern1.matcher(url);
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                String param = matcher.group(1);
                matcher.appendReplacement(sb, param);
            }
            matcher.appendTail(sb);
            url = sb.toString();
        }
        // Whatever still matches this second pattern is then deleted from the URL.
        if (url.indexOf(a.a("")) != -1) {
            Pattern patern1 = Pattern.compile(a.a(""));
            Matcher matcher = patern1.matcher(url);
            url = matcher.replaceAll("");
        }
        props.hostname = hostname;
        props.database = wfr.getParameter(database.get(drivername, a.a("")));
        props.port = wfr.getParameter(database.get(drivername, a.a("")));
        props.drivername = drivername;
        props.className = database.get(drivername, a.a(""));
        props.url = url;
        props.dataSource = wfr.getParameter(a.a(""));
        props.user = wfr.getParameter(database.get(drivername, a.a("")));
        props.password = wfr.getParameter(database.get(drivername, a.a("")));
        props.autocommit = database.getBoolean(drivername, a.a(""));
        props.commitClausule = database.get(drivername, a.a("")).trim();
        props.startTransactionClausule = database.get(drivername, a.a("")).trim();
        props.rollbackTransactionClausule = database.get(drivername, a.a("")).trim();
        props.caseSensitive = database.getBoolean(drivername, a.a(""));
        props.forceLowerCase = database.getBoolean(drivername, a.a(""));
        props.trimstr = database.getBoolean(drivername, a.a(""));
        props.fetchsize = database.getInt(drivername, a.a(""));
        props.generator = database.get(drivername, a.a(""));
        props.append4MeataData = database.get(drivername, a.a(""));
        props.modify4MeataData = database.get(drivername, a.a(""));
        props.insert4MeataData = database.get(drivername, a.a(""));
        props.addCondition4MeataData = database.get(drivername, a.a(""));
        props.removeOrderBy4MeataData = Functions.stringToBoolean(database.get(drivername, a.a("")));
        props.useCachedResultset4Metadata = Functions.stringToBoolean(database.get(drivername, a.a("")));
        props.connectionFailMessage = database.get(drivername, a.a(""));
        props.timeout = database.getInt(drivername, a.a(""));
        props.exceptForeignKey = database.getList(drivername, a.a(""));
        props.exceptPrimaryKey = database.getList(drivername, a.a(""));
        props.autoinc = database.get(drivername, a.a(""));
        props.initializeCommand = database.getList(drivername, a.a(""));
        props.insertBeforeParameter = database.get(drivername, a.a(""));
        props.appendAfterParameter = database.get(drivername, a.a(""));
        // supportTransaction is changed only when the driver's group sets that entry. A driver
        // that declares no transaction support is forced to autocommit, so commit() and
        // closeConnection then skip their commit and rollback.
        if (database.get(drivername, a.a("")).trim().length() > 0) {
            props.supportTransaction = database.getBoolean(drivername, a.a(""));
            if (!props.supportTransaction) props.autocommit = true;
        }
        // Null arguments keep the DBConnectionProperties defaults: not pooled, a fresh
        // DBPoolProperties, and no session update.
        if (pooled != null) props.pooled = pooled;
        if (poolProperties != null) props.poolProperties = poolProperties;
        if (updateSession != null) props.updateSession = updateSession;

        // The constructor runs create, and create already calls initialize before the schema
        // command is set. The initialize call at the end of this method therefore runs the schema
        // command for the first time and runs the initialize commands a second time.
        DBConnection connection = new DBConnection(props);
        connection.setWfreFile(wfr);
        connection.setOriginalWfreFile(wfr1);
        String schemaCommand = database.get(drivername, a.a(""));
        String schemaParameter = database.get(drivername, a.a(""));
        // The schema command is applied only when both the command and its parameter name are
        // configured and the WFREFile has a non-blank value for that parameter. Otherwise only a
        // debug line is written.
        if (schemaCommand.trim().length() > 0) {
            if (schemaParameter.trim().length() > 0) {
                String value;
                if ((value = wfr.getParameter(schemaParameter)) != null && value.trim().length() != 0) {
                    schemaCommand = Functions.replaceParam(schemaCommand, a.a(""), wfr.getParameter(schemaParameter));
                    connection.setSchemaCommand(schemaCommand);
                } else
                    logger.debug("", "", a.a("") + schemaParameter + a.a(""));
            } else
                logger.debug("", "", a.a(""));
        }
        String server = hostname != null && hostname.indexOf("") != -1 ? hostname.substring(0, hostname.indexOf("")) : hostname;
        connection.setServer(server);
        connection.initialize();
        return connection;
    }

    public String getSchemaCommand() {
        return properties.schemaCommand;
    }

    private void setOriginalWfreFile(WFREFile wfr) {
        this.originalWfreFile = wfr;
    }

    /**
     * Returns a clone, so callers can edit it without touching this connection. The clone shares
     * poolProperties and resets session_connection to -1. The class implements Cloneable, so the
     * null branch is not reached by Object.clone.
     */
    public DBConnectionProperties getProperties() {
        try {
            return (DBConnectionProperties) properties.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public void setSupportTransaction(boolean value) {
        properties.supportTransaction = value;
    }

    /**
     * With autocommit on, nothing happens and false is returned. Otherwise the configured commit
     * clause runs on a throwaway statement, or JDBC commit is called when no clause is set.
     * Execution errors are logged and reported as false, while a failing createStatement still
     * throws.
     */
    public synchronized boolean commit() throws SQLException {
        if (!properties.autocommit) {
            if (properties.commitClausule.length() > 0) {
                Statement stmt = connection.createStatement();
                try {
                    stmt.execute(properties.commitClausule);
                    return true;
                } catch (Exception e) {
                    logger.error(e);
                } finally {
                    close(stmt);
                }
            } else {
                try {
                    connection.commit();
                    return true;
                } catch (Exception e) {
                    logger.error(e);
                }
            }
        }
        return false;
    }

    public long getConnectionID() {
        return connectionID;
    }

    public void setMetadataCacheFolder(String value) {
        metadataCacheFolder = value;
    }

    public void setAutoinc(String autoinc) {
        properties.autoinc = autoinc;
    }

    public boolean useCachedResultset4Metadata() {
        return properties.useCachedResultset4Metadata;
    }

    public void setTempConnection(boolean value) {
        tempConnection = value;
    }

    public boolean isTempConnection() {
        return tempConnection;
    }

    public boolean isPooled() {
        return properties.pooled;
    }

    /**
     * The property is updated even while no Connection is held, so beginWork applies the new value
     * to the next pooled connection it borrows.
     */
    public void setAutoCommit(boolean value) throws Exception {
        properties.autocommit = value;
        if (connection != null) connection.setAutoCommit(value);
    }

    public boolean useMetadataCache() {
        return useMetadataCache;
    }

    public void setAppend4MetaData(String value) {
        if (value != null && value.trim().length() > 0) properties.append4MeataData = value;
    }

    public void setParent(DBConnection dbc) {
        parent = dbc;
    }

    /**
     * true runs the full checkOpen, which probes non-pooled connections; false only lets beginWork
     * borrow a pooled connection. Both then honour an armed transaction.
     */
    public synchronized Connection getConnection(boolean justConnection) throws Exception {
        if (justConnection) checkOpen();
        else beginWork();
        checkStartTransaction();
        return connection;
    }

    /**
     * Same behaviour as the static close(Statement...), but it holds this connection's monitor.
     */
    public synchronized void syncClose(Statement... statements) {
        if (statements == null)
            return;

        for (Statement s : statements)
            if (s != null)
                try {
                    s.close();
                } catch (Exception e) {
                }
    }

    /**
     * The prepared statement is forward-only and read-only, and the fetch size is applied unless
     * it is -1. The statement stays open with the result set; close(ResultSet) closes both,
     * because it also closes getStatement(). On failure only the statement is closed and the
     * exception is rethrown.
     */
    public synchronized ResultSet getResultSet(String sql, List<Object> parms) throws Exception {
        checkOpen();
        checkStartTransaction();
        PreparedStatement statement = null;
        long l = 0;
        try {
            statement = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            if (properties.fetchsize != -1) statement.setFetchSize(properties.fetchsize);
            Functions.setParams(statement, parms);
            l = System.currentTimeMillis();
            if (logSQL) {
                System.out.printf(a.a(""), sql);
            }
            ResultSet rs = statement.executeQuery();
            if (logSQL) {
                System.out.printf(a.a(""), (System.currentTimeMillis() - l));
            }
            return rs;
        } catch (Exception e) {
            close(statement);
            throw e;
        }
    }

    /**
     * The CachedResultSet gets row limit -1 and the timeout, max pages and open-cursor setting
     * from the properties. create forces openCursorOnNewPage to true for pooled connections.
     */
    public synchronized CachedResultSet getResultSet2(String sql, List<Object> parms) throws Exception {
        checkOpen();
        checkStartTransaction();
        CachedResultSet cachedrs =
                new CachedResultSet(sql, parms, this, properties.fetchsize, properties.timeout, -1);
        cachedrs.setMaxPages(properties.maxPages);
        cachedrs.setOpenCursorOnNewPage(properties.openCursorOnNewPage);
        long l = System.currentTimeMillis();
        if (logSQL) System.out.printf(a.a(""), sql);
        cachedrs.open();
        if (logSQL) System.out.printf(a.a(""), (System.currentTimeMillis() - l));
        return cachedrs;
    }

    /**
     * Only replaces an existing child, and only while this connection holds a Connection and o is
     * a DBConnection. Calls on a child go to the root. Blank or main keys and unknown keys are
     * rejected. Unlike createSubconnection, it neither closes the old child nor sets the new
     * child's key and parent.
     */
    public void setSubconnection(String key, Object o) throws Exception {
        if (connection != null && o instanceof DBConnection) {
            DBConnection dbChild = DBConnection.class.cast(o);
            if (parent != null) parent.setSubconnection(key, dbChild);
            else if (key == null || key.trim().length() == 0 || key.trim().equalsIgnoreCase(MAIN_CONNECTION))
                throw new WFRException(ExceptionMessage.ERROR_IMMUTABLE_MAIN_CONNECTION);
            else if (subConnections == null || !subConnections.containsKey(key))
                throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_CONNECTION_KEY, key);
            else subConnections.put(key, dbChild);
        } else throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_CONNECTION);
    }

    /**
     * Explicit-argument variant. The database and hostname placeholders are replaced only when the
     * driver's group names them, options are always substituted, and the same placeholder cleanup
     * follows. No WFREFile, schema command or pool settings are set, and dataSource stays empty,
     * so create connects through DriverManager. As above, initialize runs in the constructor and
     * again before returning.
     */
    public static DBConnection createConnection(String drivername, String hostname, String database,
                                                String user, String password, String options) throws Exception {
        DBConnectionProperties props = new DBConnectionProperties();
        props.fullHostname = hostname;
        Config m = WFRConfig.database();
        String url = m.get(drivername, a.a(""));
        if (m.get(drivername, a.a("")).length() > 0)
            url = Functions.replaceParam(url, m.get(drivername, a.a("")), database);
        if (m.get(drivername, a.a("")).length() > 0)
            url = Functions.replaceParam(url, m.get(drivername, a.a("")), hostname);
        url = Functions.replaceParam(url, a.a(""), options);

        if (url.indexOf(a.a("")) != -1) {
            Pattern patern1 = Pattern.compile(a.a(""), Pattern.CASE_INSENSITIVE);
            Matcher matcher = patern1.matcher(url);
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                String param = matcher.group(1);
                matcher.appendReplacement(sb, param);
            }
            matcher.appendTail(sb);
            url = sb.toString();
        }
        if (url.indexOf(a.a("")) != -1) {
            Pattern patern1 = Pattern.compile(a.a(""));
            Matcher matcher = patern1.matcher(url);
            url = matcher.replaceAll("");
        }

        props.hostname = hostname;
        props.database = database;
        props.drivername = drivername;
        props.className = m.get(drivername, a.a(""));
        props.url = url;
        props.user = user;
        props.password = password;
        props.autocommit = m.getBoolean(drivername, a.a(""));
        props.commitClausule = m.get(drivername, a.a("")).trim();
        props.startTransactionClausule = m.get(drivername, a.a("")).trim();
        props.rollbackTransactionClausule = m.get(drivername, a.a("")).trim();

        props.trimstr = m.getBoolean(drivername, a.a(""));
        props.fetchsize = m.getInt(drivername, a.a(""));
        props.caseSensitive = m.getBoolean(drivername, a.a(""));
        props.forceLowerCase = m.getBoolean(drivername, a.a(""));
        props.generator = m.get(drivername, a.a(""));
        props.append4MeataData = m.get(drivername, a.a(""));
        props.modify4MeataData = m.get(drivername, a.a(""));
        props.insert4MeataData = m.get(drivername, a.a(""));
        props.addCondition4MeataData = m.get(drivername, a.a(""));
        props.removeOrderBy4MeataData = Functions.stringToBoolean(m.get(drivername, a.a("")));
        props.useCachedResultset4Metadata = Functions.stringToBoolean(m.get(drivername, a.a("")));
        props.connectionFailMessage = m.get(drivername, a.a(""));
        props.timeout = m.getInt(drivername, a.a(""));
        props.exceptForeignKey = m.getList(drivername, a.a(""));
        props.exceptPrimaryKey = m.getList(drivername, a.a(""));
        props.autoinc = m.get(drivername, a.a(""));
        props.initializeCommand = m.getList(drivername, a.a(""));
        props.insertBeforeParameter = m.get(drivername, a.a(""));
        props.appendAfterParameter = m.get(drivername, a.a(""));
        if (m.get(drivername, a.a("")).trim().length() > 0) {
            props.supportTransaction = m.getBoolean(drivername, a.a(""));
            if (!props.supportTransaction) props.autocommit = true;
        }

        DBConnection conn = new DBConnection(props);
        String server = hostname != null && hostname.indexOf("") != -1 ? hostname.substring(0, hostname.indexOf("")) : hostname;
        conn.setServer(server);

        conn.initialize();
        return conn;
    }

    /**
     * nRows is passed to CachedResultSet as its row limit; the other overloads pass -1.
     */
    public synchronized CachedResultSet getResultSet2(String sql, int nRows) throws Exception {
        checkOpen();
        checkStartTransaction();
        CachedResultSet cachedrs =
                new CachedResultSet(sql, this, properties.fetchsize, properties.timeout, nRows);
        cachedrs.setMaxPages(properties.maxPages);
        cachedrs.setOpenCursorOnNewPage(properties.openCursorOnNewPage);
        long l = System.currentTimeMillis();
        if (logSQL) System.out.printf(a.a(""), sql);
        cachedrs.open();
        if (logSQL) System.out.printf(a.a(""), (System.currentTimeMillis() - l));
        return cachedrs;
    }

    public String getKey() {
        return key;
    }

    public boolean getAutoCommit() {
        return properties.autocommit;
    }

    public static DBConnection createConnection(WFREFile wfr) throws Exception {
        return createConnection(wfr, null, null, null);
    }

    public DBConnection getNewDBConnection(Boolean pooled, DBPool.DBPoolProperties poolProperties, Boolean updateSession) throws Exception {
        return getNewDBConnection(pooled, poolProperties, updateSession, properties.user, properties.password);
    }

    /**
     * The varargs are copied into a list in the order given and bound by getResultSet(String,
     * List).
     */
    public synchronized ResultSet getResultSetParameterized(String sql, Object... parms) throws Exception {
        List<Object> l = new ArrayList<Object>(parms.length);
        for (Object p : parms) l.add(p);
        return getResultSet(sql, l);
    }

    public String getMetadataCacheFolder() {
        return metadataCacheFolder;
    }

    /**
     * beginWork runs first so a pooled instance holds a Connection, and children start next when
     * cascading is on. Without transaction support the method returns false before clearing
     * canStartTransaction, so the flag stays armed and later accesses call this again.
     */
    public synchronized boolean startTransaction() throws Exception {
        beginWork();
        if (properties.controlSubConnectionsTransactions && subConnections != null) {
            for (DBConnection dbChild : subConnections.values()) dbChild.startTransaction();
        }
        if (!properties.supportTransaction) return false;
        // Cleared before the getConnection calls below, because getConnection runs
        // checkStartTransaction, which would otherwise call back into this method.
        canStartTransaction = false;
        // Clause mode: runs only if no transaction has started yet. It saves the driver's
        // auto-commit state, turns it off and runs the clause unless the clause equals the
        // configured skip value. If the clause fails, false is returned with auto-commit left off
        // and transactionStarted still false.
        if (properties.startTransactionClausule.length() > 0) {
            if (!transactionStarted) {
                Statement stmt = connection.createStatement();
                try {
                    logger.info("", "", a.a(""));
                    autocommit = getConnection().getAutoCommit();
                    // setAutoCommit also sets properties.autocommit to false, and that is what
                    // later lets commit() act instead of returning false.
                    setAutoCommit(false);
                    try {
                        if (!properties.startTransactionClausule.equals(a.a("")))
                            stmt.execute(properties.startTransactionClausule);
                        transactionStarted = true;
                        return true;
                    } catch (Exception e) {
                        logger.error(e);
                        return false;
                    }
                } finally {
                    close(stmt);
                }
            }
        } else {
            // Savepoint mode: saves the auto-commit state, disables it and sets a savepoint named
            // "S" plus a random number from 0 to 9999, for example "S4821". If a savepoint already
            // exists, false is returned.
            if (sp == null) {
                autocommit = getConnection().getAutoCommit();
                setAutoCommit(false);
                String generatedSavepoint = "S" + Math.round(Math.random() * 9999);
                sp = getConnection().setSavepoint(generatedSavepoint);
                spname = sp.getSavepointName();
                transactionStarted = true;
                logger.info("", "", a.a("") + spname);
                return true;
            }
        }
        return false;
    }

    /**
     * setMaxRows caps the rows the driver returns. The statement comes from getStatement and is
     * left open; close(ResultSet) closes it with the result set. When trimstr is set, a
     * TrimResultSet wraps the result.
     */
    public synchronized ResultSet getResultSet(String sql, int nRows) throws Exception {
        checkOpen();
        checkStartTransaction();
        Statement statement = getStatement();
        statement.setMaxRows(nRows);
        ResultSet rs = null;
        long l = System.currentTimeMillis();
        if (logSQL) {
            System.out.printf(a.a(""), sql);
        }
        rs = statement.executeQuery(sql);
        if (logSQL) {
            System.out.printf(a.a(""), (System.currentTimeMillis() - l));
        }
        return properties.trimstr ? (ResultSet) new TrimResultSet(rs) : rs;
    }

    /**
     * The schema command runs first, then each non-blank initialize command in list order. Each
     * goes through executeQuery(String), which runs checkOpen and commits after every command.
     */
    public void initialize() throws Exception {
        if (getSchemaCommand().length() > 0) executeQuery(getSchemaCommand());
        for (int i = 0; i < getInitializeCommand().size(); i++) {
            String commandString = getInitializeCommand().get(i);
            if (commandString != null && commandString.trim().length() > 0)
                executeQuery(commandString);
        }
    }

    public DBConnection getNewDBConnection(Boolean pooled, DBPool.DBPoolProperties poolProperties, Boolean updateSession, String user, String password,
                                           boolean dbAuthentication
    ) throws Exception {
        // The clone resets session_connection, so a new connection with updateSession set runs
        // setSession again. It still shares this connection's poolProperties object.
        DBConnectionProperties properties = (DBConnectionProperties) this.properties.clone();
        if (pooled != null) properties.pooled = pooled;
        if (poolProperties != null) properties.poolProperties = poolProperties;
        if (updateSession != null) properties.updateSession = updateSession;
        properties.user = user;
        properties.password = password;
        properties.dbAuthentication = dbAuthentication;
        return new DBConnection(properties);
    }

    /**
     * Non-pooled connections are probed with metadata.checkSQL, and the probe's result set and
     * statement are closed at once. Pooled connections skip the probe, and a null non-pooled
     * connection is not checked.
     */
    public void checkOpen() throws Exception {
        beginWork();  // si la conexion es del pool y no esta asignada se pide una nueva
        if (connection != null && !properties.pooled) {
            try {
                String sql = metadata.checkSQL();
                if (sql != null && sql.length() > 0) {
                    ResultSet rs = null;
                    Statement sta = null;
                    try {
                        sta = connection.createStatement();
                        rs = sta.executeQuery(sql);
                    } finally {
                        close(rs);
                        close(sta);
                    }
                }
            } catch (Exception e) {
                // On any probe failure the Connection reference is dropped and create runs again,
                // giving a new ID and GUID and rerunning initialize. The stored session values are
                // then applied again. If that fails too, the error is logged and a localized
                // connection-refused exception is thrown.
                try {
                    connection = null;
                    create(properties);
                    setSession(properties.session_sys, properties.session_user,
                            properties.session_name, properties.session_host, properties.session_ip);
                } catch (Exception ee) {
                    logger.error(ee);
                    Resources resource = Resources.getThreadResources();
                    throw new Exception(resource.getString(ExceptionMessage.ERROR_CONNECTION_REFUSED, ee.getMessage()));
                }
            }
        }
    }

    /**
     * For each child, an entry made from the key and the folder path is appended to the result,
     * with a separator between entries. The child's original WFREFile is also written to a file
     * named after the key. folder is concatenated directly, so it must end with a path separator.
     */
    public String saveSubConnections(String folder) throws Exception {
        String result = "";
        for (String key : getSubConnections().keySet()) {
            if (result.length() != 0) result += a.a("");
            result += key + "" + folder + key + a.a("");
            getSubconnection(key).getOriginalWfreFile().saveOtherCopy(new File(folder + key + a.a("")));
        }
        return result;
    }

    public String getServer() {
        return server;
    }

    public void setInsert4MeataData(String insert4MeataData) {
        properties.insert4MeataData = insert4MeataData;
    }

    // si las propiedades estan bien, sino salta una exception

    private void create(DBConnectionProperties properties) throws Exception {
        // Every call, including reconnects from checkOpen and reconnect, gets the next ID and a
        // new GUID.
        synchronized (metadataCache) {
            lastConnectionID++;
            connectionID = lastConnectionID;
            connectionGUID = new RandomGUID().toString();
        }
        // Resets the cache folder to the default under the class folder each time create runs,
        // replacing a folder set earlier through setMetadataCacheFolder.
        metadataCacheFolder = Functions.classFolder() + File.separatorChar + a.a("");
        // The passed object is stored by reference, so later setters on this connection also
        // change the caller's properties object.
        this.properties = properties;
        // The professional edition rejects the ORACLE and POSTGRESQL drivers. The standard edition
        // accepts only FIREBIRD, MSSQL and MYSQL. Other editions are not restricted here.
        if (
                WFRSystem.isProfessionalType() && (properties.drivername.equals(ORACLE) || properties.drivername.equals(POSTGRESQL))
                ) throw new WFRException(ExceptionMessage.ERROR_DATABASE_NOT_SUPPORTED_BY_VERSION, properties.drivername, "");
        if (
                WFRSystem.isStandardType() && !(properties.drivername.equals(FIREBIRD) || properties.drivername.equals(MSSQL) || properties.drivername.equals(MYSQL))
                ) throw new WFRException(ExceptionMessage.ERROR_DATABASE_NOT_SUPPORTED_BY_VERSION, properties.drivername, "");
        // Loading the driver class throws ClassNotFoundException if it is missing. setLoginTimeout
        // is JVM-wide and in seconds, 20 by default, so it affects every DriverManager connection
        // in the process.
        Class.forName(this.properties.className);
        DriverManager.setLoginTimeout(this.properties.loginTimeout);
        // Pooled: nothing is opened here; beginWork borrows on first use. The requester map is
        // created, and openCursorOnNewPage is forced on.
        if (properties.pooled) {
            poolRequesters = new HashMap<Object, Object>();
            properties.openCursorOnNewPage = true;
        } else {
            // A named JNDI DataSource is tried first, and DriverManager is used if none is named
            // or the lookup returns null. A lookup that throws makes create throw.
            if (properties.dataSource != null && properties.dataSource.length() > 0) {
                DataSource ds = getDataSource(properties.dataSource);
                if (ds != null) connection = ds.getConnection();
            }
            if (connection == null) {
                try {
                    connection = DriverManager.getConnection(properties.url, properties.user, properties.password);
                } catch (Exception e) {
                    // When a failure message is configured it replaces the driver's error, and it
                    // is thrown as WFRUserNotLogged when dbAuthentication is set.
                    if (properties.connectionFailMessage != null && properties.connectionFailMessage.length() > 0) {
                        Exception ee = new Exception(properties.connectionFailMessage);
                        if (properties.dbAuthentication) throw new WFRUserNotLogged(ee);
                        else throw ee;
                    }
                    throw e;
                }
                // Auto-commit is applied only to DriverManager connections; a Connection from a
                // DataSource keeps its own default. A failure here is only logged.
                try {
                    connection.setAutoCommit(properties.autocommit);
                } catch (Exception e) {
                    logger.error(e);
                }
            }
        }
        this.logSQL = Functions.stringToBoolean(WFRConfig.config().get(a.a(""), a.a("")));

        // se utiliza una sola instancia de cada DBMetadata a partir del driver, url y user
        if (metadata == null) {
            String metadataKey = getDriverName() + a.a("") + properties.url + a.a("") + properties.user;
            metadata = metadataCache.get(metadataKey);
            if (metadata == null) {
                try {
                    Class clazz = Class.forName(a.a("") + getDriverName() + a.a(""));
                    metadata = (DBMetadata) clazz.newInstance();
                } catch (Exception e) {
                    metadata = new DBGenericMetadata();
                }
                metadata.setConnection(this);
                metadata.releaseConnection();
                synchronized (metadataCache) {
                    metadataCache.put(metadataKey, metadata);
                }
            }
        }
        // Runs the schema and initialize commands. For a pooled instance this borrows a connection
        // right away whenever a command is present.
        initialize();
    }

    public synchronized void saveResultSetForMetadata(ResultSet rs, File cachedFile) throws Exception {
        // crea el directorio
        new File(getMetadataCacheFolder()).mkdirs();
        // The metadata result set is serialized in memory through XMLResultSet and XStream, with
        // an XML header naming Settings.CHARSET written first, and the bytes are then saved to
        // cachedFile.
        XStream xstream = new XStream();
        xstream.alias(a.a(""), XMLResultSetMetaData.class);
        xstream.alias(a.a(""), HashMap.class);
        ByteArrayOutputStream oos = null;
        Writer writer = null;
        try {
            oos = new ByteArrayOutputStream();
            writer = new OutputStreamWriter(oos, Settings.CHARSET);
            writer.write(a.a("") + Settings.CHARSET + a.a(""));
            xstream.toXML(new XMLResultSet(rs), writer);
            Functions.saveBytesToFile(oos.toByteArray(), cachedFile);
        } finally {
            if (writer != null) writer.close();
            if (oos != null) oos.close();
        }
    }

    /**
     * Resolves the key to a subconnection, or to the root itself, and returns that one's JDBC
     * connection, borrowing or starting a transaction as getConnection() does.
     */
    public Connection getConnection(String key) throws Exception {
        return getSubconnection(key).getConnection();
    }

    /**
     * A blank or main key always counts as existing.
     */
    public boolean existsSubconnection(String key) throws Exception {
        if (parent != null) return parent.existsSubconnection(key);
        else if (key == null || key.trim().length() == 0 || key.trim().equalsIgnoreCase(MAIN_CONNECTION))
            return true;
        else return subConnections != null && subConnections.containsKey(key);
    }

    /**
     * Three lookups are tried in order: under two configured context names, then the name directly
     * on the InitialContext. Only the last failure propagates, and a bound object that is not a
     * DataSource causes a ClassCastException.
     */
    public static DataSource getDataSource(String dataSourceName) throws Exception {
        InitialContext ic = null;
        Context ct = null;
        ic = new InitialContext();
        try {
            ct = (Context) ic.lookup(a.a(""));
            return DataSource.class.cast(ct.lookup(dataSourceName));
        } catch (Exception e) {
            try {
                ct = (Context) ic.lookup(a.a(""));
                return DataSource.class.cast(ct.lookup(dataSourceName));
            } catch (Exception ee) {
                return DataSource.class.cast(ic.lookup(dataSourceName));
            }
        }
    }

    public void controlSubConnectionsTransactions(boolean value) {
        properties.controlSubConnectionsTransactions = value;
    }

    public void setSaveMetadataCache(boolean saveMetadataCache) {
        this.saveMetadataCache = saveMetadataCache;
    }

    public void setServer(String server) {
        this.server = server;
    }

    /**
     * closeConnection also closes and forgets every subconnection and clears parent, so after this
     * the instance has no children and no parent. create then opens a new Connection. Any failure
     * gives false instead of an exception.
     */
    private boolean reconnect() {
        try {
            closeConnection();
        } catch (Throwable ee) {
        } finally {
            try {
                connection = null;
                create(properties);
                return true;
            } catch (Throwable t) {
            }
        }
        return false;
    }

    public String getConnectionGUID() {
        return connectionGUID;
    }

    /**
     * Closes the owning statement before the result set; each item's errors are swallowed.
     */
    public synchronized void syncClose(ResultSet... resultsets) {
        if (resultsets == null)
            return;
        for (ResultSet s : resultsets)
            if (s != null)
                try {
                    if (s.getStatement() != null) syncClose(s.getStatement());
                    s.close();
                } catch (Exception e) {
                }
    }

    /**
     * Only registers the requester. The Connection itself is borrowed later, on the first access
     * that reaches beginWork().
     */
    public synchronized void beginWork(Object requester) {
        if (poolRequesters != null) poolRequesters.put(requester, requester);
    }

    /**
     * Goes through getConnection(), which may borrow a pooled Connection and start an armed
     * transaction, and runs the metadata probe. Any Throwable counts as disconnected.
     */
    private boolean isConnected() {
        Statement v = null;
        try {
            v = getConnection().createStatement();
            v.execute(metadata.checkSQL());
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            close(v);
        }
    }

    public synchronized Connection getConnection() throws Exception {
        return getConnection(false);
    }

    /**
     * Acts only for pooled connections that hold a Connection. Children are released first; then
     * the Connection is closed and the reference cleared, so the next beginWork borrows again.
     */
    private synchronized void endWork() {
        if (properties.pooled && connection != null) {
            if (subConnections != null)
                for (DBConnection dbChild : subConnections.values()) dbChild.endWork();
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception e) {
                }
                connection = null;
            }
        }
    }

    /**
     * A child already stored under the key is closed first, with errors ignored. The new child
     * gets the key, this connection as parent, a cache folder made of this folder plus the MD5 of
     * the key, and this connection's cache flags.
     */
    public DBConnection createSubconnection(String key, DBConnection dbChild) throws Exception {
        if (subConnections == null) subConnections = new HashMap<String, DBConnection>();
        if (subConnections.containsKey(key)) {
            try {
                subConnections.get(key).closeConnection();
            } catch (Exception ee) {
            }
        }
        dbChild.setKey(key);
        dbChild.setParent(this);
        dbChild.setMetadataCacheFolder(metadataCacheFolder + File.separatorChar + Functions.MD5AsString(key));
        dbChild.setUseMetadataCache(useMetadataCache);
        dbChild.setSaveMetadataCache(saveMetadataCache);
        subConnections.put(key, dbChild);
        return dbChild;
    }

    /**
     * Returns the live map, not a copy, and creates it if absent.
     */
    public HashMap<String, DBConnection> getSubConnections() {
        if (subConnections == null) subConnections = new HashMap<String, DBConnection>();
        return subConnections;
    }

    /**
     * Children commit first and their results are ANDed, so one failure makes the result false
     * even though the others have already committed. With no transaction started this returns
     * true. In savepoint mode, commit() commits all pending work on the Connection, and the
     * savepoint is only forgotten, not released.
     */
    public synchronized boolean commitTransaction() throws Exception {
        boolean result = true;
        if (properties.controlSubConnectionsTransactions && subConnections != null) {
            for (DBConnection dbChild : subConnections.values()) result &= dbChild.commitTransaction();
        }
        canStartTransaction = false;
        if (transactionStarted) {
            if (sp != null) {
                logger.info("", "", a.a("") + spname);
            } else logger.info("", "", a.a(""));
            result &= commit();
            sp = null;
            spname = null;
            // Restores the auto-commit state saved by startTransaction, which also resets
            // properties.autocommit.
            setAutoCommit(autocommit);
            transactionStarted = false;
        }
        return result;
    }

    /**
     * Lazily creates metadata without the shared cache and without the DBGenericMetadata fallback
     * that create uses, so a failing class load throws here.
     */
    public DBMetadata getMetaData() throws Exception {
        if (metadata == null) {
            metadata = (DBMetadata) Class.forName(a.a("") + getDriverName() + a.a("")).newInstance();
            metadata.setConnection(this);
        }
        return metadata;
    }

    public DBConnection getDBConnection(String key) throws Exception {
        return getSubconnection(key);
    }

    /**
     * One-shot: startTransaction clears the flag except when transactions are unsupported.
     */
    private void checkStartTransaction() throws Exception {
        if (canStartTransaction) startTransaction();
    }

    /**
     * Subconnections report the root's access user.
     */
    public WFRAccessUser getAccessUser() {
        return parent != null ? parent.getAccessUser() : accessUser;
    }

    /**
     * Children roll back first and results are ANDed. Clause mode runs the clause only after a
     * started transaction. Savepoint mode rolls back to the savepoint if there is one, and
     * otherwise rolls back the whole Connection even when nothing was started. Errors are logged
     * and give false.
     */
    public synchronized boolean rollbackTransaction() throws Exception {
        boolean result = true;
        if (properties.controlSubConnectionsTransactions && subConnections != null) {
            for (DBConnection dbChild : subConnections.values()) result &= dbChild.rollbackTransaction();
        }
        canStartTransaction = false;
        if (properties.rollbackTransactionClausule.length() > 0) {
            if (transactionStarted) {
                Statement v = connection.createStatement();
                try {
                    logger.info("", "", a.a("") + properties.rollbackTransactionClausule);
                    v.execute(properties.rollbackTransactionClausule);
                } catch (Exception e) {
                    result = false;
                    logger.error(e);
                } finally {
                    close(v);
                }
            }
        } else {
            if (sp != null) {
                logger.info("", "", a.a("") + spname);
                try {
                    // getConnection(false) cannot restart a transaction here, because
                    // canStartTransaction was cleared above.
                    getConnection(false).rollback(sp);
                } catch (Exception e) {
                    result = false;
                    logger.error(e);
                }
                sp = null;
                spname = null;
            } else {
                logger.info("", "", a.a(""));
                try {
                    getConnection(false).rollback();
                } catch (Exception e) {
                    result = false;
                    logger.error(e);
                }
            }
        }
        // Auto-commit is restored only when a transaction had started, because only then was the
        // saved value captured.
        if (transactionStarted) setAutoCommit(autocommit);

        transactionStarted = false;
        return result;
    }

    public DBConnection(DBConnectionProperties properties) throws Exception {
        // Defaults stand in until create replaces them with the passed object.
        this.properties = new DBConnectionProperties();
        create(properties);
    }

    public String getAppend4MetaData() {
        return properties.append4MeataData;
    }

    /**
     * Returns an Integer on success and an empty String on any error, which is logged. When
     * genname equals the configured marker, the first column of a max query over table and key
     * plus 1 is returned, so 41 gives 42, or 1 when no row comes back.
     */
    public synchronized Object getGenID(String genname, String table, String key) {
        if (genname.equals(a.a(""))) {
            ResultSet rs = null;
            try {
                checkOpen();
                checkStartTransaction();
                rs = getResultSet(a.a("") + table + a.a("") + key);
                if (rs.next()) return rs.getInt(1) + 1;
                else return 1;
            } catch (Exception e) {
                logger.error("", "", e);
                return "";
            } finally {
                close(rs);
            }
        } else {
            // Matches of a configured pattern are removed from genname before it is used as a
            // counter key or substituted into SQL.
            genname = genname.replaceAll(a.a(""), "");
            try {
                checkOpen();
                checkStartTransaction();
                int result = 1;
                // Without a configured generator, a sequence is emulated in genValues. The first
                // call for a name seeds it from the max query, for example 42, and later calls
                // return 43, 44 and so on from memory without querying the table again.
                if (getGenerator().trim().length() == 0) {  // fingo el generador
                    synchronized (genValues) {
                        if (!genValues.containsKey(genname)) {
                            ResultSet rs = null;
                            try {
                                rs = getResultSet(a.a("") + table + a.a("") + key);
                                if (rs.next()) result = rs.getInt(1) + 1;
                            } finally {
                                close(rs);
                            }
                        } else {
                            result = genValues.get(genname) + 1;
                            genValues.remove(genname);
                        }
                        genValues.put(genname, result);
                    }
                } else {
                    // The configured generator SQL gets genname substituted in. For the driver
                    // isMicrosoftSQLServerDriver detects, the value is read only if getMoreResults
                    // reports a result set; other drivers read it through a CachedResultSet. If no
                    // row is returned the result stays 1.
                    String generator = getGenerator();
                    generator = generator.replaceAll(a.a(""), genname);
                    if (isMicrosoftSQLServerDriver()) {
                        PreparedStatement stmt = null;
                        ResultSet rs = null;
                        try {
                            stmt = connection.prepareStatement(generator);
                            stmt.execute();
                            if (stmt.getMoreResults()) {
                                rs = stmt.getResultSet();
                                if (rs.next()) result = rs.getInt(1);
                            }
                        } finally {
                            close(rs);
                            close(stmt);
                        }
                    } else {
                        ResultSet rs = null;
                        try {
                            rs = getResultSet2(generator);
                            if (rs.next()) result = rs.getInt(1);
                        } finally {
                            close(rs);
                        }
                    }
                }
                return result;
            } catch (Exception e) {
                logger.error("", "", e);
                return "";
            }
        }
    }

    /**
     * Standalone check: builds properties inline, opens a connection, prints the first column of
     * every row of one query, then closes the result set and the connection.
     */
    public static void main(String[] args) throws Exception {
        System.out.println(a.a(""));
        DBConnectionProperties properties = new DBConnectionProperties();
        properties.className = "";
        properties.url = "";
        properties.drivername = "";
        properties.fetchsize = -1;
        properties.autocommit = false;
        DBConnection connection = new DBConnection(properties);
        ResultSet rs = connection.getResultSet(a.a(""));
        while (rs.next()) {
            System.out.println(rs.getString(1));
        }
        rs.close();
        connection.closeConnection();
    }

    /**
     * Each item is handled in its own try. Its statement, when there is one, is closed before the
     * result set, and errors are ignored, so one bad item does not stop the rest.
     */
    public static void close(ResultSet... resultsets) {
        if (resultsets == null)
            return;

        for (ResultSet s : resultsets)
            if (s != null)
                try {
                    if (s.getStatement() != null) close(s.getStatement());
                    s.close();
                } catch (Exception e) {
                }
    }

    /**
     * Same as getResultSet2(String, List), with the SQL and values taken from the PreparedSQL.
     */
    public synchronized CachedResultSet getResultSet2(PreparedSQL sql) throws Exception {
        checkOpen();
        checkStartTransaction();
        CachedResultSet cachedrs =
                new CachedResultSet(sql.getSQL(), sql.getValues(), this, properties.fetchsize, properties.timeout, -1);
        cachedrs.setMaxPages(properties.maxPages);
        cachedrs.setOpenCursorOnNewPage(properties.openCursorOnNewPage);
        long l = System.currentTimeMillis();
        if (logSQL) System.out.printf(a.a(""), sql.getSQL());
        cachedrs.open();
        if (logSQL) System.out.printf(a.a(""), (System.currentTimeMillis() - l));
        return cachedrs;
    }

    public void setModify4MetaData(String modify4MeataData) {
        if (modify4MeataData != null && modify4MeataData.trim().length() > 0)
            properties.modify4MeataData = modify4MeataData;
    }

    /**
     * Always runs from the root. If the root is down, only the root is reconnected and reported,
     * and children are not checked. Otherwise each child found down is reconnected. The map holds
     * only connections that were down, each mapped to whether its reconnect worked, so an empty
     * map means all were up.
     */
    public Map<String, Boolean> checkAllConnection() {
        if (parent != null) return parent.checkAllConnection();
        Map<String, Boolean> result = new LinkedHashMap<String, Boolean>();
        if (!isConnected()) result.put("", reconnect());
        else if (subConnections != null)
            for (String key : subConnections.keySet())
                if (!subConnections.get(key).isConnected())
                    result.put(key, subConnections.get(key).reconnect());
        return result;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * The cache file name is the MD5 of the SQL with newlines and another pattern removed and
     * trimmed. The key is computed before modifySQL runs, so it depends on the SQL as given.
     */
    public synchronized ResultSet getResultSet4Metadata(String sql, boolean useCached) throws Exception {
        ResultSet rs;
        File cachedFile = null;
        if (useCached) {
            String key = sql.replaceAll("\n", "").replaceAll(a.a(""), "").trim();
            String cachedFileName = getMetadataCacheFolder() + File.separatorChar
                    + Functions.MD5AsString(key) + a.a("");
            cachedFile = new File(cachedFileName);
        }
        // The file is read only when useCached and useMetadataCache are both set and it exists.
        // Otherwise the modified SQL runs, as a cached or plain result set depending on the driver
        // setting, and is saved when saveMetadataCache is set.
        if (useCached && useMetadataCache && cachedFile.exists())
            rs = new XMLResultSet(cachedFile);
        else {
            sql = WFRData.modifySQL(sql, this);
            if (useCachedResultset4Metadata()) rs = getResultSet2(new PreparedSQL(sql));
            else rs = getResultSet(new PreparedSQL(sql));
            if (useCached && saveMetadataCache) saveResultSetForMetadata(rs, cachedFile);
        }
        return rs;
    }

    /**
     * A child sends the lookup to its parent, so results always come from the root. A blank or
     * main key returns the root itself, a known key returns that child, and any other key throws
     * WFRException.
     */
    public DBConnection getSubconnection(String key) throws Exception {
        if (parent != null) return parent.getSubconnection(key);
        else if (key != null && key.trim().length() != 0 && !key.trim().equalsIgnoreCase(MAIN_CONNECTION) &&
                subConnections != null && subConnections.containsKey(key)
                )
            return subConnections.get(key);
        else if (key == null || key.trim().length() == 0 || key.trim().equalsIgnoreCase(MAIN_CONNECTION))
            return this;
        else throw new WFRException(ExceptionMessage.ERROR_UNDEFINED_CONNECTION_KEY, key);
    }

    /**
     * Stored as given, in minutes by its parameter name, and passed to every CachedResultSet this
     * connection creates.
     */
    public void setTimeOut(int timeOutInMinutes) {
        properties.timeout = timeOutInMinutes;
    }

    public String getInsert4MeataData() {
        return properties.insert4MeataData;
    }

    /**
     * With commit true, the statement is followed by commit(). executeQuery(String) passes true,
     * so it commits all pending work, including a transaction begun by startTransaction. A failed
     * commit in non-autocommit mode becomes ERROR_RECORD_UPDATE_FAILED, which the catch below
     * turns into a rollback before rethrowing.
     */
    public synchronized void executeQuery(String sql, boolean commit) throws Exception {
        checkOpen();
        checkStartTransaction();
        Statement v = null;
        v = connection.createStatement();
        try {
            v.execute(sql);
            if (commit && !commit() && !properties.autocommit) throw new WFRException(ExceptionMessage.ERROR_RECORD_UPDATE_FAILED);
        } catch (Exception e) {
            try {
                if (commit && !properties.autocommit) connection.rollback();
            } catch (Exception ee) {
            }
            throw e;
        } finally {
            close(v);
        }
    }

    /**
     * rs must be a CachedResultSet, or the casts throw. The same SQL and parameters run into a new
     * one, which is opened before the old one is closed.
     */
    public synchronized CachedResultSet refreshResultSet(ResultSet rs) throws Exception {
        checkOpen();
        checkStartTransaction();
        CachedResultSet cachedrs2 =
                new CachedResultSet(((CachedResultSet) rs).getSQL(), ((CachedResultSet) rs).getParams(),
                        this, properties.fetchsize, properties.timeout, -1);
        cachedrs2.setMaxPages(properties.maxPages);
        cachedrs2.setOpenCursorOnNewPage(properties.openCursorOnNewPage);
        cachedrs2.open();
        close(rs);
        return cachedrs2;
    }

    public boolean isOpenCursorOnNewPage() {
        return properties.openCursorOnNewPage;
    }

    public void setExceptionForeignKey(List<String> primaryKeyExceptions) {
        properties.exceptForeignKey = primaryKeyExceptions;
    }

    public synchronized CachedResultSet getResultSet2(String sql) throws Exception {
        checkOpen();
        checkStartTransaction();
        CachedResultSet cachedrs =
                new CachedResultSet(sql, this, properties.fetchsize, properties.timeout, -1);
        cachedrs.setMaxPages(properties.maxPages);
        cachedrs.setOpenCursorOnNewPage(properties.openCursorOnNewPage);
        long l = System.currentTimeMillis();
        if (logSQL) System.out.printf(a.a(""), sql);
        cachedrs.open();
        if (logSQL) System.out.printf(a.a(""), (System.currentTimeMillis() - l));
        return cachedrs;
    }

    public List<String> getExceptionPrimaryKey() {
        return properties.exceptPrimaryKey;
    }

    public String getGenerator() {
        return properties.generator;
    }

    public WFREFile getWfreFile() {
        return wfreFile;
    }

    /**
     * The child inherits pooled and updateSession. Its pool properties are a clone whose id is
     * extended with the WFREFile name, so it gets a pool id of its own. An existing child under
     * the key is closed first.
     */
    public DBConnection createSubconnection(String key, WFREFile wfr) throws Exception {
        if (subConnections == null) subConnections = new HashMap<String, DBConnection>();
        if (subConnections.containsKey(key)) {
            try {
                subConnections.get(key).closeConnection();
            } catch (Exception ee) {
            }
        }
        DBPool.DBPoolProperties poolProperties = (DBPool.DBPoolProperties) properties.poolProperties.clone();
        poolProperties.id = properties.poolProperties.id + wfr.getName();
        DBConnection dbChild = DBConnection.createConnection(wfr, properties.pooled, poolProperties, properties.updateSession);
        dbChild.setKey(key);
        dbChild.setParent(this);
        dbChild.setMetadataCacheFolder(metadataCacheFolder + File.separatorChar + Functions.MD5AsString(key));
        dbChild.setUseMetadataCache(useMetadataCache);
        dbChild.setSaveMetadataCache(saveMetadataCache);
        subConnections.put(key, dbChild);
        return dbChild;
    }

    public synchronized ResultSet getResultSet4Metadata(String sql) throws Exception {
        return getResultSet4Metadata(sql, true);
    }

    /**
     * Each statement is closed in its own try; nulls are skipped and errors ignored.
     */
    public static void close(Statement... statements) {
        if (statements == null)
            return;

        for (Statement s : statements)
            if (s != null)
                try {
                    s.close();
                } catch (Exception e) {
                }
    }

    /**
     * Same flow as getResultSet(String, List), with the values taken from the PreparedSQL. Unlike
     * the plain-SQL versions, it does not wrap the result in TrimResultSet.
     */
    public synchronized ResultSet getResultSet(PreparedSQL sql) throws Exception {
        checkOpen();
        checkStartTransaction();
        PreparedStatement statement = null;
        long l = 0;
        try {
            statement = connection.prepareStatement(sql.getSQL(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            if (properties.fetchsize != -1) statement.setFetchSize(properties.fetchsize);
            Functions.setParams(statement, sql.getValues());
            l = System.currentTimeMillis();
            if (logSQL) {
                System.out.printf(a.a(""), sql.getSQL());
            }
            ResultSet rs = statement.executeQuery();
            if (logSQL) {
                System.out.printf(a.a(""), (System.currentTimeMillis() - l));
            }
            return rs;
        } catch (Exception e) {
            close(statement);
            throw e;
        }
    }

    public String getAutoinc() {
        return properties.autoinc;
    }

    /**
     * Defers the start: the flag is armed on this connection and, when cascading, on the children.
     * A transaction then begins only if some later database access happens.
     */
    public synchronized void startTransactionIfNecessary() throws Exception {
        if (properties.controlSubConnectionsTransactions && subConnections != null) {
            for (DBConnection dbChild : subConnections.values()) dbChild.startTransactionIfNecessary();
        }
        canStartTransaction = true;
    }

    /**
     * Returns the first column of a max query over table and id plus 1, for example 9 gives 10, or
     * 1 when no row comes back. getResultSet runs the full checkOpen.
     */
    public synchronized int getSelectMax(String table, String id) throws Exception {
        beginWork();
        checkStartTransaction();
        int result = 1;
        ResultSet rs = null;
        try {
            rs = getResultSet(a.a("") + table + a.a("") + id);
            if (rs.next()) result = rs.getInt(1) + 1;
        } finally {
            close(rs);
        }
        return result;
    }

    public List<String> getInitializeCommand() {
        return properties.initializeCommand;
    }

    public int getMaxPages() {
        return properties.maxPages;
    }

    /**
     * Application authentication: dbAuthentication is false, so login failures are not turned into
     * WFRUserNotLogged.
     */
    public DBConnection getNewDBConnection(Boolean pooled, DBPool.DBPoolProperties poolProperties, Boolean updateSession, String user, String password) throws Exception {
        return getNewDBConnection(pooled, poolProperties, updateSession, user, password, false);
    }

    public String getModify4MetaData() {
        return properties.modify4MeataData;
    }

    public void setWfreFile(WFREFile wfreFile) {
        this.wfreFile = wfreFile;
    }

    public void setAccessUser(WFRAccessUser accessUser) {
        this.accessUser = accessUser;
    }

    public void setUseMetadataCache(boolean useMetadataCache) {
        this.useMetadataCache = useMetadataCache;
    }

    /**
     * The statement is closed only when execution fails; on success the caller still owns it.
     */
    public synchronized void execStatement(PreparedStatement statement) throws Exception {
        checkOpen();
        checkStartTransaction();
        try {
            statement.execute();
        } catch (Exception e) {
            close(statement);
            throw e;
        }
    }

    /**
     * Any failure, including a failing getMetaData, is reported as no data.
     */
    public boolean hasData(ResultSet rs) {
        try {
            getMetaData();
            return DBMetadata.hasData(rs);
        } catch (Exception e) {
            return false;
        }
    }

    public WFREFile getOriginalWfreFile() {
        return originalWfreFile;
    }

    public boolean hasGeneratorSupport() {
        return getGenerator().length() > 0;
    }

    /**
     * Generated keys are requested only when the metadata supports autoincrement and no autoinc
     * query is configured. Parameters are bound from a WFRFormData or a List, writing into log,
     * and a non-blank log is written to the logger.
     */
    public synchronized Object execInsertStatement(String sql, String table, String generator, Object parms, StringBuffer log) throws Exception {
        checkOpen();
        checkStartTransaction();
        PreparedStatement statement2 = null;
        try {
            ResultSet rs = null;
            if (getMetaData().hasAutoincSuport() && getAutoinc().length() == 0)
                statement2 = getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            else statement2 = getConnection().prepareStatement(sql);
            if (parms != null) {
                if (parms instanceof WFRFormData) ((WFRFormData) parms).setParams(statement2, log);
                else Functions.setParams(statement2, (List) parms, log);
            }
            if (log != null && log.toString().trim().length() > 0) {
                logger.info("", "", a.a(""), log.toString());
            }
            statement2.executeUpdate();
            // A key is fetched only when autoincrement is supported and generator is non-null. It
            // comes from the configured autoinc SQL with table and generator substituted, or else
            // from the driver's generated keys. The first column of the first row is returned, or
            // null if there is none.
            if (getMetaData().hasAutoincSuport() && generator != null) {
                try {
                    if (getAutoinc().length() > 0) {
                        String newSQL = getAutoinc();
                        newSQL = newSQL.replaceAll(a.a(""), table);
                        newSQL = newSQL.replaceAll(a.a(""), generator);
                        rs = getResultSet(newSQL);
                    } else rs = statement2.getGeneratedKeys();
                    if (rs.next() && generator != null) {
                        return rs.getObject(1);
                    }
                } finally {
                    close(rs);
                }
            }
            return null;
        } finally {
            close(statement2);
        }
    }

    /**
     * Dispatches on type: result sets and statements go to the static closers and DBConnections to
     * closeConnection. Other types are ignored and errors swallowed.
     */
    public static void closeObject(Object... objects) {
        if (objects == null)
            return;

        for (Object s : objects)
            try {
                if (s instanceof ResultSet) close((ResultSet) s);
                else if (s instanceof Statement) close((Statement) s);
                else if (s instanceof DBConnection) ((DBConnection) s).closeConnection();
            } catch (Exception e) {
            }
    }

    public boolean getSupportTransaction() {
        return properties.supportTransaction;
    }

    /**
     * Chooses the check by markers in rs.toString(). For matching objects, a WFRResultSet uses
     * getRow, and anything else counts as having data if reading column 1 does not throw. Other
     * result sets use getRow. Any exception gives false.
     */
    public static boolean resultSetHasData(ResultSet rs) {
        String object = rs.toString();
        try {
            if (
                    object.contains(a.a("")) ||
                            object.contains(a.a("")) ||
                            object.contains(a.a(""))
                    ) {
                if (rs instanceof WFRResultSet) return rs.getRow() != 0;
                else {
                    rs.getObject(1);
                    return true;
                }
            } else return rs.getRow() != 0;
        } catch (Exception e) {
            return false;
        }
    }

    // si la conexion es del pool y no esta asignada se pide una nueva
    private synchronized void beginWork() throws Exception {
        // Auto-commit is reapplied from the properties on every borrow, and the session is set
        // again when updateSession is on. The Connection is assigned before setSession, so its
        // nested executeQuery reaches this method with a non-null Connection and does not borrow
        // again.
        if (properties.pooled && connection == null) {
            connection = DBPool.getConnection(properties, properties.poolProperties);
            connection.setAutoCommit(properties.autocommit);
            if (properties.updateSession)
                setSession(properties.session_sys, properties.session_user, properties.session_name, properties.session_host, properties.session_ip);
        }
    }

    public DBConnection getParent() {
        return parent;
    }

    public void setMetaData(DBMetadata metadata) {
        this.metadata = metadata;
    }

    /**
     * The borrowed Connection is released only after the last requester leaves. Non-pooled
     * instances have no map and call endWork(), which does nothing for them.
     */
    public synchronized void endWork(Object requester) {
        if (poolRequesters != null) {
            poolRequesters.remove(requester);
            if (poolRequesters.isEmpty()) endWork();
        } else endWork();
    }

    public synchronized ResultSet getResultSetParameterized2(String sql, Object... parms) throws Exception {
        List<Object> l = new ArrayList<Object>(parms.length);
        for (Object p : parms) l.add(p);
        return getResultSet2(sql, l);
    }

    /**
     * Reports only savepoint-mode transactions; one started through the clause leaves sp null and
     * gives false.
     */
    public boolean hasStartedTransaction() {
        return sp != null;
    }

    /**
     * Checks numbered properties 1 to 10. For each configured key, a child is built from the
     * WFREFile named after the key in the system's settings folder, or from the inline property
     * text when that file is missing. A failing child is logged and the rest are still created.
     */
    public void createSubconnections(WFRSystem system) throws Exception {
        for (int i = 1; i <= 10; i++) {
            ComponentProperty cp = ComponentProperty.getByDescription(a.a("") + i + a.a(""));
            if (cp != null && system.getProperty(cp).length() > 0) {
                String key = system.getProperty(ComponentProperty.getByDescription(a.a("") + i + a.a("")));
                File wfreFile = new File(WFRConfig.configDir() + a.a("") + system.getFolderSettingsCode() + a.a(""), key + a.a(""));
                WFREFile wfr;
                if (wfreFile.exists()) {
                    logger.info("", system.getCode(), a.a("") + wfreFile.getAbsoluteFile());
                    wfr = new WFREFile(wfreFile);
                } else {
                    StringBuilder wfreElement = new StringBuilder(system.getProperty(ComponentProperty.getByDescription(a.a("") + i + a.a(""))));
                    wfr = new WFREFile(wfreElement);
                    wfr.setName(key);
                }
                try {
                    createSubconnection(key, wfr);
                } catch (Exception e) {
                    logger.error("", system.getCode(), e);
                }
            }
        }
    }

    public synchronized ResultSet getResultSet(String sql) throws Exception {
        checkOpen();
        checkStartTransaction();
        Statement statement = getStatement();
        ResultSet rs = null;
        long l = System.currentTimeMillis();
        if (logSQL) {
            System.out.printf(a.a(""), sql);
        }
        rs = statement.executeQuery(sql);

        if (logSQL) {
            System.out.printf(a.a(""), (System.currentTimeMillis() - l));
        }
        return properties.trimstr ? (ResultSet) new TrimResultSet(rs) : rs;
    }

    // convierte una tarjeta ado al tipo de base de datos configurado
    public static WFREFile convert(WFREFile wfr) {
        // Returns the input untouched unless its DB type equals the marker. Otherwise the
        // parameter string is parsed into a map. Without a prefix, the first config group whose
        // configured value matches becomes the DB type of a clone. With the prefix, a named group
        // is used and must exist. Errors are logged and the original is returned.
        try {
            if (!wfr.getDBType().equals(a.a(""))) return wfr;
            WFREFile wfrConverted = (WFREFile) wfr.clone();
            String strCompare = wfr.getParameter(a.a(""));
            Map<String, String> m = Functions.stringToMap(strCompare, a.a(""), "");
            if (m.containsKey(a.a(""))) {
                List<String> l = WFRConfig.database().getGroupsNames();
                String s = m.get(a.a(""));
                if (!s.startsWith(a.a(""))) {
                    for (String group : l) {
                        String ss = WFRConfig.database().get(group, a.a(""));
                        if (ss.length() > 0 && s.equals(ss)) {
                            wfrConverted.setDBType(group);
                            wfrConverted.setADO(true);
                            break;
                        }
                    }
                } else {
                    String v = wfr.getParameter(a.a(""));
                    if (!WFRConfig.database().exists(v))
                        throw new WFRException(ExceptionMessage.ERROR_DATABASE_PARAMETER_NOT_FOUND, a.a(""), v);
                    wfrConverted.setDBType(v);
                    wfrConverted.setADO(true);
                }
            }
            return wfrConverted;
        } catch (Exception ee) {
            logger.error(ee);
            return wfr;
        }
    }

    public void setInitializeCommand(List<String> initializeCommand) {
        properties.initializeCommand = initializeCommand;
    }

    public String getSessionID() {
        return sessionID;
    }

    /**
     * Blank values are ignored; others are trimmed before storing.
     */
    public void setGenerator(String value) {
        if (value != null && value.trim().length() > 0) properties.generator = value.trim();
    }

    /**
     * The caller owns the statement and must close it; the fetch size is applied unless it is -1.
     */
    public synchronized PreparedStatement getPreparedStatement(String sql) throws Exception {
        checkOpen();
        checkStartTransaction();
        PreparedStatement p = connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        if (properties.fetchsize != -1) p.setFetchSize(properties.fetchsize);
        return p;
    }

    /**
     * Children are closed and forgotten and parent is cleared. Pending work is rolled back when
     * not in autocommit, with errors ignored. The finally block then closes a direct Connection
     * or, for pooled ones, calls endWork, which releases at once regardless of any registered
     * requesters.
     */
    public synchronized void closeConnection() throws Exception {
        if (subConnections != null) {
            for (DBConnection dbChild : subConnections.values()) dbChild.closeConnection();
            subConnections.clear();
        }
        parent = null;

        try {
            if (!properties.autocommit && connection != null) {
                try {
                    connection.rollback();
                } catch (Exception ee) {
                }
            }
        } catch (Exception e) {
            if (!properties.pooled) {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            } else endWork();
        } finally {
            if (!properties.pooled) {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            } else endWork();
        }
    }

    /**
     * The caller owns the statement; close(ResultSet) on its result set also closes it.
     */
    public synchronized Statement getStatement() throws Exception {
        checkOpen();
        checkStartTransaction();
        Statement stmt = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        if (properties.fetchsize != -1) stmt.setFetchSize(properties.fetchsize);
        return stmt;
    }

    /**
     * Compares the Connection's canonical class name with a configured name. It is false when no
     * Connection is held, for example a pooled instance before it borrows, and false when the
     * driver Connection is wrapped in another class.
     */
    public boolean isMicrosoftSQLServerDriver() {
        if (connection == null) return false;
        return a.a("").equals(connection.getClass().getCanonicalName());
    }

    public void setMaxPages(int maxPages) {
        properties.maxPages = maxPages;
    }

    public void setOpenCursorOnNewPage(boolean value) {
        properties.openCursorOnNewPage = value;
    }

    public List<String> getExceptionForeignKey() {
        return properties.exceptForeignKey;
    }

    public String getDriverName() {
        return properties.drivername;
    }

    /**
     * Changing this after create leaves poolRequesters and openCursorOnNewPage as create set them.
     */
    public void setPooled(boolean pool) {
        properties.pooled = pool;
    }

    public void setSchemaCommand(String schemaCommand) {
        properties.schemaCommand = schemaCommand;
    }

    /**
     * Always commits after the statement; see executeQuery(String, boolean).
     */
    public void executeQuery(String sql) throws Exception {
        executeQuery(sql, true);
    }

    /**
     * Mutable settings holder shared by reference with its DBConnection;
     * DBConnection.getProperties hands out clones.
     */
    public static class DBConnectionProperties implements java.lang.Cloneable, Serializable {
        public String session_ip;
        public String appendAfterParameter;
        public boolean removeOrderBy4MeataData;
        public String hostname = "";
        public List<String> exceptPrimaryKey;
        public String session_name;
        public List<String> initializeCommand;
        public int timeout;
        public String generator;
        public String user;
        public String className;
        public int loginTimeout;
        public boolean useCachedResultset4Metadata;
        public boolean caseSensitive;
        public String addCondition4MeataData;
        public String session_host;
        public boolean trimstr;
        public String password;
        public String port;
        public String insertBeforeParameter;
        public String rollbackTransactionClausule;
        public String connectionFailMessage;
        /**
         * hashCode of the Connection on which setSession last succeeded; -1 means never.
         */
        public int session_connection;
        public String session_sys;
        public DBPool.DBPoolProperties poolProperties;
        public boolean forceLowerCase;
        public String drivername;
        public boolean updateSession;
        public String autoinc;
        public boolean openCursorOnNewPage;
        public boolean supportTransaction;
        public List<String> exceptForeignKey;
        public String dataSource;
        public String schemaCommand;
        private static final long serialVersionUID = -191559481547978787L;
        public String fullHostname = "";
        public String database = "";
        public String commitClausule;
        public String startTransactionClausule;
        public boolean autocommit;
        public String url;
        public String insert4MeataData;
        public int fetchsize;
        public String session_user;
        public String modify4MeataData;
        public String append4MeataData;
        public boolean pooled ;
        public boolean controlSubConnectionsTransactions;
        public int maxPages;
        public boolean dbAuthentication;

        /**
         * Defaults: empty strings, fetch size 100, login timeout 20 seconds, transaction support
         * on, an empty mutable initialize list, and a fresh pool configuration.
         */
        public DBConnectionProperties() {
            port =
                    className =
                            user =
                                    password =
                                            url =
                                                    drivername =
                                                            dataSource = "";
            // -1 means the fetch size is left to the driver; every statement helper checks for it.
            fetchsize = 100;
            loginTimeout = 20;
            generator =
                    commitClausule =
                            startTransactionClausule =
                                    rollbackTransactionClausule =
                                            append4MeataData =
                                                    modify4MeataData =
                                                            insert4MeataData =
                                                                    addCondition4MeataData =
                                                                            schemaCommand =
                                                                                    connectionFailMessage = "";
            initializeCommand = new ArrayList<String>();
            insertBeforeParameter =
                    appendAfterParameter =
                            autoinc = "";
            supportTransaction = true;
            // Collections.emptyList is immutable, so callers replace these lists through the
            // setters instead of adding to them.
            exceptForeignKey =
                    exceptPrimaryKey =
                            Collections.emptyList();
            //session
            poolProperties = new DBPool.DBPoolProperties();
            session_sys =
                    session_user =
                            session_name =
                                    session_host =
                                            session_ip = "";
            session_connection = -1;
        }

        /**
         * A shallow copy: lists and poolProperties stay shared between copies. session_connection
         * is reset so the copy runs setSession on its own Connection.
         */
        @Override
        protected Object clone() throws CloneNotSupportedException {
            DBConnectionProperties nuevo = (DBConnectionProperties) super.clone();
            nuevo.session_connection = -1;
            nuevo.poolProperties = poolProperties;  // se comparte la configuracion del pool
            return nuevo;
        }
    }
}
