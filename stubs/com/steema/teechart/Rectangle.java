// Stand-in for com.steema.teechart.Rectangle (a chart renderer served by no registry): a drawing area.
package com.steema.teechart;

public class Rectangle extends java.awt.Rectangle {

	private static final long serialVersionUID = 1L;
}
