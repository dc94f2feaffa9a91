/*
 * Keeps a list of WFRTabableField objects for each form in the map held by the HTMLInterface. Each
 * form's list is stored as XStream XML in a database-backed file whose name is built from the
 * config directory, the system code, the user and the form code. Saving and removing change the
 * in-memory list and then rewrite the file through updateXML. Loading reads that file back with
 * JDOM and appends the fields to a list the caller supplies. I/O failures are logged instead of
 * rethrown.
 */
package wfr.com;

import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

import unnamed.a;

import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;
import wfr.util.WFRConfig;

public class WFRTabable implements Serializable
{

	private HTMLInterface htmlInterface;
	
	private static Logger logger = Logger.getLogger(WFRDefaultValue.class);
	    
	private static final long serialVersionUID = -8996170888567444257L;

	/**
	 * Every instance shares this stream. Its two aliases are registered once in the static block,
	 * before any serialization happens.
	 */
	private static final XStream stream = new XStream();

	static
	{
	  stream.alias(a.a("")  , ArrayList.class);
	  stream.alias(a.a("")  , WFRTabableField.class);
	}
	
	public WFRTabable( HTMLInterface htmlInterface )
	{
		this.htmlInterface = htmlInterface;
		
	}
	
	
	/**
	 * Adds the field to the form's list and then rewrites the stored file with the whole list. A
	 * new list is created when the map is null or has no entry for the form. With a null map that
	 * list is written to the file but never kept in memory.
	 */
	public void saveTabableField(String nomeForm, WFRTabableField tabableField)
	{
		try
		{
			Map<String,List<WFRTabableField>> tabableMap = htmlInterface.getTabableFieldMap();
			ArrayList<WFRTabableField> tabableList = null;
			if(tabableMap != null && tabableMap.containsKey(nomeForm))
			{
				// The cast requires the stored list to be an ArrayList. Any other List type throws
				// ClassCastException, which is not caught here.
				tabableList = (ArrayList<WFRTabableField>) tabableMap.get(nomeForm);
			}
			else
			{
				tabableList = new ArrayList<WFRTabableField>();
			}
			tabableList.add(tabableField);
			if(tabableMap != null)
				tabableMap.put(nomeForm, tabableList);
			
			tabableList.trimToSize();
			updateXML(tabableList,  nomeForm);
		}
		catch(IOException ie)
		{
			logger.error("", htmlInterface.getSystem().getCode(), ie.getMessage(), ie);
		}
		
	}	
	
	/**
	 * Appends the stored fields to list without clearing it, and leaves list unchanged when no
	 * file exists. Any exception is logged and swallowed. It reads the file updateXML writes only
	 * when systemCode equals the interface's system code.
	 */
	@SuppressWarnings("unchecked")
	public void loadTabableFieldMap(List<WFRTabableField> list, String formCode, String systemCode) throws IOException
	{
		List<WFRTabableField> tabableListReturn = null;
		try
		{
			String tabableFileName = WFRConfig.configDir() + 
				a.a("")  + systemCode + a.a("") 
				+ htmlInterface.getUser() + a.a("") 
				+ formCode + a.a("") ;

			File documentTabField = Functions.getDBFile(htmlInterface.getSystem(), htmlInterface.getData().connection(), tabableFileName, htmlInterface.isExternalUserOrForm());
		
			if (documentTabField != null && documentTabField.exists())
			{
				tabableListReturn = readXmlTabableField(documentTabField);
				for(WFRTabableField n : tabableListReturn)
				{
					list.add(n);
				}

			}
		}
		catch (Exception e)
		{
			logger.error( htmlInterface.getUser(), htmlInterface.getSystem().getCode(), e );
		}
		
		
	}
	
	/**
	 * Requires a non-null map with an entry for nomeForm. List.remove drops only the first element
	 * equal to tabableField, and the file is rewritten even if nothing was removed.
	 */
	public void removeTabableField(String nomeForm, WFRTabableField tabableField)
	{
		try
		{
			Map<String,List<WFRTabableField>> tabableMap = htmlInterface.getTabableFieldMap();
			List<WFRTabableField> tabableList = tabableMap.get(nomeForm);
			tabableList.remove(tabableField);
			tabableMap.put(nomeForm, tabableList);
			updateXML(tabableList, nomeForm);
		}
		catch(IOException ie)
		{
			logger.error("", htmlInterface.getSystem().getCode(), ie.getMessage(), ie);
		}
				
	}
	
	private void updateXML(List<WFRTabableField> list, String nomeForm) throws IOException
	{
		ByteArrayOutputStream out = null;
		try
		{
			String fileName = WFRConfig.configDir() + 
				a.a("")   + htmlInterface.getSystem().getCode() +
				a.a("")   + htmlInterface.getUser() + 
				a.a("")   + nomeForm + a.a("") ;
			
			out = new ByteArrayOutputStream();
			// The whole list is serialized in memory first, then handed to saveDBFile as one byte
			// array.
			stream.toXML( list, out );
			
			Functions.saveDBFile( htmlInterface.getSystem(), htmlInterface.getData().connection(), fileName, out.toByteArray(), htmlInterface.isExternalUserOrForm());
		}
		finally
		{
			if(out !=null)
				out.close();
		}
		
	}
	

	@SuppressWarnings("unchecked")
	public List<WFRTabableField> readXmlTabableField( File xmlFile ) throws Exception
	{
		InputSource input = new InputSource();
		FileReader reader = new FileReader(xmlFile);
		input.setCharacterStream(reader);
		input.setEncoding(Settings.CHARSET);
		SAXBuilder builder = new SAXBuilder();
		Document doc;
		try {
			doc = builder.build(input);
		} finally {
			// Closing in finally releases the file even when parsing throws.
			reader.close();
		}
		Element element = doc.getRootElement();
		List<WFRTabableField> list = new ArrayList<WFRTabableField>(); // lista
																 // onde
																 // serão
																 // colocados
																 // os
																 // campos
																 // do
																 // formulário.		

		for ( int i = 0; i < element.getChildren().size(); i++ ) 
		{
			WFRTabableField tabField = new WFRTabableField();
			Element value = (Element)element.getChildren().get(i);
			// Only this child's value is restored, into codigo. Any other data in the element is
			// ignored, and an element without that child throws NullPointerException. A root with
			// three children yields three fields.
			tabField.setCodigo( value.getChild(a.a("") ).getValue()  );
			list.add( tabField );			  	

		}

		return list;
	}
}
