// Stand-in for com.steema.teechart.legend.Legend (a chart renderer served by no registry): the legend's settings.
package com.steema.teechart.legend;

import com.steema.teechart.drawing.Color;

/**
 * Starts visible, right-aligned, AUTO, PLAIN; only its text style has a getter.
 */
public class Legend {

	private boolean visible = true;
	private LegendAlignment alignment = LegendAlignment.RIGHT;
	private LegendStyle legendStyle = LegendStyle.AUTO;
	private LegendTextStyle textStyle = LegendTextStyle.PLAIN;
	private Color color;

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setAlignment(LegendAlignment alignment) {
		this.alignment = alignment;
	}

	public void setLegendStyle(LegendStyle legendStyle) {
		this.legendStyle = legendStyle;
	}

	public LegendTextStyle getTextStyle() {
		return textStyle;
	}

	public void setTextStyle(LegendTextStyle textStyle) {
		this.textStyle = textStyle;
	}

	public void setColor(Color color) {
		this.color = color;
	}
}
