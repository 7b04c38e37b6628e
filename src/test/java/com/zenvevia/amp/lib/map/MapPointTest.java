/*
 * Checks how AmpMapView maps a GPS position to a picture pixel when corner 1 is pinned at (0,0)
 * and corner 2 at (W,H): a north-up map, a map turned by 90 degrees through an overridden
 * ang_offset_deg string, and a map whose corners are both 0,0. The map helper builds each view
 * over a blank W x H bitmap, and assertPixel compares within half a pixel.
 */
package com.zenvevia.amp.lib.map;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Where the image map puts a GPS position on its picture: corner 1 at the picture's top left,
 * corner 2 at its bottom right, and positions in between placed linearly; the string ang_offset_deg
 * tells how far the picture is turned from north-up.
 */
@RunWith(RobolectricTestRunner.class)
public class MapPointTest {
	private static final int W = 1024, H = 768;

	@Test
	public void northUpPictureFollowsLongitudeAcrossAndLatitudeDown() {
		// corner 1 north-west, corner 2 south-east
		AmpMapView map = map(RuntimeEnvironment.getApplication(), new AmpLocation(39.1470, -84.5125), new AmpLocation(39.1410, -84.5040));

		assertPixel(0, 0, map.gpsToPxl(new AmpLocation(39.1470, -84.5125)));
		assertPixel(W, H, map.gpsToPxl(new AmpLocation(39.1410, -84.5040)));
		// Latitude 39.1440 is half way from 39.1470 to 39.1410, giving y = 768 / 2 = 384; a
		// quarter of the 0.0085 longitude span east gives x = 1024 / 4 = 256.
		assertPixel(W / 4, H / 2, map.gpsToPxl(new AmpLocation(39.1440, -84.5125 + 0.0085 / 4)));
		assertTrue(map.locationIsOnMap(new AmpLocation(39.1440, -84.5100)));
		// 39.1480 lies north of corner 1, and -84.5030 below lies east of corner 2, so both fall
		// outside.
		assertFalse(map.locationIsOnMap(new AmpLocation(39.1480, -84.5100)));
		assertFalse(map.locationIsOnMap(new AmpLocation(39.1440, -84.5030)));
	}

	@Test
	public void quarterTurnedPictureFollowsLatitudeAcrossAndLongitudeDown() {
		Context turned = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			private final Resources base = getBaseContext().getResources();
			private final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
				@Override
				public String getString(int id) {
					// Only ang_offset_deg is answered with "90"; every other string id goes to the
					// real resources.
					return id == base.getIdentifier("ang_offset_deg", "string", getPackageName()) ? "90" : super.getString(id);
				}
			};

			@Override
			public Resources getResources() {
				return resources;
			}
		};
		// north to the right: corner 1 south-west, corner 2 north-east
		AmpMapView map = map(turned, new AmpLocation(39.1410, -84.5125), new AmpLocation(39.1470, -84.5040));

		assertPixel(0, 0, map.gpsToPxl(new AmpLocation(39.1410, -84.5125)));
		// Turned, latitude runs across and longitude down: half the latitude span gives x = 512
		// and a quarter of the longitude span gives y = 192.
		assertPixel(W / 2, H / 4, map.gpsToPxl(new AmpLocation(39.1440, -84.5125 + 0.0085 / 4)));
		assertTrue(map.locationIsOnMap(new AmpLocation(39.1440, -84.5100)));
	}

	@Test
	public void mapWithoutCornersPlacesNoPosition() {
		AmpMapView map = map(RuntimeEnvironment.getApplication(), new AmpLocation(0, 0), new AmpLocation(0, 0));

		// With both corners equal, gpsToPxl answers null instead of a pixel.
		assertNull(map.gpsToPxl(new AmpLocation(39.1440, -84.5100)));
		assertFalse(map.locationIsOnMap(new AmpLocation(39.1440, -84.5100)));
	}

	private static AmpMapView map(Context context, AmpLocation corner1, AmpLocation corner2) {
		AmpMapView map = new AmpMapView(context, null, corner1, new MyPoint(0, 0), corner2, new MyPoint(W, H), true, false);
		map.setBitmap(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888), null, 0, true);
		return map;
	}

	private static void assertPixel(double x, double y, MyPoint pxl) {
		assertEquals(x, pxl.x, 0.5);
		assertEquals(y, pxl.y, 0.5);
	}
}
