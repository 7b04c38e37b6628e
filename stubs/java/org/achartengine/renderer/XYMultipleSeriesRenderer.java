/*
 * Stand-in for AChartEngine's chart renderer (org.achartengine.renderer.XYMultipleSeriesRenderer), which no registry
 * serves: one renderer per series plus the chart's titles, axis ranges, colours, label counts and grid.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {

	private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
	private String chartTitle = "";
	private String xTitle = "";
	private String yTitle = "";
	// NaN: not set, the chart takes the range of its data.
	private double xMin = Double.NaN;
	private double xMax = Double.NaN;
	private double yMin = Double.NaN;
	private double yMax = Double.NaN;
	private int axesColor = Color.LTGRAY;
	private int labelsColor = Color.LTGRAY;
	private int xLabels = 5;
	private int yLabels = 5;
	private boolean showGrid;

	public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public SimpleSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public void setChartTitle(String chartTitle) {
		this.chartTitle = chartTitle;
	}

	public String getChartTitle() {
		return chartTitle;
	}

	public void setXTitle(String xTitle) {
		this.xTitle = xTitle;
	}

	public String getXTitle() {
		return xTitle;
	}

	public void setYTitle(String yTitle) {
		this.yTitle = yTitle;
	}

	public String getYTitle() {
		return yTitle;
	}

	public void setXAxisMin(double xMin) {
		this.xMin = xMin;
	}

	public double getXAxisMin() {
		return xMin;
	}

	public void setXAxisMax(double xMax) {
		this.xMax = xMax;
	}

	public double getXAxisMax() {
		return xMax;
	}

	public void setYAxisMin(double yMin) {
		this.yMin = yMin;
	}

	public double getYAxisMin() {
		return yMin;
	}

	public void setYAxisMax(double yMax) {
		this.yMax = yMax;
	}

	public double getYAxisMax() {
		return yMax;
	}

	public void setAxesColor(int axesColor) {
		this.axesColor = axesColor;
	}

	public int getAxesColor() {
		return axesColor;
	}

	public void setLabelsColor(int labelsColor) {
		this.labelsColor = labelsColor;
	}

	public int getLabelsColor() {
		return labelsColor;
	}

	/** Number of labelled divisions along the x axis. */
	public void setXLabels(int xLabels) {
		this.xLabels = xLabels;
	}

	public int getXLabels() {
		return xLabels;
	}

	/** Number of labelled divisions along the y axis. */
	public void setYLabels(int yLabels) {
		this.yLabels = yLabels;
	}

	public int getYLabels() {
		return yLabels;
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}

	public boolean isShowGrid() {
		return showGrid;
	}
}
