/*
 * Exercises EventManager directly and through the schedule screens, with the default zone set to
 * Tokyo. East of Greenwich, a local midnight falls on the previous GMT date. The tests cover which
 * events fall on a day and which days have any, categories drawn from keywords, collapsed
 * recurring events, and search by text, keyword, date range and distance. The zone is set before
 * host.start, and the EventManager in setUp is built after it, so everything runs in that zone.
 */
package com.zenvevia.amp.lib.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the schedule screens rest on: day windows in the zoo's zone, days, categories, collapsing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class EventRulesTest {
	@Rule
	public AppProcess host = AppProcess.notStarted();
	private final Screens screens = new Screens(host);
	private EventService events;

	@Before
	public void setUp() throws Exception {
		// a zoo east of Greenwich: its midnight is the day before in GMT
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		host.start();
		// Built after the app starts, for the tests that query events without a screen.
		events = new EventManager(RuntimeEnvironment.getApplication());
	}

	/**
	 * Returns now shifted by whole days in the default zone. The time of day is kept, so only the
	 * date picks the day queried.
	 */
	private static Date day(int fromToday) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, fromToday);
		return day.getTime();
	}

	/**
	 * Keeps list order, so the assertions check order as well as membership.
	 */
	private static List<String> names(List<? extends Item> items) {
		List<String> names = new ArrayList<String>();
		for (Item item : items) {
			names.add(item.getName());
		}
		return names;
	}

	@Test
	public void aDayRunsFromTheZoosMidnightToMidnightAndEventsKeepTheirOwnClockTimes() {
		// Today has only the lion feeding; four days ahead has nothing.
		assertEquals(Arrays.asList("Lion Feeding"), names(events.getEvents(false, day(0), 1, 2002, false)));
		assertEquals(Arrays.asList(), names(events.getEvents(false, day(4), 1, 2002, false)));
		// the lantern walk starts at the zoo's midnight and lasts the whole day
		List<Event> lanterns = events.getEvents(false, day(5), 1, 2002, false);
		assertEquals(Arrays.asList("Lantern Walk"), names(lanterns));
		// The start date and the 12:00 AM start are read in the zoo's zone. The length is
		// 86,400,000 ms, one full day.
		assertEquals(Screens.day(5), lanterns.get(0).getStartDateString());
		assertEquals("12:00 AM", lanterns.get(0).getStartTimeString());
		assertEquals(24 * 60 * 60 * 1000L, lanterns.get(0).getEventLength());

		List<String> days = new ArrayList<String>();
		// Over ten days, only days that have events come back, in order, with day 4 skipped.
		for (Calendar day : events.getEventDays(day(0), 10, 2002, false, false)) {
			days.add(new SimpleDateFormat("MMMM d, yyyy").format(day.getTime()));
		}
		assertEquals(Arrays.asList(Screens.day(0), Screens.day(1), Screens.day(2), Screens.day(3), Screens.day(5)), days);
	}

	@Test
	public void categoriesAreTheEventsKeywordsWithoutTheirMarkAndCapitalized() {
		// The first category drops the keyword's mark. With 30 both categories appear; with 1 only
		// Animal Shows does.
		assertEquals(Arrays.asList("Family fun", "Animal Shows"), names(events.getCategoriesForEvents(day(0), false, 30, 2006)));
		assertEquals(Arrays.asList("Animal Shows"), names(events.getCategoriesForEvents(day(0), false, 1, 2006)));
		// Both elephant baths fall under category 2000.
		assertEquals(Arrays.asList("Elephant Bath", "Elephant Bath"), names(events.getEventsForCategory(day(0), false, 30, 2006, 2000)));
	}

	@Test
	public void collapsedRecurringEventsShowOnceAndOpenAllTheirTimes() {
		// The setting is put in before the schedule opens, so the list is built collapsed.
		LibraryApplication.getAppDomainSettings().put("collapseevents", "true");
		host.open(2002);
		host.tap("All Dates");
		// The two elephant baths share one row, and a Multiple Occurrences text appears.
		assertEquals(Arrays.asList("Lion Feeding", "Keeper Talk: Red Pandas", "Elephant Bath", "Lantern Walk"), screens.eventNames());
		assertTrue(host.getVisibleTexts().contains("Multiple Occurrences"));

		host.tap("Multiple Occurrences");
		assertEquals(Arrays.asList("Elephant Bath", "Elephant Bath"), screens.eventNames());
		// The second occurrence falls three days from today.
		assertEquals(Screens.day(3), ((TextView) AbstractScheduleFragment.getEventListView().getChildAt(1).findViewById(R.id.date)).getText().toString());
	}

	/** Nothing in the app hosts the search results yet; this is the host ScheduleActivity's two-argument onCreate allows. */
	public static class SearchResultsActivity extends ScheduleActivity {
		/**
		 * Calls the two-argument onCreate with a search results fragment instead of
		 * super.onCreate(Bundle).
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			onCreate(savedInstanceState, new ScheduleSearchResultsFragment());
		}
	}

	@Test
	public void searchResultsMatchTextKeywordsDatesAndDistanceFromTheFirstFix() {
		// Searching by text alone, only the red panda talk matches "panda".
		assertEquals(Arrays.asList("Keeper Talk: Red Pandas"), names(events.searchEvents("panda", null, null, false, null)));
		// A marked keyword between today and three days ahead finds both elephant baths.
		assertEquals(Arrays.asList("Elephant Bath", "Elephant Bath"), names(events.searchEvents(null, day(0), day(3), false, new String[] { "$Family Fun" })));

		// The end date goes in as separate fields, and ToMonth is Calendar's zero-based month.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class);
		intent.putExtra("Name", "Search");
		intent.putExtra("SearchQuery", "bath");
		Calendar to = Calendar.getInstance();
		to.add(Calendar.DAY_OF_YEAR, 2);
		intent.putExtra("ToYear", to.get(Calendar.YEAR));
		intent.putExtra("ToMonth", to.get(Calendar.MONTH));
		intent.putExtra("ToDay", to.get(Calendar.DAY_OF_MONTH));
		// setup runs create through resume, because nothing in the app starts this activity.
		Activity results = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
		host.follow();
		// The Name extra ends up as the screen's own title, not the Search that was put in.
		assertEquals("Schedule Search Results", results.getIntent().getStringExtra("Name"));
		// Only one elephant bath lies within two days.
		assertEquals(Arrays.asList("Elephant Bath"), screens.eventNames());

		// within a mile: nothing before the first fix, then the events near it
		intent.putExtra("DistanceFilter", 1);
		// The same intent is reused, so the query and end date still apply alongside the distance.
		Robolectric.buildActivity(SearchResultsActivity.class, intent).setup();
		host.follow();
		assertEquals(Arrays.asList("No Events."), screens.eventNames());
		// After a first location fix, the events near it appear.
		host.locateAt(39.1455, -84.5086);
		assertEquals(Arrays.asList("Elephant Bath"), screens.eventNames());
	}
}
