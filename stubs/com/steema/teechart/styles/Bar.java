// Stand-in for com.steema.teechart.styles.Bar (a chart renderer served by no registry): a bar series.
package com.steema.teechart.styles;

import com.steema.teechart.Chart;

public class Bar extends Series {

	private MultiBars multiBar = MultiBars.NONE;

	public Bar(Chart chart) {
		super(chart);
	}

	public void setMultiBar(MultiBars multiBar) {
		this.multiBar = multiBar;
	}
}
