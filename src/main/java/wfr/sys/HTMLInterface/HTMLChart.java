/*
 * Renders a chart component as a server-generated JPEG and emits script that points the page at
 * that image. The constructor resolves each series component named in the SERIES property and
 * links it back to this chart. Later, generateChart applies the component's legend, colour, 3D and
 * axis properties to one TChart, lets each series draw itself onto it, and exports the image to
 * the reports directory. Both innerHTML and designJsObject call generateChart, so each render
 * writes a new file with a fresh GUID name.
 */
package wfr.sys.HTMLInterface;

import com.steema.teechart.Dimension;
import com.steema.teechart.TChart;
import com.steema.teechart.axis.AxisLabels;
import com.steema.teechart.drawing.ChartFont;
import com.steema.teechart.drawing.Color;
import com.steema.teechart.exports.ImageExport;
import com.steema.teechart.legend.LegendAlignment;
import com.steema.teechart.legend.LegendStyle;
import com.steema.teechart.legend.LegendTextStyle;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import unnamed.a;

import wfr.com.WFRAppearance;
import wfr.com.WFRComponent;
import wfr.com.WFRForm;
import wfr.com.WFRSystem;
import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.sys.WFRData;
import wfr.sys.WFRPrintWriter;
import wfr.util.Functions;
import wfr.util.RandomGUID;
import wfr.util.WFRConfig;

public class HTMLChart extends HTMLElement {

	public static final int LINE_CHART = 1;
	public static final int BAR_CHART = 2;
	public static final int PIE_CHART = 3;
	public static final int AREA_CHART = 4;

	public static final int HORIZONTAL_LINE = 5;
	public static final int XVALUE = 10;
	public static final int HORIZONTAL_BAR = 6;
	public static final int XANDVALUE = 9;
	public static final int HORIZONTAL_AREA = 7;
	public static final int BUBBLE_CHART = 9;
	public static final int GANTT_CHART = 8;
	public static final int FAST_LINE_CHART = 10;

	public static final int AUTO = 1;
	public static final int LASTVALUES = 2;
	public static final int PALETTE = 3;
	public static final int SERIES = 4;
	public static final int VALUES = 5;

	/**
	 * Legend position codes are matched against DISPOSICAO_LEGENDA in setChartProperties; any
	 * other value falls back to right alignment.
	 */
	public static final int LEFT = 1;
	public static final int TOP = 3;
	public static final int RIGHT = 2;
	public static final int BOTTOM = 4;

	/**
	 * Legend text style codes are read from ESTILO_TEXTO_LEGENDA; an unmatched value gives PLAIN.
	 */
	public static final int LEFTPERCENT = 1;
	public static final int LEFTVALUE = 2;
	public static final int PERCENT = 3;
	public static final int PLAIN = 4;
	public static final int RIGHTPERCENT = 5;
	public static final int RIGHTVALUE = 6;
	public static final int VALUE = 7;
	public static final int XANDPERCENT = 8;

	private static final long serialVersionUID = 2748977133443478746L;

	/**
	 * The single chart that every series draws into; it is created in the constructor and
	 * reconfigured on each generateChart call.
	 */
	private TChart chart;
	private ArrayList<HTMLSerie> series = new ArrayList<HTMLSerie>();

	/**
	 * Copies a form font onto a chart font; a null font changes nothing, and an empty SIZE or
	 * COLOR keeps the chart font's current value. The size text has a marker stripped before
	 * Integer.parseInt, so any other non-digit text throws NumberFormatException.
	 */
	private void setFont(ChartFont font, WFRAppearance.WFRFont wfrFont) {
		if (wfrFont != null) {
			font.setName(wfrFont.FONT);
			font.setBold(wfrFont.BOLD);
			font.setItalic(wfrFont.ITALIC);
			if (wfrFont.SIZE.length() > 0) {
				font.setSize(Integer.parseInt(wfrFont.SIZE.replace(a.a(""), "")));
			}
			font.setStrikeout(wfrFont.STRIKEOUT);
			font.setUnderline(wfrFont.UNDERLINE);
			if (wfrFont.COLOR.length() > 0) {
				font.setColor(Color.fromCode(wfrFont.COLOR));
			}
		}
	}

	public HTMLChart(HTMLInterface htmli, WFRData dadosManipulados,
			WFRSystem sys, WFRComponent com, ResultSet rs,
			PrintWriter out) throws Exception {
		super(htmli, dadosManipulados, sys, com, rs, out);
		chart = new TChart();

		String seriesField = null;
		// A blank SERIES property is rejected before any lookup, so a chart always has at least
		// one series entry.
		if ((seriesField = com.getProperty(ComponentProperty.SERIES).trim()).length() == 0) {
			throw new WFRException(
					ExceptionMessage.ERROR_UNDEFINED_CHART_SERIE);
		}

		// The form is fetched again from the system by GUID, so series names resolve against the
		// system's registered form.
		WFRForm form = sys.getFormByGuid(com.getForm().getGuid());

		// Each name from the split is looked up on that form; the factory result is cast to
		// HTMLSerie, so a name that resolves to another element type throws ClassCastException.
		String seriesNames[] = seriesField.split(a.a(""));
		int len = seriesNames.length;

		for (int i = 0; i < len; i++) {
			String serieName = seriesNames[i];
			WFRComponent serieCom = form.getComponentByName(serieName);

			HTMLSerie htmlSerie = HTMLSerie
					.class.cast(HTMLElementFactory.getInstance(htmli,
					dadosManipulados, serieCom, sys, rs, out));

			// Each series receives a back-reference to this chart and the chart's own permission,
			// so it renders under the same access rules.
			htmlSerie.setHtmlChart(this);
			htmlSerie.setPermission(perm);
			series.add(htmlSerie);
		}
		series.trimToSize();
	}

	public List<HTMLSerie> getSeries() {
		return series;
	}

	/**
	 * Generates the image first, then writes a script line with the image URL to out, and adds a
	 * tooltip line only when DICA is non-empty. The tooltip text is translated with the
	 * application resources before JS escaping.
	 */
	public void innerHTML(WFRPrintWriter writer, String initCode)
			throws Exception {
		String imgUrl = generateChart();

		out.println(a.a("") + component.getCode() + a.a("") + imgUrl + a.a(""));

		String dica = null;
		if ((dica = component.getProperty(ComponentProperty.DICA)) != null && dica.length() > 0) {

			dica = Functions.translate(dica, component.getForm(), sys
					.getApplicationResources());
			out.println(a.a("") + component.getCode() + a.a("")
					+ Functions.stringToJs(dica) + a.a(""));
		}
	}

	/**
	 * Only reads component properties and writes them into the chart; it must run before the
	 * series draw, and it is rerun on every generateChart call.
	 */
	public void setChartProperties() throws Exception {
		chart.getHeader().setVisible(true);
		chart.setText(component.getProperty(ComponentProperty.TITULO));

		chart.getLegend().setVisible(
				component.getPropertyAsBool(ComponentProperty.MOSTRAR_LEGENDA));

		// For example DISPOSICAO_LEGENDA 3 gives TOP, while 0 or 7 hit the default and give RIGHT.
		switch (component.getPropertyAsInt(ComponentProperty.DISPOSICAO_LEGENDA)) {

		case LEFT: {
			chart.getLegend().setAlignment(LegendAlignment.LEFT);
			break;
		}

		case RIGHT: {
			chart.getLegend().setAlignment(LegendAlignment.RIGHT);
			break;
		}

		case TOP: {
			chart.getLegend().setAlignment(LegendAlignment.TOP);
			break;
		}

		case BOTTOM: {
			chart.getLegend().setAlignment(LegendAlignment.BOTTOM);
			break;
		}

		default: {
			chart.getLegend().setAlignment(LegendAlignment.RIGHT);
			break;
		}

		}

		switch (component.getPropertyAsInt(ComponentProperty.ESTILO_LEGENDA)) {

		case AUTO: {
			chart.getLegend().setLegendStyle(LegendStyle.AUTO);
			break;
		}

		case LASTVALUES: {
			chart.getLegend().setLegendStyle(LegendStyle.LASTVALUES);
			break;
		}

		case PALETTE: {
			chart.getLegend().setLegendStyle(LegendStyle.PALETTE);
			break;
		}

		case SERIES: {
			chart.getLegend().setLegendStyle(LegendStyle.SERIES);
			break;
		}

		case VALUES: {
			chart.getLegend().setLegendStyle(LegendStyle.VALUES);
			break;
		}

		default: {
			chart.getLegend().setLegendStyle(LegendStyle.AUTO);
			break;
		}

		}

		switch (component.getPropertyAsInt(ComponentProperty.ESTILO_TEXTO_LEGENDA)) {

		case LEFTPERCENT: {
			chart.getLegend().setTextStyle(LegendTextStyle.LEFTPERCENT);
			break;
		}

		case LEFTVALUE: {
			chart.getLegend().setTextStyle(LegendTextStyle.LEFTVALUE);
			break;
		}

		case PERCENT: {
			chart.getLegend().setTextStyle(LegendTextStyle.PERCENT);
			break;
		}

		case PLAIN: {
			chart.getLegend().setTextStyle(LegendTextStyle.PLAIN);
			break;
		}

		case RIGHTPERCENT: {
			chart.getLegend().setTextStyle(LegendTextStyle.RIGHTPERCENT);
			break;
		}

		case RIGHTVALUE: {
			chart.getLegend().setTextStyle(LegendTextStyle.RIGHTVALUE);
			break;
		}

		case VALUE: {
			chart.getLegend().setTextStyle(LegendTextStyle.VALUE);
			break;
		}

		case XANDPERCENT: {
			chart.getLegend().setTextStyle(LegendTextStyle.XANDPERCENT);
			break;
		}

		case XANDVALUE: {
			chart.getLegend().setTextStyle(LegendTextStyle.XANDVALUE);
			break;
		}

		case XVALUE: {
			chart.getLegend().setTextStyle(LegendTextStyle.XVALUE);
			break;
		}

		default: {
			chart.getLegend().setTextStyle(LegendTextStyle.PLAIN);
			break;
		}

		}

		if (WFRAppearance.getColor(component.getProperty(ComponentProperty.COR_LEGENDA)) != null &&
				WFRAppearance.getColor(component.getProperty(ComponentProperty.COR_LEGENDA)) != "") {

			chart.getLegend().setColor(
					Color.fromCode(WFRAppearance.getColor(component.getProperty(ComponentProperty.COR_LEGENDA))));
		}
		if (WFRAppearance.getColor(component.getProperty(ComponentProperty.COR)) != null &&
				WFRAppearance.getColor(component.getProperty(ComponentProperty.COR)) != "") {
			chart.setBackColor(Color.fromCode(WFRAppearance.getColor(component.getProperty(ComponentProperty.COR))));
		}
		// MOSTRAR_3D goes through Boolean.parseBoolean, so only the text "true" in any letter case
		// turns on 3D; the other flags here use getPropertyAsBool.
		chart.getAspect().setView3D(
				Boolean.parseBoolean(component.getProperty(ComponentProperty.MOSTRAR_3D)));

		// Perspective 0 and rotation 360 are fixed, so only the orthogonal flag, its angle, the 3D
		// percent and the elevation come from the component.
		chart.getAspect().setPerspective(0);

		chart.getAspect().setOrthogonal(
				component.getPropertyAsBool(ComponentProperty.ORTOGONAL));
		chart.getAspect()
				.setOrthoAngle(
						component.getPropertyAsInt(ComponentProperty.ANGULO_ORTOGONAL));
		chart.getAspect().setRotation(360);
		chart.getAspect()
				.setChart3DPercent(
						component.getPropertyAsInt(ComponentProperty.PORCENTAGEM_3D));
		chart.getAspect().setElevation(
				component.getPropertyAsInt(ComponentProperty.ELEVACAO));

		chart.getAspect().setSmoothingMode(true);
		chart.getAxes()
				.setVisible(
						component.getPropertyAsBool(ComponentProperty.MOSTRAR_EIXOS));
	}

	/**
	 * The order matters: properties are set, then the series draw onto the configured chart, and
	 * only then is the image exported.
	 */
	public String generateChart() throws Exception {
		setChartProperties();
		handleComponentsSeries();
		return exportImageChart();
	}

	public String exportImageChart() {

		// A random GUID names the file, so concurrent renders don't overwrite each other's images;
		// mkdirs creates the reports directory on first use.
		String fileName = RandomGUID.newGUID();
		new File(WFRConfig.reportsGeneratedDir()).mkdirs();
		File f = new File(WFRConfig.reportsGeneratedDir() + File.separatorChar + fileName + a.a(""));

		String pathAbsoluteAndName = f.getAbsolutePath();

		try {

			ImageExport imageExport = chart.getExport().getImage();

			// TAMANHO gives the width and ALTURA the height in pixels. A non-numeric value throws
			// NumberFormatException, which the IOException handler below does not catch.
			imageExport.image(new Dimension(Integer
					.parseInt(component.getProperty(ComponentProperty.TAMANHO)),
					Integer.parseInt(component.getProperty(ComponentProperty.ALTURA))));

			imageExport.getJPEG().save(
					pathAbsoluteAndName);

		} catch (IOException e) {
			// On a failed save the error is logged and the image name is still returned, so the
			// page can reference a file that was never written.
			logger.error(htmli.getUser(), sys.getCode(), e);

		}

		String imgName = a.a("") + fileName + a.a("");

		return imgName;
	}

	/**
	 * Each series is given the current request before it draws, since designSerie may depend on
	 * request data.
	 */
	public void handleComponentsSeries() throws Exception {
		for (HTMLSerie serie : series) {
			serie.setHttpServletRequest(request);
			
			serie.designSerie(chart);
		}
	}

	/**
	 * Picks date/time formatting if the format contains any character from the marker set, and
	 * numeric value formatting otherwise; a null or empty format leaves the labels unchanged.
	 */
	private void setLabelFormat(AxisLabels labelAxle, String format) {
		String chars = a.a("");
		boolean temData = false;

		if (format != null && format.length() > 0) {
			for (int i = 0; i < chars.length(); i++) {
				if (format.indexOf(chars.charAt(i)) > -1) {
					temData = true;
					break;
				}
			}
			if (temData) {
				labelAxle.setDateTimeFormat(format);
			} else {
				labelAxle.setValueFormat(format);
			}
		}
	}

	public void designJsObject() throws Exception {
		super.designJsObject();

		String imgUrl = generateChart();

		out.println(a.a("") + component.getCode() + a.a("")
				+ imgUrl + a.a(""));
		// The title line is emitted only under PERMISSION access and only when the trimmed title
		// is non-empty.
		if (htmli.getAccess() == AccessType.PERMISSION && component.getProperty(ComponentProperty.TITULO).trim().length() > 0) {
			out.println(a.a("") + component.getCode() + a.a("") + Functions.stringToJs(component.getProperty(ComponentProperty.TITULO).trim()) + a.a(""));
		}
	}
}
