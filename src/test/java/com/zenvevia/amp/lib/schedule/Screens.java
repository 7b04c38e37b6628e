package com.zenvevia.amp.lib.schedule;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.launch.AppHost;
import com.zenvevia.amp.lib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** What the schedule tests do on the screen, as a user does it. */
class Screens {
	private final AppHost host;

	Screens(AppHost host) {
		this.host = host;
	}

	/** The event names of the shown schedule list, in order. */
	List<String> eventNames() {
		List<String> names = new ArrayList<String>();
		ListView list = AbstractScheduleFragment.getEventListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.name);
			if (name != null) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	/** Taps the check-arrow (or, in My Schedule, the delete button) of an event's row. */
	void tapArrowOf(String eventName) {
		ListView list = AbstractScheduleFragment.getEventListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (eventName.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
				row.findViewById(R.id.nextarrow).performClick();
				host.follow();
				return;
			}
		}
		throw new IllegalArgumentException("no row " + eventName + " in " + eventNames());
	}

	/** A day from today as the schedule writes it, e.g. "December 17, 2026". */
	static String day(int fromToday) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, fromToday);
		return new SimpleDateFormat("MMMM d, yyyy").format(day.getTime());
	}
}
