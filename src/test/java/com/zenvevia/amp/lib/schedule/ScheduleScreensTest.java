/*
 * Opens the other ways into a schedule and checks what each lists. A single day shows under its
 * full date, and the event days each open that day. Days lead to keyword categories and then their
 * events, and locations lead to their events. My Schedule is empty at first and then lists what
 * was added. The AppProcess rule starts the app, and Screens reads the names from the schedule
 * list.
 */
package com.zenvevia.amp.lib.schedule;

import android.app.Activity;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The other ways into a schedule: one day, the days, the categories, the locations, My Schedule. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ScheduleScreensTest {
	@Rule
	public AppProcess host = new AppProcess();
	private final Screens screens = new Screens(host);

	@Test
	public void aDailyScheduleShowsTodaysEventsUnderTodaysDate() {
		Activity day = host.open(2001);
		assertTrue(day instanceof DayEventActivity);
		// The title is today in full: weekday, month, day and year.
		assertEquals(new SimpleDateFormat("EEEE, MMMM d, yyyy").format(new Date()), ((TextView) day.findViewById(R.id.dayEventTitleTV)).getText().toString());
		assertEquals(Arrays.asList("Lion Feeding", "Penguin Parade"), screens.eventNames());
	}

	@Test
	public void theDaysWithEventsEachOpenThatDaysEvents() {
		assertTrue(host.open(2004) instanceof MultipleDaysActivity);
		String[] days = new String[6];
		for (int i = 0; i < days.length; i++) {
			Calendar day = Calendar.getInstance();
			day.add(Calendar.DAY_OF_YEAR, i);
			// These labels use a two-digit day (MMMM dd), unlike Screens.day.
			days[i] = new SimpleDateFormat("MMMM dd, yyyy").format(day.getTime());
		}
		// Day 4 has no events, so the fifth day follows day 3, and the Event Days heading comes
		// last.
		assertEquals(Arrays.asList(days[0], days[1], days[2], days[3], days[5], "Event Days"), host.getVisibleTexts().subList(0, 6));

		host.tap(days[2]);
		assertEquals(Arrays.asList("Elephant Bath"), screens.eventNames());
	}

	@Test
	public void aScheduleGroupedByKeywordsOffersADaysCategoriesAndThenTheirEvents() {
		host.open(2006);
		// Tapping today's row opens its categories.
		host.tap(new SimpleDateFormat("MMMM dd, yyyy").format(new Date()));
		assertTrue(host.getActivity() instanceof CategoriesActivity);
		assertEquals(Arrays.asList("Animal Shows"), host.getVisibleTexts().subList(0, 1));

		assertTrue(host.tap("Animal Shows") instanceof DayEventActivity);
		assertEquals(Arrays.asList("Lion Feeding", "Penguin Parade"), screens.eventNames());
	}

	@Test
	public void theLocationsWithEventsEachOpenTheirEvents() {
		assertTrue(host.open(2005) instanceof EventLocationActivity);
		// Locations appear in name order, with the screen heading after them.
		assertEquals(Arrays.asList("Arctic Passage", "Lion Habitat", "Red Panda Exhibit", "Events by Location"), host.getVisibleTexts());

		host.tap("Red Panda Exhibit");
		assertEquals(Arrays.asList("Keeper Talk: Red Pandas"), screens.eventNames());
	}

	@Test
	public void myScheduleExplainsItselfWhenEmptyAndListsWhatWasAdded() {
		host.open(2007);
		// With nothing added, a hint comes first and the list has only its No Events. row.
		assertTrue(host.getVisibleTexts().toString(), host.getVisibleTexts().get(0).startsWith("Your schedule is empty. Tap the"));
		assertEquals(Arrays.asList("No Events."), screens.eventNames());

		// Event 3 is added through EventManager, then the screen is reopened so it reloads.
		new EventManager(RuntimeEnvironment.getApplication()).updateMySchedule(3, true);
		host.open(2007);
		assertEquals(Arrays.asList("Keeper Talk: Red Pandas"), screens.eventNames());
		// Its row's delete button takes it out again.
		screens.tapArrowOf("Keeper Talk: Red Pandas");
		assertEquals(Arrays.asList("No Events."), screens.eventNames());
	}
}
