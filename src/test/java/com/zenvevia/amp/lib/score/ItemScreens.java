/*
 * Reads and taps the action bar's overflow menu. Both helpers find the overflow button by its
 * "More options" content description and click it. They then treat the application's latest popup
 * window as the menu's ListView. With no such button, menuTitles returns an empty list and tapMenu
 * fails with the current screen's description.
 */
package com.zenvevia.amp.lib.score;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.zenvevia.amp.launch.AppHost;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the survey and weather tests do on the screens: use the action bar's overflow menu. */
public final class ItemScreens {
	private ItemScreens() {
	}

	/** The titles of the action bar's overflow menu. */
	public static List<String> menuTitles(AppHost host) {
		List<String> titles = new ArrayList<String>();
		ListView list = openOverflow(host);
		// The null check lets a screen without an overflow menu yield an empty list.
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
		}
		if (list != null) {
			// The popup is dismissed, so the menu does not stay open over the screen.
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
		}
		return titles;
	}

	/** Taps an item of the action bar's overflow menu. */
	public static Activity tapMenu(AppHost host, String title) {
		ListView list = openOverflow(host);
		for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
			if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
				// Clicks through the list with the row's view, position and id, then returns what
				// following leads to.
				list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
				return host.follow();
			}
		}
		throw new AssertionError("no menu item " + title + " on " + host.describe());
	}

	private static ListView openOverflow(AppHost host) {
		ArrayList<View> buttons = new ArrayList<View>();
		// The flag makes the search match content descriptions; only the first match is clicked.
		host.getActivity().getWindow().getDecorView().findViewsWithText(buttons, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		if (buttons.isEmpty()) {
			return null;
		}
		buttons.get(0).performClick();
		host.follow();
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}
}
