// Stand-in for com.steema.teechart.styles.Gantt (a chart renderer served by no registry):
// a Gantt series, a task to each point (start, end, line) and the task that follows it.
package com.steema.teechart.styles;

import com.steema.teechart.Chart;
import com.steema.teechart.DateTime;
import com.steema.teechart.drawing.ChartPen;

public class Gantt extends Series {

	private final ValueList endValues = new ValueList();
	private final ValueList nextTasks = new ValueList();
	private final ChartPen linePen = new ChartPen();
	private final ChartPen connectingPen = new ChartPen();

	public Gantt(Chart chart) {
		super(chart);
	}

	public void add(DateTime start, DateTime end, int y, String label) {
		add(start.getTime(), y, label);
		endValues.add(end.getTime());
		nextTasks.add(-1);
	}

	/** For each task, the index of the task that follows it, -1 for none. */
	public ValueList getNextTasks() {
		return nextTasks;
	}

	public ChartPen getLinePen() {
		return linePen;
	}

	public ChartPen getConnectingPen() {
		return connectingPen;
	}
}
