/*
 * Declares three remote operations, each returning a String: callRule, callRuleWithoutParams and
 * test.
 */
package wfr.web.generated;

import java.rmi.Remote;

public interface WFRWebService extends Remote {
    public String callRule(String user, String password, String systemCode, String rule, String[] parameters) throws java.rmi.RemoteException;
    public String callRuleWithoutParams(String user, String password, String systemCode, String rule) throws java.rmi.RemoteException;
    public String test() throws java.rmi.RemoteException;
}
