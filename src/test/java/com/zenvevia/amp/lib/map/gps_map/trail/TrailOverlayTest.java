/*
 * Draws a two-path Trail through TrailOverlay on a plain v1 MapView in a bare activity, then
 * renders the whole window to a bitmap. Pixels are read where geo points project to. The midpoint
 * of lions and pandas lies on the first path and must have the style colour. The midpoint of
 * pandas and arctic lies between the two paths and must have the colour drawn where no line runs,
 * which shows the paths are not joined. A touch just above the start marker must show the trail's
 * name.
 */
package com.zenvevia.amp.lib.map.gps_map.trail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.zenvevia.amp.lib.AppProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A trail drawn on the GPS map (v1) in its navigation style.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrailOverlayTest {

	@Test
	public void eachPathIsDrawnInTheStyleColourSeparatePathsAreNotJoinedAndATapOnTheMarkerNamesTheTrail() {
		// setup() takes the activity through resume, so its window can host the map.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		MapView map = new MapView(activity, "");
		activity.setContentView(map);
		// Idling the main looper completes layout, which the projection calls below need.
		shadowOf(Looper.getMainLooper()).idle();
		map.getController().setZoom(17);
		map.getController().setCenter(new GeoPoint(39145000, -84508000));
		GeoPoint gate = new GeoPoint(39143800, -84509500);
		GeoPoint lions = new GeoPoint(39145500, -84508600);
		GeoPoint pandas = new GeoPoint(39146100, -84507500);
		GeoPoint arctic = new GeoPoint(39144900, -84506700);
		List<List<GeoPoint>> paths = Arrays.asList(Arrays.asList(gate, lions, pandas), Arrays.asList(arctic, new GeoPoint(39143800, -84506000)));
		// The hex colour here is the one expected in pixels, as 0xFF2E7D32 (fully opaque).
		TrailOverlay trail = new TrailOverlay(activity, new NavigationStyle(new NavigationStyle.LineStyle("2E7D32", 8)),
				new Trail("Safari Walk", paths));
		map.getOverlays().add(trail);

		Bitmap screen = AppProcess.render(activity.getWindow().getDecorView());

		// Both sample points are projected after the map is positioned, so they hit the drawn
		// line.
		int[] at = onScreen(map, middle(lions, pandas));
		assertEquals(0xFF2E7D32, screen.getPixel(at[0], at[1]));
		at = onScreen(map, middle(pandas, arctic));
		assertEquals(0xFFEDE8DC, screen.getPixel(at[0], at[1]));

		// a tap on the marker at the trail's start names the trail
		Point start = map.getProjection().toPixels(gate, null);
		// The marker is drawn above its point, so the touch lands 5 px higher. The looper is then
		// idled so the name view can appear.
		trail.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, start.x, start.y - 5, 0), map);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(AppProcess.findText(map, "Safari Walk").isShown());
	}

	private static GeoPoint middle(GeoPoint a, GeoPoint b) {
		// Integer average of the microdegrees. Truncation is well below a pixel at zoom 17.
		return new GeoPoint((a.getLatitudeE6() + b.getLatitudeE6()) / 2, (a.getLongitudeE6() + b.getLongitudeE6()) / 2);
	}

	private static int[] onScreen(MapView map, GeoPoint point) {
		Point p = map.getProjection().toPixels(point, null);
		int[] origin = new int[2];
		// toPixels is relative to the map, while the rendered bitmap covers the whole window, so
		// the map's offset is added.
		map.getLocationInWindow(origin);
		return new int[] { origin[0] + p.x, origin[1] + p.y };
	}
}
