// Stand-in for com.steema.teechart.legend.LegendTextStyle (a chart renderer served by no registry): the text of a legend item.
package com.steema.teechart.legend;

public enum LegendTextStyle {
	LEFTPERCENT, LEFTVALUE, PERCENT, PLAIN, RIGHTPERCENT, RIGHTVALUE, VALUE, XANDPERCENT, XANDVALUE, XVALUE
}
