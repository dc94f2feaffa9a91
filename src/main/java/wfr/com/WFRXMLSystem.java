/*
 * Provides a WFRSystem whose form, menu, data dictionary, report and action hooks return empty
 * lists or null, or do nothing. Its one working method, updateSubconection, rewrites a single node
 * of an XML file stored beside the compiled class. It loads the file, selects the node by an XPath
 * built around the validation code, replaces the node's text with the Base64 form of a WFRE file,
 * and writes the document back.
 */
package wfr.com;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import unnamed.a;

import wfr.database.DBConnection;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.HTMLInterface.ComponentProperty;
import wfr.util.Functions;

public class WFRXMLSystem extends WFRSystem {

	private static final long serialVersionUID = 5232477742527221518L;

	
	@Override
	protected List<WFRForm> createFormList() throws Exception {
		return new ArrayList<WFRForm>();
	}

	/**
	 * Returns null. getReport, loadForm, getActions, getAllActions and getProperty also return
	 * null, so callers must check for null instead of expecting empty results.
	 */
	@Override
	public WFRForm getForm() {
		return null;
	}

	@Override
	protected List<WebrunProperties> createSystemDataDictionary()
			throws Exception
	{
		return new ArrayList<WebrunProperties>();
	}

	@Override
	protected List<WebrunProperties> createSystemDataTypes() throws Exception {
		return new ArrayList<WebrunProperties>();
	}

	protected void createSystemParameters() throws Exception
	{
	}

	@Override
	protected void createSystemProperties() throws Exception
	{
	}

	protected WFRComponent createSystemComponent() throws Exception
	{
		return null;
	}

	@Override
	protected List<WFRMenu> createSystemMenus(DBConnection conn)
			throws Exception {
		
		return new ArrayList<WFRMenu>();
	}

	@Override
	protected WFRForm loadForm(DBConnection conn, String cod_form)
			throws Exception {
		return null;
	}

	@Override
	public WFRReport getReport(String report, DBConnection conn)
			throws Exception {
		return null;
	}

	@Override
	public void reloadForm(String code, DBConnection conn) throws Exception {
	}

	@Override
	public void reloadReport(String report) throws Exception {
	}

	@Override
	public List<WFRAction> getActions(String code) {
		return null;
	}

	@Override
	public Map<String, List<WFRAction>> getAllActions() {
		return null;
	}
	
	public WFRXMLSystem(WFREFile file ) throws Exception {
		super(file);
	}

	@Override
	public String getProperty(ComponentProperty componentProperty) {
		return null;
	}

    @Override
    public void updateSubconection(Integer validationCode, String connectionString, WFREFile wfreFile, Boolean internalConnection) throws Exception
    {
    	// Internal connections leave the file untouched. A null internalConnection throws
    	// NullPointerException on unboxing.
    	if(!internalConnection)
    	{
    		// The file sits in the folder of the compiled class and is named after the runtime
    		// class, so a subclass reads its own file.
    		String path = Functions.classFolder(getClass()) + File.separator +
            getClass().getSimpleName() + a.a("") ;
    		
    		Document xmlSystemDoc = new SAXBuilder().build(path);
    		 
    		String sqlSubconexao = a.a("")  + validationCode + a.a("") ;
    		
    		// validationCode is placed inside the XPath expression. selectSingleNode returns the
    		// first matching element, or null.
    		XPath xPathSelect = XPath.newInstance( a.a("")  +
                                                   sqlSubconexao + 
                                                   a.a("") );
    		Element element  = (Element)xPathSelect.selectSingleNode(xmlSystemDoc);
    		
    		// When no node matches, nothing is written and a WFRException is raised.
    		if(element == null)
    			throw new WFRException(ExceptionMessage.ERROR_SUBCONNECTION_NOT_FOUND);
    		
    		// setText replaces the element's entire content with the Base64 text. The document is
    		// then written back to the same path it was read from.
    		element.setText(wfreFile.getBase64WFRE());
    		
    		Functions.documentToXMLFile(xmlSystemDoc, path);
    	}
    }
    
}
