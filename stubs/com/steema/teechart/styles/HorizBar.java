// Stand-in for com.steema.teechart.styles.HorizBar (a chart renderer served by no registry): a horizontal bar series.
package com.steema.teechart.styles;

import com.steema.teechart.Chart;

public class HorizBar extends Series {

	private MultiBars multiBar = MultiBars.NONE;

	public HorizBar(Chart chart) {
		super(chart);
	}

	public void setMultiBar(MultiBars multiBar) {
		this.multiBar = multiBar;
	}
}
