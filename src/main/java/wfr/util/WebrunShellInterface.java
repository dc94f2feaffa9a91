/*
 * Contract that WebrunShell delegates to once setOtherShell installs an implementation.
 */
package wfr.util;

public interface WebrunShellInterface {

    abstract void exec(String s);    
    abstract String exec2(String s) throws Exception;
}
