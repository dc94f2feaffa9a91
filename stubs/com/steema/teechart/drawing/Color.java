// Stand-in for com.steema.teechart.drawing.Color (a chart renderer served by no registry): an RGB colour.
package com.steema.teechart.drawing;

public class Color extends java.awt.Color {

	private static final long serialVersionUID = 1L;

	public static final Color BLACK = new Color(0x000000);

	private Color(int rgb) {
		super(rgb);
	}

	/** Colour of an HTML code, RRGGBB in hexadecimal, with or without a leading '#'. */
	public static Color fromCode(String code) {
		String hex = code.trim();
		if (hex.startsWith("#")) {
			hex = hex.substring(1);
		}
		return new Color(Integer.parseInt(hex, 16));
	}
}
