/*
 * Keeps one user's working data layer for a set of forms: a database connection, the result sets
 * each form or component has open, per-form cached values, and image bytes being edited. Form
 * result sets live in rsf (keyed by form code or GUID) and component result sets in rso (keyed by
 * component code). Every entry in either map is also indexed by its ResultSet in rsr, which the
 * mode queries and close paths use. Searches turn Criteria items into WHERE text plus an ordered
 * parameter list through doOperator and then run them. Insert, update and delete first check
 * permissions, then collect posted field values, run triggers and rules, and build and execute the
 * SQL. Each failure goes through checkException. Image edits are staged in two BinaryData stores,
 * original bytes and new bytes, which are later either written out or rolled back.
 */
package wfr.sys;

import java.io.File;
import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import unnamed.a;

import wfr.com.WFRAccessPermission;
import wfr.com.WFRAccessUser;
import wfr.com.WFRComponent;
import wfr.com.WFREFile;
import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.com.WFRSystem;
import wfr.database.CachedResultSet;
import wfr.database.DBConnection;
import wfr.database.DBMetadata;
import wfr.database.WFRResultSet;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.rules.Variant;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.ArrayListCI;
import wfr.util.Functions;
import wfr.util.Logger;

/**
 * Rows are tracked by ResultSetProperties mode: isBrowse tests mode 0, isInEdit mode 1 and
 * isInInsert mode 2. Cached writes set refresh mode 3 on the result set's properties.
 */
public class WFRData
  implements Serializable, ResultSetModes
{
  /**
   * Set only by the constructors that take an HTMLInterface; the other constructor leaves it null.
   */
  private HTMLInterface htmlInterface;
  /**
   * The SEARCH_TYPE_* values are matched against Criteria item types in doOperator's switch. The
   * *_DATE types parse string operands into java.sql.Date, and the *_NUMERIC_NEW types parse them
   * with Functions.toNumber. EQUAL_NUMERIC and EQUAL_OLD_NUMERIC share one branch that sets
   * neither flag.
   */
  public static final int SEARCH_TYPE_LOWER_DATE = 12;
  public static final int SEARCH_TYPE_GREATER_THAN_NUMERIC_NEW = 20;
  private WFRAccessUser user;
  /**
   * Stays at its initial value unless the constructor with a named connection or the five-argument
   * constructor sets it.
   */
  private String dataConnection = "";
  public static final int SEARCH_TYPE_LOWER_THAN_NUMERIC_NEW = 21;
  public static final int SEARCH_TYPE_GREATER = 6;
  /**
   * Optional override; getFile falls back to the system's file while this is null.
   */
  private WFREFile file;
  public static final int SEARCH_TYPE_LIKE_POS = 3;
  /**
   * Staged new binary values, keyed by field name plus a separator plus the form code.
   */
  private BinaryData nbd = new BinaryData();
  public static final int SEARCH_TYPE_LOWER_OR_EQUAL_DATE = 14;
  public static final int SEARCH_TYPE_LIKE_FULL = 2;
  /**
   * Compiled once with DOTALL. getMainTable keeps only the first match of this pattern inside the
   * candidate table token.
   */
  private static final Pattern TABLE_NAME_PATTERN = Pattern.compile(a.a(""), Pattern.DOTALL);
  public static final int SEARCH_TYPE_LOWER_OR_EQUAL = 9;
  public static final int SEARCH_TYPE_LOWER_NUMERIC_NEW = 19;
  /**
   * In doOperator, a String operand whose upper-cased text equals this constant is treated as no
   * value.
   */
  private static final String CANCELPOST = "";
  public static final int SEARCH_TYPE_EQUAL_OLD_NUMERIC = 16;
  public static final int SEARCH_TYPE_EQUAL_CASE_SENSITIVE = 5;
  private WFRSystem sys;
  public static final int SEARCH_TYPE_GREATER_NUMERIC_NEW = 18;
  public static final int SEARCH_TYPE_EQUAL_NUMERIC_NEW = 17;
  /**
   * Form result sets keyed by form code. closeFormResultSet also looks them up and removes them by
   * form GUID.
   */
  private Map<String, ResultSetProperties> rsf = new TreeMap();
  private DBConnection db;
  private static Logger logger = Logger.getLogger(WFRData.class);

  public static final int SEARCH_TYPE_EQUAL_CASE_INSENSITIVE = 1;
  /**
   * Set by close(session, closeDB) before anything is closed, so closeFormResultSet ignores the
   * session attribute that would otherwise keep a form open. It is never reset.
   */
  private boolean isClosing = false;
  public static final int SEARCH_TYPE_GREATER_OR_EQUAL_DATE = 13;
  public static final int SEARCH_TYPE_EQUAL_DATE = 10;
  public static final int SEARCH_TYPE_GREATER_OR_EQUAL = 8;
  public static final int SEARCH_TYPE_LOWER = 7;
  /**
   * Original bytes of a field, captured the first time it is edited, so that rollBackImages and
   * doUpdateStream can restore or discard the edit.
   */
  private BinaryData bd = new BinaryData();

  private static final long serialVersionUID = 2071112251852839067L;
  public static final int SEARCH_TYPE_LIKE_PRE = 4;
  /**
   * Reverse index from a ResultSet to its properties. createResultSetProperties writes every rsf
   * and rso entry here too, and the close paths remove it.
   */
  private Map<ResultSet, ResultSetProperties> rsr = new HashMap();
  /**
   * Values keyed by field plus separator plus form code; closeFormResultSet also removes entries
   * keyed by component code.
   */
  private HashMap<String, Object> cache;
  /**
   * Component result sets keyed by component code, registered through setObjectResultSet.
   */
  private Map<String, ResultSetProperties> rso = new TreeMap();

  public static final int SEARCH_TYPE_EQUAL_NUMERIC = 15;
  public static final int SEARCH_TYPE_GREATER_DATE = 11;

  /**
   * Resolves a connection through the main connection by key. doUpdateStream passes a form's
   * data-source property here.
   */
  public DBConnection connection(String key)
    throws Exception
  {
    return this.db.getDBConnection(key);
  }

  /**
   * True for nine JDBC numeric type codes, including DECIMAL and NUMERIC; any other code, such as
   * CHAR or DATE, gives false.
   */
  public static boolean isSQLNumber(int type)
  {
    return (type == Types.BIGINT) || (type == Types.INTEGER) || (type == Types.SMALLINT) || (type == Types.TINYINT) || (type == Types.DECIMAL) || (type == Types.DOUBLE) || (type == Types.NUMERIC) || (type == Types.FLOAT) || (type == Types.REAL);
  }

  /**
   * findColumn throws when the column is absent, so callers must pass an existing column name.
   */
  public static String getDataType(ResultSet rs, String col) throws Exception
  {
    return rs.getMetaData().getColumnTypeName(rs.findColumn(col));
  }

  /**
   * System placeholders are replaced in the text first; PreparedSQL then binds the remaining
   * parameters against rs and the request.
   */
  public PreparedSQL parseParams(String _query, ResultSet rs, HttpServletRequest request)
    throws Exception
  {
    return new PreparedSQL(parseSystemParams(_query), this, rs, request);
  }

  /**
   * Compares column names, not labels, without regard to case. A metadata failure is reported as
   * false instead of being thrown.
   */
  public static boolean hasColumn(String name, ResultSet rs)
  {
    boolean r = false;
    try
    {
      for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
        if (rs.getMetaData().getColumnName(i).equalsIgnoreCase(name)) {
          r = true;
          break;
        }
      }
    }
    catch (Exception e)
    {
      r = false;
    }
    return r;
  }

  /**
   * Runs a stored procedure as a form trigger, but only if the procedure exists on the form's
   * connection; otherwise nothing runs and true is returned. One placeholder is emitted per IN
   * field, and each is bound from the form data value with the same field name. With useFetch, the
   * first row of the returned result set is merged back into data column by column. The return
   * value becomes false only when a column with a particular name is seen. Without useFetch, the
   * statement is just executed.
   */
  public boolean execTriggerBefore(WFRForm f, WFRFormData data, String trigger, boolean useFetch)
    throws Exception
  {
    boolean ret = true;
    CallableStatement cstmt = null;
    try {
      DBConnection con = f.getConnection(connection());
      boolean _new = trigger.endsWith("");
      StringBuffer sbLog = new StringBuffer();
      if (con.getMetaData().procedureExists(trigger))
      {
        List ins = con.getMetaData().procedureINFields(trigger);
        String parameters = "";
        // One placeholder per IN field, with a separator before each one after the first; three IN
        // fields give three placeholders.
        for (int i = 0; i < ins.size(); i++) {
          if (parameters.length() > 0) {
            parameters = parameters + a.a("");
          }
          parameters = parameters + a.a("");
        }

        cstmt = con.getConnection().prepareCall(a.a("")
          + trigger + a.a("") + parameters + a.a(""));

        sbLog.append(a.a("") + trigger + a.a("") + parameters + a.a(""));

        // Binding is 1-based and follows the order procedureINFields returned, which keeps each
        // value aligned with its placeholder.
        for (int i = 0; i < ins.size(); i++) {
          String field = (String)ins.get(i);
          Object value = data.getValue(new String[] { field });
          Functions.setParam(cstmt, i + 1, value);
          if (value != null)
            sbLog.append(a.a("") + field + a.a("") + (i + 1) + a.a("") + value.toString() + "\n");
          else {
            sbLog.append(a.a("") + field + a.a("") + (i + 1) + a.a(""));
          }
        }
        logger.info("", this.sys.getCode(), a.a("") + trigger, sbLog.toString());
        if (useFetch) {
          sbLog = new StringBuffer();
          ResultSet rs = null;
          try {
            rs = con.execQueryStatement(cstmt);
            boolean vis = true;
            if (rs != null) {
              // Only the first row is read; any further rows are ignored.
              if (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                  String label = rs.getMetaData().getColumnName(i);

                  // vis is never set back to true, so once this column is seen, it and every later
                  // column are neither merged nor logged.
                  if (label.equalsIgnoreCase(a.a(""))) {
                    vis = false;
                  }
                  if (label.equalsIgnoreCase("")) {
                    ret = false;
                  }
                  if (vis) {
                    // A new column is added only when the form has a component bound to it; the
                    // first such component is used.
                    if (!data.contains(label)) {
                      List cmps = f.getComponentsByField2(label);
                      if (cmps.size() > 0) {
                        WFRComponent c = (WFRComponent)cmps.get(0);
                        data.add(label, rs.getObject(label), c, false);
                      }
                    }
                    else {
                      data.changeValue(label, rs.getObject(label), _new);
                    }

                    // After the merge, a column still absent from data means no component maps it,
                    // which raises an error naming the column, the procedure and the form.
                    if (!data.contains(label)) {
                      throw new WFRException(
                        ExceptionMessage.ERROR_PROCEDURE_OUT_FIELD_DOESNT_EXIST, label, trigger, f.getDescription(), Integer.valueOf(f.getCode()));
                    }

                    if (rs.getObject(label) != null)
                      sbLog.append(a.a("") + label + a.a("") + rs.getObject(label).toString() + "\n");
                    else
                      sbLog.append(a.a("") + label + a.a(""));
                  }
                }
              }
            }
          }
          finally {
            // Closes the result set even when the merge throws; the statement is closed by the
            // outer finally.
            DBConnection.close(rs);
          }
          if (sbLog.length() > 0)
            logger.info("", this.sys.getCode(), a.a(""), sbLog.toString());
        }
        else {
          con.execStatement(cstmt);
        }
      }
    } catch (Exception e) {
      throw e;
    } finally {
      DBConnection.close(cstmt);
    }
    return ret;
  }

  /**
   * Never returns normally. A database error is classified by checking whether its message
   * contains any fragment from the connection's primary-key list, and then its foreign-key list.
   * For a match, the form's own message property, translated, wins when it is non-blank; otherwise
   * a WFRException with the action label is thrown. Errors that match neither list are rethrown
   * unchanged.
   */
  public void checkException(WFRForm form, Exception e, ExceptionMessage label, DBConnection c)
    throws Exception
  {
    if ((c.getExceptionPrimaryKey() != null) && (containsString(c.getExceptionPrimaryKey(), e.getMessage()))) {
      String msg = form.getProperty(ComponentProperty.MENSAGEM_ERRO_CHAVE_PRIMARIA).trim();
      if (msg.length() > 0) {
        msg = Functions.translate(msg, form, this.sys.getApplicationResources());
        throw new Exception(msg, e);
      }

      throw new WFRException(e, ExceptionMessage.ERROR_RECORD_MAY_ALREADY_EXIST, new ExceptionMessage[] { label });
    }

    // The foreign-key message property is read before the match test, but it is used only when the
    // foreign-key fragments match.
    String msg = form.getProperty(ComponentProperty.MENSAGEM_ERRO_CHAVE_ESTRANGEIRA).trim();
    if ((c.getExceptionForeignKey() != null) && (containsString(c.getExceptionForeignKey(), e.getMessage()))) {
      if (msg.length() > 0) {
        msg = Functions.translate(msg, form, this.sys.getApplicationResources());
        throw new Exception(msg, e);
      }

      throw new WFRException(e, ExceptionMessage.ERROR_RECORD_MAY_ALREADY_BE_USED_ANOTHER_INSERT, new ExceptionMessage[] { label });
    }

    throw e;
  }

  /**
   * Keeps the columns whose reported source table equals the query's main table, ignoring case, so
   * columns the driver reports under another table are left out.
   */
  public static List<String> getEditablesFields(String query, ResultSet rs) throws Exception
  {
    List ret = new ArrayList();
    String myTable = getMainTable(query);
    ResultSetMetaData meta = rs.getMetaData();
    int count = meta.getColumnCount();

    for (int i = 1; i <= count; i++) {
      String field = meta.getColumnName(i);

      if (meta.getTableName(i).compareToIgnoreCase(myTable) == 0) {
        ret.add(field);
      }
    }

    return ret;
  }

  /**
   * Finds a keyword in an upper-cased copy of the query, falling back to a second keyword, and
   * takes the first token that follows. Null or blank input returns an empty name, as does a token
   * with no match for TABLE_NAME_PATTERN.
   */
  public static String getMainTable(String query) {
    String table = "";
    if ((query == null) || (query.trim().length() <= 0)) {
      return table;
    }
    int start = -1;

    // When the first keyword is found, start moves one extra character; in either case
    // substring(start + 4) then skips past it. If neither keyword is found, start stays -1 and the
    // scan begins at index 3.
    if ((start = query.toUpperCase().indexOf(a.a(""))) == -1) {
      start = query.toUpperCase().indexOf(a.a(""));
    }
    else
    {
      start++;
    }

    // The appended space makes sure indexOf(' ') below finds a position, so substring never
    // receives -1.
    String query2 = query.substring(start + 4).trim() + ' ';

    // Newlines, carriage returns, tabs and commas all become spaces, so the token ends at the
    // first of them; for example "T1,T2 ..." yields "T1".
    query2 = query2.replace('\n', ' ');

    query2 = query2.replace('\r', ' ');

    query2 = query2.replace('\t', ' ');

    query2 = query2.replace(',', ' ');

    table = query2.substring(0, query2.indexOf(' ')).trim();

    Matcher matcher = TABLE_NAME_PATTERN.matcher(table);

    if (matcher.find())
      table = matcher.group();
    else {
      table = "";
    }
    return table;
  }

  /**
   * Calls a procedure whose arguments are read from the current row of the form's cached result
   * set. foss lists field names. Each name must map to a component, or the call is refused before
   * execution. Masked values are converted into update form; null or empty values are bound as SQL
   * NULL with type 0. When exception is true, the row is refreshed afterwards, and if refreshRow
   * reports failure the whole form result set is re-queried.
   */
  public void exeStoredProcedureParams(WFRForm f, String procedure, String foss, boolean exception, HttpServletRequest request)
    throws Exception
  {
    CachedResultSet rs = (CachedResultSet)getFormResultSet(String.valueOf(f.getCode()));

    DBConnection con = f.getConnection(this.db);
    if ((procedure == null) || (!con.getMetaData().procedureExists(procedure))) {
      throw new WFRException(
        ExceptionMessage.ERROR_PROCEDURE_EXECUTION_FAILED);
    }
    List params = Functions.stringToList(foss, a.a(""));

    String parameters = "";
    for (int i = 0; i < params.size(); i++) {
      if (parameters.length() > 0) {
        parameters = parameters + a.a("");
      }
      parameters = parameters + a.a("");
    }

    // The bracketing text around the placeholders is added only when there is at least one
    // parameter.
    if (parameters.length() > 0) {
      parameters = a.a("") + parameters + a.a("");
    }
    CallableStatement stmt = null;

    try
    {
      stmt = con.getConnection().prepareCall(a.a("")
        + procedure + "" + parameters + a.a(""));

      logger.info("", this.sys.getCode(), a.a("")
        + procedure + "" + parameters + a.a(""));

      for (int i = 0; i < params.size(); i++) {
        String param = (String)params.get(i);
        List cmps = f.getComponentsByField2(param);
        String value;
        if (cmps.size() > 0) {
          WFRComponent c = (WFRComponent)cmps.get(0);
          // A multi-field component consumes several placeholders: for j > 0, i moves forward, so
          // a two-field component starting at i = 0 binds positions 1 and 2 and leaves i at 1. The
          // outer loop's own increment then continues at 2.
          for (int j = 0; (j < c.getDataFields().length) && (i < params.size()); j++) {
            value = c.getDataFields()[j].getDataType().getMaskedValue(rs.getString(c.getFields()[j]));

            value = c.getDataFields()[j].getDataType().getUpdateValue(value, true, false);

            if (j > 0) {
              i++;
            }
            if ((value == null) || (value.equals(""))) {
              stmt.setNull(i + 1, 0);
            } else {
              stmt.setString(i + 1, value);
            }
            logger.info("", this.sys.getCode(), i + 1 + a.a("") + value);
          }
        }
        else {
          throw new WFRException(
            ExceptionMessage.ERROR_PROCEDURE_EXECUTION_FAILED);
        }
      }
      con.execStatement(stmt);
    }
    finally {
      DBConnection.close(stmt);
    }
    // Both callers in this class pass false, so only other callers trigger the refresh;
    // refreshData replaces the form's registered result set.
    if ((exception) && 
      (!rs.refreshRow(f.getPrimaryKeys(), this, f.getSQL(), request)))
      refreshData(f.getCodeStr(), rs);
  }

  /**
   * The search overloads fill in defaults before delegating to the nine-argument version: a null
   * link, firstRow 0, the main connection and a null request.
   */
  public ResultSet search(ResultSet ms, Object cmd, Criteria filter, String op, boolean confirmed, Criteria link)
    throws Exception
  {
    return search(ms, cmd, filter, op, confirmed, link, 0, this.db);
  }

  /**
   * Updates the current row of a form. A cached result set is handed to doInclude with
   * redoAfterInsert true. Otherwise the steps run in order: collect posted values, run the trigger
   * and the rule (either can cancel the SQL), build the UPDATE, check the row version, execute,
   * and then write the values into the result set. Any exception is routed to checkException,
   * which always throws, so updateData is returned only on success.
   */
  public WFRFormData doUpdate(WFRForm form, WFRResultSet rs, HttpServletRequest request, PrintWriter outs, boolean development)
    throws Exception
  {
    // Editing requires the user's form permission to be not read-only and the form's alter image
    // to be enabled. This is enforced only when the security properties ask for navigator actions
    // to be validated.
    checkActionPermission(this.sys.getSecurityProperties().formValidateNavigatorAction(), (!getFormPermission(form).getReadOnly()) && (form.getIMGAlter()));

    WFRFormData updateData = null;

    DBConnection con = rs.getConnection();

    String update = "";
    PreparedStatement updateStmt = null;
    try {
      boolean exec = true;
      boolean isCached;
      // isCached is assigned inside the condition. It is then stored on the form data so triggers
      // and rules can see whether the write is cached.
      if (isCached = ((CachedResultSet)rs).isCached()) {
        return doInclude(form, rs, request, outs, development, true);
      }

      // Visible components are listed first, so a field bound to both a visible and an invisible
      // component takes its value from the visible one, because checkFields keeps the first value
      // it sees.
      WFRFormData formData = checkFields(sortVisibleComponents(form.getMainComponents()), true, request, form, rs, true, true, outs);
      updateData = formData;

      updateData.setDevelopmentMode(development);
      updateData.setCached(isCached);
      exec = formData.executeTrigger("");

      Variant result = formData.executeRule("");

      // A rule result equal to the compared text stops the SQL, but updateResultSet below still
      // runs.
      if ((result != null) && ("".equals(result.toString()))) {
        exec = false;
      }
      if (exec) {
        update = getUpdateSQL(form, rs, formData);
      }
      // An empty string from getUpdateSQL means no changed field, so no statement is prepared.
      if ((exec) && 
        (update.length() > 0)) {
        if (!((CachedResultSet)rs).isCached()) {
          StringBuffer query = new StringBuffer();
          query.append(update);
          updateStmt = con.getConnection().prepareStatement(update);
          // setParams binds the values and also appends them to query, which is only used for the
          // log line.
          formData.setParams(updateStmt, query);
          logger.info("", this.sys.getCode(), a.a(""), query.toString());

          // The version check runs before the UPDATE, so a row changed by someone else throws
          // without writing anything.
          checkCompetition(form, con, updateData);

          con.execStatement(updateStmt);

          if (form.redoAccess())
            this.sys.redoAccess(connection());
        }
        else {
          getResultSetProperties(rs).setRefreshMode(3);
        }

      }

      // Runs even when the trigger or rule cancelled the SQL, so the result set shows the posted
      // values either way.
      updateData.updateResultSet();

      // An optional request parameter names a procedure to run after the write, with its field
      // list taken from a second parameter.
      String exceptionTreatment = request.getParameter(a.a(""));
      if ((exceptionTreatment != null) && (exceptionTreatment.length() > 0)) {
        exeStoredProcedureParams(form, exceptionTreatment, Functions.fromISOtoBASE(
          request.getParameter(a.a(""))), 
          false, request);
      }
      rollBackImages(form, rs, false);
    } catch (Exception e) {
      checkException(form, e, ExceptionMessage.LABEL_UPDATE, con);
    }
    finally {
      DBConnection.close(updateStmt);
    }

    return updateData;
  }

  /**
   * Finds the pattern in an upper-cased copy and cuts the original at the same index; text with no
   * match is returned unchanged.
   */
  public static String removeOrderBy(String update)
  {
    Pattern p = Pattern.compile(a.a(""));
    Matcher m = p.matcher(update.toUpperCase());

    if (m.find())
      update = update.substring(0, m.start());
    return update;
  }

  /**
   * Forms with no registered result set get BLANK_CRITERIA instead of null.
   */
  public Criteria getFormFilter(String code)
  {
    Criteria c = Criteria.BLANK_CRITERIA;
    if (this.rsf.containsKey(code)) {
      c = this.rsf.get(code).getFilter();
    }
    return c;
  }

  public Criteria parseFilter(ResultSet rs, String cmd, HttpServletRequest request)
    throws Exception
  {
    return parseFilter(rs, cmd, request, true);
  }

  /**
   * Builds an UPDATE with one placeholder for each changed, non-autoincrement field, followed by
   * one condition per primary key. The key values are added to formData under the key name plus a
   * suffix, so setParams binds them after the field values. Returns an empty string when no field
   * changed.
   */
  private String getUpdateSQL(WFRForm form, WFRResultSet rs, WFRFormData formData)
    throws Exception
  {
    String update = a.a("")
      + form.getTable() + a.a("");

    List items = formData.getItems();
    boolean hasField = true;

    for (int i = 0; i < items.size(); i++) {
      WFRFormData.FormFieldItem item = (WFRFormData.FormFieldItem)items.get(i);

      // hasField is true until the first field is appended; from then on a separator goes before
      // each further field, so changed fields A and B give A, separator, B.
      if ((!item.autoinc) && (item.changed)) {
        if (!hasField) {
          update = update + a.a("");
        }
        update = update + item.field + a.a("");
        hasField = false;
      }
    }

    update = update + a.a("");

    try
    {
      List keys = form.getPrimaryKeys();
      for (int j = 0; j < keys.size(); j++) {
        if (j != 0) update = update + a.a("");
        Object key = null;
        // An old value is preferred, so an edit that changes a key column still targets the row's
        // original key.
        if (rs.hasOldValue(((WFRMetaData)keys.get(j)).toString()))
          key = rs.getOldObject(((WFRMetaData)keys.get(j)).toString());
        else {
          key = rs.getObject(((WFRMetaData)keys.get(j)).toString());
        }
        update = update + keys.get(j) + a.a("");

        // A null key is stored as an empty string rather than null.
        if (key == null) {
          formData.add(((WFRMetaData)keys.get(j)).toString() + a.a(""), "", null, false);
        }
        else
          formData.add(((WFRMetaData)keys.get(j)).toString() + a.a(""), key, null, false);
      }
    }
    catch (Exception e)
    {
      // The error is logged, and sendError then throws, so the method stops here.
      logger.error("", this.sys.getCode(), e);
      sendError(ExceptionMessage.ERROR_RECORD_UPDATE_FAILED, e, e.getMessage());
    }

    if (hasField)
      update = "";
    return update;
  }

  public String parseFilter(ResultSet rs, String defaultFilter)
    throws Exception
  {
    return new Criteria(defaultFilter, rs).toString();
  }

  /**
   * Closes every registered result set and the connection; any exception is discarded.
   */
  public void close()
  {
    try
    {
      close(null);
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * Master-detail searches always join their criteria with AND and pass no link.
   */
  public ResultSet doMasterDetail(ResultSet ms, Object cmd, Criteria filter, boolean confirmed, DBConnection conn)
    throws Exception
  {
    return search(ms, cmd, filter, "AND", confirmed, null, 0, conn);
  }

  /**
   * Re-runs query on the main connection with the given ORDER BY text, or with ordering removed
   * when order is blank. A non-empty order either replaces one of two fixed texts or is appended.
   * Nothing is bound here, so a query that needs parameters fails. Errors are logged and
   * swallowed, so null or an unpositioned result set can come back.
   */
  public ResultSet order2(String query, String order) throws Exception
  {
    String canonical = order;

    if (order.trim().length() > 0) {
      if (query.indexOf(a.a("")) >= 0) {
        query = query.replaceAll(a.a(""), a.a("") + canonical + a.a(""));
      }
      else if (query.indexOf(a.a("")) >= 0) {
        query = query.replaceAll(a.a(""), a.a("") + canonical + a.a(""));
      }
      else {
        query = query + a.a("") + order + a.a("");
      }
    }
    else
    {
      // With a blank order, both fixed texts are stripped, and anything from the pattern's first
      // match onward is replaced.
      query = query.replaceAll(a.a(""), "");

      query = query.replaceAll(a.a(""), "");

      Pattern p = Pattern.compile(a.a(""));
      Matcher m = p.matcher(query.toUpperCase());
      if (m.find()) {
        query = 
          query.substring(0, m.start()) + a.a("");
      }
    }

    ResultSet rs = null;
    try
    {
      rs = this.db.getResultSet2(query);
      // Moves to the first row so callers can read it at once.
      rs.next();
    }
    catch (Exception e) {
      logger.info("", this.sys.getCode(), a.a("")
        + query);

      logger.error("", "", e);
    }

    return rs;
  }

  /**
   * Calls the procedure with exactly one string argument at position 1.
   */
  public void exeStoredProcedure(String procedure, String parameter)
    throws Exception
  {
    if ((procedure == null) || (!db.getMetaData().procedureExists(procedure))) {
      throw new WFRException(
        ExceptionMessage.ERROR_PROCEDURE_EXECUTION_FAILED);
    }
    CallableStatement stmt = db.getConnection().prepareCall(
      a.a("") + procedure + a.a(""));

    stmt.setString(1, parameter);
    connection().execStatement(stmt);

    stmt.close();
  }

  /**
   * Applies the connection's metadata rewrite first, then its extra condition if it has one, then
   * removes ORDER BY if configured, in that order.
   */
  public static String modifySQL(String sql, DBConnection con) {
    String modifyed = modifySQL(sql, con.getModify4MetaData(), con
      .getAppend4MetaData(), con.getInsert4MeataData());

    if (con.getProperties().addCondition4MeataData.length() > 0) {
      modifyed = addCondition(con.getProperties().addCondition4MeataData, modifyed);
    }

    if (con.getProperties().removeOrderBy4MeataData) {
      modifyed = removeOrderBy(modifyed);
    }
    return modifyed;
  }

  /**
   * For each image field of the form whose original bytes were captured, writes those bytes back
   * into rs, discards them, and rolls back the staged new bytes. Fields that were never edited are
   * skipped.
   */
  public void rollBackImages(WFRForm form, ResultSet rs, boolean insertOnTop) throws Exception
  {
    for (int i = 0; i < form.getMainImages().size(); i++) {
      WFRComponent c = form.getMainImages().get(i);

      String[] fields = c.getFields();
      for (int j = 0; j < fields.length; j++) {
        String field = fields[j];
        String key = field + a.a("") + form.getCode();
        if (getOriginalData().existsBytes(key)) {
          getOriginalData().updateResultSet(key, rs, field);
          getOriginalData().removeBytes(key);
          getNewData().rollBack(key, insertOnTop);
        }
      }
    }
  }

  private ResultSetProperties createObjectResultSetProperties(String componentCode, ResultSet rs)
  {
    return createResultSetProperties(this.rso, componentCode, rs);
  }

  /**
   * Uses the same key format as setCachedValue: field, separator, form code.
   */
  public Object getCachedValue(WFRForm form, String field)
  {
    String key = field + a.a("") + form.getCode();
    return this.cache.get(key);
  }

  public BinaryData getNewData()
  {
    return this.nbd;
  }

  public Criteria getFormLink(String code)
  {
    Criteria c = Criteria.BLANK_CRITERIA;
    if (this.rsf.containsKey(code)) {
      c = this.rsf.get(code).getLink();
    }
    return c;
  }

  /**
   * True only for columnNoNulls (0); columnNullableUnknown counts as nullable.
   */
  public static boolean isNoNull(ResultSet rs, String field) throws Exception
  {
    return rs.getMetaData().isNullable(rs.findColumn(field)) == 0;
  }

  public ResultSet search(ResultSet ms, Object cmd, Criteria filter, String op, boolean confirmed, Criteria link, int firstRow, DBConnection conn)
    throws Exception
  {
    return search(ms, cmd, filter, op, confirmed, link, firstRow, conn, null);
  }

  /**
   * Builds an INSERT from changed, non-autoincrement fields: the table and column names in one
   * builder and a matching placeholder list in another, joined at the end. With no such field, the
   * database's empty-insert form is used if it has one; otherwise an error asks for at least one
   * field with data.
   */
  public String getInsertSQL(WFRForm form, WFRResultSet rs, WFRFormData formData) throws Exception {
    StringBuilder sqlNames = new StringBuilder();
    StringBuilder sqlValues = new StringBuilder();

    DBConnection con = form.getConnection(this.db);
    List items = formData.getItems();

    sqlNames.append(a.a("") + form.getTable());

    sqlValues.append(a.a(""));

    boolean hasField = true;
    for (int i = 0; i < items.size(); i++) {
      WFRFormData.FormFieldItem item = (WFRFormData.FormFieldItem)items.get(i);
      // The first qualifying field gets the opening text, and later ones get a separator, so the
      // two lists stay the same length.
      if ((!item.autoinc) && (item.changed)) {
        if (!hasField) {
          sqlValues.append(a.a(""));

          sqlNames.append(a.a(""));
        }
        else {
          sqlValues.append(a.a(""));

          sqlNames.append(a.a(""));
        }
        sqlNames.append(item.field);
        sqlValues.append(a.a(""));
        hasField = false;
      }
    }

    if (!hasField) {
      sqlNames.append(a.a(""));
      sqlValues.append(a.a(""));

      sqlNames.append(a.a("")).append(sqlValues);
    } else if (con.getMetaData().suportEmptyINSERT().length() > 0) {
      sqlNames.append(con.getMetaData().suportEmptyINSERT());
    } else {
      throw new WFRException(ExceptionMessage.ERROR_AT_LEAST_ONE_FIELD_WITH_DATA);
    }

    return sqlNames.toString();
  }

  public void setFormResultSet(String componentCode, ResultSet rs) throws Exception
  {
    createFormResultSetProperties(componentCode, rs);
  }

  public ResultSet doMasterDetail(ResultSet ms, Object cmd, Criteria filter, boolean confirmed) throws Exception
  {
    return search(ms, cmd, filter, "AND", confirmed, null, 0, this.db);
  }

  public WFRSystem getSystem()
  {
    return this.sys;
  }

  private WFRAccessPermission getFormPermission(WFRForm form) throws Exception
  {
    return this.sys.getAccess()
      .getFormPermission(getUser(), form.getCodeStr());
  }

  /**
   * Shuts down every registered result set. Keys are copied to arrays first because the maps
   * change while the loops run. Form sets go through closeFormResultSet, which also drops child
   * component sets. Any remaining component sets are closed next, then whatever is left in rsr is
   * closed and synchronized with the connection. The connection itself is closed only when closeDB
   * is true.
   */
  public void close(HttpSession session, boolean closeDB)
    throws Exception
  {
    // Set first so that no form is kept open by its session attribute.
    this.isClosing = true;

    Object[] keys = this.rsf.keySet().toArray();
    for (int i = 0; i < keys.length; i++) {
      String key = (String)keys[i];
      closeFormResultSet(key, session);
    }

    keys = this.rso.keySet().toArray();
    for (int i = 0; i < keys.length; i++) {
      String key = (String)keys[i];
      ResultSetProperties rs = this.rso.get(key);

      rs.close();
      this.rso.remove(key);
    }

    keys = this.rsr.keySet().toArray();
    for (int i = 0; i < keys.length; i++) {
      ResultSet key = (ResultSet)keys[i];
      ResultSetProperties rs = this.rsr.get(key);

      rs.close();

      this.db.syncClose(key);
      this.rsr.remove(key);
    }

    if (closeDB)
      this.db.closeConnection();
  }

  public void beginWork(HttpServletRequest request)
  {
    this.db.beginWork(request);
  }

  /**
   * Throws only when action validation is switched on and the component-level permission is false.
   */
  public void checkActionPermission(boolean actionPermission, boolean componentPermission)
    throws WFRException
  {
    if ((actionPermission) && (!componentPermission))
      throw new WFRException(ExceptionMessage.ERROR_DENIED_ACTION_PERMISSION);
  }

  public static int getIntDataType(ResultSet rs, String field) throws Exception
  {
    return rs.getMetaData().getColumnType(rs.findColumn(field));
  }

  /**
   * Appends the condition for one Criteria item to filter and adds its bind values to params, in
   * the same order as their placeholders. ou0 and ox0 wrap the column (upper-case function); ou
   * and ox wrap the parameter (LIKE pattern pieces). The field may carry its own PreparedSQL
   * values, which always come before the operand. A null operand produces a condition with no
   * operand placeholder.
   */
  private String doOperator(ResultSet ms, String filter, String field, Criteria.CriteriaItem item, String op, boolean confirmed, List<Object> params, DBConnection conn, HttpServletRequest request)
    throws Exception
  {
    field = field.replaceAll(a.a(""), "");

    Object or = item.value;
    String operator = "";
    String ou = "";
    String ox = "";
    String ou0 = "";
    String ox0 = "";

    boolean upper = false;
    boolean _date = false;
    boolean _number = false;
    boolean canonical = false;
    boolean like = false;

    // Case folding is applied only when the database metadata says comparisons are case sensitive.
    boolean OP_BANCO_UPPER = conn.getMetaData().isCaseSensitive();

    PreparedSQL myField = new PreparedSQL(field, this, ms, request);

    // An item type outside these cases leaves operator empty and every flag false.
    switch (item.type) {
    case SEARCH_TYPE_EQUAL_CASE_INSENSITIVE:
      operator = "";
      ou0 = OP_BANCO_UPPER ? a.a("")
        + 
        conn.getMetaData().getUpperFunctionStart()
        : "";
      ox0 = OP_BANCO_UPPER ? a.a("")
        + 
        conn.getMetaData().getUpperFunctionEnd()
        : "";
      ou = "";
      ox = "";
      upper = OP_BANCO_UPPER;

      canonical = conn.getMetaData().isRemoveNonAsciiCharsOnTextSearch();

      break;
    // LIKE_FULL adds pattern text on both sides of the parameter, LIKE_POS only after it, and
    // LIKE_PRE only before it.
    case SEARCH_TYPE_LIKE_FULL:
      operator = a.a("");
      ou0 = OP_BANCO_UPPER ? a.a("")
        + 
        conn.getMetaData().getUpperFunctionStart()
        : "";
      ox0 = OP_BANCO_UPPER ? a.a("")
        + 
        conn.getMetaData().getUpperFunctionEnd()
        : "";
      ou = a.a("");
      ox = a.a("");
      upper = OP_BANCO_UPPER;

      canonical = conn.getMetaData().isRemoveNonAsciiCharsOnTextSearch();

      like = true;

      break;
    case SEARCH_TYPE_LIKE_POS:
      operator = a.a("");
      ou0 = OP_BANCO_UPPER ? a.a("")
        + 
        conn.getMetaData().getUpperFunctionStart()
        : "";
      ox0 = OP_BANCO_UPPER ? a.a("")
        + 
        conn.getMetaData().getUpperFunctionEnd()
        : "";
      ou = "";
      ox = a.a("");
      upper = OP_BANCO_UPPER;

      canonical = conn.getMetaData().isRemoveNonAsciiCharsOnTextSearch();

      like = true;

      break;
    case SEARCH_TYPE_LIKE_PRE:
      operator = a.a("");
      ou0 = OP_BANCO_UPPER ? a.a("")
        + 
        conn.getMetaData().getUpperFunctionStart()
        : "";
      ox0 = OP_BANCO_UPPER ? a.a("")
        + 
        conn.getMetaData().getUpperFunctionEnd()
        : "";
      ou = a.a("");
      ox = "";
      upper = OP_BANCO_UPPER;

      canonical = conn.getMetaData().isRemoveNonAsciiCharsOnTextSearch();

      like = true;

      break;
    case SEARCH_TYPE_EQUAL_CASE_SENSITIVE:
      operator = a.a("");
      ou0 = "";
      ox0 = "";
      ou = "";
      ox = "";
      upper = false;

      break;
    case SEARCH_TYPE_GREATER:
      operator = a.a("");
      ou0 = "";
      ox0 = "";
      ou = "";
      ox = "";
      upper = false;

      break;
    case SEARCH_TYPE_LOWER:
      operator = a.a("");
      ou0 = "";
      ox0 = "";
      ou = "";
      ox = "";
      upper = false;

      break;
    case SEARCH_TYPE_GREATER_OR_EQUAL:
      operator = a.a("");
      ou0 = "";
      ox0 = "";
      ou = "";
      ox = "";
      upper = false;

      break;
    case SEARCH_TYPE_LOWER_OR_EQUAL:
      operator = a.a("");
      ou0 = "";
      ox0 = "";
      ou = "";
      ox = "";
      upper = false;

      break;
    case SEARCH_TYPE_EQUAL_DATE:
      operator = a.a("");
      ou0 = "";
      ox0 = "";
      ou = "";
      ox = "";
      _date = true;

      break;
    case SEARCH_TYPE_GREATER_DATE:
      operator = a.a("");
      ou0 = "";
      ox0 = "";
      ou = "";
      ox = "";
      _date = true;

      break;
    case SEARCH_TYPE_LOWER_DATE:
      operator = a.a("");
      ou0 = "";
      ox0 = "";
      ou = "";
      ox = "";
      _date = true;

      break;
    case SEARCH_TYPE_GREATER_OR_EQUAL_DATE:
      operator = a.a("");
      ou0 = "";
      ox0 = "";
      ou = "";
      ox = "";
      _date = true;

      break;
    case SEARCH_TYPE_LOWER_OR_EQUAL_DATE:
      operator = a.a("");
      ou0 = "";
      ox0 = "";
      ou = "";
      ox = "";
      _date = true;

      break;
    case SEARCH_TYPE_EQUAL_OLD_NUMERIC:
    case SEARCH_TYPE_EQUAL_NUMERIC:
      operator = a.a("");
      ou0 = "";
      ox0 = "";
      ou = "";
      ox = "";
      break;
    case SEARCH_TYPE_EQUAL_NUMERIC_NEW:
      operator = a.a("");
      ou0 = "";
      ox0 = "";
      ou = "";
      ox = "";
      _number = true;

      break;
    case SEARCH_TYPE_GREATER_NUMERIC_NEW:
      operator = a.a("");
      ou0 = "";
      ox0 = "";
      ou = "";
      ox = "";
      _number = true;

      break;
    case SEARCH_TYPE_LOWER_NUMERIC_NEW:
      operator = a.a("");
      ou0 = "";
      ox0 = "";
      ou = "";
      ox = "";
      _number = true;

      break;
    case SEARCH_TYPE_GREATER_THAN_NUMERIC_NEW:
      operator = a.a("");
      ou0 = "";
      ox0 = "";
      ou = "";
      ox = "";
      _number = true;

      break;
    case SEARCH_TYPE_LOWER_THAN_NUMERIC_NEW:
      operator = a.a("");
      ou0 = "";
      ox0 = "";
      ou = "";
      ox = "";
      _number = true;
    }

    // The first condition opens the clause; each later one is joined to the previous text with op.
    if (filter.length() == 0) {
      filter = a.a("");
    } else {
      filter = filter + a.a("") + op;
    }

    String operado = ou0 + myField.toString() + ox0;
    filter = filter + a.a("") + a.a("") + operado;

    Object operand = null;

    // When confirmed, the item value names a column, and the operand is read from the master row
    // ms; otherwise a Data value is unwrapped, or the raw value is used.
    if (confirmed) {
      if (or != null)
        operand = ms.getObject(or.toString());
    }
    else if ((or instanceof Data)) {
      operand = Data.class.cast(or).getValue();
    }
    else operand = or;

    if ((operand != null) && ((operand instanceof String)) && 
      (operand.toString().toUpperCase().equals(CANCELPOST))) {
      operand = null;
    }

    if (operand == null) {
      filter = filter + a.a("");
      params.addAll(myField.getValues());
    }
    else {
      // Date-type strings become java.sql.Date, and a parse failure is reported as a date format
      // error. Non-string operands of date types go through the general branch.
      if ((_date) && ((operand instanceof String)))
        try {
          operand = new Date(Functions.toDate(operand.toString()).getTime());
          params.add(operand);
        } catch (Exception e) {
          throw new WFRException(ExceptionMessage.ERROR_INVALID_DATE_FORMAT_ALLOWED_FORMAT, operand);
        }
      else if ((_number) && ((operand instanceof String))) {
        operand = Functions.toNumber(operand.toString());
        if (operand == null)
          throw new WFRException(ExceptionMessage.ERROR_INVALID_NUMBER_FORMAT_ALLOWED_FORMAT, operand);
        params.add(operand);
      }
      else {
        if ((operand instanceof String)) {
          // The operand's case is folded the same way the column is wrapped: lower case when the
          // database forces lower case, upper case otherwise.
          if (upper) {
            if (conn.getMetaData().isForceLowerCase())
              operand = operand.toString().toLowerCase();
            else {
              operand = operand.toString().toUpperCase();
            }
          }

          // Accents are removed from the operand when the database asks for non-ASCII removal in
          // text search.
          if (canonical) {
            operand = Functions.translateAcentos(operand.toString());
          }
        }
        else if ((like) && (operand != null) && 
          (!(operand instanceof String))) {
          operand = operand.toString();
        }

        params.addAll(myField.getValues());
        params.add(operand);
      }

      String param = a.a("");
      // A LIKE parameter is wrapped by the connection's before and after texts.
      if ((like) && (operand != null)) {
        param = conn.getProperties().insertBeforeParameter + a.a("")
          + conn.getProperties().appendAfterParameter;
      }
      filter = filter + a.a("") + operator + a.a("")
        + conn.getMetaData().concatValues(ou, param, ox);

      // LIKE_FULL adds three more comparisons on the same column, so params receive the field
      // values and the operand three more times, making four pairs in all. For example, a field
      // with no own values and operand "AB" adds "AB" to params four times.
      if (item.type == SEARCH_TYPE_LIKE_FULL)
      {
        filter = filter + a.a("")
          + operado + a.a("") + operator + a.a("")
          + conn.getMetaData().concatValues(a.a(""), param);

        filter = filter + a.a("")
          + operado + a.a("") + operator + a.a("")
          + conn.getMetaData().concatValues(param, a.a(""));

        filter = filter + a.a("") + operado + a.a("") + operator + param;

        params.addAll(myField.getValues());
        params.add(operand);
        params.addAll(myField.getValues());
        params.add(operand);
        params.addAll(myField.getValues());
        params.add(operand);
      }

    }

    return filter + a.a("");
  }

  /**
   * Column names in column order, upper-cased when upper is true, collected into an ArrayListCI.
   */
  public static List<String> getAllFields(ResultSet rs, boolean upper) throws Exception
  {
    List ret = new ArrayListCI();
    ResultSetMetaData meta = rs.getMetaData();
    int count = meta.getColumnCount();
    for (int i = 1; i <= count; i++) {
      if (upper)
        ret.add(meta.getColumnName(i).toUpperCase());
      else {
        ret.add(meta.getColumnName(i));
      }
    }
    return ret;
  }

  /**
   * Unregistered result sets are never in insert mode.
   */
  public boolean isInInsert(ResultSet rs)
  {
    if (this.rsr.containsKey(rs)) {
      int mode = 
        this.rsr.get(rs)
        .getMode();
      return mode == 2;
    }

    return false;
  }

  public static String getTable(ResultSet rs, String field)
    throws Exception
  {
    return rs.getMetaData().getTableName(rs.findColumn(field));
  }

  /**
   * Re-runs ms's SQL and parameters on ms's connection with new ordering. A non-empty order
   * replaces a fixed text when it is present. Otherwise the query is cut at the pattern's first
   * match with the order inserted, or the order is appended, and trailing text is added. A blank
   * order strips two fixed texts and cuts at the pattern before adding the trailing text.
   */
  public ResultSet order(CachedResultSet ms, String order) throws Exception {
    String canonical = order;
    String query = ms.getSQL();
    DBConnection conn = ms.getConnection();

    if (order.trim().length() > 0) {
      if (query.indexOf(a.a("")) >= 0) {
        query = query.replaceAll(a.a(""), a.a("") + canonical + a.a(""));
      }
      else
      {
        query = query.replaceAll(a.a(""), "");

        Pattern p = Pattern.compile(a.a(""));
        Matcher m = p.matcher(query.toUpperCase());
        if (m.find()) {
          query = 
            query.substring(0, m.start()) + a.a("") + order + a.a("");
        } else {
          query = 
            query + a.a("") + order;
        }query = query + a.a("");
      }

    }
    else
    {
      query = query.replaceAll(a.a(""), "");

      query = query.replaceAll(a.a(""), "");

      Pattern p = Pattern.compile(a.a(""));
      Matcher m = p.matcher(query.toUpperCase());
      if (m.find()) {
        query = 
          query.substring(0, m.start());
      }query = query + a.a("");
    }

    ResultSet rs = null;
    try
    {
      // ms's parameters are reused, so the rewritten query keeps its bindings.
      rs = conn.getResultSet2(query, ms.getParams());
      rs.next();
    }
    catch (Exception e) {
      logger.info("", this.sys.getCode(), a.a("")
        + query);

      logger.error("", "", e);
    }

    return rs;
  }

  /**
   * Runs the form's SQL with filter, joining the filter items by the filter's own join type. The
   * result is registered under the form code with the filter stored on it.
   */
  public ResultSet getFormResultSet(WFRForm form, Criteria filter, HttpServletRequest request)
    throws Exception
  {
    ResultSet frm = search(null, new PreparedSQL(parseSystemParams(form.getSQL()), this, request), filter, filter.getJoinType(), false, form.getConnection(this.db));

    createFormResultSetProperties(form.getCodeStr(), frm).setFilter(filter);

    return frm;
  }

  public ResultSetProperties getResultSetProperties(ResultSet rs) {
    return this.rsr.get(rs);
  }

  /**
   * Runs on the main connection regardless of which data source the form uses.
   */
  public ResultSet parseParamsRs(String query, ResultSet rs, HttpServletRequest request)
    throws Exception
  {
    return connection().getResultSet(
      new PreparedSQL(parseSystemParams(query), this, rs, request));
  }

  /**
   * Only DATE and TIMESTAMP count; TIME gives false.
   */
  public static boolean isSQLDate(int type) {
    return (type == Types.DATE) || (type == Types.TIMESTAMP);
  }

  /**
   * Has no effect when the form has no registered result set; setFormFilter behaves the same way.
   */
  public void setFormLink(String code, Criteria cr)
  {
    if (this.rsf.containsKey(code))
      this.rsf.get(code).setLink(cr);
  }

  /**
   * The original bytes are captured only before the first edit, so repeated writes still roll back
   * to the value the row had before editing began. The new bytes are staged and copied into rs.
   */
  public void writeFileToStream(String field, File in, WFRForm form, ResultSet rs) throws Exception
  {
    String key = field + a.a("") + form.getCode();

    if (!getOriginalData().existsBytes(key)) {
      getOriginalData().setBytesFromResultSet(key, rs, field);
    }
    getNewData().setBytes(key, in, rs, field);
    getNewData().updateResultSet(key, rs, field);
  }

  public ResultSet search(ResultSet ms, Object cmd, Criteria filter, String op, boolean confirmed, DBConnection conn)
    throws Exception
  {
    return search(ms, cmd, filter, op, confirmed, null, 0, conn);
  }

  public Criteria parseFilter(ResultSet rs, String cmd, HttpServletRequest request, boolean ignoreInvisible)
    throws Exception
  {
    return new Criteria(cmd, rs, this, request, ignoreInvisible);
  }

  public Criteria parseMasterDetail(ResultSet rs, String cmd)
    throws Exception
  {
    return new Criteria(cmd, rs);
  }

  /**
   * Inserts a row. For a result set that doCache reports as not cached, the steps run in order:
   * trigger, rule, INSERT, then a generated key written back into both the form data and rs. A
   * cached result set stores the INSERT text on the form data and records it in the cache instead,
   * then marks the set for refresh mode 3. Exceptions are logged and passed to checkException,
   * which always throws.
   */
  public WFRFormData doInclude(WFRForm form, WFRResultSet rs, HttpServletRequest request, PrintWriter outs, boolean development, boolean redoAfterInsert)
    throws Exception
  {
    checkActionPermission(this.sys.getSecurityProperties().formValidateNavigatorAction(), (getFormPermission(form).getInclude()) && (form.getIMGInclude()));

    DBConnection con = rs.getConnection();
    // isNewRow is the opposite of redoAfterInsert, so a cached row re-posted through doUpdate is
    // not treated as a new row.
    WFRFormData updateData = checkFields(sortVisibleComponents(form.getMainComponents()), true, request, form, rs, true, !redoAfterInsert, outs);

    updateData.setDevelopmentMode(development);
    WFRFormData formData = updateData;
    boolean isCached = ((CachedResultSet)rs).doCache();
    formData.setCached(isCached);

    boolean exec = true;
    try {
      exec = formData.executeTrigger("");

      // The form values go into the result set before any SQL runs, and again after the insert so
      // the generated key is included.
      formData.updateResultSet();

      String update = "";
      if (exec) {
        if (!isCached) {
          StringBuffer auxQuery = new StringBuffer();
          Variant result = formData.executeRule("");
          if ((result != null) && ("".equals(result.toString()))) {
            exec = false;
          }
          if (exec) {
            update = getInsertSQL(form, rs, formData);
            auxQuery.append(update);
            Object key = con.execInsertStatement(update, form
              .getTable(), 
              formData.getAutoincField() != null ? formData
              .getAutoincField().field : null, 
              formData, auxQuery);

            // A null key means nothing was generated, so neither the form data nor rs is changed.
            if (key != null) {
              formData.changeValue(
                formData.getAutoincField().field, key);
              rs.updateObject(
                formData.getAutoincField().field, key);
            }

            formData.updateResultSet();

            if (form.redoAccess())
              this.sys.redoAccess(connection());
          }
        }
        else {
          update = getInsertSQL(form, rs, formData);
          formData.setSQL(update);
          // redoAfterInsert (true when coming from doUpdate) updates the pending cached insert
          // instead of adding another one.
          if (redoAfterInsert)
            ((CachedResultSet)rs).updateSQLInsert(formData);
          else {
            ((CachedResultSet)rs).cacheInsert(formData);
          }
          getResultSetProperties(rs).setRefreshMode(3);
        }

      }

      String exceptionTreatment = request.getParameter(a.a(""));
      if ((exceptionTreatment != null) && (exceptionTreatment.length() > 0)) {
        exeStoredProcedureParams(form, exceptionTreatment, Functions.fromISOtoBASE(
          request.getParameter(a.a(""))), 
          false, request);
      }
      rollBackImages(form, rs, false);
    } catch (Exception e) {
      logger.error("", this.sys.getCode(), e);

      checkException(form, e, ExceptionMessage.LABEL_INCLUDE, con);
    }

    return updateData;
  }

  public PreparedSQL parseParams(String _query, WFRForm form, HttpServletRequest request)
    throws Exception
  {
    return new PreparedSQL(parseSystemParams(_query), this, form, request);
  }

  public boolean isInEdit(ResultSet rs)
  {
    if (this.rsr.containsKey(rs)) {
      int mode = 
        this.rsr.get(rs)
        .getMode();
      return mode == 1;
    }

    return false;
  }

  public void closeFormResultSet(String componentCode, HttpSession session)
    throws Exception
  {
    closeFormResultSet(this.sys.getForm(componentCode, this.db), session);
  }

  public WFRFormData doInclude(WFRForm form, WFRResultSet rs, HttpServletRequest request, PrintWriter outs, boolean development)
    throws Exception
  {
    return doInclude(form, rs, request, outs, development, false);
  }

  /**
   * A column counts as read-only when the driver reports a source table other than the query's
   * main table.
   */
  public static boolean isReadOnly(String query, ResultSet rs, String field)
    throws Exception
  {
    return rs.getMetaData().getTableName(rs.findColumn(field))
      .compareToIgnoreCase(getMainTable(query)) != 0;
  }

  /**
   * The connection is created with this instance and the named data connection; sub-connections
   * are created only after the connection exists.
   */
  public WFRData(WFRSystem sys, HTMLInterface htmlInterface, String dataConnection) throws Exception {
    this.sys = sys;
    this.htmlInterface = htmlInterface;
    this.dataConnection = dataConnection;
    this.db = sys.getNewDBConnection(dataConnection, this);
    this.cache = new HashMap();

    this.db.createSubconnections(sys);
  }

  public BinaryData getOriginalData()
  {
    return this.bd;
  }

  /**
   * The user is also handed to the connection.
   */
  public void setUser(WFRAccessUser user)
  {
    this.user = user;
    connection().setAccessUser(user);
  }

  /**
   * Adds condition to query. When a fixed text is present, the two texts that carry it are
   * rewritten to include the condition and a third text is removed. Otherwise the query is split
   * at the pattern's first match, and the condition goes between the head and that tail. A default
   * tail is used when nothing matches.
   */
  public static String addCondition(String condition, String query)
  {
    if (query.indexOf(a.a("")) >= 0) {
      query = 
        query.replaceAll(a.a(""), a.a("") + condition + a.a(""));
      query = 
        query.replaceAll(a.a(""), a.a("") + condition + a.a(""));
      query = query.replaceAll(a.a(""), a.a(""));
    }
    else {
      Pattern p = Pattern.compile(a.a(""));
      Matcher m = p.matcher(query.toUpperCase());
      String order = "";

      if (m.find()) {
        order = query.substring(m.start());
        query = query.substring(0, m.start());
      }

      if (order.length() == 0) {
        order = a.a("");
      }
      query = query + a.a("")
        + a.a("") 
        + condition 
        + a.a("") + a.a("") + order;
    }

    return query;
  }

  public String getDataConnection()
  {
    return this.dataConnection;
  }

  /**
   * Opens a detail form for master row mr. confirmed is true, so each filter value is read from mr
   * as a column name; the filter is stored as the form's link rather than its filter.
   */
  public ResultSet getFormResultSet(ResultSet mr, WFRForm form, Criteria filter)
    throws Exception
  {
    ResultSet frm = doMasterDetail(mr, parseSystemParams(form.getSQL()), filter, true, form.getConnection(this.db));

    createFormResultSetProperties(form.getCodeStr(), frm).setLink(filter);

    return frm;
  }

  public Criteria parseMasterDetail(ResultSet rs, String cmd, HttpServletRequest request)
    throws Exception
  {
    return new Criteria(cmd, rs, this, request);
  }

  /**
   * Builds form data from posted request values, one per component field, keeping the first
   * component seen for each field. Autoincrement placeholders are copied as they are. Components
   * restricted to root users or managers are skipped for other users. Image components (type 'I')
   * contribute only when new bytes are staged for them.
   */
  private WFRFormData checkFields(List<WFRComponent> components, boolean validateNull, HttpServletRequest request, WFRForm form, WFRResultSet rs, boolean isInsert, boolean isNewRow, PrintWriter out)
    throws Exception
  {
    WFRFormData updateData = new WFRFormData(rs, request, form, this, out);

    // updateAll is set by a request parameter; when it is on, empty posted values are replaced
    // below.
    boolean updateAll = (request.getParameter(a.a("")) != null) && (request.getParameter(a.a("")).equals(""));

    for (int i = 0; i < components.size(); i++) {
      WFRComponent c = components.get(i);
      String[] fields = c.getFields();

      for (int j = 0; j < fields.length; j++) {
        String field = fields[j];

        if (!updateData.contains(field)) {
          if (c.getType() != 'I') {
            if (!(rs.getObject(field) instanceof Criteria.AutoincValue))
            {
              if ((!c.onlyRootManager()) || (this.user.isRootManager()))
                if ((!c.onlyManager()) || (this.user.isManagerOf(this.sys.getRealCode()))) {
                  String value = "";
                  // Any failure while reading or decoding the parameter is ignored, and value
                  // keeps what it had at that point.
                  try {
                    value = Functions.fromISOtoBASE(
                      request.getParameter(a.a("")
                      + c.getCode()))
                      .trim();

                    // A multi-field component posts one composite value, and this field's part is
                    // extracted by name.
                    if (c.isMultipleField()) {
                      value = Functions.extractCompositeValue(value).get(field);
                    }
                    if (a.a("").equalsIgnoreCase(value))
                      value = "";
                  }
                  catch (Exception localException)
                  {
                  }

                  if ((updateAll) && (value.length() == 0)) {
                    value = a.a("");
                  }
                  // The required check runs after the updateAll substitution and raises an error
                  // naming the field.
                  if ((validateNull) && (c.isRequired()) && (value.length() == 0)) {
                    sendError(ExceptionMessage.ERROR_REQUIRED_FIELD, null, new Object[] { field });
                  }
                  // This fixed value means the field is skipped and not added to the form data.
                  if (value.equals(a.a("")))
                    continue;
                  // Encrypted fields are hashed with MD5; for one named field the hash input is
                  // first prefixed with a column value from the current row.
                  if (c.isCrypt()) {
                    if (field.equalsIgnoreCase(a.a(""))) {
                      value = rs.getString(a.a("")) + value;
                    }

                    value = Functions.MD5AsString(value);
                  }
                  Object newData = null;
                  // This value keeps the row's current value instead of converting the posted
                  // text.
                  if (value.equals(a.a(""))) {
                    newData = rs.getObject(field);
                  } else {
                    newData = c.getDataField(field).getDataType().getUpdateObjectValue(value, true);
                  }
                  // On insert every field is added, even an empty one; otherwise only non-empty
                  // values are added.
                  if (isInsert)
                    updateData.add(field, newData, c, isNewRow);
                  else if (value.length() > 0) {
                    updateData.add(field, newData, c, isNewRow);
                  }

                }

            }
            else updateData.add(field, rs.getObject(field), c, isNewRow); 
          }
          else
          {
            String impdig = c.getProperty(ComponentProperty.CAMPO_COD_IMP_DIGITAL).trim();

            String key = field + a.a("") + c.getForm().getCode();

            // Only staged new bytes are added; an image that was not edited is left out of the
            // write.
            if (getNewData().existsBytes(key)) {
              Object value = getNewData().getObject(key);

              Data data = new Data(value, c.getDataField(field)
                .getDataType().getSQLType());

              updateData.add(field, data, c, isNewRow);

              // When the component names an impression-code field, that field's current row value
              // is carried along with the image.
              if (impdig.length() > 0) {
                updateData.add(impdig, rs.getObject(impdig), c, isNewRow);
              }

            }

          }

        }

      }

    }

    return updateData;
  }

  public ResultSet search(ResultSet ms, Object cmd, Criteria filter, String op, boolean confirmed) throws Exception
  {
    return search(ms, cmd, filter, op, confirmed, null, 0, this.db);
  }

  /**
   * Reads the table's column names through a metadata query, upper-cased if asked; the result set
   * is closed even on failure.
   */
  public static List<String> getAllFields(String table, DBConnection conn, boolean upper)
    throws Exception
  {
    List ret = new ArrayListCI();
    String query = a.a("")
      + table;
    ResultSet rs = null;
    try {
      rs = conn.getResultSet4Metadata(query);

      ResultSetMetaData meta = rs.getMetaData();
      int count = meta.getColumnCount();

      for (int i = 1; i <= count; i++)
        if (upper)
          ret.add(meta.getColumnName(i).toUpperCase());
        else
          ret.add(meta.getColumnName(i));
    }
    finally
    {
      DBConnection.close(rs);
    }

    return ret;
  }

  public DBConnection connection()
  {
    return this.db;
  }

  public ResultSet getFormResultSet(String componentCode)
    throws Exception
  {
    return getFormResultSet(componentCode, null);
  }

  public WFRAccessUser getUser()
  {
    return this.user;
  }

  /**
   * Same staging as writeFileToStream, with the bytes given directly instead of as a file.
   */
  public void writeBytesToStream(String field, byte[] in, WFRForm form, ResultSet rs) throws Exception
  {
    String key = field + a.a("") + form.getCode();

    if (!getOriginalData().existsBytes(key)) {
      getOriginalData().setBytesFromResultSet(key, rs, field);
    }
    getNewData().setBytes(key, in, rs, field);
    getNewData().updateResultSet(key, rs, field);
  }

  /**
   * Returns true at the first fragment contained in msg; a null message gives false.
   */
  private boolean containsString(List<String> check, String msg)
  {
    boolean ret = false;
    if (msg != null) {
      for (Iterator it = check.iterator(); 
        it.hasNext(); ) {
        String param = (String)it.next();

        if (msg.contains(param)) {
          ret = true;
          break;
        }
      }
    }
    return ret;
  }

  /**
   * Never returns normally. If the exception's message is already a user message, e itself is
   * rethrown; otherwise a WFRException with message and params is thrown.
   */
  public void sendError(ExceptionMessage message, Exception e, Object... params)
    throws Exception
  {
    String excptnMsg = Functions.getExceptionMessage(e, this.sys.getResources());
    if (Functions.isPipeUserErrorMessage(excptnMsg))
      throw e;
    throw new WFRException(message, params);
  }

  /**
   * Binary and large-object column types count here, CLOB included.
   */
  public static boolean isBinary(ResultSet rs, String field)
    throws Exception
  {
    int type = rs.getMetaData().getColumnType(rs.findColumn(field));
    return (type == Types.LONGVARBINARY) || (type == Types.BINARY) || (type == Types.BLOB) || 
      (type == Types.CLOB) || 
      (type == Types.VARBINARY);
  }

  /**
   * Removes the component's entry from both rso and rsr after closing it; a missing entry does
   * nothing.
   */
  public void closeObjectResultSet(WFRComponent c) throws Exception
  {
    ResultSetProperties rs = this.rso.get(c.getCodeStr());

    if (rs != null) {
      rs.close();
      this.rso.remove(c.getCodeStr());
      this.rsr.remove(rs.getResultSet());
    }
  }

  /**
   * If code is already registered with the same ResultSet, the existing properties are returned
   * untouched, so their filter and link survive. A different ResultSet closes the old properties
   * and drops its reverse entry before the new one is put into both map and rsr.
   */
  private ResultSetProperties createResultSetProperties(Map<String, ResultSetProperties> map, String code, ResultSet rs) {
    if (map.containsKey(code)) {
      ResultSetProperties actualrs = map.get(code);
      if (actualrs.getResultSet() == rs) {
        return actualrs;
      }
      actualrs.close();
      this.rsr.remove(actualrs.getResultSet());
    }

    ResultSetProperties frs = new ResultSetProperties(this.db, rs);

    map.put(code, frs);
    this.rsr.put(rs, frs);
    return frs;
  }

  public static boolean isBoolean(ResultSet rs, String field)
    throws Exception
  {
    int type = rs.getMetaData().getColumnType(rs.findColumn(field));
    return (type == Types.BIT) || (type == Types.BOOLEAN);
  }

  public ResultSetProperties getObjectResultSetProperties(String code)
  {
    return this.rso.get(code);
  }

  public ResultSetProperties getFormResultSetProperties(String code)
  {
    return this.rsf.get(code);
  }

  /**
   * Writes staged image bytes for each field of component c: an UPDATE sets the column, with an
   * optional impression-code condition and one condition per primary key. It runs on the form's
   * data-source connection, and the new bytes are then copied into rs. Whether or not anything was
   * staged, each field's original is rolled back and its new bytes are discarded afterwards, which
   * clears staging for the component.
   */
  public void doUpdateStream(WFRComponent c, ResultSet rs)
    throws Exception
  {
    String[] fields = c.getFields();
    for (int j = 0; j < fields.length; j++) {
      String field = fields[j];
      String impdig = c.getProperty(ComponentProperty.CAMPO_COD_IMP_DIGITAL).trim();
      String key = field + a.a("") + c.getForm().getCode();

      if (getNewData().existsBytes(key)) {
        Object value = getNewData().getObject(key);
        String updateStream = a.a("")
          + c.getForm().getTable() + a.a("") + field + a.a("");
        List params = new ArrayList();
        params.add(value);

        String filter = a.a("");
        if (impdig.length() > 0) {
          // Bind order is the image value, then the impression code if present, then the keys in
          // form order.
          filter = filter + a.a("") + impdig + a.a("");
          params.add(rs.getObject(impdig));
        }

        updateStream = updateStream + filter + 
          a.a("");

        try {
          List keys = c.getForm().getPrimaryKeys();
          for (int k = 0; k < keys.size(); k++) {
            if (k != 0) updateStream = updateStream + a.a("");
            updateStream = updateStream + keys.get(k) + a.a("");
            params.add(rs.getObject(
              ((WFRMetaData)keys.get(k)).toString()));
          }
        }
        catch (SQLException e) {
          logger.error("", this.sys.getCode(), e);
          sendError(ExceptionMessage.ERROR_PRIMARY_KEY_UNDEFINED_IN_FORM_SELECT, e);
        }

        logger.info("", this.sys.getCode(), updateStream);
        PreparedStatement psUpdateStream = null;
        try {
          Functions.setParams(
            psUpdateStream = connection(c.getForm().getProperty(ComponentProperty.FONTEDEDADOS)).getConnection().prepareStatement(updateStream), params);

          connection(c.getForm().getProperty(ComponentProperty.FONTEDEDADOS)).execStatement(psUpdateStream);
        }
        finally {
          DBConnection.close(psUpdateStream);
        }
        getNewData().updateResultSet(key, rs, field);
      }

      getOriginalData().rollBack(key);
      getNewData().removeBytes(key);
    }
  }

  public static boolean isReadOnly(WFRComponent comp, ResultSet rs)
    throws Exception
  {
    return isReadOnly(comp.getForm().getSQL(), rs, comp
      .getProperty(ComponentProperty.CAMPO));
  }

  public ResultSet search(ResultSet ms, Object cmd, Criteria filter, String op, boolean confirmed, DBConnection conn, HttpServletRequest request)
    throws Exception
  {
    return search(ms, cmd, filter, op, confirmed, null, 0, conn, request);
  }

  public ResultSet getFormResultSet(WFRForm form, Criteria filter)
    throws Exception
  {
    return getFormResultSet(form, filter, null);
  }

  /**
   * Unregistered result sets count as browse mode, unlike the edit and insert checks.
   */
  public boolean isBrowse(ResultSet rs)
  {
    if (this.rsr.containsKey(rs)) {
      int mode = 
        this.rsr.get(rs)
        .getMode();
      return mode == 0;
    }

    return true;
  }

  public void setFile(WFREFile file)
  {
    this.file = file;
  }

  /**
   * Version check before a write. It does nothing when the form has no version-column property or
   * the row's version value is null. Otherwise it queries the table with the version and every
   * primary key as parameters; with two keys the version is bound at 1 and the keys at 2 and 3. No
   * row back means the row's version no longer matches, and ERROR_CHECK_COMPETITION_FAILED is
   * thrown.
   */
  private void checkCompetition(WFRForm f, DBConnection con, WFRFormData updateData)
    throws Exception
  {
    if (f.getProperty(ComponentProperty.CAMPO_VERSAO).length() <= 0) {
      return;
    }

    if (updateData.getResultSet().getObject(f.getProperty(ComponentProperty.CAMPO_VERSAO)) == null) {
      return;
    }

    List keys = f.getPrimaryKeys();

    StringBuilder stb = new StringBuilder();

    stb.append(a.a("")
      + keys.get(0) + a.a("") 
      + 
      f.getTable() + a.a("") + 
      f.getProperty(ComponentProperty.CAMPO_VERSAO) + 
      a.a(""));

    for (Iterator it = keys.iterator(); it.hasNext(); ) {
      WFRMetaData key = (WFRMetaData)it.next();
      stb.append(a.a("") + key.getField() + a.a(""));
    }

    PreparedStatement ps = null;

    ResultSet rs = null;
    try {
      ps = con.getPreparedStatement(stb.toString());
      ps.setObject(1, updateData.getResultSet().getObject(f.getProperty(ComponentProperty.CAMPO_VERSAO)));
      for (int j = 1; j <= keys.size(); j++) {
        ps.setObject(j + 1, updateData.getResultSet().getObject(((WFRMetaData)keys.get(j - 1)).getField()));
      }

      rs = ps.executeQuery();
      if (!rs.next())
        throw new WFRException(ExceptionMessage.ERROR_CHECK_COMPETITION_FAILED);
    }
    finally
    {
      DBConnection.close(rs);

      DBConnection.close(ps);
    }
  }

  /**
   * Calls the procedure with the listed literal values, one placeholder each, on the form's
   * connection. It then refreshes the current row of the form result set and returns whether that
   * refresh succeeded.
   */
  public boolean exeStroredProcedure(WFRForm f, String procedure, String parameter, HttpServletRequest request)
    throws Exception
  {
    String componentCode = String.valueOf(f.getCode());

    String parameters = "";
    List params = Functions.stringToList(parameter, a.a(""));

    for (int i = 0; i < params.size(); i++) {
      if (parameters.length() > 0) {
        parameters = parameters + a.a("");
      }
      parameters = parameters + a.a("");
    }

    DBConnection con = f.getConnection(this.db);
    if ((procedure == null) || (!con.getMetaData().procedureExists(procedure))) {
      throw new WFRException(
        ExceptionMessage.ERROR_PROCEDURE_EXECUTION_FAILED);
    }
    CallableStatement stmt = null;
    try
    {
      stmt = con.getConnection().prepareCall(a.a("")
        + procedure + a.a("") + parameters + a.a(""));

      for (int aj = 0; aj < params.size(); aj++) {
        String param = (String)params.get(aj);
        if (param.compareTo("") == 0)
          stmt.setNull(aj + 1, 0);
        else {
          stmt.setString(aj + 1, param);
        }
      }
      con.execStatement(stmt);
    } finally {
      DBConnection.close(stmt);
    }

    CachedResultSet rs = (CachedResultSet)getFormResultSet(componentCode);

    return rs.refreshRow(f.getPrimaryKeys(), this, f.getSQL(), request);
  }

  /**
   * Returns null when the component has no registered result set.
   */
  public ResultSet getObjectResultSet(String componentCode)
    throws Exception
  {
    ResultSet rs = null;
    if (this.rso.containsKey(componentCode))
      rs = this.rso.get(componentCode).getResultSet();
    return rs;
  }

  /**
   * Replaces placeholders in the query text: the user's code, the quoted login and the
   * root-manager flag, but only when a user is set, and the system code in every case. These are
   * regex replacements applied in sequence.
   */
  public String parseSystemParams(String _query)
  {
    if (this.user != null) {
      DBMetadata metadata = null;
      try {
        // If the metadata can't be read, the failure is logged at debug level and the login is
        // inserted below without prepareStringParam.
        metadata = connection().getMetaData();
      } catch (Exception e1) {
        logger.debug(e1);
      }
      _query = _query.replaceAll(a.a(""), 
        String.valueOf(this.user.getCode()));

      if (metadata != null) {
        _query = _query.replaceAll(a.a(""), 
          a.a("") + 
          metadata.prepareStringParam(this.user.getLogin()).replaceAll(a.a(""), a.a("")) + 
          a.a(""));
      }
      else
      {
        _query = _query.replaceAll(a.a(""), 
          a.a("") + this.user.getLogin() + 
          a.a(""));
      }

      _query = _query.replaceAll(a.a(""), 
        String.valueOf(this.user.isRootManager()));
    }
    _query = _query.replaceAll(a.a(""), 
      a.a("") + this.sys.getRealCode() + a.a(""));

    return _query;
  }

  /**
   * Closes a form's result set unless a session attribute for its GUID holds it open, a check that
   * close() overrides through isClosing. The entry is looked up by code and then by GUID, and
   * removed under both keys and from rsr. Each of the form's own components also has its object
   * result set closed and its cache entry removed. D and G components linked to another form clear
   * that form's session attributes and close it recursively by code.
   */
  public void closeFormResultSet(WFRForm form, HttpSession session) throws Exception
  {
    if ((!this.isClosing) && (session != null) && 
      (session.getAttribute(new StringBuilder().append(form.getGuid()).append(a.a("")).toString()) != null)) {
      return;
    }
    String componentCode = form.getCodeStr();

    String guid = form.getGuid();

    ResultSetProperties rs = this.rsf.get(componentCode);
    if (rs == null) {
      rs = this.rsf.get(guid);
    }

    if (rs != null) {
      rs.close();
      this.rsf.remove(componentCode);
      this.rsf.remove(guid);
      this.rsr.remove(rs.getResultSet());
    }
    for (int i = 0; i < form.getOwnComponents().size(); i++) {
      WFRComponent c = form.getOwnComponents().get(i);
      rs = this.rso.get(c.getCodeStr());

      if (rs != null) {
        rs.close();
        this.rso.remove(c.getCodeStr());
        this.rsr.remove(rs.getResultSet());
      }

      this.cache.remove(c.getCodeStr());

      String formCode = c.getProperty(ComponentProperty.CODIGO_FORM);
      if (formCode.length() <= 0) {
        continue;
      }

      if (formCode.equals(""))
      {
        continue;
      }

      if ((c.getType() == 'D') || (c.getType() == 'G')) {
        WFRForm f = this.sys.getForm(formCode, connection());
        try
        {
          if (session != null)
            session.removeAttribute(f.getGuid() + a.a(""));
        }
        catch (Exception od) {
          logger.error("", "", od);
        }

        try
        {
          if (session != null)
            session.removeAttribute(f.getGuid() + a.a("")
              + c.getName());
        }
        catch (Exception o) {
          logger.error("", "", o);
        }

        closeFormResultSet(c
          .getProperty(ComponentProperty.CODIGO_FORM), session);
      }
    }
  }

  /**
   * Registers the component result set and moves to its first row, ignoring any error from next().
   */
  public void setObjectResultSet(String code, ResultSet rs)
    throws Exception
  {
    createObjectResultSetProperties(code, rs);

    try { rs.next(); } catch (Exception localException) {
    } 
  }

  public WFRData(WFRSystem sys, HTMLInterface htmlInterface) throws Exception {
    this.sys = sys;
    this.htmlInterface = htmlInterface;
    this.db = sys.getNewDBConnection();
    this.cache = new HashMap();

    this.db.createSubconnections(sys);
  }

  /**
   * The refreshed result set is a different object, so registering it closes and replaces the old
   * entry; it is positioned on its first row.
   */
  public ResultSet refreshData(String componentCode, WFRResultSet rs) throws Exception
  {
    ResultSet nRS = rs.getConnection().refreshResultSet(rs);

    setFormResultSet(componentCode, nRS);

    nRS.next();

    return nRS;
  }

  /**
   * Writes the bytes to a generated file and stages that file exactly as writeFileToStream does.
   * It then registers the digital image and stores the returned code in column fieldValue.
   * Registration errors are only logged. The file is deleted once staging has read it.
   */
  public void writeDigitalToStream(String field, String fieldValue, byte[] in, String digitalImage, boolean setDigitalImage, WFRForm form, ResultSet rs)
    throws Exception
  {
    File out = new File(
      BinaryData.generateFullFile(
      in, a.a("")));
    String key = field + a.a("") + form.getCode();

    if (!getOriginalData().existsBytes(key)) {
      getOriginalData().setBytesFromResultSet(key, rs, field);
    }
    getNewData().setBytes(key, out, rs, field);
    getNewData().updateResultSet(key, rs, field);

    try {
      int code = this.sys.getDigitalCapture().add(digitalImage);
      rs.updateInt(fieldValue, code);
      logger.info("", this.sys.getCode(), a.a("") + code);
    }
    catch (Exception e)
    {
      logger.error("", this.sys.getCode(), e);
    }

    out.delete();
  }

  public void rollBackImages(WFRForm form, ResultSet rs) throws Exception {
    rollBackImages(form, rs, true);
  }

  /**
   * Stable partition: visible components first, then invisible ones, each group in its original
   * order.
   */
  private List<WFRComponent> sortVisibleComponents(List<WFRComponent> list) {
    List vis = new ArrayList();
    List invif = new ArrayList();
    Iterator it = list.iterator();
    while (it.hasNext()) {
      WFRComponent c = (WFRComponent)it.next();

      if (c.isVisible())
        vis.add(c);
      else {
        invif.add(c);
      }
    }
    List ret = new ArrayList(list.size());
    ret.addAll(vis);
    ret.addAll(invif);
    return ret;
  }

  public HTMLInterface getHtmlInterface()
  {
    return this.htmlInterface;
  }

  /**
   * Returns the registered form result set, or opens it lazily on the form's data-source
   * connection. A form property can add a condition to the SQL, and the set is positioned on its
   * first row before it is registered. A form with empty SQL yields null and nothing is
   * registered.
   */
  public ResultSet getFormResultSet(String componentCode, HttpServletRequest request) throws Exception
  {
    ResultSet frm = null;

    if (!this.rsf.containsKey(componentCode)) {
      WFRForm form = this.sys.getForm(componentCode, this.db);
      if (form.getSQL().length() > 0) {
        String sql = parseSystemParams(form.getSQL());
        if (form.getProperty(ComponentProperty.ENTRAR_COMO_PESQUISA).equalsIgnoreCase(""))
        {
          sql = addSQLCondition(sql, a.a(""));
        }

        frm = this.db.getDBConnection(form.getProperty(ComponentProperty.FONTEDEDADOS)).getResultSet2(new PreparedSQL(sql, this, request));

        frm.next();

        createFormResultSetProperties(componentCode, frm);
      }
    }
    else {
      frm = this.rsf.get(componentCode).getResultSet();
    }
    return frm;
  }

  /**
   * Deletes the current row by primary key, with each key value bound as Data typed by its column.
   * The trigger or rule can cancel the delete, and a cached result set executes nothing. The
   * version check runs before the DELETE, and deletePosted commits straight after. Errors are
   * logged and sent to checkException.
   */
  public WFRFormData doDelete(WFRForm form, WFRResultSet mr, HttpServletRequest request, PrintWriter outs, boolean deletePosted, boolean development)
    throws Exception
  {
    checkActionPermission(this.sys.getSecurityProperties().formValidateNavigatorAction(), (getFormPermission(form).getDelete()) && (form.getIMGDelete()));

    DBConnection con = mr.getConnection();

    // Pending row edits are discarded first, so the key values read below are the stored ones
    // rather than edited ones.
    mr.cancelRowUpdates();

    WFRFormData updateData = checkRsFields(form, mr, request, outs);
    updateData.setDevelopmentMode(development);
    boolean exec = true;

    boolean isCached = ((CachedResultSet)mr).isCached();
    updateData.setCached(isCached);

    exec = updateData.executeTrigger("");

    StringBuilder delete = new StringBuilder(a.a("")
      + form.getTable() + a.a(""));
    List keys = form.getPrimaryKeys();
    List params = new ArrayList();

    for (int i = 0; i < keys.size(); i++) {
      if (i != 0) delete.append(a.a(""));
      String key = ((WFRMetaData)keys.get(i)).toString();
      Object value = mr.getObject(key);

      int type = mr.getMetaData().getColumnType(mr.findColumn(key));

      delete.append(keys.get(i) + a.a(""));
      params.add(new Data(value, type));
    }

    PreparedStatement stmt = null;
    try {
      if ((exec) && (!isCached)) {
        StringBuffer query = new StringBuffer();
        query.append(delete);

        Variant result = updateData.executeRule("");
        if ((result != null) && ("".equals(result.toString())))
        {
          exec = false;
        }

        if (exec) {
          stmt = con.getConnection().prepareStatement(delete.toString());
          Functions.setParams(stmt, params, query);
          logger.info("", this.sys.getCode(), a.a(""), query.toString());

          checkCompetition(form, con, updateData);
          con.execStatement(stmt);
          if (deletePosted)
            con.getConnection().commit();
        }
      }
    }
    catch (Exception e) {
      logger.error("", this.sys.getCode(), e);

      checkException(form, e, ExceptionMessage.LABEL_DELETE, con);
    } finally {
      DBConnection.close(stmt);
    }
    return updateData;
  }

  public WFRData(WFRSystem sys) throws Exception {
    this.sys = sys;
    this.db = sys.getNewDBConnection();
    this.cache = new HashMap();

    this.db.createSubconnections(sys);
  }

  public WFRData(WFRSystem sys, HTMLInterface htmlInterface, String db, String guid) throws Exception {
    this.sys = sys;
    this.htmlInterface = htmlInterface;
    this.db = sys.getNewDBConnection(db, guid);
    this.cache = new HashMap();

    this.db.createSubconnections(sys);
  }

  /**
   * Instance twin of addCondition that does nothing when append has at most one character.
   */
  public String addSQLCondition(String query, String append)
  {
    if (append.length() > 1) {
      if (query.indexOf(a.a("")) >= 0) {
        query = 
          query.replaceAll(a.a(""), a.a("") + append + a.a(""));
        query = 
          query.replaceAll(a.a(""), a.a("") + append + a.a(""));
        query = query.replaceAll(a.a(""), a.a(""));
      }
      else {
        Pattern p = Pattern.compile(a.a(""));
        Matcher m = p.matcher(query.toUpperCase());
        String order = "";

        if (m.find()) {
          order = query.substring(m.start());
          query = query.substring(0, m.start());
        }

        if (order.length() == 0) {
          order = a.a("");
        }
        query = query + a.a("")
          + a.a("") 
          + append 
          + a.a("") + a.a("") + order;
      }
    }

    return query;
  }

  /**
   * Central search. A String command is wrapped in a PreparedSQL, bound against ms when given,
   * otherwise against the request. params start with the command's own values, then gain each
   * filter item's values joined with op, then each link item's values joined with AND. The
   * combined clause is put into the SQL at fixed texts, or before the pattern's first match.
   * firstRow 0 opens with getResultSet2 and moves to the first row; any other value uses
   * getResultSet without moving. On failure the SQL and every parameter are logged before the
   * exception is rethrown.
   */
  public ResultSet search(ResultSet ms, Object cmd, Criteria filter, String op, boolean confirmed, Criteria link, int firstRow, DBConnection conn, HttpServletRequest request)
    throws Exception
  {
    if ((cmd instanceof String)) {
      if (ms != null)
        cmd = new PreparedSQL(parseSystemParams(cmd.toString()), this, ms, request);
      else {
        cmd = new PreparedSQL(parseSystemParams(cmd.toString()), this, request);
      }
    }

    String sql = parseSystemParams(cmd.toString());
    String fltr = "";

    List params = null;
    if ((cmd instanceof PreparedSQL))
      params = new ArrayList(((PreparedSQL)cmd).getValues());
    else
      params = new ArrayList();
    String key;
    if ((filter != null) && (filter.size() > 0)) {
      for (Iterator it2 = filter.getKeys(); it2.hasNext(); ) {
        key = (String)it2.next();

        fltr = 
          doOperator(ms, fltr, key, filter.getItem(key), op, confirmed, params, conn, request);
      }
    }

    if ((link != null) && (link.size() > 0)) {
      for (Iterator it2 = link.getKeys(); it2.hasNext(); ) {
        key = (String)it2.next();

        fltr = 
          doOperator(ms, fltr, key, link.getItem(key), "AND", confirmed, params, conn, request);
      }
    }

    // Nothing is spliced in unless at least one condition produced text.
    if (fltr.length() > 1) {
      fltr = fltr + a.a("");
      if (sql.indexOf(a.a("")) >= 0) {
        sql = 
          sql.replaceAll(a.a(""), 
          a.a("") + fltr + a.a(""));
        sql = 
          sql.replaceAll(a.a(""), 
          a.a("") + fltr + a.a(""));
        sql = sql.replaceAll(a.a(""), a.a(""));
      }
      else {
        Pattern p = Pattern.compile(a.a(""));
        Matcher m = p.matcher(sql.toUpperCase());
        String order = "";

        if (m.find()) {
          order = sql.substring(m.start());
          sql = sql.substring(0, m.start());
        }

        if (order.length() == 0) {
          order = a.a("");
        }
        sql = sql + a.a("")
          + a.a("") 
          + fltr 
          + a.a("") + a.a("") + order;
      }

    }

    if ((filter != null) && (filter.isEmptyData())) {
      sql = addSQLCondition(sql, a.a(""));
    }

    ResultSet rs = null;
    try
    {
      if (firstRow == 0) {
        // For one driver name, a random number is appended, which makes the query text differ on
        // every call.
        if ("".equalsIgnoreCase(conn.getProperties().drivername)) {
          sql = sql + a.a("");
          sql += Math.random() + a.a("");
        }
        rs = conn.getResultSet2(sql, params);
        rs.next();
      }
      else {
        rs = conn.getResultSet(sql, params);
      }
    }
    catch (Exception e) {
      StringBuffer sb = new StringBuffer();
      sb.append(sql);
      for (int i = 0; i < params.size(); i++)
        if (params.get(i) != null)
          sb.append(i + a.a("") + params.get(i).toString());
        else
          sb.append(i + a.a(""));
      logger.info("", this.sys.getCode(), a.a(""), sb.toString());

      logger.info("", this.sys.getCode(), a.a(""), e);

      throw e;
    }
    return rs;
  }

  public void endWork(HttpServletRequest request)
  {
    this.db.endWork(request);
  }

  /**
   * A row in insert mode counts as having data even before it is stored.
   */
  public boolean hasData(ResultSet rs)
  {
    if (isInInsert(rs)) {
      return true;
    }
    return connection().hasData(rs);
  }

  /**
   * Only the rsf entry is removed; the rsr entry and the component sets stay registered.
   */
  public void justCloseFormResultSet(String componentCode)
    throws Exception
  {
    ResultSetProperties rs = this.rsf.get(componentCode);
    if (rs != null) {
      this.rsf.remove(componentCode);
      rs.close();
    }
  }

  public ResultSet search(ResultSet ms, Object cmd, Criteria filter, String op, boolean confirmed, Criteria link, DBConnection conn)
    throws Exception
  {
    return search(ms, cmd, filter, op, confirmed, link, 0, conn);
  }

  public ResultSet doMasterDetail(ResultSet ms, Object cmd, Criteria filter, HttpServletRequest request, boolean confirmed)
    throws Exception
  {
    return search(ms, cmd, filter, "AND", confirmed, null, 0, this.db, request);
  }

  /**
   * The value is unwrapped from Data before the compare, and the key uses the same format as
   * getCachedValue.
   */
  public void setCachedValue(WFRForm form, String field, Object v)
  {
    String key = field + a.a("") + form.getCode();
    v = Data.getObject(v);

    if ("".equals(v))
      this.cache.remove(key);
    else
      this.cache.put(key, v);
  }

  /**
   * _this becomes both the stored data-connection name and an argument for creating the
   * connection.
   */
  public WFRData(WFRSystem sys, HTMLInterface htmlInterface, String db, String guid, String _this) throws Exception
  {
    this.sys = sys;
    this.htmlInterface = htmlInterface;
    this.dataConnection = _this;
    this.db = sys.getNewDBConnection(db, guid, _this, this);
    this.cache = new HashMap();

    this.db.createSubconnections(sys);
  }

  public void setFormFilter(String componentCode, Criteria cmd)
  {
    if (this.rsf.containsKey(componentCode))
      this.rsf.get(componentCode).setFilter(cmd);
  }

  /**
   * Collects the names that follow ':' outside single-quoted text; a name ends at any delimiter
   * character. The text appended first makes sure the last name is closed, and any name still open
   * at the end is added as well. A colon inside quotes starts no name, because each quote toggles
   * isString.
   */
  public static List<String> getParams(String sql)
  {
    sql = sql + a.a("");

    String delimiter = a.a("");

    List ret = new ArrayList();
    boolean isString = false;
    boolean getParam = false;
    String param = "";

    for (int i = 0; i < sql.length(); i++) {
      char sc = sql.charAt(i);

      if (getParam) {
        if (delimiter.indexOf(sc) >= 0) {
          getParam = false;
          ret.add(param);
          param = "";
        } else {
          param = param + sc;
        }
      }if (sc == '\'') {
        isString = !isString;
      }
      if ((!isString) && 
        (sc == ':')) {
        param = "";
        getParam = true;
      }
    }

    if (param.length() > 0) {
      ret.add(param);
    }

    return ret;
  }

  /**
   * Maps each result-set column to the first component bound to it and takes the row's value;
   * columns with no component are skipped.
   */
  private WFRFormData checkRsFields(WFRForm form, WFRResultSet rs, HttpServletRequest request, PrintWriter out)
    throws Exception
  {
    WFRFormData updateData = new WFRFormData(rs, request, form, this, out);
    for (int j = 1; j <= rs.getMetaData().getColumnCount(); j++) {
      List cmps = form.getComponentsByField2(rs.getMetaData().getColumnName(j));
      if (cmps.size() > 0) {
        WFRComponent c = (WFRComponent)cmps.get(0);
        Object value = rs.getObject(rs.getMetaData().getColumnName(j));
        updateData.add(rs.getMetaData().getColumnName(j), value, c);
      }
    }
    return updateData;
  }

  /**
   * Trims the query and, when criteria are given, cuts off the opening statement line and puts the
   * criteria text in its place. firstik is the cut length: 6 by default, or the length of the
   * first qualifying line. The result is wrapped with the insert prefix and the append suffix and
   * trimmed again.
   */
  private static String modifySQL(String query, String _addCriteria4MeataData, String append, String insert)
  {
    query = query.trim();
    List compact = Functions.clearStringToList(query, "\n");

    int firstik = 6;
    if (_addCriteria4MeataData.length() > 0)
    {
      // find the length of the line that opens the statement
      for (int i = 0; i < compact.size(); i++) {
        String k = ((String)compact.get(i)).toUpperCase().trim();

        if ((k.startsWith("")) && (!k.endsWith(a.a(""))) && 
          (k.indexOf(a.a("")) == -1)) {
          firstik = k.length();
          break;
        }
      }

      int sub = query.toUpperCase().indexOf("");
      query = query.substring(sub + firstik);

      query = a.a("")
        + _addCriteria4MeataData + query;
    }

    query = insert + a.a("") + query + a.a("") + append;

    return query.trim();
  }

  /**
   * Falls back to the system's file when none was set here.
   */
  public WFREFile getFile()
  {
    if (this.file == null) {
      return this.sys.getFile();
    }
    return this.file;
  }

  private ResultSetProperties createFormResultSetProperties(String code, ResultSet rs)
  {
    return createResultSetProperties(this.rsf, code, rs);
  }

  /**
   * Closes all registered result sets and also the database connection.
   */
  public void close(HttpSession session)
    throws Exception
  {
    close(session, true);
  }
}
