// Stand-in for com.steema.teechart.styles.MultiBars (a chart renderer served by no registry): how bar series stand together.
package com.steema.teechart.styles;

public enum MultiBars {
	NONE, SIDE, STACKED, STACKED100, SELFSTACK, SIDEALL
}
