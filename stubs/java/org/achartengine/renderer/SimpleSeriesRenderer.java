/*
 * Stand-in for AChartEngine's series renderer (org.achartengine.renderer.SimpleSeriesRenderer), which no registry
 * serves: how one series is drawn.
 */
package org.achartengine.renderer;

import android.graphics.Color;

public class SimpleSeriesRenderer {

	private int color = Color.BLUE;

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}
}
