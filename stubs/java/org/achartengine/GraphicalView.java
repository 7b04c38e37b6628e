/*
 * Stand-in for AChartEngine's chart view (org.achartengine.GraphicalView), which no registry serves: a plain line
 * chart. The renderer's axis range (or, where unset, the data's range) is scaled into the view; axes, grid, labels
 * and titles are drawn in the renderer's colours, each series as a line in its series renderer's colour.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class GraphicalView extends View {

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final float textSize;
	private final Paint axesPaint = new Paint();
	private final Paint labelsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
		textSize = 12 * context.getResources().getDisplayMetrics().density;
		labelsPaint.setTextSize(textSize);
	}

	/**
	 * Draws no legend and ignores touches, unlike AChartEngine, whose chart view can show a legend
	 * of the series titles and can pan and zoom when the renderer allows it.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float left = textSize * 4;
		float top = textSize * 3;
		float right = getWidth() - textSize;
		float bottom = getHeight() - textSize * 3;
		if (right <= left || bottom <= top) {
			return;
		}

		double[] range = getRange();
		double xMin = range[0], xMax = range[1], yMin = range[2], yMax = range[3];
		float xScale = (float) ((right - left) / (xMax - xMin));
		float yScale = (float) ((bottom - top) / (yMax - yMin));

		axesPaint.setColor(renderer.getAxesColor());
		labelsPaint.setColor(renderer.getLabelsColor());

		// Grid lines and labels
		int xLabels = renderer.getXLabels();
		labelsPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; xLabels > 0 && i <= xLabels; i++) {
			double value = xMin + i * (xMax - xMin) / xLabels;
			float x = left + (float) (value - xMin) * xScale;
			if (renderer.isShowGrid()) {
				canvas.drawLine(x, top, x, bottom, axesPaint);
			}
			canvas.drawText(format(value, (xMax - xMin) / xLabels), x, bottom + textSize * 1.2f, labelsPaint);
		}
		int yLabels = renderer.getYLabels();
		labelsPaint.setTextAlign(Paint.Align.RIGHT);
		for (int i = 0; yLabels > 0 && i <= yLabels; i++) {
			double value = yMin + i * (yMax - yMin) / yLabels;
			float y = bottom - (float) (value - yMin) * yScale;
			if (renderer.isShowGrid()) {
				canvas.drawLine(left, y, right, y, axesPaint);
			}
			canvas.drawText(format(value, (yMax - yMin) / yLabels), left - textSize / 3, y + textSize / 3, labelsPaint);
		}

		// Axes and titles
		canvas.drawLine(left, top, left, bottom, axesPaint);
		canvas.drawLine(left, bottom, right, bottom, axesPaint);
		labelsPaint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(renderer.getChartTitle(), (left + right) / 2, textSize * 1.2f, labelsPaint);
		canvas.drawText(renderer.getXTitle(), (left + right) / 2, bottom + textSize * 2.6f, labelsPaint);
		labelsPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(renderer.getYTitle(), textSize / 3, top - textSize, labelsPaint);

		// Series
		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		for (int s = 0; s < dataset.getSeriesCount() && s < renderer.getSeriesRendererCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			SimpleSeriesRenderer seriesRenderer = renderer.getSeriesRendererAt(s);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(seriesRenderer.getColor());
			paint.setStrokeWidth(textSize / 6);

			Path path = new Path();
			for (int i = 0; i < series.getItemCount(); i++) {
				float x = left + (float) (series.getX(i) - xMin) * xScale;
				float y = bottom - (float) (series.getY(i) - yMin) * yScale;
				if (i == 0) {
					path.moveTo(x, y);
				} else {
					path.lineTo(x, y);
				}
			}
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, paint);

			if (seriesRenderer instanceof XYSeriesRenderer
					&& ((XYSeriesRenderer) seriesRenderer).getPointStyle() == PointStyle.CIRCLE) {
				if (((XYSeriesRenderer) seriesRenderer).isFillPoints()) {
					paint.setStyle(Paint.Style.FILL);
				}
				for (int i = 0; i < series.getItemCount(); i++) {
					float x = left + (float) (series.getX(i) - xMin) * xScale;
					float y = bottom - (float) (series.getY(i) - yMin) * yScale;
					canvas.drawCircle(x, y, textSize / 4, paint);
				}
			}
		}
		canvas.restore();
	}

	/**
	 * xMin, xMax, yMin, yMax: the renderer's where set, otherwise the data's; an empty range is widened by 1.
	 */
	private double[] getRange() {
		double[] data = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				data[0] = Math.min(data[0], series.getX(i));
				data[1] = Math.max(data[1], series.getX(i));
				data[2] = Math.min(data[2], series.getY(i));
				data[3] = Math.max(data[3], series.getY(i));
			}
		}
		double[] range = { renderer.getXAxisMin(), renderer.getXAxisMax(), renderer.getYAxisMin(),
				renderer.getYAxisMax() };
		for (int i = 0; i < 4; i++) {
			if (Double.isNaN(range[i])) {
				range[i] = data[i] == Double.MAX_VALUE || data[i] == -Double.MAX_VALUE ? 0 : data[i];
			}
		}
		if (range[1] == range[0]) {
			range[1] = range[0] + 1;
		}
		if (range[3] == range[2]) {
			range[3] = range[2] + 1;
		}
		return range;
	}

	private static String format(double value, double step) {
		if (Math.abs(step) >= 1) {
			return String.valueOf(Math.round(value));
		}
		return String.format("%.2f", value);
	}
}
