// Stand-in for com.steema.teechart.styles.HorizLine (a chart renderer served by no registry): a horizontal line series.
package com.steema.teechart.styles;

import com.steema.teechart.Chart;

public class HorizLine extends Series {

	private CustomStack stacked = CustomStack.NONE;

	public HorizLine(Chart chart) {
		super(chart);
	}

	public void setStacked(CustomStack stacked) {
		this.stacked = stacked;
	}
}
