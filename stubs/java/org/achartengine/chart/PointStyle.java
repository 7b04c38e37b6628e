/*
 * Stand-in for AChartEngine's point style (org.achartengine.chart.PointStyle), which no registry serves:
 * the mark drawn at each data point of a series.
 */
package org.achartengine.chart;

public enum PointStyle {
	CIRCLE
}
