// Stand-in for com.steema.teechart.styles.MarksStyle (a chart renderer served by no registry): what a series' marks show.
package com.steema.teechart.styles;

public enum MarksStyle {
	LABEL, LABELPERCENT, LABELPERCENTTOTAL, LABELVALUE, LEGEND, PERCENT, PERCENTTOTAL, VALUE, XVALUE, XY
}
