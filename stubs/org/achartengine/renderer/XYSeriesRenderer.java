// Replacement of achartengine's XY series renderer: a series renderer with a point style.
package org.achartengine.renderer;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer extends SimpleSeriesRenderer {

	private PointStyle pointStyle = PointStyle.SQUARE;

	public void setPointStyle(PointStyle style) { pointStyle = style; }
	public PointStyle getPointStyle() { return pointStyle; }
}
