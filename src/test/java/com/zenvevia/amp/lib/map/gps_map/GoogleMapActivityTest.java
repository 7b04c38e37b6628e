/*
 * Robolectric tests for the Google Maps v2 screens, driven through the AppProcess rule and the
 * MapScreens helper that wraps the same host. A map is opened either by item id with host.open, or
 * by an intent through screens.open. host.follow() runs pending work and returns the activity on
 * top. Pins are read as the titles of visible markers, in the order they were added, and the
 * camera is read from screens.map(). Each test starts from a fresh process, so no test depends on
 * another's state.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.actionbarsherlock.widget.SearchView;

import com.google.android.gms.maps.model.LatLng;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.ff.FriendFinderManager;
import com.zenvevia.amp.lib.locations.LocationsActivity;
import com.zenvevia.amp.lib.map.HorizontalListView;
import com.zenvevia.amp.lib.web.PageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import roboguice.RoboGuice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The Google map (v2) screen of the map items "GPS Map" (8000) and "Animal Finder" (8040).
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleMapActivityTest {
	/**
	 * Position of the Lion Habitat pin. The tests tap here and expect the camera to centre on it.
	 */
	private static final LatLng LION_HABITAT = new LatLng(39.1455, -84.5086);

	/**
	 * Java runs field initializers in textual order, so host is set before screens below is built
	 * from it. Keep this field first.
	 */
	@Rule
	public AppProcess host = new AppProcess();
	/**
	 * Shares the rule's host, so its lookups always see the activity currently on top.
	 */
	private final MapScreens screens = new MapScreens(host);

	@Test
	public void theMapShowsItsLocationsAndAPinsInfoWindowOpensTheLocation() throws Exception {
		// Item 8000 is the GPS map.
		Activity map = host.open(8000);
		assertTrue(map instanceof GoogleMapActivity);
		// Hidden markers are skipped by pinTitles, so this list holds only what the user sees.
		assertEquals(Arrays.asList("Lion Habitat", "Arctic Passage", "Red Panda Exhibit"), screens.pinTitles());
		// The tolerance absorbs float rounding of the zoom level.
		assertEquals(16f, screens.map().getCameraPosition().zoom, 0.01);

		// Taps the pin, then 12 dp above it, where its info window is drawn. Returns whatever is
		// on top afterwards.
		Activity page = screens.tapPinAndInfoWindow(LION_HABITAT);

		assertTrue(page instanceof PageActivity);
		// The opened page receives the location's name under "Name".
		assertEquals("Lion Habitat", page.getIntent().getStringExtra("Name"));
	}

	@Test
	public void aLocationShownOnTheMapIsCentredAndItsInfoWindowOpens() throws Exception {
		// what the page of a location gives the map
		Intent intent = Factory.getNavigationManager().getIntentForItem(RuntimeEnvironment.getApplication(), 8000);
		// These extras ask the map to centre on one location and open its window.
		intent.putExtra("LandmarkId", 50);
		intent.putExtra("LandmarkName", "Lion Habitat");
		screens.open(intent);
		// screens.open already followed once. This second follow runs the centring and window work
		// the map queues after opening.
		host.follow();

		// A tolerance of 1e-5 degrees is about a metre.
		assertEquals(LION_HABITAT.latitude, screens.map().getCameraPosition().target.latitude, 1e-5);
		assertEquals(LION_HABITAT.longitude, screens.map().getCameraPosition().target.longitude, 1e-5);
		// Only the requested location's window is open, not the other pins' windows.
		assertEquals(Arrays.asList("Lion Habitat"), screens.infoWindowTitles());
	}

	@Test
	public void followedFriendsAreShownOnTheMapButTheirInfoWindowOpensNothing() throws Exception {
		// Grandma Rose shares her position under 4821
		assertTrue(RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(FriendFinderManager.class).followFriend(4821));
		Activity map = host.open(8000);
		// the friends are fetched on a timer, every 8 seconds
		for (int i = 0; i < 8 && !screens.pinTitles().contains("Grandma Rose"); i++) {
			host.follow();
		}
		assertTrue(screens.pinTitles().contains("Grandma Rose"));

		// A friend's info window opens no page: the same map stays on top.
		assertSame(map, screens.tapPinAndInfoWindow(new LatLng(39.1451, -84.5087)));
		assertEquals(Arrays.asList("Grandma Rose"), screens.infoWindowTitles());
	}

	@Test
	public void theUserMarksTheSpotOfTheCarAndDeletesItAgain() throws Exception {
		// The device position must be set before opening, because the mark button stores the
		// current fix.
		host.locateAt(39.1442, -84.5114);
		Activity map = host.open(8000);

		map.findViewById(R.id.mark_my_spot_button).performClick();
		assertTrue(screens.pinTitles().contains("My Car"));
		SharedPreferences spot = map.getSharedPreferences("MapSettings", 0);
		// The spot is stored in microdegrees: 39.1442 × 1e6 = 39144200. A delta of 1 allows
		// rounding.
		assertEquals(39144200, spot.getInt("ParkingLatitude1e6", 0), 1);
		assertEquals(-84511400, spot.getInt("ParkingLongitude1e6", 0), 1);

		// With a spot already stored, the button offers to delete it. follow shows that choice
		// before the tap.
		map.findViewById(R.id.mark_my_spot_button).performClick();
		host.follow();
		host.tap("Delete My Car");
		assertFalse(screens.pinTitles().contains("My Car"));
		// The default of -1 tells a stored 0 apart from a missing key, which shows that deletion
		// writes 0.
		assertEquals(0, spot.getInt("ParkingLatitude1e6", -1));
	}

	@Test
	public void theSliderShowsThePinsOfTheCategoriesTappedOnAndOff() throws Exception {
		// Item 8040 starts with no category selected, so no pin is shown yet.
		host.open(8040);
		HorizontalListView slider = (HorizontalListView) host.getActivity().findViewById(R.id.listview);
		assertEquals(3, slider.getChildCount());
		assertEquals(Arrays.asList(), screens.pinTitles());

		// Cells toggle their category: the first and third turn on Lion Habitat and Red Panda
		// Exhibit.
		slider.getChildAt(0).findViewById(R.id.image).performClick();
		slider.getChildAt(2).findViewById(R.id.image).performClick();
		assertEquals(Arrays.asList("Lion Habitat", "Red Panda Exhibit"), screens.pinTitles());

		// A second tap on the first cell turns its pins off again.
		slider.getChildAt(0).findViewById(R.id.image).performClick();
		assertEquals(Arrays.asList("Red Panda Exhibit"), screens.pinTitles());
	}

	@Test
	public void nearMeShowsTheLocationsWithinTheRadiusOfTheUser() throws Exception {
		// 950 m west of the lions, more than 1000 m from the other two
		host.locateAt(39.1455, -84.5196);
		// Item 8030 is the near-me map. Only locations within its radius of the fix get pins.
		host.open(8030);

		assertEquals(Arrays.asList("Lion Habitat"), screens.pinTitles());
	}

	@Test
	public void searchingTheMapListsTheMatchingLocationsOfThisMap() {
		host.open(8000);
		// The search button expands a SearchView, which is found by type in the window's views.
		host.getActivity().findViewById(R.id.search).performClick();
		SearchView search = AppProcess.find(host.getActivity().getWindow().getDecorView(), SearchView.class);
		// Passing true submits the query, which starts the results screen returned by follow.
		search.setQuery("Lion", true);
		Activity results = host.follow();

		assertTrue(results instanceof LocationsActivity);
		assertEquals("Lion", results.getIntent().getStringExtra("query"));
		// The map's own id travels as mapId, so the results stay within this map.
		assertEquals(8000, results.getIntent().getIntExtra("mapId", 0));
	}

	@Test
	public void theGpsButtonMapShowsTheGpsMapCentredOnTheLocationOfTheScreen() throws Exception {
		// the African Lion page is at the Lion Habitat, whose settings give the centre
		screens.open(Factory.getNavigationManager().getIntentForGpsMapButton(RuntimeEnvironment.getApplication(), 21));

		assertEquals(Arrays.asList("Lion Habitat", "Arctic Passage", "Red Panda Exhibit"), screens.pinTitles());
		LatLng center = screens.map().getCameraPosition().target;
		// A tolerance of 1e-6 holds the centre to the settings' exact values.
		assertEquals(39.1452, center.latitude, 1e-6);
		assertEquals(-84.5075, center.longitude, 1e-6);
	}

	@Test
	public void aMapWithoutBoundsWaitsForTheFirstFixAndCentresOnIt() {
		// the GPS button of a screen without a location
		screens.open(Factory.getNavigationManager().getIntentForGpsMapButton(RuntimeEnvironment.getApplication(), 10));
		// Without bounds or a fix, the camera stays at its default latitude of 0.
		assertEquals(0, screens.map().getCameraPosition().target.latitude, 1e-5);

		host.locateAt(39.1440, -84.5090);
		// follow delivers the new fix, and the map centres on it.
		host.follow();

		LatLng center = screens.map().getCameraPosition().target;
		assertEquals(39.1440, center.latitude, 1e-6);
		assertEquals(-84.5090, center.longitude, 1e-6);
		// Centring on the fix leaves no dialog open.
		assertNull(host.getDialog());
	}
}
