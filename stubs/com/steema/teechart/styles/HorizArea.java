// Stand-in for com.steema.teechart.styles.HorizArea (a chart renderer served by no registry): a horizontal area series.
package com.steema.teechart.styles;

import com.steema.teechart.Chart;

public class HorizArea extends Series {

	private MultiAreas multiArea = MultiAreas.NONE;

	public HorizArea(Chart chart) {
		super(chart);
	}

	public void setMultiArea(MultiAreas multiArea) {
		this.multiArea = multiArea;
	}
}
