package com.zenvevia.amp.lib.map.gps_map;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.locations.LocationInfoManager;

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
 * Directions from the directions service stand-in on the Google map: to the destination of the
 * map item "Directions to the Zoo" (8010), and the legs of the "Walking Tour" (8050).
 */
@RunWith(RobolectricTestRunner.class)
public class DirectionsTest {
	@Rule
	public AppProcess host = new AppProcess();
	private final MapScreens screens = new MapScreens(host);

	@Test
	public void theMapRoutesToItsDestinationByTheTravelModeChosen() {
		// on Vine Street, south of the zoo
		host.locateAt(39.1400, -84.5110);
		Activity map = host.open(8010);
		assertEquals("6 minute walk", text(map, R.id.walking_dir_text));
		// back to walking while the drive still loads: the walk stays shown
		AppProcess.findText(map.getWindow().getDecorView(), "Drive").performClick();
		AppProcess.findText(map.getWindow().getDecorView(), "Walk").performClick();
		host.follow();
		assertEquals("6 minute walk", text(map, R.id.walking_dir_text));

		host.tap("Bike");
		assertEquals("1 minute bike ride", text(map, R.id.walking_dir_text));
		host.tap("List");
		assertEquals(Arrays.asList("Biking directions from Current Location", "Head north on Vine St", "0.2 mi",
				"Turn right onto Entrance Drive", "430 ft", "Zoo Entrance"), rows(map));

		// cars stop at the street: the entrance drive is for walking and biking only
		host.tap("Drive");
		assertEquals(Arrays.asList("Driving directions from Current Location", "Head north on Vine St", "0.2 mi", "Zoo Entrance"),
				rows(map));
	}

	@Test
	public void aTourGoesFromStopToStopWithTheWalkingDirectionsOfEachLeg() {
		Intent intent = Factory.getNavigationManager().getIntentForItem(RuntimeEnvironment.getApplication(), LocationInfoManager.getTourMap(8050));
		intent.putExtra("TourId", 8050);
		intent.putExtra("StartTour", true);
		Activity map = screens.open(intent);
		assertEquals("Starting Point\n\nLion Habitat", text(map, R.id.tour_info_text));

		map.findViewById(R.id.next_tour_button).performClick();
		assertEquals("1 minute walk\nLion Habitat to Red Panda Exhibit", text(map, R.id.tour_info_text));
		host.tap("List");
		assertEquals(Arrays.asList("Walking directions from Lion Habitat", "Head northeast on Main Path", "380 ft",
				"Red Panda Exhibit"), rows(map));

		map.findViewById(R.id.next_tour_button).performClick();
		assertEquals("3 minute walk\nRed Panda Exhibit to Arctic Passage", text(map, R.id.tour_info_text));
		assertFalse(map.findViewById(R.id.next_tour_button).isEnabled());

		map.findViewById(R.id.prev_tour_button).performClick();
		assertTrue(text(map, R.id.tour_info_text).endsWith("Lion Habitat to Red Panda Exhibit"));

		// turned, the map keeps the tour at its leg
		map.recreate();
		host.follow();
		assertTrue(text(host.getActivity(), R.id.tour_info_text).endsWith("Lion Habitat to Red Panda Exhibit"));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString().replaceAll(" +", " ").trim();
	}

	/** The texts of the directions list, row by row. */
	private static List<String> rows(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.directions_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.addAll(AppProcess.texts(list.getChildAt(i)));
		}
		return rows;
	}
}
