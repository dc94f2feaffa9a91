/*
 * Contract for an item that can be shown as a grid column, with readable and settable width and
 * visibility, and cloneable.
 */
package wfr.com;

public interface WFRGridShowInterface {
     public String getDescription();
     public String getGridField();
     public int getGridWidth();
     public void setGridWidth(int width);
     public boolean getGridShow();
     public void setGridShow(boolean show);
     public Object clone() throws CloneNotSupportedException;
}
