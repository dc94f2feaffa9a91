/*
 * Holds one serializable shortcut record: id, description, image source, link, left and top
 * position, a manager flag, a code and a type. toString joins the display fields, each preceded by
 * text from a.a; code and type are left out. getLinkByReport and getLinkByForm build a link string
 * that starts with the type's function, then the given system code and the shortcut code, and ends
 * with either a report name or a form's width and height, with a.a pieces between the parts.
 * Equality and hashing go by id when it is non-empty.
 */
package wfr.com;

import java.io.Serializable;

import unnamed.a;

public class WFRShortcut implements Serializable {

  /**
   * A fixed serialVersionUID lets serialized instances be read back as long as the field layout
   * stays compatible.
   */
  private static final long serialVersionUID = -6789859688458871934L;
  
  private String id;
  
  private String description;
  
  private String imageSource;
  
  private String link;
  
  private String positionLeft;
  
  private String positionTop;
  
  /**
   * New shortcuts count as manager shortcuts until setForManager(false) is called.
   */
  private boolean forManager = true;

  private String code;

  private WFRShortcutType type;

  public String getId() {
    return id;
  }

  public String getLink() {
    return link;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getPositionTop() {
    return positionTop;
  }

  public void setId(String id) {
    this.id = id;
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append(a.a(""))       
     .append(getId());
    b.append(a.a(""))
     .append(getDescription());
    b.append(a.a(""))
    .append(getImageSource());
    b.append(a.a(""))
    .append(getLink());
    b.append(a.a(""))
    .append(getPositionLeft());
    b.append(a.a(""))
    .append(getPositionTop());
    b.append(a.a(""))
    .append(isForManager());
    return b.toString();
  }

  public boolean isForManager() {
    return forManager;
  }

  public String getDescription() {
    return description;
  }

  /**
   * A type must be set first, since getType().getFunction() throws NullPointerException on a null
   * type, as does a null report; a null system code or shortcut code is concatenated as the text
   * null.
   */
  public String getLinkByReport(String systemCode, WFRReport report) throws Exception {
    return getType().getFunction()
           + a.a("")
           + systemCode
           + a.a("")
           + getCode()
           + a.a("")
           + report.getName()
           + a.a("");
  }

  public String getImageSource() {
    return imageSource;
  }

  public WFRShortcutType getType() {
    return type;
  }

  public void setPositionTop(String positionTop) {
    this.positionTop = positionTop;
  }

  public void setType(WFRShortcutType type) {
    this.type = type;
  }

  public String getCode() {
    return code;
  }

  public String getPositionLeft() {
    return positionLeft;
  }

  public void setImageSource(String imageSource) {
    this.imageSource = imageSource;
  }

  public void setLink(String link) {
    this.link = link;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setPositionLeft(String positionLeft) {
    this.positionLeft = positionLeft;
  }

  /**
   * Uses the same prefix as getLinkByReport but ends with the form's width and height, so a null
   * form throws NullPointerException.
   */
  public String getLinkByForm(String systemCode, WFRForm form) throws Exception {
    return getType().getFunction()
           + a.a("")
           + systemCode
           + a.a("")
           + getCode()
           + a.a("")
           + form.getWidth()
           + a.a("")
           + form.getHeight()
           + a.a("");
  }

  @Override
  public boolean equals(Object obj) {
    boolean isEquals = false;

    if (this == obj){
      isEquals = true;
    }
    else {
      // instanceof is false for null, so equals(null) returns false.
      if (obj instanceof WFRShortcut) {
        WFRShortcut b = (WFRShortcut)obj;
        // Shortcuts without an id are only equal to themselves
        if (getId() != null && !getId().equals("") && b.getId() != null && !b.getId().equals("")) {
          isEquals = getId().equals(b.getId());
        }
      }
    }
    
    return isEquals;
  }

  @Override
  public int hashCode() {
    // Falls back to the identity hash when the id is null or empty, which matches equals treating
    // such a shortcut as equal only to itself.
    return getId() != null && !getId().equals("") ? getId().hashCode() : super.hashCode();
  }

  public void setForManager(boolean forManager) {
    this.forManager = forManager;
  }
}
