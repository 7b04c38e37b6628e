/*
 * Checks the month calendar schedules on a tall screen (h1000dp), so that all 42 grid cells are
 * laid out as child views and getChildAt can reach each one. The first test works out, for every
 * cell, the day it should show and the background colour it should carry, then taps an empty day
 * and today. The second test pages forward to a month about 130 days ahead and opens All Dates.
 * The third checks the shifted calendar's fixed window. Cell positions come from the weekday of
 * the month's 1st, since the grid starts on the Sunday before it.
 */
package com.zenvevia.amp.lib.schedule;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The calendar schedules: the month grid and its days, month changes, and the shifted calendar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CalendarTest {
	@Rule
	public AppProcess host = new AppProcess();
	private final Screens screens = new Screens(host);

	@Test
	public void theMonthMarksItsEventDaysAndADayOpensItsEvents() {
		Activity calendar = host.open(2002);
		Calendar today = Calendar.getInstance();
		assertEquals(new SimpleDateFormat("MMMM yyyy").format(today.getTime()), text(calendar.getWindow().getDecorView(), R.id.monthTitleTV));
		GridView grid = (GridView) calendar.findViewById(R.id.monthGridview);
		// Six rows of seven, whatever the length of the month.
		assertEquals(42, grid.getCount());
		Calendar first = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1);
		// Counts the leading cells from the month before. A month whose 1st is a Wednesday gives 4
		// - 1 = 3, so three days of the prior month come first.
		int lead = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		// the grid opens on the Sunday before the 1st
		Calendar cell = (Calendar) first.clone();
		cell.add(Calendar.DAY_OF_MONTH, -lead);
		// These are offsets from today of the fixture's event days, not days of the month. Offset
		// 4 has no events, and today (offset 0) is handled by its own colour.
		List<Integer> eventDays = Arrays.asList(1, 2, 3, 5);
		for (int i = 0; i < 42; i++, cell.add(Calendar.DAY_OF_MONTH, 1)) {
			View day = grid.getChildAt(i);
			assertEquals(String.valueOf(cell.get(Calendar.DAY_OF_MONTH)), text(day, R.id.date_cell));
			int color = ((ColorDrawable) day.getBackground()).getColor();
			// Gives whole days from today to the cell: the cell's distance from the 1st, plus 1,
			// minus today's day of month. With today the 10th and the cell on the 12th, that is 11
			// + 1 - 10 = 2. Rounding absorbs a 23- or 25-hour daylight-saving day.
			int fromToday = (int) Math.round((cell.getTimeInMillis() - first.getTimeInMillis()) / 86400000.0) + 1 - today.get(Calendar.DAY_OF_MONTH);
			// Colours are chosen in order: today first, then cells outside this month, then event
			// or empty days. So a next-month cell two days ahead still gets the not-day colour,
			// though offset 2 has events.
			int expected = fromToday == 0 ? R.color.calendar_today_bkg
					: cell.get(Calendar.MONTH) != today.get(Calendar.MONTH) ? R.color.calendar_not_day_bkg
					: eventDays.contains(fromToday) ? R.color.calendar_event_bkg : R.color.calendar_not_event_bkg;
			// The cell's date is the failure message, so a mismatch names the day.
			assertEquals(cell.getTime().toString(), calendar.getResources().getColor(expected), color);
		}

		// today has the lion feeding; a day of the month without events only says so
		int free = 1;
		// Walks up from the 1st past today and past the event offsets. At most five days are
		// excluded, so the chosen day always lies within the month.
		while (eventDays.contains(free - today.get(Calendar.DAY_OF_MONTH)) || free == today.get(Calendar.DAY_OF_MONTH)) {
			free++;
		}
		// A cell's position is its leading cells plus its day of month minus one. With lead 3 and
		// day 4, that is position 6.
		grid.performItemClick(grid.getChildAt(lead + free - 1), lead + free - 1, 0);
		host.follow();
		assertTrue(host.getVisibleTexts().contains("There are no events scheduled on this day."));
		host.tap("OK");
		int todayPosition = lead + today.get(Calendar.DAY_OF_MONTH) - 1;
		grid.performItemClick(grid.getChildAt(todayPosition), todayPosition, 0);
		Activity day = host.follow();
		assertTrue(day instanceof DayEventActivity);
		// Today holds only the lion feeding.
		assertEquals(Arrays.asList("Lion Feeding"), screens.eventNames());
	}

	@Test
	public void aLaterMonthDownloadsItsEventsAndAllDatesOpensTheWholeSchedule() {
		Activity calendar = host.open(2002);
		// the start-up sync stops well before this day; the month change brings its event down
		Calendar far = Calendar.getInstance();
		far.add(Calendar.DAY_OF_YEAR, 130);
		String month = new SimpleDateFormat("MMMM yyyy").format(far.getTime());
		// Presses the next-month button at most six times, following each press before the title
		// is read again. 130 days ahead is never more than five month changes away.
		for (int i = 0; i < 6 && !month.equals(text(calendar.getWindow().getDecorView(), R.id.monthTitleTV)); i++) {
			calendar.findViewById(R.id.nextMonthBtn).performClick();
			host.follow();
		}
		// If six presses did not reach the month, the test fails here.
		assertEquals(month, text(calendar.getWindow().getDecorView(), R.id.monthTitleTV));
		Calendar first = new GregorianCalendar(far.get(Calendar.YEAR), far.get(Calendar.MONTH), 1);
		// Uses the same position rule as in the first test, applied to the far month.
		int position = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + far.get(Calendar.DAY_OF_MONTH) - 1;
		GridView grid = (GridView) calendar.findViewById(R.id.monthGridview);
		// The far day's event, fetched by the month change, gives its cell the event colour.
		assertEquals(calendar.getResources().getColor(R.color.calendar_event_bkg), ((ColorDrawable) grid.getChildAt(position).getBackground()).getColor());

		host.tap("All Dates");
		assertTrue(host.getActivity() instanceof ScheduleActivity);
		// All Dates lists every event including the far one, with the two elephant baths as
		// separate rows.
		assertEquals(Arrays.asList("Lion Feeding", "Keeper Talk: Red Pandas", "Elephant Bath", "Elephant Bath", "Lantern Walk"), screens.eventNames());
	}

	@Test
	public void theShiftedCalendarShowsOnlyItsOwnWindowAndNoOtherMonth() {
		Activity calendar = host.open(2003);
		assertTrue(calendar instanceof ShiftedCalendarActivity);
		// monthstarttime 11 December 2026, monthendtime 10 January 2027 (noon GMT)
		assertEquals("December 2026", text(calendar.getWindow().getDecorView(), R.id.monthTitleTV));
		// The shifted calendar is one fixed window, so both month buttons are hidden.
		assertEquals(View.INVISIBLE, calendar.findViewById(R.id.nextMonthBtn).getVisibility());
		assertEquals(View.INVISIBLE, calendar.findViewById(R.id.prevMonthBtn).getVisibility());
		GridView grid = (GridView) calendar.findViewById(R.id.monthGridview);
		Calendar today = Calendar.getInstance();
		// The grid opens on Sunday 6 December, five days before the window starts. So cells 5 to
		// 35 are 11 December to 10 January, the window's 31 days.
		Calendar cell = new GregorianCalendar(2026, Calendar.DECEMBER, 6);
		int otherMonth = calendar.getResources().getColor(R.color.calendar_not_day_bkg);
		for (int i = 0; i < 42; i++, cell.add(Calendar.DAY_OF_MONTH, 1)) {
			View day = grid.getChildAt(i);
			assertEquals(String.valueOf(cell.get(Calendar.DAY_OF_MONTH)), text(day, R.id.date_cell));
			boolean inWindow = i >= 5 && i <= 35;
			// Today's cell carries the today colour wherever it falls, so it is left out of the
			// check.
			boolean isToday = cell.get(Calendar.MONTH) == today.get(Calendar.MONTH) && cell.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH);
			if (!isToday) {
				// No cell inside the window has the other-month colour, and every cell outside it
				// does, including December days before the 11th.
				assertEquals(cell.getTime().toString(), !inWindow, ((ColorDrawable) day.getBackground()).getColor() == otherMonth);
			}
		}
	}

	/**
	 * Reads the text of a TextView found under the given view; a missing id fails with a
	 * NullPointerException.
	 */
	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
