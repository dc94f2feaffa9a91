/*
 * Abstract base for per-database SQL dialect settings. setConnection stores the connection, loads
 * WFRConfig.database() and fills each setting from entries keyed by the driver name, each with a
 * default; the getters only return those fields. concatValues picks one of three ways to join SQL
 * expressions, based on the operator and the concatIsOperator flag. Subclasses supply stored
 * procedure lookups and may override single settings.
 */
package wfr.database;

import java.io.Serializable;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import unnamed.a;

import wfr.util.Config;
import wfr.util.Functions;
import wfr.util.WFRConfig;

/**
 * Metadata methods
 */
public abstract class DBMetadata implements Serializable {
    
    private static final long serialVersionUID = 1287129153162621938L;
        
    protected String upperFunctionEnd;
    protected boolean forceLowerCase;
    protected String upperFunctionStart;
    protected boolean concatIsOperator;
    protected boolean removeNonAsciiCharsOnTextSearch;
    protected String checkSQLCommand;
    protected boolean escapeBars;
    protected String emptyINSERT;
    protected boolean autoincSuport;
    protected boolean caseSensitive;
    protected String concatOpr;

    protected DBConnection db;
    protected Config config;
    
    //Public Methods
    
    public final boolean hasAutoincSuport() {
        return autoincSuport;
    }
    
    public void releaseConnection() {
        this.db = null;
    }
    
    public String getUpperFunctionEnd() {
        return upperFunctionEnd;
    }
    
    public String suportEmptyINSERT() {
        return emptyINSERT;
    }
    
    public String concatOperator() {
        return concatOpr;
    }
    
    /**
     * No arguments give an empty string, and a single argument is returned as is. Otherwise an
     * operator containing the text checked below is used as a format pattern, and if it is not,
     * the flag chooses between an infix operator and nested function calls.
     */
    public String concatValues(String ...msg) {
        
    	String res = "";
        
        if (msg != null && msg.length != 0) {
            if (msg.length == 1) {
                res = msg[0];
            } else if (concatOperator().contains(a.a(""))) {
            	res = concatMasked(msg);
            } else if (concatIsOperator) {
            	res = concatOperatorValues(msg);
            } else {
                res = concatFunctionValues(msg);        
            }    
        }
        
        return res;
        
    }
    
    /**
     * With escapeBars on, applies a regular-expression replacement, so value must not be null;
     * otherwise returns value unchanged.
     */
    public String prepareStringParam(String value) {
        
    	if (escapeBars)
            return value.replaceAll(a.a(""), a.a(""));
    	
    	return value;
    	
    }
    
    public abstract List<String> procedureINFields(String procedureName);
    
    /**
     * Needs setConnection first: once config is loaded, db supplies the driver name and must not
     * have been cleared by releaseConnection.
     */
    public boolean existsKey(String ident) {
    	return config != null ? config.exists(db.getDriverName(), ident) : false;
    }
    
    public abstract boolean procedureExists(String name);
    
    public boolean isRemoveNonAsciiCharsOnTextSearch() {
        return removeNonAsciiCharsOnTextSearch;
    }
    
    public String checkSQL() {
        return checkSQLCommand;
    }
    
    /**
     * Skips null and empty values and folds the rest left through formatMessage, with the operator
     * as pattern: for a, empty, b, c the result is format(format(a, b), c). One value is returned
     * alone, and none gives an empty string.
     */
    public String concatMasked(String ...msg) {
        
    	int x       = 1;
        String res  = "";
        List values = new ArrayList();
        
        for (int i=0, z=msg.length; i < z; i++) {
            
        	String value = msg[i];
        	
        	if (value != null && value.length() > 0)
                values.add(value);
        }
        
        if (values.size() > 1) {
            
        	res = (String) values.get(0);
            
            for (int z=values.size(); x < z; x++) {
            	res = Functions.formatMessage(concatOperator(), res, (String)values.get(x));
            }
        } else if (values.size() == 1)
        	res = (String) values.get(0);
        
        return res;
        
    }
    
    /**
     * Returns defaultValue when no config is loaded or the driver has no such key.
     */
    public String getConfig(String ident, String defaultValue) {
    	return config != null && existsKey(ident) ? config.get(db.getDriverName(), ident) : defaultValue;
    }
    
    public abstract List<String> procedureOUTFields(String procedureName);

    public void setConnection(DBConnection con) {
        
    	// db and config are assigned first because each getConfig call below reads them.
    	db         			  	      = con;
        this.config 			   	  = WFRConfig.database();
        this.checkSQLCommand          = getConfig(a.a(""), "");
        this.concatOpr                = getConfig(a.a(""), a.a(""));
        this.autoincSuport            = Functions.stringToBoolean(getConfig(a.a(""), ""));
        this.emptyINSERT              = getConfig(a.a(""), "");
        this.upperFunctionStart       = getConfig(a.a(""), a.a(""));
        this.upperFunctionEnd         = getConfig(a.a(""), a.a(""));
        this.removeNonAsciiCharsOnTextSearch  = Functions.stringToBoolean(getConfig(a.a(""), a.a("")));
        this.concatIsOperator         = Functions.stringToBoolean(getConfig(a.a(""), ""));
        this.escapeBars               = Functions.stringToBoolean(getConfig(a.a(""), a.a("")));
        this.forceLowerCase           = Functions.stringToBoolean(getConfig(a.a(""), a.a("")));
        this.caseSensitive            = Functions.stringToBoolean(getConfig(a.a(""), ""));
        
    }
    
    public boolean isCaseSensitive() {
        return caseSensitive;
    }
    
    /**
     * True only when rs is positioned on a row; any exception gives false.
     */
    public static boolean hasData(ResultSet rs) {
    	
        boolean res = false;
        
        try {
            res = rs.getRow() != 0;
        } catch (Exception ex) {}
        
        return res;
        
    }
    
    public String getUpperFunctionStart() {
        return upperFunctionStart;
    }
    
    /**
     * Counts values that are non-blank after trimming. The first value is prefixed by op, and each
     * later value is appended between fixed pieces. Each value from the third on inserts another
     * op at the front, so n values yield n-1 leading copies of op. A single value is returned
     * bare.
     */
    private String concatFunctionValues(String ...msg) {
        
        int x           = 0;
        StringBuilder b = new StringBuilder();
        
        if (msg != null && msg.length > 0) {
        	
            String unmasked = null;
            String op       = concatOperator() + a.a("");
            
            for (String value : msg) {
                if (value != null && value.trim().length() != 0) {
                    
                	if (x == 0) {
                        unmasked = value;
                        b.append(op).append(value);
                    } else	{
                    	
                        if (x > 1)
                        	b.insert(0, op);
                        
                        b.append(a.a("")).append(value).append(a.a(""));
                    }
                    
                    x++;
                }
            }
            
            if (x == 1)
            	b = new StringBuilder(unmasked);
        }
        
        return b.toString();
        
    }
    
    /**
     * Joins non-empty values with the operator between separators; unlike the function form,
     * whitespace-only values are kept.
     */
    private String concatOperatorValues(String...msg) {
        
    	boolean first = true;
        StringBuilder res = new StringBuilder();
        
        for (String value : msg) {
            if (value != null && value.length() != 0) {
            	if (first) {
                    res.append(value);
                    first = false;
                } else {
                    res.append(a.a("")).append(concatOperator()).append(a.a("")).append(value);
                }
            }
        }
        
        return res.toString();
        
    }
    
    public boolean isForceLowerCase() {
        return forceLowerCase;
    }
    
    /**
     * Returns an empty string rather than a default when no config is loaded.
     */
    public String getConfig(String ident) {
    	return config != null ? config.get(db.getDriverName(), ident) : "";
    }
    
    
}
