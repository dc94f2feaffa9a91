// Stand-in for com.steema.teechart.styles.ValueList (a chart renderer served by no registry): one list of a series' values.
package com.steema.teechart.styles;

import java.util.ArrayList;
import java.util.List;

public class ValueList {

	private final List<Double> values = new ArrayList<Double>();

	void add(double value) {
		values.add(value);
	}

	int count() {
		return values.size();
	}

	public void setValue(int index, double value) {
		values.set(index, value);
	}
}
