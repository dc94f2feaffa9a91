// Stand-in for com.steema.teechart.styles.CustomStack (a chart renderer served by no registry): how line series stack.
package com.steema.teechart.styles;

public enum CustomStack {
	NONE, OVERLAP, STACK, STACK100
}
