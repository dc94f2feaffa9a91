package wfr.com;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.a;

/**
 * This class define a group of permission for a specific group of users.
 *
 */
public class WFRAccessGroup  implements Comparable<WFRAccessGroup>, Serializable {
    private static final long serialVersionUID = -3269840155872691529L;

    /**
     * default group linked to the default and anonymous users
     */
    public static final WFRAccessGroup DEFAULT_GROUP = new WFRAccessGroup("", a.a(""));


    private String code = "";/*        this is the code of this group     */
    private String description = ""; /* this is the description of this group    */
    private List<WFRAccessUser> users = new ArrayList<WFRAccessUser>();/* this is the list of users linked to this group */
    private HashMap<String, WFRAccessPermission> formPerms = new HashMap<String, WFRAccessPermission>();/* this is the list of forms access. */
    private HashMap<String, WFRAccessPermission> comPerms = new HashMap<String, WFRAccessPermission>();/* this is the list of components access. */
    private HashMap<String, WFRAccessPermission> repPerms = new HashMap<String, WFRAccessPermission>();/* this is the list of reports access. */
    private HashMap<String, WFRAccessPermission> menuPerms = new HashMap<String, WFRAccessPermission>();/* this is the list of menus access. */


    /**
     * this adds an user to this group.
     *
     * @param user the WFRAccessUser object to link into this group
     */
    public void addUser(WFRAccessUser user) {
        users.add(user);
    }

    /**
     * this returns the list of users linked to this group.
     *
     * @return the list of users linked to this group
     */
    public List<WFRAccessUser> getUsers() {
        return users;
    }

    public WFRAccessPermission getMenuPermission(String menu) {
        return menuPerms.get(menu);
    }
    
    /**
     * this returns the permission object for a specific form
     *
     * @param form      this is the name of the form
     * @param component this is the name of the component of the
     *                  given form if you want to check a specific component
     *                  or null if you want to check the permission for the
     *                  whole form
     * @param report    is a report name (control name) if you pass this
     *                  parameter you looking for a report permission and thats all
     *                  menu have higher priority on.
     * @param menu      is a menu name; if not null it has the highest priority
     * @return the WFRAccessPermission for the specified form+component or null
     *         if such permission is not defined
     */
    public WFRAccessPermission getPermission(String form, String component, String report, String menu) {
        if(menu!=null) {
            return getMenuPermission(menu);
        }else 
        if(report != null) {
            return getReportPermission(report);
        } else
        if(form != null && component!=null) {
            return getComponentPermission(form, component);
        }else
        if(form != null) {
            return getFormPermission(form);
        }
        return null;
    }

    /**
     * this return the permission object for a specific form
     *
     * @param form      is the name of the form
     *
     * @return the WFRAccessPermission for the specified form or null
     *         if such permission is not defined
     */
    public WFRAccessPermission getFormPermission(String form) {
        return formPerms.get(form);
    }

    /**
     * this sets the permission for a specified form. Any previous
     * permission is replaced.
     *
     * @param form        this is the name of the form
     * @param permission  thie is the permission to assign
     */
    public synchronized void setFormPermission(String form, WFRAccessPermission permission) {
        formPerms.put(form, permission);
    }

    /**
     * this sets the permission for a specified form component. Any previous
     * permission is replaced.
     *
     * @param form        this is the name of the form
     * @param component   this is the name of the component
     * @param permission  thie is the permission to assign
     */
    public synchronized void setComponentPermission(String form, String component, WFRAccessPermission permission) {
        comPerms.put(form + '@' + component, permission);
    }
    public synchronized void setReportPermission(String report, WFRAccessPermission permission) {
        repPerms.put(report, permission);
    }
    /**
     * this sets the permission for a specified menu. Any previous
     * permission is replaced.
     *
     * @param menu        this is the name of the menu
     * @param permission  thie is the permission to assign
     */
    public synchronized void setMenuPermission(String menu, WFRAccessPermission permission) {
        menuPerms.put(menu, permission);
    }

    /**
     * this creates a WFRAccessGroup object.
     *
     * @param code            this is the code of the group
     * @param description     this is the description of the group
     */
    public WFRAccessGroup(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public boolean hasUser(WFRAccessUser user) {
        return users.indexOf(user) != -1;
    }
    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public WFRAccessPermission getComponentPermission(String form, String component) {
        return comPerms.get(form + '@' + component);
    }

    public WFRAccessPermission getReportPermission(String report) {
        return repPerms.get(report);
    }

    /**
     * this implement the comparable interface by comparing the description field
     * of two group
     * @param group the group to compare with
     * @return the result of comparing the two descriptions
     */
    @Override
    public int compareTo(WFRAccessGroup group) {
        return description.compareTo(group.getDescription());
    }

    public synchronized void setPermission(WFRAccessPermission permission) {
        char type = permission.getType();
        switch (type) {
            case 'F':
                setFormPermission(permission.getForm(), permission);
                break;
            case 'M':
                setMenuPermission(permission.getMenu(), permission);
                break;
            case 'R':
                setReportPermission(permission.getReport(), permission);
                break;
            case 'C':
                setComponentPermission(permission.getForm(), permission.getComponent(), permission);
                break;

        }
    }
}
