/*
 * Axis client Service that hands out WFRAdminWebServiceSoapBindingStub proxies. It keeps a mutable
 * endpoint address and WSDD service name; each stub is built from the current address and this
 * Service, then given a port name. getPort resolves a stub by interface or by port QName, and
 * setEndpointAddress accepts only the WFRAdminWebService port name, so an address change affects
 * only stubs created afterwards.
 */
package wfr.web.generated;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Remote;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;

import unnamed.a;

public class WFRAdminWebServiceServiceLocator extends Service implements wfr.web.generated.WFRAdminWebServiceService {

    /**
     * Each constructor only forwards to the matching Axis Service constructor; this one uses its
     * defaults.
     */
    public WFRAdminWebServiceServiceLocator() {
    }


    public WFRAdminWebServiceServiceLocator(EngineConfiguration config) {
        super(config);
    }

    public WFRAdminWebServiceServiceLocator(String wsdlLoc, QName sName) throws ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for WFRAdminWebService
    private String WFRAdminWebService_address = "http://localhost:8080/trunk/services/WFRAdminWebService";

    /**
     * The address is read again on every stub creation, so the value returned here is the one the
     * next stub will use.
     */
    public String getWFRAdminWebServiceAddress() {
        return WFRAdminWebService_address;
    }

    // The WSDD service name defaults to the port name.
    private String WFRAdminWebServiceWSDDServiceName = "WFRAdminWebService";

    public String getWFRAdminWebServiceWSDDServiceName() {
        return WFRAdminWebServiceWSDDServiceName;
    }

    public void setWFRAdminWebServiceWSDDServiceName(String name) {
        WFRAdminWebServiceWSDDServiceName = name;
    }

    /**
     * A malformed address surfaces as a ServiceException wrapping the MalformedURLException, not
     * as a null stub.
     */
    public WFRAdminWebService getWFRAdminWebService() throws ServiceException {
       URL endpoint;
        try {
            endpoint = new URL(WFRAdminWebService_address);
        }
        catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getWFRAdminWebService(endpoint);
    }

    /**
     * An AxisFault while building the stub yields null rather than an exception, so callers of
     * this overload must check for null.
     */
    public WFRAdminWebService getWFRAdminWebService(URL portAddress) throws ServiceException {
        try {
            WFRAdminWebServiceSoapBindingStub _stub = new WFRAdminWebServiceSoapBindingStub(portAddress, this);
            _stub.setPortName(getWFRAdminWebServiceWSDDServiceName());
            return _stub;
        }
        catch (AxisFault e) {
            return null;
        }
    }

    public void setWFRAdminWebServiceEndpointAddress(String address) {
        WFRAdminWebService_address = address;
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        try {
            // isAssignableFrom accepts the interface itself or any subtype; a null argument throws
            // here and, like a bad address, is wrapped by the catch as a ServiceException.
            if (WFRAdminWebService.class.isAssignableFrom(serviceEndpointInterface)) {
                WFRAdminWebServiceSoapBindingStub _stub = new WFRAdminWebServiceSoapBindingStub(new URL(WFRAdminWebService_address), this);
                _stub.setPortName(getWFRAdminWebServiceWSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            throw new ServiceException(t);
        }
        // Reached when the class is not compatible with WFRAdminWebService; its name is appended
        // to the message.
        throw new ServiceException(a.a("") + (serviceEndpointInterface == null? a.a("") : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
        // Example: a local part of WFRAdminWebService returns the stub for the stored address with
        // the WSDD name, while any other local part builds the stub by interface and renames its
        // port to the given QName.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        if ("WFRAdminWebService".equals(inputPortName)) {
            return getWFRAdminWebService();
        }
        else  {
            Remote _stub = getPort(serviceEndpointInterface);
            ((Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public QName getServiceName() {
        return new QName(a.a(""), a.a(""));
    }

    private HashSet ports = null;

    /**
     * The set is built on the first call and reused afterwards, holding a single QName.
     */
    public Iterator getPorts() {
        if (ports == null) {
            ports = new HashSet();
            ports.add(new QName(a.a(""), "WFRAdminWebService"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(String portName, String address) throws ServiceException {
        
// Only this exact port name is accepted; any other throws and leaves the address unchanged.
if ("WFRAdminWebService".equals(portName)) {
            setWFRAdminWebServiceEndpointAddress(address);
        }
        else 
{ // Unknown Port Name
            throw new ServiceException(a.a("") + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(QName portName, String address) throws ServiceException {
        // Delegates with the local part only, so the namespace of portName plays no role.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
