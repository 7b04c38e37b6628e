package com.zenvevia.amp.lib.postcard;

import android.hardware.Camera;
import android.util.Log;

import java.util.List;

/**
 * Camera helpers shared by the postcard and the AR camera views.
 */
public class CameraManager {
	private static final String TAG = "CameraManager";
	/**
	 * How far a size's width/height ratio may be from the target ratio and still count as the
	 * same shape.
	 */
	private static final double ASPECT_TOLERANCE = 0.1;

	/**
	 * Of the sizes with the aspect ratio w/h, the one whose height is closest to h; when no size
	 * has that ratio, the one of all sizes whose height is closest to h. Null when sizes is null.
	 */
	public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		if (sizes == null) {
			return null;
		}
		double targetRatio = (double) w / h;
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE && Math.abs(size.height - h) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - h);
			}
		}
		if (optimalSize == null) {
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - h) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - h);
				}
			}
		}
		Log.d(TAG, "optimal preview size for " + w + "x" + h + ": "
				+ (optimalSize == null ? "none" : optimalSize.width + "x" + optimalSize.height));
		return optimalSize;
	}
}
