/*
 * Axis client Service that creates WFRWebServiceSoapBindingStub proxies for WFRWebService. It
 * holds the endpoint address and WSDD service name as mutable fields. Every stub is built from the
 * address current at that moment and from this Service, then assigned a port name. Lookups work by
 * interface or by port QName, and only the WFRWebService port name can have its address changed.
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

public class WFRWebServiceServiceLocator extends Service implements wfr.web.generated.WFRWebServiceService {

    /**
     * Each constructor only forwards to the matching Axis Service constructor; this one uses its
     * defaults.
     */
    public WFRWebServiceServiceLocator() {
    }


    public WFRWebServiceServiceLocator(EngineConfiguration config) {
        super(config);
    }

    public WFRWebServiceServiceLocator(String wsdlLoc, QName sName) throws ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for WFRWebService
    private String WFRWebService_address = "http://localhost:8080/webrun/services/WFRWebService";

    /**
     * This is the address the next stub will use, since it is read again on every creation.
     */
    public String getWFRWebServiceAddress() {
        return WFRWebService_address;
    }

    // The WSDD service name defaults to the port name.
    private String WFRWebServiceWSDDServiceName = "WFRWebService";

    public String getWFRWebServiceWSDDServiceName() {
        return WFRWebServiceWSDDServiceName;
    }

    public void setWFRWebServiceWSDDServiceName(String name) {
        WFRWebServiceWSDDServiceName = name;
    }

    /**
     * A malformed address becomes a ServiceException wrapping the MalformedURLException.
     */
    public WFRWebService getWFRWebService() throws ServiceException {
       URL endpoint;
        try {
            endpoint = new URL(WFRWebService_address);
        }
        catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getWFRWebService(endpoint);
    }

    /**
     * If stub construction raises an AxisFault, null is returned instead of an exception, so
     * callers must check for null.
     */
    public WFRWebService getWFRWebService(URL portAddress) throws ServiceException {
        try {
            WFRWebServiceSoapBindingStub _stub = new WFRWebServiceSoapBindingStub(portAddress, this);
            _stub.setPortName(getWFRWebServiceWSDDServiceName());
            return _stub;
        }
        catch (AxisFault e) {
            return null;
        }
    }

    public void setWFRWebServiceEndpointAddress(String address) {
        WFRWebService_address = address;
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        try {
            // Accepts WFRWebService or any subtype; a null class makes isAssignableFrom throw, and
            // the catch wraps that, or a bad address, as a ServiceException.
            if (WFRWebService.class.isAssignableFrom(serviceEndpointInterface)) {
                WFRWebServiceSoapBindingStub _stub = new WFRWebServiceSoapBindingStub(new URL(WFRWebService_address), this);
                _stub.setPortName(getWFRWebServiceWSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            throw new ServiceException(t);
        }
        // Only incompatible classes get here; the message includes the class name.
        throw new ServiceException(a.a("") + (serviceEndpointInterface == null? a.a("") : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
        // Example: a local part of WFRWebService yields the stub for the stored address with the
        // WSDD name, while any other local part builds the stub by interface and renames its port
        // to the given QName.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        if ("WFRWebService".equals(inputPortName)) {
            return getWFRWebService();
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
     * Built on the first call and reused afterwards, with one QName inside.
     */
    public Iterator getPorts() {
        if (ports == null) {
            ports = new HashSet();
            ports.add(new QName(a.a(""), "WFRWebService"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(String portName, String address) throws ServiceException {
        
// Any port name other than this one throws, leaving the stored address unchanged.
if ("WFRWebService".equals(portName)) {
            setWFRWebServiceEndpointAddress(address);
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
        // Only the local part is passed on, so the QName's namespace does not matter.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
