package wfr.com;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRAccessDenied;
import wfr.exceptions.WFRMustChangePassword;
import wfr.exceptions.WFRUserNotLogged;

/**
 * this class defines the login and password system.
 *
 */
public class WFRAccessUser implements Serializable {
    private static final long serialVersionUID = -3881180274206593751L;

    public static final  WFRAccessUser DEFAULT_USER = new WFRAccessUser(-1, a.a(""), a.a(""),'N', 0, null);

    static {
        DEFAULT_USER.addGroup(WFRAccessGroup.DEFAULT_GROUP);
    }

    public static final WFRAccessUser ANONYMOUS_USER = new WFRAccessUser(-1, a.a(""), a.a(""), 'N', 0, null);

    static {
        ANONYMOUS_USER.addGroup(WFRAccessGroup.DEFAULT_GROUP);
    }

    
    private int code = 0;                          // this is the progressive number of login
    private String login = "";                    // this is the login user name
    private String name = "";                     // this is the name of the user
    private ArrayList<WFRAccessGroup> group = new ArrayList<WFRAccessGroup>();      // this is the objects group
    private char type;                            // this is the type of login (type of authentication of the user)
    private int days;                             // how many days after the start date the password or access expires
    private Date date;                            // date to start to count the days (password validity)
    private HashMap<String, String> sysManager = new HashMap<String, String>();                // manager of systems
    private boolean manager = false;              // true if it is a manager
    private boolean manyGroups = false;           // true if there are more than one group linked
    private boolean internal = true;              // true for internal users

    
    public boolean moreThanOneGroup() {
        return manyGroups;
    }

    /**
     * this assigns the expiration type
     *
     * @param type the expiration type ('N','E','T')
     */
    public void setExpirationType(char type) {
        this.type = type;
    }

    public void checkMustChangePasswordAtLogon() throws WFRMustChangePassword {
        if (!manager && type == 'T') {
            Calendar exp = Calendar.getInstance();
            exp.setTime(date);
            exp.add(Calendar.DATE, days);
            if (exp.compareTo(Calendar.getInstance()) < 0) {
                throw new WFRMustChangePassword(ExceptionMessage.ERROR_CHANGE_PASSWORD);
            }
        }
    }
    
    public boolean isRootManager() {
        return this.manager;
    }

    public void refresh(DBConnection con) throws Exception {
    }    

    public void checkAccess(boolean logon) throws WFRUserNotLogged, WFRAccessDenied, WFRMustChangePassword {
        if (!manager) {
            if (type == 'E') {
                Calendar exp = Calendar.getInstance();
                exp.setTime(date);
                exp.add(Calendar.DATE, days);
                if (exp.compareTo(Calendar.getInstance()) < 0) {
                    if (logon) {
                        throw new WFRUserNotLogged(ExceptionMessage.ERROR_SYSTEM_ACCESS_PERIOD_EXPIRED);
                    } else {
                        throw new WFRAccessDenied(ExceptionMessage.ERROR_SYSTEM_ACCESS_PERIOD_EXPIRED);                
                    }
                }
            } else
            if (type == 'T') {
                Calendar exp = Calendar.getInstance();
                exp.setTime(date);
                exp.add(Calendar.DATE, days);
                if (exp.compareTo(Calendar.getInstance()) < 0) {
                    if (logon) {
                        throw new WFRMustChangePassword(ExceptionMessage.ERROR_CHANGE_PASSWORD);
                    } else {
                        throw new WFRAccessDenied(ExceptionMessage.ERROR_CHANGE_PASSWORD);                
                    }
                }
            }

        }
    }
    
    /**
     * this create a WFRAccessUser object.
     *
     *
     * @param code            progressive code of the login
     * @param login           login
     * @param name            name of the user
     * @param type            type of this login (N,E,T)
     * @param days            number of days to expire
     * @param date            date to start to count the days
     */
    public void create(int code, String login, String name, char type, int days, java.sql.Date date) {
        this.login = login;
        this.name = name;
        this.code = code;
        this.type = type;
        this.days = days;
        if (date == null) {
            this.date = new Date();
        }else {
            this.date = new Date(date.getTime());
        }
    }

    public String getLogin() {
        return login;
    }

    public void setRootManager(boolean manager) {
        this.manager = manager;
    }

    public void setExpirationDate(java.sql.Date date) {
        this.date = date == null ? new Date() : new Date(date.getTime());
    }

    public void setExpirationDays(int days) {
        this.days = days == -1 ? 30 : days;
    }

    public void setManagerOf(String system) {
        sysManager.put(system, "");
    }

    public void setGroup(WFRAccessGroup group) {
        manyGroups = false;
        this.group = new ArrayList<WFRAccessGroup>(1);
        this.group.add(group);
    }

    public boolean isManagerOf(String system) {
        return manager || sysManager.containsKey(system);
    }

    public WFRAccessUser(int code, String login, String name, char type, int days, java.sql.Date date) {
        create(code, login, name, type, days, date);
    }


    public List<WFRAccessGroup> getGroups() {
        return group;
    }

    public String getName() {
        return name;
    }

    public void checkAccessPeriodExpiredAtLogon() throws WFRUserNotLogged {
        if (!manager) {
            if (type == 'E') {
                Calendar exp = Calendar.getInstance();
                exp.setTime(date);
                exp.add(Calendar.DATE, days);
                if (exp.compareTo(Calendar.getInstance()) < 0) {
                    throw new WFRUserNotLogged(ExceptionMessage.ERROR_SYSTEM_ACCESS_PERIOD_EXPIRED);
                }
            }
        }
    }    


    public void addGroup(WFRAccessGroup group) {
        this.group.add(group);
        manyGroups = this.group.size() > 1;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }


    public WFRAccessGroup getGroup() {
        return group != null && group.size() > 0 ? group.get(0) : null;
    }

    public int getCode() {
        return code;
    }

    public char getLoginType() {
        return type;
    }

    public boolean isInternal() {
        return internal;
    }

}
