package com.zenvevia.amp.lib.tour;

import android.app.Activity;

import com.zenvevia.amp.launch.AppHost;
import com.zenvevia.amp.lib.NewProcess;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TourMenuTest {
	@Rule
	public NewProcess newProcess = new NewProcess();
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = new AppHost(RuntimeEnvironment.getApplication());
		host.startDataService();
		host.launch();
		host.tap("Accept");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void theTourMenuOffersMyTourBeforeTheToursAndOpensEither() {
		Activity menu = ToursTestSupport.open(host, 3000);

		assertTrue(menu instanceof TourMenuActivity);
		assertEquals(Arrays.asList("My Tour", "Zoo Tour", "Safari Trail", "Build My Tour", "Attractions", "Tours"), host.getVisibleTexts());

		Activity tour = host.tap("Safari Trail");
		assertTrue(tour instanceof SocialTourIntroActivity);
		assertEquals(3001, tour.getIntent().getIntExtra("Id", 0));

		ToursTestSupport.open(host, 3000);
		Activity myTour = host.tap("My Tour");
		assertTrue(myTour instanceof CustomTourActivity);
		assertEquals(Arrays.asList("Map", "Start Tour", "Edit Tour", "Add Sites", "My Tour"), host.getVisibleTexts());
	}
}
