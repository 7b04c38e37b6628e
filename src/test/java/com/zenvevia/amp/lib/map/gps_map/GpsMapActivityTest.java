package com.zenvevia.amp.lib.map.gps_map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;
import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.gps_map.locations.LocationsOverlay;
import com.zenvevia.amp.lib.map.gps_map.parking.AdvancedParkingMapActivity;
import com.zenvevia.amp.lib.map.gps_map.ui.GPSMapView;
import com.zenvevia.amp.lib.web.PageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The legacy GPS map (Google Maps v1): the "GPS Map" that the image map opens, and the advanced
 * parking map item "Parking Map" (9000).
 */
@RunWith(RobolectricTestRunner.class)
public class GpsMapActivityTest {
	@Rule
	public AppProcess host = new AppProcess();
	private final MapScreens screens = new MapScreens(host);

	@Test
	public void theGpsMapOfAnImageMapShowsTheMapsLocationsBetweenItsCorners() {
		Activity map = openGpsMapOfImageMap();

		assertEquals(Arrays.asList("Lion Habitat", "Arctic Passage", "Red Panda Exhibit"), pins(map));
		GPSMapView view = mapView(map);
		assertEquals(new GeoPoint(39145250, -84507500), view.getMapCenter());
		// the whole box is in view, one zoom level more would cut it
		assertTrue(view.getLatitudeSpan() >= 4500 && view.getLongitudeSpan() >= 5000);
		assertTrue(view.getLatitudeSpan() < 9000 || view.getLongitudeSpan() < 10000);
	}

	@Test
	public void tappingAPinShowsItsNameWhichOpensTheLocationsPage() {
		Activity map = openGpsMapOfImageMap();
		tapPinAt(map, new GeoPoint(39145500, -84508600));

		Activity page = host.tap("Lion Habitat");
		assertTrue(page instanceof PageActivity);
		assertEquals(50, page.getIntent().getIntExtra("Id", 0));
	}

	@Test
	public void theAdvancedParkingMapShowsTheLotsWithinItsBounds() {
		Activity map = host.open(9000);

		assertTrue(map instanceof AdvancedParkingMapActivity);
		assertEquals(Arrays.asList("Vine Street Lot", "Dury Avenue Lot"), pins(map));
		assertEquals(new GeoPoint(39145500, -84507500), mapView(map).getMapCenter());
	}

	@Test
	public void aLotsPinShowsTheLotsStateWhichOpensItsPageWithIt() {
		Activity map = host.open(9000);
		tapPinAt(map, new GeoPoint(39144200, -84511400));

		Activity page = host.tap("Vine Street Lot\n72% Full");
		assertEquals(9001, page.getIntent().getIntExtra("Id", 0));
		assertEquals("72", page.getIntent().getStringExtra("parkingPercentFull"));

		// back on the map (a new pin layer), another lot's box replaces the first
		host.back();
		tapPinAt(map, new GeoPoint(39148300, -84507000));
		assertTrue(host.getVisibleTexts().contains("Dury Avenue Lot\nClosed"));
		assertFalse(host.getVisibleTexts().contains("Vine Street Lot\n72% Full"));
	}

	/** The GPS map that the image map's "GPS Map" option opens, with what it hands on. */
	private Activity openGpsMapOfImageMap() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GPSMapActivity.class);
		intent.putExtra("Id", 8000);
		intent.putExtra("minLat", 39.1430);
		intent.putExtra("minLon", -84.5100);
		intent.putExtra("maxLat", 39.1475);
		intent.putExtra("maxLon", -84.5050);
		intent.putExtra("Name", "");
		return screens.open(intent);
	}

	/** Taps the map just above the point, on the pin there. */
	private Activity tapPinAt(Activity map, GeoPoint point) {
		Point at = mapView(map).getProjection().toPixels(point, null);
		AppProcess.tapAt(mapView(map), at.x, at.y - 5);
		return host.follow();
	}

	private static GPSMapView mapView(Activity map) {
		return (GPSMapView) ((android.view.ViewGroup) map.findViewById(R.id.map_container)).getChildAt(0);
	}

	/** The pins of the (first) locations overlay of the map. */
	private static List<String> pins(Activity map) {
		List<String> names = new ArrayList<String>();
		for (Overlay overlay : mapView(map).getOverlays()) {
			if (overlay instanceof LocationsOverlay) {
				for (int i = 0; i < ((LocationsOverlay) overlay).size(); i++) {
					names.add(((LocationsOverlay) overlay).getItem(i).getName());
				}
				break;
			}
		}
		return names;
	}
}
