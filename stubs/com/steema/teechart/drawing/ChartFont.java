// Stand-in for com.steema.teechart.drawing.ChartFont (a chart renderer served by no registry): a text's font.
package com.steema.teechart.drawing;

/**
 * Setters only store the font's settings; nothing here reads them.
 */
public class ChartFont {

	private String name;
	private int size;
	private boolean bold, italic, strikeout, underline;
	private Color color;

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setBold(boolean bold) {
		this.bold = bold;
	}

	public void setItalic(boolean italic) {
		this.italic = italic;
	}

	public void setStrikeout(boolean strikeout) {
		this.strikeout = strikeout;
	}

	public void setUnderline(boolean underline) {
		this.underline = underline;
	}

	public void setColor(Color color) {
		this.color = color;
	}
}
