/*
 * Drives the place lists of the map on the Visit tab: Near Me from the map's menu, a search intent
 * built as the system would deliver it, and the Nearest Exhibits screen before and after a
 * location fix. Each test reads the list back through rows, so a distance text that is hidden
 * simply drops out of the expected list.
 */
package com.zenvevia.amp.lib.locations;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.map.AmpMapActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
	public AppProcess host = new AppProcess();

	@Before
	public void setUp() {
		// Every test starts on the Visit tab, where the "Zoo Map" and "Park Maps" rows are tapped.
		host.openTab("Visit");
	}

	@Test
	public void nearMeOnTheMapListsItsPlacesNearestFirst() {
		AmpMapActivity map = (AmpMapActivity) host.tap("Zoo Map");
		host.locateAt(39.1430, -84.5062);
		// The fix is given before menu item 2 is clicked, and follow returns the activity that
		// click started.
		shadowOf(map).clickMenuItem(2);
		Activity list = host.follow();

		assertTrue(list instanceof LocationsActivity);
		// Rows alternate name and distance, and 0.04 < 0.19 < 0.22 mi puts the nearest first.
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
		// The list is built straight from the intent rather than through the search UI; setup
		// takes it through create, start and resume so its rows exist.
		Activity list = Robolectric.buildActivity(LocationsActivity.class, search).setup().get();

		// Only the two names containing "house", in either case, match, and with nearMe false no
		// distance shows.
		assertEquals(Arrays.asList("Bird House", "Reptile House"), rows(list));
	}

	@Test
	public void nearestExhibitsWaitsForMyPositionThenListsNearestFirst() {
		host.tap("Park Maps");
		Activity list = host.tap("Nearest Exhibits");
		assertTrue(list instanceof NearestLocationActivity);
		assertEquals(Arrays.asList("Bird House", "Gorilla World", "Reptile House"), rows(list));

		host.locateAt(39.1460, -84.5070);
		// The same screen re-sorts and gains distances once the fix arrives, without being
		// reopened.
		assertEquals(Arrays.asList("Reptile House", "0.03 mi", "Bird House", "0.21 mi", "Gorilla World", "0.25 mi"), rows(list));
	}

	/** The texts of the list rows: the name, then the distance when one is shown. */
	private static List<String> rows(Activity activity) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// Measuring and laying out at 480x800 makes the ListView create its row views; without
		// layout it has no children to read.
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
