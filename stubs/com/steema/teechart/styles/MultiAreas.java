// Stand-in for com.steema.teechart.styles.MultiAreas (a chart renderer served by no registry): how area series stack.
package com.steema.teechart.styles;

public enum MultiAreas {
	NONE, STACKED, STACKED100
}
