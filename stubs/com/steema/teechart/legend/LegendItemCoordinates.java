// Stand-in for com.steema.teechart.legend.LegendItemCoordinates (a chart renderer served by no registry):
// where a legend item is drawn, handed to a LegendResolver.
package com.steema.teechart.legend;

public class LegendItemCoordinates {
}
