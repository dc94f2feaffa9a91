/*
 * Renders a radio group whose keys come from the VALORES property and whose translated labels come
 * from LISTA. It emits a client-side object with both lists and a column count, and maps a stored
 * value back to its label for display.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;

public class HTMLRadioGroup extends HTMLElement 
{
	

	private static final long serialVersionUID = -3448526679425629566L;
	
	private List<String> values;
	private List<String> keys = new ArrayList<String>();
	
	public HTMLRadioGroup(HTMLInterface htmli, WFRData data, WFRSystem sys, WFRComponent comp, ResultSet rs, PrintWriter out) throws Exception
	{
		super(htmli,data,sys,comp,rs,out);
		
		String key, value;
		values = new ArrayList<String>();
		// Both properties are split on the same separator and paired by position; the loop follows
		// LISTA, so VALORES needs at least as many entries or nextToken throws
		// NoSuchElementException.
		StringTokenizer tkValores = new StringTokenizer(comp.getProperty(ComponentProperty.VALORES).replaceAll(a.a(""), "\n"),"\n");
		StringTokenizer tkLista = new StringTokenizer(comp.getProperty(ComponentProperty.LISTA).replaceAll(a.a(""), "\n"),"\n");
		
		while(tkLista.hasMoreTokens()) 
		{
			key = tkValores.nextToken().trim();
			value = tkLista.nextToken().trim();
			
			value = Functions.translate(value,comp.getForm(),sys.getApplicationResources());
			keys.add(key);
			values.add(value);
		}
	}	
	
	@Override
	public void innerHTML(WFRPrintWriter htmf,String formula) throws Exception 
	{		
		// Only database-bound components get a script line that sets their value.
		if(!component.isDBAware()) 
			return;
		
		out.println(a.a("")+
				component.getCode()
				+a.a("")+getJsValue()+a.a(""));
	}
	/**
	 * Joins the strings, each escaped with stringToJs, with a separator between items; null or
	 * empty input gives an empty string.
	 */
	public String toArray(List<String> values)
	{
		StringBuilder sb = new StringBuilder();
		if(values != null)
		{
			for(String value: values)
			{
				if(sb.length() > 0)
					sb.append(a.a(""));
				sb.append(a.a("")).append(Functions.stringToJs(value)).append(a.a(""));
			}
		}
		return ""+sb.toString()+"";
	}
	@Override
	public void designJsObject() throws Exception
	{
		StringBuilder sb = new StringBuilder();
		sb.append(a.a("")).append(component.getCode()).append(a.a("")).append(this.getClass().getSimpleName()).
			append(a.a(""));
		sb.append(component.getForm().getSystem().getCode()).append(a.a(""));
		sb.append(component.getForm().getCode()).append(a.a(""));
		sb.append(component.getCode()).append(a.a(""));
		sb.append(getX()).append(a.a(""));
		sb.append(getY()).append(a.a(""));
		sb.append(getWidth()).append(a.a(""));
		sb.append(getHeight()).append(a.a(""));
		sb.append(Functions.stringToJs(component.getDescription())).append(a.a(""));
		sb.append(getJsValue()).append(a.a(""));
		sb.append(toArray(this.values));
		sb.append(a.a(""));
		sb.append(this.toArray(this.keys));
		sb.append(a.a(""));
		out.println(sb);
		// Column count defaults to 1 and non-positive values are raised to 1; a non-numeric
		// property throws NumberFormatException.
		int qtde = 1;
		String item = component.getProperty(ComponentProperty.QTDE_COLUNAS);
		if(item.length() > 0)
			qtde = Integer.parseInt(item);
		if(qtde <= 0)
			qtde = 1;
		out.println(a.a("") + component.getCode() + a.a("") + qtde + a.a(""));
	}
	@Override
	public String getShowValue()
	{
		// When the stored value is numeric, each key is converted before comparing, so the value 2
		// matches key "2"; the first matching label is returned, or an empty string if none match.
		Object chv = getObjectValue();
		boolean numb = Functions.isNumeric(chv);
		String chvStr = "";
		for(int i = 0;i < keys.size();i ++)
		{
			chvStr = keys.get(i);
			if(Functions.objectEquals(chv,numb ? Functions.toNumber(chvStr) : chvStr))
				return Functions.translate(values.get(i),component.getForm(),sys.getApplicationResources());
		}
		return "";
	}
}
