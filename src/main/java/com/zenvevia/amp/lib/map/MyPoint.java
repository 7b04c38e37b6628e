package com.zenvevia.amp.lib.map;

import android.util.Log;

/**
 * A point or vector in two dimensions: bitmap pixels, canvas pixels, or a latitude (x) and
 * longitude (y) pair.
 */
public class MyPoint {
	private static final String TAG = "MyPoint";

	public double x;
	public double y;

	public MyPoint() {
	}

	public MyPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * A new point, this minus p: (5,5) minus (1,2) gives (4,3).
	 */
	public MyPoint minus(MyPoint p) {
		return new MyPoint(x - p.x, y - p.y);
	}

	/**
	 * A new point with both coordinates divided by d: (4,3) divided by 2 gives (2,1.5).
	 */
	public MyPoint dividedBy(double d) {
		return new MyPoint(x / d, y / d);
	}

	/**
	 * Logs the point after the given text.
	 */
	public void println(String text) {
		Log.d(TAG, text + x + "," + y);
	}
}
