// Stand-in for com.steema.teechart.axis.AxisLabels (a chart renderer served by no registry): an axis' label formats.
package com.steema.teechart.axis;

public class AxisLabels {

	private String dateTimeFormat;
	private String valueFormat;

	public void setDateTimeFormat(String format) {
		dateTimeFormat = format;
	}

	public void setValueFormat(String format) {
		valueFormat = format;
	}
}
