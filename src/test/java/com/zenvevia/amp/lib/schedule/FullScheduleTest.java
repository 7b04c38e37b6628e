/*
 * Drives the Events tab with the default zone set to Chicago, west of Greenwich, so local clock
 * times differ from GMT ones. The tests cover the list under its days and the Order By spinner.
 * They also add and remove events from My Schedule by the row's arrow, by the reminder dialog's
 * calendar intent, and by an event page's menu. A long schedule is paged in fifties behind a More
 * Events row. setUp sets the zone before starting the app and then opens the tab; EventManager
 * reads My Schedule back after each change.
 */
package com.zenvevia.amp.lib.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.web.PageActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Events tab: the full schedule under its days, Order By, and My Schedule. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FullScheduleTest {
	@Rule
	public AppProcess host = AppProcess.notStarted();
	private final Screens screens = new Screens(host);

	@Before
	public void setUp() throws Exception {
		// a zoo west of Greenwich: its wall-clock times are not GMT times
		TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
		host.start();
		host.openTab("Events");
	}

	@Test
	public void theEventsTabListsItsEventsUnderTheirDaysAndOrdersThemByName() {
		List<String> texts = host.getVisibleTexts();
		// A day heading comes before the first event of each day. Each row then gives its name,
		// its date, its time range and its location.
		List<String> expected = Arrays.asList(Screens.day(0), "Lion Feeding", Screens.day(0), "10:00 AM - 10:30 AM", "Lion Habitat",
				"Penguin Parade", Screens.day(0), "2:00 PM - 2:20 PM", "Arctic Passage",
				Screens.day(1), "Keeper Talk: Red Pandas", Screens.day(1), "11:00 AM - 11:30 AM", "Red Panda Exhibit");
		// The list follows the My Schedule control in the visible texts, so the comparison starts
		// just after it.
		int start = texts.indexOf("My Schedule") + 1;
		assertEquals(texts.toString(), expected, texts.subList(start, start + expected.size()));

		// The second Order By entry sorts the list by name.
		AppProcess.find(host.getActivity().getWindow().getDecorView(), Spinner.class).setSelection(1);
		host.follow();
		assertEquals(Arrays.asList("Keeper Talk: Red Pandas", "Lion Feeding", "Penguin Parade"), screens.eventNames());
	}

	@Test
	public void theCheckArrowAddsAnEventToMyScheduleWhereItsDeleteButtonTakesItOut() {
		EventService events = new EventManager(RuntimeEnvironment.getApplication());
		screens.tapArrowOf("Penguin Parade");
		// Tapping the penguin parade's arrow marks event 2 in My Schedule.
		assertTrue(events.getMySchedule(2));

		host.tap("My Schedule");
		assertEquals(Arrays.asList("Penguin Parade"), screens.eventNames());

		// In My Schedule the same button deletes the event, leaving only the No Events. row.
		screens.tapArrowOf("Penguin Parade");
		assertFalse(events.getMySchedule(2));
		assertEquals(Arrays.asList("No Events."), screens.eventNames());
		host.tap("Full Schedule");
		// The full schedule still lists all three events in time order.
		assertEquals(Arrays.asList("Lion Feeding", "Penguin Parade", "Keeper Talk: Red Pandas"), screens.eventNames());
	}

	@Test
	public void withLocalRemindersAnAddedEventCanGoIntoTheDevicesCalendarAtItsOwnTimes() {
		// With local native reminders, adding an event first asks about a calendar reminder.
		LibraryApplication.getAppDomainSettings().put("scheduledremindertype", "localnative");
		screens.tapArrowOf("Lion Feeding");
		assertTrue(host.getVisibleTexts().contains("Add this event to your calendar as a reminder?"));

		((AlertDialog) host.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the click posted, so the insert intent has started
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent insert = shadowOf(host.getActivity()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		assertEquals("Lion Feeding", insert.getStringExtra(CalendarContract.Events.TITLE));
		assertEquals("Lion Habitat", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
		Calendar begin = Calendar.getInstance();
		begin.setTimeInMillis(insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		// Read back in Chicago's zone, the begin time is 10 o'clock, the event's own clock time.
		assertEquals(10, begin.get(Calendar.HOUR_OF_DAY));
		// The end lies 1,800,000 ms (30 minutes) later, matching 10:00 AM - 10:30 AM.
		assertEquals(30 * 60 * 1000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - begin.getTimeInMillis());
		// Accepting the reminder also keeps the event in My Schedule.
		assertTrue(new EventManager(RuntimeEnvironment.getApplication()).getMySchedule(1));
	}

	@Test
	public void anEventsPageAddsItToMyScheduleAndTicksItsRowAndTakesItOutAgain() {
		Activity page = host.tap("Lion Feeding");
		assertTrue(page instanceof PageActivity);

		page.openOptionsMenu();
		host.follow();
		// The menu is opened before item 4 is clicked; that item adds the event to My Schedule.
		assertTrue(shadowOf(page).clickMenuItem(4));
		EventService events = new EventManager(RuntimeEnvironment.getApplication());
		assertTrue(events.getMySchedule(1));
		// The schedule list behind the page shows the change: its first row's toggle is checked.
		assertTrue(((ToggleButton) AbstractScheduleFragment.getEventListView().getChildAt(0).findViewById(R.id.nextarrow)).isChecked());
		// the same menu item now takes it out again
		assertTrue(shadowOf(page).clickMenuItem(4));
		assertFalse(events.getMySchedule(1));
	}

	@Test
	public void aLongScheduleComesInPagesOfFiftyAndMoreEventsBringsTheNextOneUntilTheLastAlsoAfterARefresh() {
		// 120 more lion feedings, every six hours from the first one
		DatabaseService db = Factory.getMainDatabase();
		// Rows go straight into the Event table between lock and unlock, without passing through
		// EventManager.
		db.lock();
		// The first lion feeding's offset in minutes and its start in ms are copied, so every new
		// row shares its zone.
		Cursor first = db.rawQuery("SELECT StartTimeWithOffsetOffsetMinutes, StartTime FROM Event WHERE _id = 1");
		first.moveToFirst();
		int offset = first.getInt(0);
		long start = first.getLong(1);
		first.close();
		// Builds the tail of the /Date(ms±hhmm)/ form. An offset of -300 gives "-0500)/", and 60
		// gives "+0100)/".
		String zone = String.format("%s%02d%02d)/", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
		for (int i = 1; i <= 120; i++) {
			ContentValues event = new ContentValues();
			// Each row is six hours after the previous one, so i = 1 gives start + 21,600,000 ms.
			// The 1000L makes the final product a long.
			long at = start + i * 6 * 3600 * 1000L;
			event.put("_id", 2100 + i);
			event.put("ItemId", 31);
			event.put("StartTimeWithOffsetDateTime", "/Date(" + at + zone);
			event.put("StartTimeWithOffsetOffsetMinutes", offset);
			// Each event lasts 1,800,000 ms, thirty minutes.
			event.put("EndTimeWithOffsetDateTime", "/Date(" + (at + 1800000) + zone);
			event.put("EndTimeWithOffsetOffsetMinutes", offset);
			event.put("LocationIds", "[50]");
			event.put("StartTime", at);
			db.insert("Event", event);
		}
		db.unlock();
		// Going to My Schedule and back reloads the full schedule with the new rows.
		host.tap("My Schedule");
		host.tap("Full Schedule");
		ListView list = AbstractScheduleFragment.getEventListView();
		// The first page holds 50 events plus the More Events row: 51 items.
		assertEquals(51, list.getAdapter().getCount());
		// Tapping position 50, the More Events row, adds fifty more: 100 events and the row again,
		// 101.
		list.performItemClick(null, 50, 50);
		host.follow();
		assertEquals(101, list.getAdapter().getCount());

		// after a refresh the first page is shown again, and More Events brings the second page again
		host.tap("My Schedule");
		host.tap("Full Schedule");
		assertEquals(51, list.getAdapter().getCount());
		list.performItemClick(null, 50, 50);
		host.follow();
		// menuItems is the adapter's own event list. It is compared id by id with EventManager's
		// own query, so the pages neither repeat nor skip.
		List<Event> shown = ((AbstractScheduleFragment.ScheduleAdapter) list.getAdapter()).menuItems;
		List<Event> all = new EventManager(RuntimeEnvironment.getApplication()).getEvents(false, new Date(), 30, 30, 0, 101, false);
		// 100 events are shown; the 101st item is the More Events row.
		assertEquals(100, shown.size());
		for (int i = 0; i < 100; i++) {
			assertEquals(all.get(i).getEventId(), shown.get(i).getEventId());
		}
		assertEquals(101, list.getAdapter().getCount());
		// the last page: its events, and no More Events row
		list.performItemClick(null, 100, 100);
		host.follow();
		// The last page adds the rest, with no row after them, so the count equals the number of
		// events.
		assertTrue(shown.size() > 100);
		assertEquals(shown.size(), list.getAdapter().getCount());
	}
}
