/*
 * Checks SocialTourManager's queries over the test database. These cover which children of a
 * social tour count as stops and in what order, which media at a stop count as pictures, and which
 * events are still upcoming. The picture test changes one media item's type in the main database
 * and then sees it drop out of the pictures.
 */
package com.zenvevia.amp.lib.tour;

import android.content.ContentValues;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.poi.MediaItem;
import com.zenvevia.amp.lib.schedule.Event;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SocialTourManagerTest {
	@Rule
	public AppProcess host = new AppProcess();

	@Test
	public void theStopsOfASocialTourAreItsChildrenWithAStopDescriptionInRankOrder() {
		// Tour 3001 yields stops 50, 51 and 52, in rank order.
		List<Item> stops = SocialTourManager.getSocialTourLocations(RuntimeEnvironment.getApplication(), 3001);

		assertEquals(Arrays.asList(50, 51, 52), ids(stops));
		// Each stop is a SocialTourItem whose short description is its stop description and which
		// carries a location.
		SocialTourItem lions = (SocialTourItem) stops.get(0);
		assertEquals("Lion Habitat", lions.getName());
		assertEquals("Start here: the pride rests on the rocks in the morning sun.", lions.getShortDescription());
		// Coordinates are compared to within 0.0001 degrees.
		assertEquals(39.1455, lions.getLocation().getLatitude(), 0.0001);
		assertEquals(-84.5086, lions.getLocation().getLongitude(), 0.0001);
		// the stops of the zoo tour are pages without a stop description
		assertTrue(SocialTourManager.getSocialTourLocations(RuntimeEnvironment.getApplication(), 43).isEmpty());
	}

	@Test
	public void thePicturesOfAStopAreTheImageMediaAtItsLocation() {
		List<MediaItem> images = SocialTourManager.getImagesAtLocation(50);
		assertEquals(Arrays.asList(3020, 3021), ids(images));
		assertEquals(host.base + "media/lion_pride.jpg", images.get(0).getMediaUrl());
		// Stop 51 has no image media, which gives an empty list rather than null.
		assertTrue(SocialTourManager.getImagesAtLocation(51).isEmpty());

		ContentValues video = new ContentValues();
		video.put("Value", "Video");
		DatabaseService database = Factory.getMainDatabase();
		// The write is wrapped in lock and unlock, and the finally block releases the lock even if
		// update throws.
		try {
			database.lock();
			database.update("ItemExtraProperties", video, "ItemId=? AND PropertyName=?", "3021", "mediatype");
		} finally {
			database.unlock();
		}
		// Once 3021's mediatype is Video, only 3020 is left.
		assertEquals(Arrays.asList(3020), ids(SocialTourManager.getImagesAtLocation(50)));
	}

	@Test
	public void onlyEventsThatHaveNotStartedStayUpcoming() {
		// The two events start five minutes either side of now, so only one of them has not
		// started.
		Event started = event(LocalDateTime.now().minusMinutes(5));
		Event upcoming = event(LocalDateTime.now().plusMinutes(5));

		assertEquals(Arrays.asList(upcoming), SocialTourManager.eventsUpdated(new ArrayList<Event>(Arrays.asList(started, upcoming))));
	}

	/** An event starting at the wall-clock time, kept as the events' GMT dates are. */
	private static Event event(LocalDateTime start) {
		// Only the start date is set; every other field keeps Event's defaults.
		Event event = new Event();
		event.setStartDate(Date.from(start.toInstant(ZoneOffset.UTC)));
		return event;
	}

	/**
	 * Collects item ids in list order so they can be compared with an expected list.
	 */
	private static List<Integer> ids(List<? extends Item> items) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Item item : items) {
			ids.add(item.getId());
		}
		return ids;
	}
}
