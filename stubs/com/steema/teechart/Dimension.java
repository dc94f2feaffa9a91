// Stand-in for com.steema.teechart.Dimension (a chart renderer served by no registry): a width and a height.
package com.steema.teechart;

public class Dimension extends java.awt.Dimension {

	private static final long serialVersionUID = 1L;

	public Dimension(int width, int height) {
		super(width, height);
	}
}
