// Stand-in for com.steema.teechart.exports.ImageExport (a chart renderer served by no registry):
// makes a blank image of the asked size and writes it to the asked file (ImageIO).
package com.steema.teechart.exports;

import com.steema.teechart.Dimension;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageExport {

	private BufferedImage image;
	private final JPEGFormat jpeg = new JPEGFormat();

	public BufferedImage image(Dimension size) {
		image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, size.width, size.height);
		g.dispose();
		return image;
	}

	public JPEGFormat getJPEG() {
		return jpeg;
	}

	public class JPEGFormat {
		public void save(String fileName) throws IOException {
			if (!ImageIO.write(image, "jpg", new File(fileName))) {
				throw new IOException("no JPEG writer");
			}
		}
	}
}
