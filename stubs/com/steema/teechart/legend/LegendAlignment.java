// Stand-in for com.steema.teechart.legend.LegendAlignment (a chart renderer served by no registry): where the legend stands.
package com.steema.teechart.legend;

public enum LegendAlignment {
	LEFT, RIGHT, TOP, BOTTOM
}
