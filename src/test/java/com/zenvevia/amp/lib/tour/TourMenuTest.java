/*
 * Checks the tour menu, item 3000. My Tour is listed before the tours, a tour opens its intro
 * screen with its id, and My Tour opens the custom tour screen.
 */
package com.zenvevia.amp.lib.tour;

import android.app.Activity;

import com.zenvevia.amp.lib.AppProcess;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TourMenuTest {
	@Rule
	public AppProcess host = new AppProcess();

	@Test
	public void theTourMenuOffersMyTourBeforeTheToursAndOpensEither() {
		Activity menu = host.open(3000);

		assertTrue(menu instanceof TourMenuActivity);
		assertEquals(Arrays.asList("My Tour", "Zoo Tour", "Safari Trail", "Build My Tour", "Attractions", "Tours"), host.getVisibleTexts());

		Activity tour = host.tap("Safari Trail");
		assertTrue(tour instanceof SocialTourIntroActivity);
		assertEquals(3001, tour.getIntent().getIntExtra("Id", 0));

		// The menu is opened again because the tap made the tour the current screen.
		host.open(3000);
		Activity myTour = host.tap("My Tour");
		assertTrue(myTour instanceof CustomTourActivity);
		// Reached from the menu, the custom tour's title reads My Tour rather than Build My Tour.
		assertEquals(Arrays.asList("Map", "Start Tour", "Edit Tour", "Add Sites", "My Tour"), host.getVisibleTexts());
	}
}
