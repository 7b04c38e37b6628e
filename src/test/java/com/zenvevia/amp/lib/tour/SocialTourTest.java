/*
 * Exercises the social-tour screens for tour 3001. The intro lists the stops and opens the map and
 * each stop. A stop shows its pictures, a map image and today's events that have not started, and
 * it has buttons for the map, a postcard, the check-in and each picture. The expected events are
 * built from the current time, since the test can run at any hour. Helpers read the event names
 * from the list and look for a scheduled event in the user database.
 */
package com.zenvevia.amp.lib.tour;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.media.ImageViewActivity;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.postcard.PostcardActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zenvevia.amp.lib.AppProcess.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialTourTest {
	private static final int SAFARI_TRAIL = 3001;

	@Rule
	public AppProcess host = new AppProcess();

	@Test
	public void aSocialTourListsItsStopsAndOpensTheMapAndEachStop() {
		Activity intro = host.open(SAFARI_TRAIL);

		assertTrue(intro instanceof SocialTourIntroActivity);
		// The texts come in screen order: the two buttons, the three stops, then the tour's title.
		assertEquals(Arrays.asList("Map", "Start Tour", "Lion Habitat", "Arctic Passage", "Red Panda Exhibit", "Safari Trail"), host.getVisibleTexts());
		intro.findViewById(R.id.map_button).performClick();
		Intent map = nextStarted(intro);
		// The map intent names map item 42 along with this tour and the social flag.
		assertEquals(42, map.getIntExtra("Id", 0));
		assertEquals(SAFARI_TRAIL, map.getIntExtra("TourId", 0));
		assertTrue(map.getBooleanExtra("SocialTour", false));

		Activity stop = host.tap("Arctic Passage");
		assertTrue(stop instanceof SocialTourStopActivity);
		assertEquals(51, stop.getIntent().getIntExtra("Id", 0));
		assertEquals(SAFARI_TRAIL, stop.getIntent().getIntExtra("TourId", 0));
		// The stop page shows its stop description.
		assertTrue(host.getVisibleTexts().contains("Watch the polar bears swim from the underwater window."));
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void aStopShowsItsPicturesMapAndTodaysEventsAndHandsTheCheckInToFacebook() throws Exception {
		host.open(SAFARI_TRAIL);
		Activity stop = host.tap("Lion Habitat");

		assertTrue(host.getVisibleTexts().contains("Start here: the pride rests on the rocks in the morning sun."));
		ViewPager pictures = (ViewPager) stop.findViewById(R.id.pager);
		assertEquals(View.VISIBLE, pictures.getVisibility());
		assertEquals(2, pictures.getAdapter().getCount());
		// The pager has two pages, and the first has its picture set as its background.
		assertNotNull(pictures.getChildAt(0).getBackground());
		ImageView mapImage = (ImageView) stop.findViewById(R.id.map_image);
		assertEquals(View.VISIBLE, mapImage.getVisibility());
		assertNotNull(mapImage.getDrawable());

		// today's events at the stop that have not started: Lion Feeding at 10:00, Night Roar at
		// 23:58 (and tomorrow, not shown)
		List<String> expected = new ArrayList<String>();
		// At 09:30 both events are expected, at 12:00 only Night Roar, and after 23:58 none, in
		// which case the tap below is skipped.
		if (LocalTime.now().isBefore(LocalTime.of(10, 0))) {
			expected.add("Lion Feeding");
		}
		if (LocalTime.now().isBefore(LocalTime.of(23, 58))) {
			expected.add("Night Roar");
		}
		ListView events = (ListView) stop.findViewById(android.R.id.list);
		assertEquals(expected, eventNames(events));
		if (!expected.isEmpty()) {
			// The first event row after the headers. Its arrow adds the event to the schedule,
			// which is found by the event's id in UserEvent: 1 for Lion Feeding, 3000 for Night
			// Roar.
			events.getChildAt(events.getHeaderViewsCount()).findViewById(R.id.nextarrow).performClick();
			assertTrue(isInMySchedule(expected.get(0).equals("Lion Feeding") ? 1 : 3000));
		}

		mapImage.performClick();
		Intent map = nextStarted(stop);
		assertEquals(SAFARI_TRAIL, map.getIntExtra("TourId", 0));
		assertTrue(map.getBooleanExtra("SocialTour", false));
		// The map intent also names the stop, 50.
		assertEquals(50, map.getIntExtra("SocialTourItemId", 0));

		stop.findViewById(R.id.take_pix_button).performClick();
		Intent postcard = nextStarted(stop);
		assertEquals(PostcardActivity.class.getName(), postcard.getComponent().getClassName());
		// The frame URL is resolved against the host's base.
		assertEquals(host.base + "media/safari_frame.png", postcard.getStringExtra("frameurl"));

		stop.findViewById(R.id.check_in_button).performClick();
		// Idling the main looper lets the check-in's queued work run before the started intent and
		// the dialog are read.
		shadowOf(Looper.getMainLooper()).idle();
		// The check-in first starts the SDK's login activity.
		assertEquals("com.facebook.LoginActivity", nextStarted(stop).getComponent().getClassName());
		Dialog checkIn = host.getDialog();
		// The dialog's text field comes filled with the check-in message for this stop and tour.
		assertEquals("I'm visiting the lions on the Safari Trail!", AppProcess.find(checkIn.getWindow().getDecorView(), EditText.class).getText().toString());
		host.tap("Cancel");

		pictures.getChildAt(0).performClick();
		Activity picture = host.follow();
		assertTrue(picture instanceof ImageViewActivity);
		// The test does not pin which picture the pager's first child holds, so either id passes.
		assertTrue(Arrays.asList(3020, 3021).contains(picture.getIntent().getIntExtra("Id", 0)));
	}

	/**
	 * Looks up UserEvent by _id. The cursor is closed before returning, and the finally block
	 * always unlocks.
	 */
	private static boolean isInMySchedule(int eventId) {
		DatabaseService database = Factory.getUserDatabase();
		try {
			database.lock();
			Cursor cursor = database.query("UserEvent", new String[] { "_id" }, "_id=?", Integer.toString(eventId));
			boolean found = cursor.getCount() > 0;
			cursor.close();
			return found;
		} finally {
			database.unlock();
		}
	}

	/**
	 * Skips the header views and keeps the text of each row that has a name view. Rows without one
	 * add nothing.
	 */
	private static List<String> eventNames(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
			View name = list.getChildAt(i).findViewById(R.id.name);
			if (name != null) {
				names.add(((TextView) name).getText().toString());
			}
		}
		return names;
	}
}
