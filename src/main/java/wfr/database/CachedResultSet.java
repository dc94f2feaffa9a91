/*
 * Holds new rows as one-row CachedRowSetImpl2 pages, each spliced into the inherited page list
 * cache right after the current page, so they can be browsed before any SQL runs. cacheInsert also
 * queues each new page in ucache and maps it to its WFRFormData in updates, and updateSQLInsert
 * can rebind form data to the current page. applyCachedUpdates later walks that queue in order and
 * inserts each page that is still in cache. insertRow adds a page without queueing it, and
 * deleteRow or cleanCachedUpdates drop queued entries so they are never replayed.
 */
package wfr.database;

import com.sun.rowset.CachedRowSetImpl2;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.com.WFRForm;
import wfr.com.WFRMetaData;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.Criteria;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.sys.WFRData;
import wfr.sys.WFRFormData;
import wfr.util.Functions;
import wfr.util.Logger;

/**
 * A ResultSet which keeps inserted rows in its cache until they are applied to the database
 */
public class CachedResultSet extends WFRResultSet {

    private static final long serialVersionUID = 1L;

    /**
     * Maps each pending page to the form data whose insert SQL, trigger and rules are run for it.
     */
    private HashMap<Object, WFRFormData> updates = new HashMap<>();
    private static Logger logger = Logger.getLogger(CachedResultSet.class);
    
    private boolean docache = false;

	// Replays every cached insert that is still present in the cache
	public void applyCachedUpdates(DBConnection connection, PrintWriter out) throws Exception {
		// Iterates over a snapshot of the queue; pages since removed from cache by deleteRow or
		// checkCacheContent fail the contains check and are skipped.
		Object column [] = ucache.toArray();

		for (int x=0; x < column.length; x++) {

			if (cache.contains(column[x])) {
				CachedRowSetImpl2 uprs = (CachedRowSetImpl2)column[x];

				try {
					// Makes the pending page current and positions it on its single row, so the
					// writes below reach that row; a positioning failure is ignored.
					rs = uprs;
					rs.first();
				} catch (Exception ex) {}

				WFRFormData dta = updates.get(column[x]);
                dta.setPrintWriter(out);
                
				StringBuffer sql = new StringBuffer();

				// Order per row is before-insert trigger, before-insert rule, insert, then
				// after-insert rule. checkException always throws, so a failed insert skips its
				// after-insert rule and stops all remaining rows.
				dta.executeTrigger("_BEFORE_INS", false);
				dta.executeRule("Antes de Inserir",false);

				sql.append(dta.getInsertSQL());

				PreparedStatement ps        = null;

				try {

					Object key;

					// A non-null return is taken as the generated autoincrement value and copied
					// into both the form data and the cached row.
					if ((key = con.execInsertStatement(dta.getInsertSQL(), dta.getForm().getTable(), dta.getAutoincField() != null ? dta.getAutoincField().field : null, dta, sql)) != null) {
						dta.changeValue(dta.getAutoincField().field, key);
						rs.updateObject(dta.getAutoincField().field, key);
					}

					dta.updateResultSet();

				} catch (Exception ex) {
                    checkException(dta.getForm(), ex, ExceptionMessage.LABEL_INCLUDE, connection);
				} finally {
					DBConnection.close(ps);		
				}

				dta.executeRule("Depois de Inserir", false);

			}
		}

	}

	public boolean isCached() {
		return !ucache.isEmpty();
	}

	/**
	 * Builds one Criteria item per field and runs data.search with AND. Returns null both when
	 * data has nothing for this result set and when anything throws, so callers cannot tell the
	 * two cases apart.
	 */
	private ResultSet getRow(List<WFRMetaData> fields, WFRData data, String pk, HttpServletRequest req) {

		ResultSet row = null;

		try {

			if (data.hasData(this)) {
				boolean hasCriteria = true;
				Criteria c = new Criteria();

				for (int f=0; f < fields.size(); f++) {

					c.addItem(fields.get(f).getRealField(), fields.get(f), 15);

				}

				if (hasCriteria) {
					row = data.search(this, pk, c, "AND", true, null, 2, con, req);
				}
			}

		} catch (Exception ex) {
			row = null;
		}

		return row;  

	}

	// Construtores

	public CachedResultSet(String sql, DBConnection con, int resulSetType, int resultSetConcurrency, int holdability) throws Exception {

		super(sql, Collections.emptyList(), con, resulSetType, resultSetConcurrency, holdability, null);

	}

	public CachedResultSet(String sql, List<Object> params, DBConnection con, int resulSetType, int resultSetConcurrency, int holdability) throws Exception {

		super(sql, params, con, resulSetType, resultSetConcurrency, holdability, null);

	}

	public CachedResultSet(String sql, DBConnection con) throws Exception {

		super(sql, Collections.EMPTY_LIST, con, -1, -1, -1, null);

	}

	@Override
	public void moveToInsertRow() throws SQLException {
		super.moveToInsertRow();
	}


	/**
	 * True when message contains any fragment, e.g. fragments PK_ and UQ_ with message "violates
	 * PK_ORDERS" give true; a null message gives false.
	 */
	private boolean containsString(List<String> pk, String message) {
		if (message != null) {
			for (Iterator iterator = pk.iterator(); iterator.hasNext();) {
				String key = (String) iterator.next();
				if (message.contains(key))
					return true;
			}
		}
		return false;
	}

	public boolean doCache() {
		return docache;
	}
	
	/**
	 * Copies each column of the first matching row into the current row by position, so the search
	 * must return columns in this result set's order; the search result is always closed.
	 */
	public boolean refreshRow(List<WFRMetaData> fields, WFRData data, String pk, HttpServletRequest req) throws Exception {

		boolean refreshed = false;
		ResultSet row = null;

		try {
			if ((row = getRow(fields, data, pk, req)) != null && row.next()) {
				for (int x=1; x <= row.getMetaData().getColumnCount(); x++)
					updateObject(x, row.getObject(x));

				refreshed = true;
			}
		} finally {
			DBConnection.close(row);
		}

		return refreshed;

	}

	/**
	 * Pages queued by cacheInsert, in the order applyCachedUpdates replays them; isCached is true
	 * while any remain.
	 */
	private List<Object> ucache = new ArrayList<>();

	public void setDoCache(boolean b) {
		this.docache = b;
	}
	
	@Override
	public void deleteRow() throws SQLException {

		ucache.remove(rs);
		updates.remove(rs);

		super.deleteRow();		

	}

	/**
	 * Does nothing and returns false unless every given field is non-null in the current row; a
	 * lookup that throws counts as missing.
	 */
	public boolean insertRow(List<WFRMetaData> fields, WFRData data, String pk) throws SQLException {

		boolean hasData = true;
		boolean res     = false;

		for (int f=0; f < fields.size(); f++) {
			try {
				if (getObject(fields.get(f).toString()) == null) {
					hasData = false;
				}
			} catch (Exception ex) {
				hasData = false;
			}

		}

		ResultSet nrs;

		if (hasData && (nrs = new InsertResultSet(this)) != null) {

			CachedRowSetImpl2 n = new CachedRowSetImpl2();
			n.populate(nrs);

			if (n.size() == 1) {

				// Places the new page right after the current one: with 3 pages and the current
				// page at index 1 it goes to index 2, and with the current page at index 2 it is
				// appended as index 3.
				int index = cache.indexOf(rs);

				if (index == (cache.size()-1)) {
					cache.add(n);
				} else {
					cache.add(index+1, n);	
				}

				rs.moveToCurrentRow();

				// An emptied former page is closed and dropped, so page already points at the new
				// page; otherwise page advances by one to reach it.
				if (rs.size() == 0) {
					rs.close();
					cache.remove(rs);
				} else {
					page++;
				}

				rs = n;
				rs.next();

				res = true;

				checkCacheContent();
				storeRow();

				Map m = new TreeMap(String.CASE_INSENSITIVE_ORDER);

				for (int x=0; x < fields.size(); x++) {

					m.put(fields.get(x).getField(), rs.getString(fields.get(x).getField()));
				}

				if (m.size() > 0) {
					ignoreInserted(m);
				}

			}
		}

		return res;

	}

	public void cleanCachedUpdates() {
		ucache.clear();
		updates.clear();
	}

    /**
     * Unlike insertRow, no field has to be non-null, the old page is never dropped, and the new
     * page is queued with dta.
     */
    public boolean cacheInsert(WFRFormData dta) throws SQLException {

        ResultSet nrs;
        boolean res = false;

        if ((nrs = new InsertResultSet(this)) != null) {

            CachedRowSetImpl2 n = new CachedRowSetImpl2();
            n.populate(nrs);

            if (n.size() == 1) {

                int index = cache.indexOf(rs);

                if (index == (cache.size()-1)) {
                    cache.add(n);
                } else {
                    cache.add(index+1, n);
                }

                rs.moveToCurrentRow();

                // With pages 0 and 1 and the current page at 0, the new page becomes index 1 of 3
                // and page moves from 0 to 1; page does not move when it is already the last
                // index.
                if (page() < cache.size()-1) {
                    page++;
                }

                rs = n;
                rs.next();

                ucache.add(rs);
                updates.put(rs, dta);

                res = true;

                checkCacheContent();
                storeRow();
                logger.info("SYSTEM", "", a.a("") + dta.getSQL());
            }
        }

        return res;

    }

	/**
	 * Removes and closes each page that has no rows. The index steps back after a removal so the
	 * element shifted into that slot is still checked.
	 */
	private void checkCacheContent() {

		for (int x=0; x < cache.size(); x++) {
			if (cache.get(x).size() <= 0) {

				ResultSet rs = cache.get(x);

				try {
					cache.remove(rs);
					x--;
				} finally {
					DBConnection.close(rs);
				}

			}
		}

	}

	/**
	 * Always throws. Messages containing a primary key fragment, which is checked first, become
	 * the form's translated primary key message or a record-may-already-exist WFRException.
	 * Foreign key matches are mapped the same way, and anything else is rethrown unchanged.
	 */
	private void checkException(WFRForm form, Exception ex, ExceptionMessage msg, DBConnection con) throws Exception {

		if (con.getExceptionPrimaryKey() != null && containsString(con.getExceptionPrimaryKey(), ex.getMessage())) {

			String properties = form.getProperty(ComponentProperty.MENSAGEM_ERRO_CHAVE_PRIMARIA).trim();

			if (properties.length() > 0) {
				String msgE = Functions.translate(properties, form, form.getSystem().getApplicationResources());
				throw new Exception(msgE, ex);	
			} else {
				throw new WFRException(ex, ExceptionMessage.ERROR_RECORD_MAY_ALREADY_EXIST, msg);
			}

		} else {

			String properties;
			properties = form.getProperty(ComponentProperty.MENSAGEM_ERRO_CHAVE_ESTRANGEIRA).trim();

			if (con.getExceptionForeignKey() != null && containsString(con.getExceptionForeignKey(), ex.getMessage())) {
				if (properties.length() > 0) {
					String msgE = Functions.translate(properties, form, form.getSystem().getApplicationResources());
					throw new Exception(msgE,ex);	
				} else {
					throw new WFRException(ex,ExceptionMessage.ERROR_RECORD_MAY_ALREADY_BE_USED_ANOTHER_INSERT, msg);
				}
			} else {
				throw ex;
			}

		}

	}

	/**
	 * Nulls each autoincrement column of the current row; any error silently ends the loop,
	 * leaving later columns unchanged.
	 */
	public void setNullAutoincValues() {
		try {

			for (int x=1; x <= getMetaData().getColumnCount(); x++) {
				if (getMetaData().isAutoIncrement(x)) {
					updateNull(x);
				}
			}

		} catch (Exception ex) {}
	}

	/**
	 * Rebinds the current page to dta without queueing it, then logs the SQL and each value with
	 * its 1-based position.
	 */
	public void updateSQLInsert(WFRFormData dta) {

		updates.put(rs, dta);
		logger.info("SYSTEM", "", a.a("") + dta.getSQL());

		for (int x=0; x < dta.getValues().size(); x++) {
			logger.info("SYSTEM", "", (x+1) + a.a("") + dta.getValues().get(x));
		}

	}
}
