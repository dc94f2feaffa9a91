/*
 * Two independent constant sets: refresh modes 0 to 3 and edit modes 0 to 2, whose numeric values
 * overlap.
 */
package wfr.sys;

public interface ResultSetModes {
    public static final int REFRESH_NONE    = 0;
    public static final int REFRESH_CURRENT = 1;
    public static final int REFRESH_ALL     = 2;
    public static final int REFRESH_CACHED  = 3;
    public static final int BROWSE_MODE = 0;
    public static final int EDIT_MODE = 1;
    public static final int INCLUDE_MODE = 2;
}
