/*
 * Loads one user's saved default values for one form's fields into a map the caller supplies. The
 * file name is built from the configuration folder, the system code, the user and the form code.
 * Functions.getDBFile resolves that name to a file, which the shared XStream reads as a list. Each
 * entry is then stored under its field name. Any failure is logged, not thrown, so the map may be
 * left unchanged or only partly filled.
 */
package wfr.com;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.a;

import wfr.sys.HTMLInterface.HTMLInterface;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.WFRConfig;

/**
 * Valores padrão dos campos de um formulário, guardados por usuário num arquivo XML.
 */
public class WFRDefaultValue
{

	private HTMLInterface htmlInterface;

	private WFRForm form;

	private static Logger logger = Logger.getLogger(WFRDefaultValue.class);

	/**
	 * One XStream is shared by every instance. The static block registers its aliases and limits
	 * deserialization to ArrayList and WFRFieldDefaultValue.
	 */
	private static final XStream stream = new XStream();

	static
	{
	  stream.alias(a.a("")  , ArrayList.class);
	  stream.alias(a.a("")  , WFRFieldDefaultValue.class);
	  stream.allowTypes(new Class[] { ArrayList.class, WFRFieldDefaultValue.class });
	}

	public WFRDefaultValue( HTMLInterface htmlInterface, WFRForm form )
	{
		this.htmlInterface = htmlInterface;
		this.form = form;
	}

	@SuppressWarnings("unchecked")
	public void loadFieldDefaultValuesMap(Map<String, WFRFieldDefaultValue> map)
	{
		try
		{
			String defaultValueFileName = WFRConfig.configDir() + 
				a.a("")  + htmlInterface.getSystem().getCode() + a.a("") 
				+ htmlInterface.getUser() + a.a("") 
				+ form.getCodeStr() + a.a("") ;

			File documentDefaultValue = Functions.getDBFile(htmlInterface.getSystem(), htmlInterface.getData().connection(), defaultValueFileName, htmlInterface.isExternalUserOrForm());

			// A null or missing file leaves the map untouched, and the method returns quietly.
			if (documentDefaultValue != null && documentDefaultValue.exists())
			{
				for (WFRFieldDefaultValue defaultValue : (List<WFRFieldDefaultValue>) stream.fromXML(documentDefaultValue))
				{
					// An entry whose field name is already in the map replaces the value stored
					// there.
					map.put(defaultValue.getFieldName(), defaultValue);
				}
			}
		}
		catch (Exception e)
		{
			logger.error( htmlInterface.getUser(), htmlInterface.getSystem().getCode(), e );
		}
	}
}
