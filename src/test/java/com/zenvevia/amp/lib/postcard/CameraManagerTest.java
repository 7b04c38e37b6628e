/*
 * Checks how the preview size is chosen from a camera's supported sizes. A size whose shape is
 * close to the target's wins, nearest in height; when no shape is close, the nearest height of all
 * wins, and a null list gives null.
 */
package com.zenvevia.amp.lib.postcard;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {
	@Test
	public void thePreviewTakesTheSizeOfTheScreensShapeNearestInHeightOrElseTheNearestInHeight() {
		// A camera instance is needed only because Camera.Size is an inner class constructed
		// through it.
		Camera camera = Camera.open();
		List<Camera.Size> sizes = Arrays.asList(camera.new Size(1280, 720), camera.new Size(720, 720),
				camera.new Size(800, 600), camera.new Size(640, 480), camera.new Size(320, 240));

		// the postcard's portrait target 822x640 is within 0.1 of 4:3
		assertEquals("800x600", text(CameraManager.getOptimalPreviewSize(sizes, 822, 640)));
		// 1920/1080 is about 1.78, and only 1280x720 has that shape, so no height comparison is
		// needed.
		assertEquals("1280x720", text(CameraManager.getOptimalPreviewSize(sizes, 1920, 1080)));
		// no size is 2:1: the nearest height of all
		assertEquals("640x480", text(CameraManager.getOptimalPreviewSize(sizes, 1000, 500)));
		// A null list of sizes gives null.
		assertNull(CameraManager.getOptimalPreviewSize(null, 822, 640));
	}

	private static String text(Camera.Size size) {
		return size.width + "x" + size.height;
	}
}
