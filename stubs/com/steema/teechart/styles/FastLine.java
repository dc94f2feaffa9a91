// Stand-in for com.steema.teechart.styles.FastLine (a chart renderer served by no registry): a line series for many points.
package com.steema.teechart.styles;

import com.steema.teechart.Chart;

public class FastLine extends Line {

	private boolean drawAllPoints = true;

	public FastLine(Chart chart) {
		super(chart);
	}

	public void setDrawAllPoints(boolean drawAllPoints) {
		this.drawAllPoints = drawAllPoints;
	}
}
