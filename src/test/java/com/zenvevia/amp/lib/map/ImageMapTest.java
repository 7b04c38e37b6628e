package com.zenvevia.amp.lib.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.ff.FriendFinderManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import roboguice.RoboGuice;

import static com.zenvevia.amp.lib.AppProcess.render;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The image maps of the seed: the Zoo Map (item 42, a location-aware picture whose north-west and
 * south-east corners are given by its nwlat/nwlon/selat/selon properties) and the Park Overview
 * static map. Places are checked by the colour the map draws at the pixel the corners give.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageMapTest {
	private static final double NW_LAT = 39.1470, NW_LON = -84.5125, SE_LAT = 39.1410, SE_LON = -84.5040;
	private static final int PICTURE_WIDTH = 1024, PICTURE_HEIGHT = 768;
	private static final int MY_POSITION = 0xFF1E64DC, LANDMARK_PIN = 0xFFD32F2F, CAR_SPOT = 0xFFFB8C00, INDOOR_PIN = 0xFF8E44AD, TOUR_STOP = 0xFFD86A00, FRIEND = 0xFF43A047;
	private static final double[] BIRD_HOUSE = { 39.1440, -84.5100 }, GORILLA_WORLD = { 39.1425, -84.5060 }, REPTILE_HOUSE = { 39.1458, -84.5065 };

	@Rule
	public AppProcess host = new AppProcess();

	@Before
	public void setUp() {
		host.openTab("Visit");
	}

	@Test
	public void zooMapShowsMyPositionFromTheGpsAndSaysWhenIAmOffTheMap() {
		AmpMapActivity map = (AmpMapActivity) host.tap("Zoo Map");

		fix(BIRD_HOUSE);
		assertEquals(MY_POSITION, colourAt(map, BIRD_HOUSE, 0));
		assertFalse(host.getVisibleTexts().contains(map.getString(R.string.location_off_map)));

		fix(new double[] { 39.1600, -84.5086 });
		assertTrue(host.describe(), host.getVisibleTexts().contains(map.getString(R.string.location_off_map)));
	}

	@Test
	public void sliderCategoryShowsItsPlacesWithItsPin() {
		AmpMapActivity map = (AmpMapActivity) host.tap("Zoo Map");
		assertTrue(colourAt(map, BIRD_HOUSE, 3) != INDOOR_PIN);

		// the first category of the strip: Indoor Exhibits, the bird and reptile houses
		ViewGroup strip = (ViewGroup) map.findViewById(R.id.listview);
		strip.getChildAt(0).findViewById(R.id.image).performClick();
		host.follow();

		assertEquals(INDOOR_PIN, colourAt(map, BIRD_HOUSE, 3));
		assertEquals(INDOOR_PIN, colourAt(map, REPTILE_HOUSE, 3));
		assertTrue(colourAt(map, GORILLA_WORLD, 3) != INDOOR_PIN);
	}

	@Test
	public void markedCarSpotIsShownAgainOnTheNextVisit() {
		AmpMapActivity map = (AmpMapActivity) host.tap("Zoo Map");
		fix(GORILLA_WORLD);
		map.findViewById(R.id.mark_my_spot_button).performClick();

		map.startActivity(Factory.getNavigationManager().getIntentForItem(map, 42));
		AmpMapActivity again = (AmpMapActivity) host.follow();
		assertTrue(again != map);
		assertEquals(CAR_SPOT, colourAt(again, GORILLA_WORLD, 3));
	}

	@Test
	public void followedFriendIsShownWhereTheyAre() {
		// Grandma Rose shares her position under PIN 4821 (accounts/friends.json)
		assertTrue(RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(FriendFinderManager.class).followFriend(4821));
		AmpMapActivity map = (AmpMapActivity) host.tap("Zoo Map");

		double[] grandma = { 39.1451, -84.5087 };
		for (int i = 0; i < 20 && colourAt(map, grandma, 0) != FRIEND; i++) {
			// the friends are fetched on the map's timer
			host.follow();
		}
		assertEquals(FRIEND, colourAt(map, grandma, 0));
		// leaving the map stops its timer
		map.startActivity(Factory.getNavigationManager().getIntentForItem(map, 7010));
		host.follow();
	}

	@Test
	public void leavingTheMapReturnsToTheMenu() {
		AmpMapActivity map = (AmpMapActivity) host.tap("Zoo Map");
		// back finishes the map; it is destroyed when the screen below comes up again
		map.finish();
		map.startActivity(Factory.getNavigationManager().getIntentForItem(map, 7010));
		host.follow();
		assertTrue(map.isDestroyed());
	}

	@Test
	public void placePageMapButtonShowsThePlaceAsALandmark() {
		// a place of the map, opened as a menu row opens it
		Activity page = host.open(7060);
		// its "Map" action
		shadowOf(page).clickMenuItem(2);
		AmpMapActivity map = (AmpMapActivity) host.follow();

		assertEquals("Zoo Map", map.getTitle().toString());
		assertEquals(LANDMARK_PIN, colourAt(map, BIRD_HOUSE, 3));
		assertTrue(colourAt(map, REPTILE_HOUSE, 3) != LANDMARK_PIN);
	}

	@Test
	public void tourMapShowsTheRouteAndEveryStopOfTheTour() {
		// the Safari Trail tour (3001, its map is 42, which shows its tours) opens its map as the
		// tour screen does
		Activity home = host.getActivity();
		Intent intent = Factory.getNavigationManager().getIntentForItem(home, LocationInfoManager.getTourMap(3001));
		intent.putExtra("TourId", 3001);
		home.startActivity(intent);
		AmpMapActivity map = (AmpMapActivity) host.follow();
		double[] lionHabitat = { 39.1455, -84.5086 };
		for (double[] stop : new double[][] { lionHabitat, { 39.1449, -84.5067 }, { 39.1461, -84.5075 } }) {
			assertEquals(LANDMARK_PIN, colourAt(map, stop, 3));
		}
		// the route's numbered stop circle shows below the first pin
		assertEquals(TOUR_STOP, colourAt(map, lionHabitat, -10));
	}

	@Test
	public void staticMapShowsItsPicture() {
		host.tap("Park Maps");
		Activity map = host.tap("Park Overview");

		assertTrue(map instanceof StaticMapActivity);
		View picture = ((ViewGroup) map.findViewById(R.id.map_frame)).getChildAt(0);
		assertEquals(0xFFCFE3B4, render(picture).getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
	}

	private void fix(double[] latLon) {
		host.locateAt(latLon[0], latLon[1]);
	}

	/**
	 * The colour the map draws at the place, up by some pixels (a pin stands on its place), with
	 * the whole picture fitted to the width of the view.
	 */
	private static int colourAt(AmpMapActivity map, double[] latLon, int up) {
		View view = map.mapView;
		Bitmap drawn = render(view);
		double zoom = (double) view.getWidth() / PICTURE_WIDTH;
		double x = (latLon[1] - NW_LON) / (SE_LON - NW_LON) * PICTURE_WIDTH;
		double y = (latLon[0] - NW_LAT) / (SE_LAT - NW_LAT) * PICTURE_HEIGHT;
		return drawn.getPixel((int) (view.getWidth() / 2 + (x - PICTURE_WIDTH / 2) * zoom),
				(int) (view.getHeight() / 2 + (y - PICTURE_HEIGHT / 2) * zoom) - up);
	}
}
