package com.zenvevia.amp.lib.image;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Measures the screen in pixels.
 */
public class ScreenInfo {

	private static int screenWidth;

	/**
	 * Measures the activity's display and keeps its width for getScreenWidth().
	 */
	public static int getScreenHeight(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		return metrics.heightPixels;
	}

	/**
	 * The width measured by the last getScreenHeight call, 0 before it.
	 */
	public static int getScreenWidth() {
		return screenWidth;
	}
}
