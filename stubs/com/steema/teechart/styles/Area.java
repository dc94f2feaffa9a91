// Stand-in for com.steema.teechart.styles.Area (a chart renderer served by no registry): an area series.
package com.steema.teechart.styles;

import com.steema.teechart.Chart;

public class Area extends Series {

	private MultiAreas multiArea = MultiAreas.NONE;
	private boolean stairs;

	public Area(Chart chart) {
		super(chart);
	}

	public void setMultiArea(MultiAreas multiArea) {
		this.multiArea = multiArea;
	}

	public void setStairs(boolean stairs) {
		this.stairs = stairs;
	}
}
