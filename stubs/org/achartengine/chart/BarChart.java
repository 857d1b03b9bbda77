// Replacement of achartengine's bar chart: draws each series' bars in its colour, scaled to the
// renderer's range, with axes, grid, X text labels, chart title, Y title and the values if asked.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Map;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

/**
 * Draws a reduced chart itself, with no legend and no numeric axis labels, only the renderer's X
 * text labels; the bars of all series at one x share one slot, side by side.
 */
public class BarChart {

	public enum Type {
		/**
		 * Achartengine also has a STACKED type; here only DEFAULT exists, and draw never reads
		 * type.
		 */
		DEFAULT
	}

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Type type;

	public BarChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, Type type) {
		this.dataset = dataset;
		this.renderer = renderer;
		this.type = type;
	}

	public XYMultipleSeriesDataset getDataset() {
		return dataset;
	}

	public XYMultipleSeriesRenderer getRenderer() {
		return renderer;
	}

	public void draw(Canvas canvas, int width, int height) {
		XYMultipleSeriesRenderer r = renderer;
		int[] m = r.getMargins();
		float left = m[1], top = m[0], right = width - m[3], bottom = height - m[2];
		double[] range = r.getRange();
		float xScale = (float) ((right - left) / (range[1] - range[0]));
		float yScale = (float) ((bottom - top) / (range[3] - range[2]));
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawColor(r.getMarginsColor());
		if (r.isApplyBackgroundColor()) {
			paint.setColor(r.getBackgroundColor());
			canvas.drawRect(left, top, right, bottom, paint);
		}
		paint.setColor(r.getAxesColor());
		if (r.isShowGrid()) {
			for (Double label : r.getXTextLabels().keySet()) {
				float x = left + (float) (label - range[0]) * xScale;
				canvas.drawLine(x, top, x, bottom, paint);
			}
		}
		if (r.isShowAxes()) {
			canvas.drawLine(left, bottom, right, bottom, paint);
			canvas.drawLine(left, top, left, bottom, paint);
		}
		int count = dataset.getSeriesCount();
		// For example, 40 px per x unit and spacing 0.5 give a slot of about 26.7 px; with two
		// series each bar is 13.3 px wide, the first starting 13.3 px left of x.
		float slot = (float) (xScale / (1 + r.getBarSpacing()));
		for (int s = 0; s < count; s++) {
			XYSeries series = dataset.getSeriesAt(s);
			SimpleSeriesRenderer sr = r.getSeriesRendererAt(s);
			paint.setColor(sr.getColor());
			paint.setTextSize(sr.getChartValuesTextSize());
			paint.setTextAlign(sr.getChartValuesTextAlign());
			for (int i = 0; i < series.getItemCount(); i++) {
				float x0 = left + (float) (series.getX(i) - range[0]) * xScale - slot / 2 + slot * s / count;
				float y = bottom - (float) (series.getY(i) - range[2]) * yScale;
				canvas.drawRect(x0, Math.min(y, bottom), x0 + slot / count, bottom, paint);
				if (sr.isDisplayChartValues()) {
					double v = series.getY(i);
					canvas.drawText(v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v), x0 + slot / count / 2, y - 4, paint);
				}
			}
		}
		paint.setTextSize(r.getLabelsTextSize());
		paint.setColor(r.getXLabelsColor());
		paint.setTextAlign(r.getXLabelsAlign());
		for (Map.Entry<Double, String> label : r.getXTextLabels().entrySet()) {
			float x = left + (float) (label.getKey() - range[0]) * xScale;
			canvas.drawText(label.getValue(), x, bottom + r.getLabelsTextSize() + 4, paint);
		}
		paint.setColor(r.getLabelsColor());
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(r.getChartTitleTextSize());
		canvas.drawText(r.getChartTitle(), width / 2f, r.getChartTitleTextSize() + 4, paint);
		paint.setTextSize(r.getAxisTitleTextSize());
		canvas.save();
		canvas.rotate(-90, r.getAxisTitleTextSize(), (top + bottom) / 2);
		canvas.drawText(r.getYTitle(), r.getAxisTitleTextSize(), (top + bottom) / 2, paint);
		canvas.restore();
	}
}
