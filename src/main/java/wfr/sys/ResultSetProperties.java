/*
 * Holds an open database result set with the connection that closes it, plus the filter and link
 * criteria, the cache flag, the edit mode and the refresh mode used with that result set. The
 * constructor sets only the connection and result set; the rest keep their defaults until set.
 */
package wfr.sys;

import java.io.Serializable;
import java.sql.ResultSet;

import wfr.database.DBConnection;

public class ResultSetProperties implements Serializable, ResultSetModes {
    private static final long serialVersionUID = 5547951247548098544L;
    /**
     * Filter and link start as the shared blank criteria rather than null, so getters never return
     * null unless null is set.
     */
    private Criteria filter = Criteria.BLANK_CRITERIA;
    private Criteria link = Criteria.BLANK_CRITERIA;
    private DBConnection con;
    private ResultSet rs;
    private boolean cached = false;
    /**
     * Starts at REFRESH_NONE, which is 0 like BROWSE_MODE, so a new object reports browse mode.
     */
    private int mode = REFRESH_NONE;
    private int refreshMode = REFRESH_NONE;

    public void close() {
        // Closing goes through the connection that owns the result set, which must not be null.
        con.syncClose(rs);
    }
    
    public int getRefreshMode() {
        return refreshMode;
    }

    public ResultSetProperties(DBConnection con, ResultSet rs) {
        this.rs = rs;
        this.con = con;
    }

    public void setFilter(Criteria filter) {
        this.filter = filter;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public ResultSet getResultSet() {
        return rs;
    }

    public Criteria getFilter() {
        return filter;
    }

    public boolean isCached() {
        return cached;
    }

    public Criteria getLink() {
        return link;
    }

    public boolean isInBrowseMode() {
        return mode == BROWSE_MODE;
    }

    public boolean isInEditMode() {
        return mode == EDIT_MODE;
    }

    public void setRefreshMode(int refreshMode) {
        this.refreshMode = refreshMode;
     }

    public boolean isInIncludeMode() {
        return mode == INCLUDE_MODE;
    }

    public void setLink(Criteria link) {
        this.link =  link;
    }

    public int getMode() {
        return mode;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
     }

}
