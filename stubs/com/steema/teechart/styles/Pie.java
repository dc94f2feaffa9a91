// Stand-in for com.steema.teechart.styles.Pie (a chart renderer served by no registry): a pie series.
package com.steema.teechart.styles;

import com.steema.teechart.Chart;

public class Pie extends Series {

	private boolean circled;

	public Pie(Chart chart) {
		super(chart);
	}

	public void setCircled(boolean circled) {
		this.circled = circled;
	}
}
