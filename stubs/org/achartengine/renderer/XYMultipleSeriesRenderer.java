// Replacement of achartengine's chart renderer: the series renderers and the look of one XY chart.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Stores the chart's look for the BarChart here; many setters only record a value that nothing
 * reads, so label counts, legend size, zoom, pan and click have no effect in this stub, unlike
 * achartengine.
 */
public class XYMultipleSeriesRenderer {

	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	private final TreeMap<Double, String> xTextLabels = new TreeMap<Double, String>();
	/** xMin, xMax, yMin, yMax */
	private final double[] range = new double[4];
	/** top, left, bottom, right */
	private int[] margins = { 20, 30, 10, 20 };
	private String chartTitle = "", yTitle = "";
	private int xLabels = 5, yLabels = 5;
	private int axesColor = Color.LTGRAY, labelsColor = Color.LTGRAY, xLabelsColor = Color.LTGRAY;
	private int yLabelsColor = Color.LTGRAY, marginsColor, backgroundColor = Color.BLACK;
	private boolean showGrid, showAxes = true, applyBackgroundColor, inScroll, clickEnabled;
	private boolean panXEnabled = true, panYEnabled = true, zoomEnabled = true;
	private double barSpacing;
	private float legendTextSize = 10, axisTitleTextSize = 10, chartTitleTextSize = 15, labelsTextSize = 10;
	private Paint.Align xLabelsAlign = Paint.Align.CENTER, yLabelsAlign = Paint.Align.CENTER;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) { renderers.add(renderer); }
	public int getSeriesRendererCount() { return renderers.size(); }
	public SimpleSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }

	public void addXTextLabel(double x, String text) { xTextLabels.put(x, text); }
	public TreeMap<Double, String> getXTextLabels() { return xTextLabels; }
	public void setXAxisMin(double min) { range[0] = min; }
	public void setXAxisMax(double max) { range[1] = max; }
	public void setRange(double[] r) { System.arraycopy(r, 0, range, 0, 4); }
	public double[] getRange() { return range; }
	public void setMargins(int[] m) { margins = m; }
	public int[] getMargins() { return margins; }
	public void setChartTitle(String title) { chartTitle = title; }
	public String getChartTitle() { return chartTitle; }
	public void setYTitle(String title) { yTitle = title; }
	public String getYTitle() { return yTitle; }

	public void setXLabels(int count) { xLabels = count; }
	public void setYLabels(int count) { yLabels = count; }
	public void setXLabelsAlign(Paint.Align align) { xLabelsAlign = align; }
	public Paint.Align getXLabelsAlign() { return xLabelsAlign; }
	public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }
	public void setAxesColor(int color) { axesColor = color; }
	public int getAxesColor() { return axesColor; }
	public void setLabelsColor(int color) { labelsColor = color; }
	public int getLabelsColor() { return labelsColor; }
	public void setXLabelsColor(int color) { xLabelsColor = color; }
	public int getXLabelsColor() { return xLabelsColor; }
	/**
	 * The scale argument is ignored and a single Y label colour is kept, where achartengine keeps
	 * one per scale.
	 */
	public void setYLabelsColor(int scale, int color) { yLabelsColor = color; }
	public void setMarginsColor(int color) { marginsColor = color; }
	public int getMarginsColor() { return marginsColor; }
	public void setBackgroundColor(int color) { backgroundColor = color; }
	public int getBackgroundColor() { return backgroundColor; }
	public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }
	public boolean isApplyBackgroundColor() { return applyBackgroundColor; }
	public void setShowGrid(boolean show) { showGrid = show; }
	public boolean isShowGrid() { return showGrid; }
	public void setShowAxes(boolean show) { showAxes = show; }
	public boolean isShowAxes() { return showAxes; }
	public void setBarSpacing(double spacing) { barSpacing = spacing; }
	public double getBarSpacing() { return barSpacing; }
	public void setAxisTitleTextSize(float size) { axisTitleTextSize = size; }
	public float getAxisTitleTextSize() { return axisTitleTextSize; }
	public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }
	public float getChartTitleTextSize() { return chartTitleTextSize; }
	public void setLabelsTextSize(float size) { labelsTextSize = size; }
	public float getLabelsTextSize() { return labelsTextSize; }
	public void setLegendTextSize(float size) { legendTextSize = size; }

	public void setInScroll(boolean scroll) { inScroll = scroll; }
	public void setClickEnabled(boolean enabled) { clickEnabled = enabled; }
	public void setZoomEnabled(boolean enabled) { zoomEnabled = enabled; }
	public void setPanEnabled(boolean enabled) { setPanEnabled(enabled, enabled); }
	public void setPanEnabled(boolean x, boolean y) { panXEnabled = x; panYEnabled = y; }
}
