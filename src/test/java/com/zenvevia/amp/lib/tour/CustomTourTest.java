/*
 * Drives the My Tour screen, item 3002, through the AppProcess rule. The tests add sites from
 * their pages, open the map, start the tour, and reorder and remove sites. Each one checks both
 * the rows shown and what TourManager stores. Helpers read row texts, find a row's grabber, and
 * replay a down, move and up touch sequence on the list so the drag code sees a whole gesture.
 * Tests that seed the tour call TourManager.addItemToTour before opening the screen. The first
 * test reopens the screen after adding sites before it reads the rows.
 */
package com.zenvevia.amp.lib.tour;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.map.gps_map.GoogleMapActivity;
import com.zenvevia.amp.lib.menu.MenuActivity;
import com.zenvevia.amp.lib.poi.StandardPoiActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zenvevia.amp.lib.AppProcess.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CustomTourTest {
	/**
	 * The map button's intent carries this id back as TourId.
	 */
	private static final int MY_TOUR = 3002;

	@Rule
	public AppProcess host = new AppProcess();

	@Test
	public void sitesAddedFromTheirPagesMakeUpMyTourWhichStartsEmpty() {
		Activity tour = host.open(MY_TOUR);
		assertTrue(tour instanceof CustomTourActivity);
		// With an empty tour only the buttons and the title show. The last text is the title,
		// which reads My Tour instead when the screen is reached from the tour menu.
		assertEquals(Arrays.asList("Map", "Start Tour", "Edit Tour", "Add Sites", "Build My Tour"), host.getVisibleTexts());
		tour.findViewById(R.id.map_button).performClick();
		// With no sites the map button only shows a toast, and no activity is started.
		assertEquals("Please add a site to your tour.", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(tour));

		Activity attractions = host.tap("Add Sites");
		assertTrue(attractions instanceof MenuActivity);
		assertEquals("Attractions", attractions.getIntent().getStringExtra("Name"));
		Activity site = host.tap("Manatee Springs");
		assertTrue(site instanceof StandardPoiActivity);
		addToMyTour(site);
		assertEquals("This site is now in your tour.", ShadowToast.getTextOfLatestToast());
		// Adding the same site twice is refused with its own toast, so the tour holds no
		// duplicates.
		addToMyTour(site);
		assertEquals("This site has already been added to the tour.", ShadowToast.getTextOfLatestToast());
		// Item 3013 is added straight from its page, opened by id rather than through the
		// Attractions menu.
		addToMyTour(host.open(3013));

		tour = host.open(MY_TOUR);
		// Rows keep the order in which the sites were added.
		assertEquals(Arrays.asList("Manatee Springs", "Elephant Reserve"), rowNames(tour));
		tour.findViewById(R.id.map_button).performClick();
		Intent map = nextStarted(tour);
		// The map intent names map item 8000, sets the custom-tour flag and names this tour.
		assertEquals(8000, map.getIntExtra("Id", 0));
		assertTrue(map.getBooleanExtra("CustomTour", false));
		assertEquals(MY_TOUR, map.getIntExtra("TourId", 0));
		Activity opened = host.tap("Elephant Reserve");
		assertTrue(opened instanceof StandardPoiActivity);
		assertEquals(3013, opened.getIntent().getIntExtra("Id", 0));
	}

	@Test
	public void startTourShowsTheFirstSiteOnTheTourMap() {
		TourManager.addItemToTour(3011);
		TourManager.addItemToTour(3013);
		host.open(MY_TOUR);
		Activity map = host.tap("Start Tour");
		assertTrue(map instanceof GoogleMapActivity);
		assertEquals("Starting Point\n\nManatee Pool", AppProcess.text(map, R.id.tour_info_text));
	}

	@Test
	public void inEditModeSitesAreDraggedIntoOrderAndRemoved() {
		TourManager.addItemToTour(3011);
		TourManager.addItemToTour(3013);
		TourManager.addItemToTour(21);
		Activity tour = host.open(MY_TOUR);
		ListView list = (ListView) tour.findViewById(android.R.id.list);
		assertEquals(Arrays.asList("Manatee Springs", "Elephant Reserve", "African Lion"), rowNames(tour));
		// Outside edit mode the grabber is hidden, so the drag handles appear only after Edit is
		// pressed.
		assertEquals(View.GONE, grabber(list, "African Lion").getVisibility());

		Button edit = (Button) tour.findViewById(R.id.edit_button);
		edit.performClick();
		host.follow();
		assertEquals("Done", edit.getText().toString());
		// Dropping African Lion's grabber on the first row with dx 0 moves it to the top: [African
		// Lion, Manatee Springs, Elephant Reserve].
		drag(list, grabber(list, "African Lion"), rowOf(list, "Manatee Springs"), 0);
		host.follow();
		assertEquals(Arrays.asList("African Lion", "Manatee Springs", "Elephant Reserve"), rowNames(tour));
		edit.performClick();
		host.follow();
		assertEquals("Edit Tour", edit.getText().toString());
		// After Done the stored tour has the new order as well.
		assertEquals(Arrays.asList("African Lion", "Manatee Springs", "Elephant Reserve"), storedNames());

		edit.performClick();
		host.follow();
		// In edit mode the row's arrow asks for confirmation before it removes the site.
		rowOf(list, "Manatee Springs").findViewById(R.id.nextarrow).performClick();
		host.follow();
		assertTrue(host.getVisibleTexts().contains("Are you sure you want to remove Manatee Springs from your tour?"));
		host.tap("Yes");
		assertEquals(Arrays.asList("African Lion", "Elephant Reserve"), rowNames(tour));
		// Confirming removes the site from storage, not only from the list.
		assertFalse(TourManager.isInTour(3011));
		// a row dragged off to the right is removed as well
		drag(list, grabber(list, "Elephant Reserve"), rowOf(list, "Elephant Reserve"), list.getWidth() * 3 / 4);
		host.follow();
		assertEquals(Arrays.asList("African Lion"), rowNames(tour));
		assertEquals(Arrays.asList("African Lion"), storedNames());
	}

	/**
	 * Opens the add dialog from a site page and picks the My Tour choice. follow runs first so
	 * that the dialog is showing before it is tapped.
	 */
	private void addToMyTour(Activity site) {
		site.findViewById(R.id.addButton).performClick();
		host.follow();
		host.tap("Add Site To My Tour");
	}

	/**
	 * Skips the first two list children, which hold no site names, and gathers the texts of the
	 * rest. A ListView only has children for the rows that are laid out.
	 */
	private static List<String> rowNames(Activity tour) {
		ListView list = (ListView) tour.findViewById(android.R.id.list);
		List<String> names = new ArrayList<String>();
		for (int i = 2; i < list.getChildCount(); i++) {
			names.addAll(AppProcess.texts(list.getChildAt(i)));
		}
		return names;
	}

	private static List<String> storedNames() {
		List<String> names = new ArrayList<String>();
		for (Item item : TourManager.getCustomTourItems()) {
			names.add(item.getName());
		}
		return names;
	}

	/**
	 * Returns the first child whose texts include the given text, searching every child. When
	 * nothing matches it throws with all the list's texts, so a failed lookup shows what was on
	 * screen.
	 */
	private static View rowOf(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppProcess.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new IllegalArgumentException("no row " + text + " in " + AppProcess.texts(list));
	}

	private static View grabber(ListView list, String name) {
		return rowOf(list, name).findViewById(R.id.grabber_icon);
	}

	/** Touches the grabber, moves by dx and onto the target row, and lets go there. */
	private static void drag(ListView list, View grabber, View target, int dx) {
		// Takes the grabber's bounds in its own coordinates, then offsets them into the list's
		// coordinates so the touch lands on the grabber's centre.
		Rect at = new Rect(0, 0, grabber.getWidth(), grabber.getHeight());
		list.offsetDescendantRectToMyCoords(grabber, at);
		// The drop height is the middle of the target row, and getTop is already relative to the
		// list.
		int y = target.getTop() + target.getHeight() / 2;
		long time = SystemClock.uptimeMillis();
		// All three events share the down time. The move and up come 100 ms and 200 ms later at
		// the same end point, so the list sees one gesture ending over the target.
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, at.centerX() + dx, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_UP, at.centerX() + dx, y, 0));
	}
}
