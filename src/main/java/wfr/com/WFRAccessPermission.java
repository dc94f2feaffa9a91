/*
 * Holds one access rule of a group: five flags (enabled, visible, read-only, include, delete) for
 * a target identified by a type letter and a form, component, report or menu code. Instances come
 * only from the static factories, because the constructor is private and each factory fixes the
 * type letter and the target fields. Flags are filled from stored strings, from request parameters
 * or by merging a parent rule. updatePermission then inserts a new row while code is -1, or
 * updates the row with that code.
 */
package wfr.com;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.Types;

import javax.servlet.http.HttpServletRequest;

import unnamed.a;

import wfr.database.DBConnection;

public class WFRAccessPermission implements Serializable
{

	//M-Menu, R-Relatorio, F-Form, C-Componente,D-Default
	private char type = ' ';

	private String form;
	private String com;
	private String rep;
	private String menu;

	private boolean enabled=true;
	private boolean visible=true;
	private boolean readonly=false;
	private boolean include=true;
	private boolean delete=true;

    /**
     * -1 marks a rule not yet stored; updatePermission inserts it and then keeps the generated
     * code here.
     */
    private int code=-1;

	private WFRAccess access;
	private WFRSystem sys;

	/**
	 * Stored text for true; the String setters compare against it, and SQLValue writes it or
	 * FALSE_STRING.
	 */
	private static String TRUE_STRING = "";
	private static String FALSE_STRING = "";
	private static final long serialVersionUID = 6463451235255712321L;

  private String SQLValue(boolean value) throws Exception{
        if(value)
          return TRUE_STRING;
        else
          return FALSE_STRING;
  }
  /**
   * A null code is bound as SQL NULL; a non-numeric value makes Integer.parseInt throw
   * NumberFormatException before the statement runs.
   */
  private void setIntParameterValue(PreparedStatement ps,int parameterIndex,String value) throws Exception{
    if(value==null){
      ps.setNull(parameterIndex,Types.INTEGER);
    }
    else{
      ps.setInt(parameterIndex,Integer.parseInt(value));
    }
  }
  public void updatePermission(DBConnection conn,WFRAccessGroup group) throws Exception{
    PreparedStatement ps = null;
    String updateStatement = "";
    // The given connection is replaced by the access connection, which the finally block hands to
    // closeTempConnection whatever the outcome.
    conn = sys.getAccessConnection(conn);
    try {
        if(this.code==-1){
          //Generate Code
          int code = conn.getSelectMax(a.a(""), a.a(""));
          updateStatement = a.a("");
          ps = conn.getConnection().prepareStatement(updateStatement);

          ps.setInt(1,code);
          setIntParameterValue(ps,2,group.getCode());
          ps.setString(3,sys.getRealCode());
          // Target codes the factory left null are stored as NULL, so a report rule has only
          // parameter 4 set, while a component rule has both form and component.
          setIntParameterValue(ps,4,rep);
          setIntParameterValue(ps,5,form);
          setIntParameterValue(ps,6,com);
          setIntParameterValue(ps,7,menu);
          ps.setString(8,SQLValue(include));
          ps.setString(9,SQLValue(delete));
          // The column receives the inverse of readonly, so readonly=true is written as
          // FALSE_STRING.
          ps.setString(10,SQLValue(!readonly));
          ps.setString(11,SQLValue(visible));
          ps.setString(12,SQLValue(enabled));
          ps.executeUpdate();
          conn.commit();
          // code is set only after the commit succeeds, so a failed insert leaves -1 and the next
          // call tries an insert again.
          this.code=code;
        }
        else{
          updateStatement = a.a("");
          ps = conn.getConnection().prepareStatement(updateStatement);
          ps.setString(1,SQLValue(include));
          ps.setString(2,SQLValue(delete));
          ps.setString(3,SQLValue(!readonly));
          ps.setString(4,SQLValue(visible));
          ps.setString(5,SQLValue(enabled));
          // The update is keyed by code and changes only the five flags; group and target columns
          // keep their stored values.
          ps.setInt(6,this.code);
          ps.executeUpdate();
          conn.commit();
        }
    }
    finally{
      DBConnection.close(ps);
      sys.closeTempConnection(conn);
    }
  }
  /**
   * Returns true as soon as any flag differs from its unrestricted default of enabled, visible,
   * not read-only, include and delete.
   */
  public boolean hasRetrictions(){
    if(!getEnabled() || !getVisible() || getReadOnly() || !getInclude() || !getDelete())
      return true;
    else
      return false;
  }
  /**
   * A missing or empty parameter gives false; otherwise the result comes from comparing the value
   * with a fixed string.
   */
  private boolean boolValue(HttpServletRequest request,String param) throws Exception{
    boolean b = true;
    if(request.getParameter(param)==null || request.getParameter(param).length()==0){
      b = false;
    }
    else{
      if(request.getParameter(param).compareTo("")==0)
        b = true;
      else
        b = false;
    }
    return b;
  }
  /**
   * All five flags are overwritten, so any parameter absent from the request turns its flag off.
   */
  public void update(HttpServletRequest request) throws Exception{
    this.enabled = boolValue(request,a.a(""));
    this.visible = boolValue(request,a.a(""));
    this.readonly = boolValue(request,a.a(""));
    this.include = boolValue(request,a.a(""));
    this.delete = boolValue(request,a.a(""));
  }
  public boolean getEnabled(){
    return enabled;
  }
  public void setEnabled(boolean enabled){
    this.enabled=enabled;
  }
  public boolean getVisible(){
    return visible;
  }
  public void setVisible(boolean visible){
    this.visible=visible;
  }
  public void setReadOnly(boolean readonly){
    this.readonly=readonly;
  }
  /**
   * Each getHTML method returns a fixed fragment when its flag is set and an empty string
   * otherwise.
   */
  public String getHTMLEnabled(){
    if(this.enabled)
      return a.a("");
    else
      return "";
  }
  public String getHTMLVisible(){
    if(this.visible)
      return a.a("");
    else
      return "";
  }
  public boolean getReadOnly(){
    return readonly;
  }
  public String getHTMLReadOnly(){
    if(this.readonly)
      return a.a("");
    else
      return "";
  }
  public boolean getInclude(){
    return include;
  }
  public void setInclude(boolean include){
    this.include=include;
  }
  public String getHTMLInclude(){
    if(this.include)
      return a.a("");
    else
      return "";
  }
  public boolean getDelete(){
    return delete;
  }
  public void setDelete(boolean delete){
    this.delete=delete;
  }
  public String getHTMLDelete(){
    if(this.delete)
      return a.a("");
    else
      return "";
  }
  public void setVisible(String value){
    // An empty stored value counts as visible, as in setEnabled, setDelete and setInclude, so a
    // blank column means unrestricted.
    this.visible=value.length()==0 || value.compareTo(TRUE_STRING)==0;
  }
  public void setReadOnly(String value){
    // For read-only, an empty value means false, which is again the unrestricted setting.
    if (value.length()==0)
        this.readonly=false;
    else
        this.readonly=value.compareTo(TRUE_STRING)==0;
  }
  
  public static WFRAccessPermission getDefaultInstance(WFRAccess access){
    return new WFRAccessPermission('D',access,null,null,null,null);
  }  
  public static WFRAccessPermission getFormInstance(WFRAccess access,String form){
    return new WFRAccessPermission('F',access,form,null,null,null);
  }
  /**
   * Precedence is menu, then report, then form with component, then form alone. With both rep and
   * form set, a report rule is returned; with all four null the result is null.
   */
  public static WFRAccessPermission getInstance(WFRAccess access,String form,String com,String rep,String menu){
    if (menu!=null)
        return getMenuInstance(access,menu);
    else if (rep!=null)
        return getReportInstance(access,rep);
    else if (form!=null && com!=null)
        return getComponentInstance(access,form,com);
    else if (form!=null)
        return getFormInstance(access,form);
    else
        return null;
  }
  public static WFRAccessPermission getComponentInstance(WFRAccess access,String form,String com){
    return new WFRAccessPermission('C',access,form,com,null,null);
  }
  public static WFRAccessPermission getMenuInstance(WFRAccess access,String menu){
    return new WFRAccessPermission('M',access,null,null,null,menu);
  }
  public static WFRAccessPermission getReportInstance(WFRAccess access,String rep){
    return new WFRAccessPermission('R',access,null,null,rep,null);
  }
  private WFRAccessPermission(char type,WFRAccess access,String form,String com,String rep,String menu){
    this.type = type;
    this.access = access;
    this.form = form;
    this.com = com;
    // access must be non-null, since its system is read here.
    this.sys = access.getSystem();
    this.rep = rep;
    this.menu = menu;
  }
	public char getType() {
		return type;
	}

	public String getForm() {
		return form;
	}

	public String getComponent() {
		return com;
	}

  public String getReport(){
      return rep;
  }
  public String getMenu(){
      return menu;
  }  
  public WFRAccess getAccess(){
    return access;
  }
  public void setCode(int code){
      this.code=code;
  }
  public void setEnabled(String value){
      this.enabled=value.length()==0 || value.compareTo(TRUE_STRING)==0;
  }
  public void setDelete(String value){
      this.delete=value.length()==0 || value.compareTo(TRUE_STRING)==0;
  }
  public void setInclude(String value){
      this.include=value.length()==0 || value.compareTo(TRUE_STRING)==0;
  }
    /**
     * A null w falls back to defaultParent, and if both are null nothing changes. With group
     * default permissions on, flags can only loosen; otherwise they can only tighten. Example:
     * this.visible=false and w.visible=true ends visible=true in the first mode but stays false in
     * the second.
     */
    public void merge(WFRAccessPermission w,WFRAccessPermission defaultParent){
        w=(w!=null)?w:defaultParent;
        if (sys.useGroupsDefaultPermission())
        {if (w!=null)
         {if (w.getVisible())
              setVisible(true);
          if (w.getEnabled())
              setEnabled(true);
          if (!w.getReadOnly())
              setReadOnly(false);
          if (w.getInclude())
              setInclude(true);
          if (w.getDelete())
              setDelete(true);
         }
        }
        else
        {if (w!=null)
         {if (!w.getVisible())
              setVisible(false);
          if (!w.getEnabled())
              setEnabled(false);
          if (w.getReadOnly())
              setReadOnly(true);
          if (!w.getInclude())
              setInclude(false);
          if (!w.getDelete())
              setDelete(false);
         }
        }
    }
}
