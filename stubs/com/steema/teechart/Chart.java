// Stand-in for the chart model of com.steema.teechart (a chart renderer served by no registry):
// the series are built on it; it knows the TChart that holds it.
package com.steema.teechart;

public class Chart {

	private final Object parent;

	Chart(Object parent) {
		this.parent = parent;
	}

	public Object getParent() {
		return parent;
	}
}
