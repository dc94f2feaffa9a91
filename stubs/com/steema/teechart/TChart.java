// Stand-in for com.steema.teechart.TChart (a chart renderer served by no registry):
// keeps the chart's settings; its export writes a blank image of the asked size.
package com.steema.teechart;

import com.steema.teechart.drawing.Color;
import com.steema.teechart.exports.ImageExport;
import com.steema.teechart.legend.Legend;
import com.steema.teechart.legend.LegendResolver;

/**
 * Holds one Chart whose parent is this TChart, and header, legend, aspect, axes and export objects
 * made once and returned by getters; every setter here, nested ones included, only stores a value
 * that nothing reads.
 */
public class TChart {

	private final Chart chart = new Chart(this);
	private final Title header = new Title();
	private final Legend legend = new Legend();
	private final Aspect aspect = new Aspect();
	private final Axes axes = new Axes();
	private final Export export = new Export();
	private Color backColor;
	private LegendResolver legendResolver;

	public Chart getChart() {
		return chart;
	}

	public Title getHeader() {
		return header;
	}

	public void setText(String text) {
		header.text = text;
	}

	public Legend getLegend() {
		return legend;
	}

	public void setBackColor(Color color) {
		backColor = color;
	}

	public Aspect getAspect() {
		return aspect;
	}

	public Axes getAxes() {
		return axes;
	}

	public Export getExport() {
		return export;
	}

	public void setLegendResolver(LegendResolver resolver) {
		legendResolver = resolver;
	}

	public static class Title {
		private boolean visible;
		private String text;

		public void setVisible(boolean visible) {
			this.visible = visible;
		}
	}

	public static class Aspect {
		private boolean view3D, orthogonal, smoothingMode;
		private int perspective, orthoAngle, rotation, chart3DPercent, elevation;

		public void setView3D(boolean view3D) {
			this.view3D = view3D;
		}

		public void setPerspective(int perspective) {
			this.perspective = perspective;
		}

		public void setOrthogonal(boolean orthogonal) {
			this.orthogonal = orthogonal;
		}

		public void setOrthoAngle(int orthoAngle) {
			this.orthoAngle = orthoAngle;
		}

		public void setRotation(int rotation) {
			this.rotation = rotation;
		}

		public void setChart3DPercent(int chart3DPercent) {
			this.chart3DPercent = chart3DPercent;
		}

		public void setElevation(int elevation) {
			this.elevation = elevation;
		}

		public void setSmoothingMode(boolean smoothingMode) {
			this.smoothingMode = smoothingMode;
		}
	}

	public static class Axes {
		private boolean visible;

		public void setVisible(boolean visible) {
			this.visible = visible;
		}
	}

	public static class Export {
		private final ImageExport image = new ImageExport();

		public ImageExport getImage() {
			return image;
		}
	}
}
