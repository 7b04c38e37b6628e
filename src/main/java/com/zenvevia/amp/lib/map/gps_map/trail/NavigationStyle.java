package com.zenvevia.amp.lib.map.gps_map.trail;

/**
 * How a trail is drawn on the map.
 */
public class NavigationStyle {

	private LineStyle lineStyle;

	public NavigationStyle(LineStyle lineStyle) {
		this.lineStyle = lineStyle;
	}

	public LineStyle getLineStyle() {
		return lineStyle;
	}

	/**
	 * Line colour ("#RRGGBB", "RRGGBB" or "#AARRGGBB") and width in pixels.
	 */
	public static class LineStyle {
		private String color;
		private float width;

		public LineStyle(String color, float width) {
			this.color = color;
			this.width = width;
		}

		public String getColor() {
			return color;
		}

		public float getWidth() {
			return width;
		}
	}
}
