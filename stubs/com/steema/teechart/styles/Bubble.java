// Stand-in for com.steema.teechart.styles.Bubble (a chart renderer served by no registry): a bubble series, a radius to each point.
package com.steema.teechart.styles;

import com.steema.teechart.Chart;

public class Bubble extends Series {

	private final ValueList radiusValues = new ValueList();
	private final SeriesPointer pointer = new SeriesPointer();

	public Bubble(Chart chart) {
		super(chart);
	}

	public void add(double x, double y, double radius, String label) {
		add(x, y, label);
		radiusValues.add(radius);
	}

	public void add(double x, double y, double radius) {
		add(x, y, radius, "");
	}

	public SeriesPointer getPointer() {
		return pointer;
	}
}
