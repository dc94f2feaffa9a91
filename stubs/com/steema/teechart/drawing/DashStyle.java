// Stand-in for com.steema.teechart.drawing.DashStyle (a chart renderer served by no registry): how a line is dashed.
package com.steema.teechart.drawing;

public enum DashStyle {
	DASHDOT
}
