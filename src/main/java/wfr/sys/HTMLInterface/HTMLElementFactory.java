/*
 * Maps a component's one-letter type code to the HTML element class that renders it, to its class
 * name and to a localized label. Chart ('A') and series ('S') creation can be redirected to an
 * HTMLElementInstance callback held in static fields, which affects every later getInstance call
 * in the JVM. The three switches cover different sets of codes, so callers must allow for null
 * results.
 */
package wfr.sys.HTMLInterface;

import java.io.PrintWriter;
import java.sql.ResultSet;

import wfr.com.WFRComponent;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.sys.WFRData;
import wfr.util.Resources;

public class HTMLElementFactory {
	/**
	 * An unknown type code returns null rather than throwing.
	 */
	public static HTMLElement getInstance(HTMLInterface html, WFRData data, WFRComponent component, WFRSystem system, ResultSet navigate, PrintWriter outFile) throws Exception {
		HTMLElement instance = null;
		switch (component.getType()) {
		case 'E': 
			instance = new HTMLEdit(html, data, system, component, navigate, outFile);
			break;
		case 'M':
			instance = new HTMLMemo(html, data, system, component, navigate, outFile);
			break;
		case 'B':
			instance = new HTMLButton(html, data, system, component, navigate, outFile);
			break;
		case 'G':
			instance = new HTMLGrid(html, data, system, component, navigate, outFile);
			break;
		case 'C':
			instance = new HTMLComboBox(html, data, system, component, navigate, outFile);
			break;
		case 'H':
			instance = new HTMLCheckbox(html, data, system, component, navigate, outFile);
			break;
		case 'L':
			instance = new HTMLLabel(html, data, system, component, navigate, outFile);
			break;
		case 'D':
			instance = new HTMLDetailPanel(html, data, system, component, navigate, outFile);
			break;
		case 'I':
			instance = new HTMLImage(html, data, system, component, navigate, outFile);
			break;
		case 'R':
			instance = new HTMLRadioGroup(html, data, system, component, navigate, outFile);
			break;
		case 'V':
			instance = new HTMLGroupBox(html, data, system, component, navigate, outFile);
			break;
		case 'A':
			// A registered chart callback replaces HTMLChart entirely.
			if (CHART_CLASS == null) {
				instance = new HTMLChart(html, data, system, component, navigate, outFile);
			} else {
				instance = CHART_CLASS.newInstance(html, data, system, component, navigate, outFile);
			}
			break;			
		case 'K':
			instance = new HTMLLookup(html, data, system, component, navigate, outFile);
			break;
		case 'U':
			instance = new HTMLDualList(html, data, system, component, navigate, outFile);
			break;
		case 'Z':
			instance = new HTMLHidden(html, data, system, component, navigate, outFile);
			break;
		case 'T':
			instance = new HTMLTreeview(html, data, system, component, navigate, outFile);
			break;			
		case 'N':
			instance = new HTMLTreeViewLevel(html, data, system, component, navigate, outFile);
			break;			
		case 'S':
			if (SERIE_CLASS == null)
				instance = new HTMLSerie(html, data, system, component, navigate, outFile);
			else
				instance = SERIE_CLASS.newInstance(html, data, system, component, navigate, outFile);			
			break;			
		}
		return instance;
	}

	public static HTMLHidden getHiddenInstance(HTMLInterface html, WFRData data, WFRComponent component, WFRSystem system, ResultSet navigate, PrintWriter outFile)	throws Exception {
		return new HTMLHidden(html, data, system, component, navigate, outFile);
	}
	
	/**
	 * Covers fewer codes than getInstance: 'N' and 'S' return null. 'A' always names HTMLChart,
	 * even when a chart callback is registered.
	 */
	public static String getComponentClassName(WFRComponent component) {
		switch (component.getType()) {
		case 'E':
			return HTMLEdit.class.getSimpleName();
		case 'M':
			return HTMLMemo.class.getSimpleName();
		case 'T':
			return HTMLTreeview.class.getSimpleName();			
		case 'B':
			return HTMLButton.class.getSimpleName();
		case 'G':
			return HTMLGrid.class.getSimpleName();
		case 'C':
			return HTMLComboBox.class.getSimpleName();
		case 'H':
			return HTMLCheckbox.class.getSimpleName();
		case 'L': 
			return HTMLLabel.class.getSimpleName();
		case 'D':
			return HTMLDetailPanel.class.getSimpleName();
		case 'I':
			return HTMLImage.class.getSimpleName();
		case 'R':
			return HTMLRadioGroup.class.getSimpleName();
		case 'V':
			return HTMLGroupBox.class.getSimpleName();
		case 'K':
			return HTMLLookup.class.getSimpleName();
		case 'U':
			return HTMLDualList.class.getSimpleName();
		case 'Z':
			return HTMLHidden.class.getSimpleName();
		case 'A':
			return HTMLChart.class.getSimpleName();			
		}
		return null;
	}

	/**
	 * Codes without a case, such as 'N' and 'S', get the LABEL_UNKNOWN text.
	 */
	public static String getComponentName(WFRComponent component, Resources resources) {
		String textLabel;
		switch (component.getType()) {
		case 'E':
			textLabel = resources.getString(ExceptionMessage.LABEL_TEXTBOX);
			break;
		case 'M':
			textLabel = resources.getString(ExceptionMessage.LABEL_LONG_TEXT);
			break;
		case 'T':
			textLabel = resources.getString(ExceptionMessage.LABEL_TREEVIEW);
			break;
		case 'B':
			textLabel = resources.getString(ExceptionMessage.LABEL_BUTTON);
			break;
		case 'G':
			textLabel = resources.getString(ExceptionMessage.LABEL_GRID);
			break;
		case 'C':
			textLabel = resources.getString(ExceptionMessage.LABEL_LIST);
			break;
		case 'H':
			textLabel = resources.getString(ExceptionMessage.LABEL_CHECKING);
			break;
		case 'L':
			textLabel = resources.getString(ExceptionMessage.LABEL_TEXT);
			break;
		case 'D':
			textLabel = resources.getString(ExceptionMessage.LABEL_SUBFORM);
			break;
		case 'I':
			textLabel = resources.getString(ExceptionMessage.LABEL_IMAGE);
			break;
		case 'R':
			textLabel = resources.getString(ExceptionMessage.LABEL_OPTIONS);
			break;
		case 'V':
			textLabel = resources.getString(ExceptionMessage.LABEL_FRAME);
			break;
		case 'K':
			textLabel = resources.getString(ExceptionMessage.LABEL_DYNAMIC_LIST);
			break;
		case 'U':
			textLabel = resources.getString(ExceptionMessage.LABEL_DUAL_LIST);
			break;
		case 'Z':
			textLabel = resources.getString(ExceptionMessage.LABEL_HIDDEN_TEXT);
			break;
		case 'A':
			textLabel = resources.getString(ExceptionMessage.LABEL_CHART);
			break;			
		default:
			textLabel = resources.getString(ExceptionMessage.LABEL_UNKNOWN);
			break;
		}
		return textLabel;
	}
	
	/**
	 * Shared static state: it must be set before getInstance to take effect, and passing null
	 * brings back HTMLSerie.
	 */
	public static void setClassSerie(HTMLElementInstance serie) {
		SERIE_CLASS = serie;
	}
	/**
	 * Same rule as setClassSerie, for charts: null brings back HTMLChart.
	 */
	public static void setClassChart(HTMLElementInstance chart) {
		CHART_CLASS = chart;
	}
	private static HTMLElementInstance CHART_CLASS = null;
	private static HTMLElementInstance SERIE_CLASS = null;
}
