/*
 * Parking-map tests, each starting from Visit > Park Maps and tapping one map. labels collects the
 * text layers of the ParkingMapView and sorts them, so drawing order doesn't matter. allLots is
 * keyed by lot id, and ParkingService decides whether a lot is disabled and what type it is. When
 * the data service is stopped first, the map falls back to a plain view with no lots.
 */
package com.zenvevia.amp.lib.map.parking;


import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingLot;
import com.zenvevia.amp.lib.map.gps_map.parking.ParkingService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The parking maps under Visit > Park Maps, with the lot states the data service stand-in reads
 * from data/imagemaps/parkinglots.json: 27311 45%, 27647 full, 27312 closed, 28123 an open/closed
 * lot, 27317 20%, 27316 65%, and the advanced parking map's 9001 72% and 9002 closed.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingMapTest {
	@Rule
	public AppProcess host = new AppProcess();

	@Before
	public void setUp() {
		// setUp leaves the Park Maps list on top, which the tap in each test needs.
		host.openTab("Visit");
		host.tap("Park Maps");
	}

	@Test
	public void onSiteParkingMapShowsHowFullEachOpenLotIs() {
		GpsParkingMapActivity map = (GpsParkingMapActivity) host.tap("Parking");

		// Only two labels are drawn, 45% and FULL. The closed lot and the open/closed lot get
		// none.
		assertEquals(Arrays.asList("45%", "FULL"), labels(map));
		ParkingLot closed = map.allLots.get(27312);
		assertTrue(ParkingService.isDisabled(closed));
		assertEquals(ParkingService.BOOL_TYPE, map.allLots.get(28123).getType());
		// Lots without a label are still held in allLots.
		assertEquals(8, map.allLots.size());
	}

	@Test
	public void expressParkingMapShowsTheExpressLots() {
		ExpressParkingMapActivity map = (ExpressParkingMapActivity) host.tap("Express Parking");

		assertEquals(Arrays.asList("20%", "65%", "FULL"), labels(map));
	}

	@Test
	public void withoutTheParkingServiceTheMapShowsWithoutLots() {
		// Stopped before the tap, so the map loads with no lot data at all.
		host.getDataService().stop();
		GpsParkingMapActivity map = (GpsParkingMapActivity) host.tap("Parking");

		assertFalse(map.mapView instanceof ParkingMapView);
		assertTrue(map.allLots.isEmpty());
	}

	/** The lot labels drawn on the map, sorted. */
	private static List<String> labels(AbstractParkingMapActivity map) {
		List<String> labels = new ArrayList<String>();
		// The cast works only for a ParkingMapView, so labels is used only by the tests that have
		// lot data.
		for (ParkingMapView.TextLayer text : ((ParkingMapView) map.mapView).texts) {
			labels.add(text.getText());
		}
		// Sorting makes the comparison independent of the order the texts were added.
		Collections.sort(labels);
		return labels;
	}
}
