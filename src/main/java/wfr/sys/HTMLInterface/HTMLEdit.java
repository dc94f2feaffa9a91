/*
 * Renders a text-edit component by writing JavaScript setup lines. The constructor decides whether
 * the field is a date or a number. designJsObject emits the length limit, type flags and password
 * flag. For editable date fields, innerHTML first emits the month and year, taken from date(),
 * before the inherited markup.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import unnamed.a;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;

public class HTMLEdit extends HTMLElement {
	private static final long serialVersionUID = -2719943154148344760L;	

	private boolean isNumeric = false;

	private boolean isDate = false;

	@Override
	public void designJsObject() throws Exception {
		// A positive TAMANHO_MAXIMO property wins: " 20 " becomes 20. A value of 0 or blank falls
		// back to the size of the single data field. A non-numeric value makes parseInt throw.
		super.designJsObject();
		boolean maxLimit = false;
		String textTamanhoMaximo = component.getProperty(ComponentProperty.TAMANHO_MAXIMO);
		if((textTamanhoMaximo != null) && (textTamanhoMaximo.trim().length() > 0)) {
			int tamanho = Integer.parseInt(textTamanhoMaximo.trim());
			if (tamanho > 0) {
				maxLimit = true;
				out.println(a.a("") + component.getCode() + a.a("") + tamanho + a.a(""));
			}
		}
		// Multiple-field components get no limit from field size.
		if((!maxLimit) && component.isDBAware()) {
			if ((!component.isMultipleField()) && (component.getDataFields() != null) && (component.getDataFields()[0] != null )) {
				if (component.getDataFields()[0].getDataType().getSize() > 0) {
					out.println(a.a("") + component.getCode() + a.a("") + (component.getDataFields()[0].getDataType().getSize()) + a.a(""));
				}
			} 
		}
		if (isNumeric) {
			out.println(a.a("") + component.getCode() + a.a(""));
		}
		if (isDate) {
			out.println(a.a("") + component.getCode() + a.a(""));
		}
		if (component.isPassword())
			out.println(a.a("") +component.getCode() + a.a(""));
	}

	/**
	 * isDate comes from the first data field's type or an SQL DATE type. contentType 2 forces date
	 * and contentType 1 forces numeric, whatever the field says.
	 */
	public HTMLEdit(HTMLInterface html, WFRData data, WFRSystem system,	WFRComponent component, ResultSet navigate, PrintWriter outFile) throws Exception {
		super(html, data, system, component, navigate, outFile);
		if ((! component.isMultipleField()) 
			&& (component.getDataFields() != null)
			&& (component.getDataFields()[0] != null))
						isDate = component.getDataFields()[0].getDataType().isDate()
						|| component.getSQLTypeProperty() == Types.DATE;
		if (contentType ==  2)
			isDate = true;
		isNumeric = isNumeric() || (contentType ==  1);
	}

	/**
	 * Starts from the current date and replaces it only when a value exists. Non-crypt components
	 * with a result set read the first field's date. Otherwise the shown value is parsed with the
	 * resources' date pattern.
	 */
	private Calendar date() throws Exception {
		java.util.Calendar cal = java.util.Calendar.getInstance();
		Object obj = this.getValue();
		if ((obj != null) && (obj.toString().length() > 0)) {
			if ((rs != null) && (! component.isCrypt())){
				Date dt = component.isMultipleField() ? null : rs.getDate(component.getFields()[0]);
				if (dt != null)
					cal.setTime(new java.util.Date(dt.getTime()));
			} else {
				DateFormat format = new SimpleDateFormat(getResources().getDatePattern());
				java.util.Date date = null;
				try {
					date = format.parse(getShowValue());
				} catch (Exception e) {}
				// an unparsable value keeps the current date
				if (date != null)
					cal.setTime(date);
			}
		}			
		return cal;
	}

	/**
	 * Non-DB-aware components render nothing here.
	 */
	@Override
	public void innerHTML(WFRPrintWriter outInnerHTML, String textOut) throws Exception {
		if (component.isDBAware()) {
			if (isDate && (! isReadOnly())) {
				Calendar cal = date();
				// Calendar.MONTH is zero-based, so March is emitted as 2.
				int m = cal.get(Calendar.MONTH);
				int y = cal.get(Calendar.YEAR);
				out.println(a.a("") +  component.getCode() + a.a("") +m + a.a(""));
				out.println(a.a("") +  component.getCode() + a.a("") + y + a.a(""));
			}
			super.innerHTML(outInnerHTML, textOut);
		}
	}
}
