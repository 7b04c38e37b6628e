package com.zenvevia.amp.lib.locations;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.launch.AppHost;
import com.zenvevia.amp.lib.NewProcess;
import com.zenvevia.amp.lib.map.AmpMapActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The place lists of the Zoo Map (item 42: Bird House, Gorilla World, Reptile House): Near Me and
 * search from the map, and the Nearest Exhibits finder (7040, its mapid is 42).
 */
@RunWith(RobolectricTestRunner.class)
public class LocationsTest {
	@Rule
	public NewProcess newProcess = new NewProcess();
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost(RuntimeEnvironment.getApplication());
		host.startDataService();
		host.launch();
		host.tap("Accept");
		host.tap("Visit");
		// as the device draws the tab before the user taps in it
		View root = host.getActivity().getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void nearMeOnTheMapListsItsPlacesNearestFirst() {
		AmpMapActivity map = (AmpMapActivity) host.tap("Zoo Map");
		fix(39.1430, -84.5062);
		shadowOf(map).clickMenuItem(2);
		Activity list = host.follow();

		assertTrue(list instanceof LocationsActivity);
		assertEquals(Arrays.asList("Gorilla World", "0.04 mi", "Reptile House", "0.19 mi", "Bird House", "0.22 mi"), rows(list));
	}

	@Test
	public void searchOfTheMapListsThePlacesWhoseNameMatches() {
		AmpMapActivity map = (AmpMapActivity) host.tap("Zoo Map");
		assertTrue(map.onSearchRequested());

		// what the system search delivers for the query typed on the map
		Bundle appData = new Bundle();
		appData.putBoolean("nearMe", false);
		appData.putInt("mapId", 42);
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(map, LocationsActivity.class)
				.putExtra(SearchManager.QUERY, "house").putExtra(SearchManager.APP_DATA, appData);
		Activity list = Robolectric.buildActivity(LocationsActivity.class, search).setup().get();

		assertEquals(Arrays.asList("Bird House", "Reptile House"), rows(list));
	}

	@Test
	public void nearestExhibitsWaitsForMyPositionThenListsNearestFirst() {
		host.tap("Park Maps");
		Activity list = host.tap("Nearest Exhibits");
		assertTrue(list instanceof NearestLocationActivity);
		assertEquals(Arrays.asList("Bird House", "Gorilla World", "Reptile House"), rows(list));

		fix(39.1460, -84.5070);
		assertEquals(Arrays.asList("Reptile House", "0.03 mi", "Bird House", "0.21 mi", "Gorilla World", "0.25 mi"), rows(list));
	}

	private void fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		host.follow();
	}

	/** The texts of the list rows: the name, then the distance when one is shown. */
	private static List<String> rows(Activity activity) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			for (int id : new int[] { android.R.id.text1, android.R.id.text2 }) {
				TextView text = (TextView) list.getChildAt(i).findViewById(id);
				if (text.getVisibility() == View.VISIBLE) {
					texts.add(text.getText().toString());
				}
			}
		}
		return texts;
	}
}
