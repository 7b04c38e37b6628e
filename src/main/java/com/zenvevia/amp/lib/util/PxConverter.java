package com.zenvevia.amp.lib.util;

import com.zenvevia.amp.lib.LibraryApplication;

/**
 * Converts density-independent pixels to screen pixels.
 */
public class PxConverter {

	/**
	 * For example, 48 dp gives 96 px on a screen of density 2.
	 */
	public static float convertDpToPixel(float dp) {
		return dp * LibraryApplication.context.getResources().getDisplayMetrics().density;
	}
}
