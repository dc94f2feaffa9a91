// Stand-in for com.steema.teechart.styles.Series (a chart renderer served by no registry):
// a series keeps the points it is given (x, y and label) and its settings.
package com.steema.teechart.styles;

import com.steema.teechart.Chart;
import com.steema.teechart.DateTime;
import com.steema.teechart.drawing.Color;

import java.util.ArrayList;
import java.util.List;

public class Series {

	private final Chart chart;
	private final ValueList xValues = new ValueList();
	private final ValueList yValues = new ValueList();
	private final List<String> labels = new ArrayList<String>();
	private final Marks marks = new Marks();
	private String title = "";
	private boolean showInLegend = true;
	private boolean colorEach;
	private Color color;
	private String valueFormat;

	public Series(Chart chart) {
		this.chart = chart;
	}

	public Chart getChart() {
		return chart;
	}

	public void add(double x, double y, String label) {
		xValues.add(x);
		yValues.add(y);
		labels.add(label);
	}

	public void add(double x, double y) {
		add(x, y, "");
	}

	/** A value whose x is its position in the series. */
	public void add(double y, String label) {
		add(xValues.count(), y, label);
	}

	public void add(double y) {
		add(y, "");
	}

	public void add(DateTime x, double y, String label) {
		add(x.getTime(), y, label);
	}

	public void add(DateTime x, DateTime y) {
		add(x.getTime(), y.getTime(), "");
	}

	public Marks getMarks() {
		return marks;
	}

	/** The series' title, or its kind while it has none. */
	public String getDescription() {
		return title != null && title.length() > 0 ? title : getClass().getSimpleName();
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShowInLegend(boolean showInLegend) {
		this.showInLegend = showInLegend;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public void setColorEach(boolean colorEach) {
		this.colorEach = colorEach;
	}

	public void setValueFormat(String valueFormat) {
		this.valueFormat = valueFormat;
	}

	public static class Marks {
		private boolean visible;
		private MarksStyle style = MarksStyle.VALUE;

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		public void setStyle(MarksStyle style) {
			this.style = style;
		}
	}
}
