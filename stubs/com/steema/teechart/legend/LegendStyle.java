// Stand-in for com.steema.teechart.legend.LegendStyle (a chart renderer served by no registry): what the legend lists.
package com.steema.teechart.legend;

public enum LegendStyle {
	AUTO, LASTVALUES, PALETTE, SERIES, VALUES
}
