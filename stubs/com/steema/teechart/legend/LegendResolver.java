// Stand-in for com.steema.teechart.legend.LegendResolver (a chart renderer served by no registry):
// lets the chart's owner change the legend's place and texts.
package com.steema.teechart.legend;

import com.steema.teechart.Rectangle;

public interface LegendResolver {

	LegendItemCoordinates getItemCoordinates(Legend legend, LegendItemCoordinates coordinates);

	Rectangle getBounds(Legend legend, Rectangle suggestedBounds);

	String getItemText(Legend legend, LegendStyle style, int index, String text);
}
