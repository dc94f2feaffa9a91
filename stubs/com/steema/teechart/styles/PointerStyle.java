// Stand-in for com.steema.teechart.styles.PointerStyle (a chart renderer served by no registry): the shape of a point.
package com.steema.teechart.styles;

public enum PointerStyle {
	RECTANGLE, CIRCLE, TRIANGLE, DOWNTRIANGLE, CROSS, DIAGCROSS, STAR, DIAMOND, SMALLDOT, NOTHING, LEFTTRIANGLE, RIGHTTRIANGLE, POLISHEDSPHERE
}
