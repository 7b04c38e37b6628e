/*
 * Checks GPSMapView's bounds box on a 320×400 view built at a given zoom. restrictToBounds takes
 * west and east longitudes, then north and south latitudes, in microdegrees. panToBounds moves the
 * centre back inside the box, or onto the box's centre when the box is smaller than the view.
 * checkAllBounds and checkBounds report whether the view or a point lies inside.
 */
package com.zenvevia.amp.lib.map.gps_map.ui;

import android.app.Activity;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The box that keeps the GPS map (v1) on the zoo.
 */
@RunWith(RobolectricTestRunner.class)
public class GPSMapViewTest {

	private static GPSMapView mapView(int zoom) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		GPSMapView view = new GPSMapView(activity, "");
		// Without a layout the view has no size, so its spans would be meaningless.
		view.layout(0, 0, 320, 400);
		view.getController().setZoom(zoom);
		return view;
	}

	@Test
	public void panningBackKeepsTheViewInsideTheBoxOrCentresASmallerBox() {
		GPSMapView view = mapView(17);
		// corners as the callers give them: north-west first
		view.restrictToBounds(-84510000, -84495000, 39150000, 39140000);
		view.getController().setCenter(new GeoPoint(39200000, -84400000));
		assertFalse(view.checkAllBounds());

		view.panToBounds();

		GeoPoint center = view.getMapCenter();
		// The view was north-east of the box, so the pan puts its top edge at 39150000 and its
		// right edge at -84495000. The centre is each edge minus half the span, within 100.
		assertEquals(39150000 - view.getLatitudeSpan() / 2, center.getLatitudeE6(), 100);
		assertEquals(-84495000 - view.getLongitudeSpan() / 2, center.getLongitudeE6(), 100);

		// zoomed out, the box is smaller than the view: the map centres on it
		view.getController().setZoom(12);
		view.panToBounds();
		// Centre of the box: (39150000 + 39140000) / 2 = 39145000 and (-84510000 + -84495000) / 2
		// = -84502500.
		assertEquals(new GeoPoint(39145000, -84502500), view.getMapCenter());
		// The west edge counts as inside. One microdegree further west is outside.
		assertTrue(view.checkBounds(new GeoPoint(39145000, -84510000)));
		assertFalse(view.checkBounds(new GeoPoint(39145000, -84510001)));
	}

	@Test
	public void aBoxWithoutAreaKeepsNothing() {
		GPSMapView view = mapView(15);
		// An all-zero box has no area, so panning leaves the centre where it was.
		view.restrictToBounds(0, 0, 0, 0);
		view.getController().setCenter(new GeoPoint(39145000, -84502500));

		view.panToBounds();

		assertEquals(new GeoPoint(39145000, -84502500), view.getMapCenter());
		assertTrue(view.checkAllBounds());
	}
}
