/*
 * Opens two point-of-interest items by id and checks what each screen shows. A standard site
 * renders its overview as HTML, has an empty action menu, adds itself to the tour once and reports
 * a repeat add, and opens its web page. Another site opens as a group listing its pages.
 */
package com.zenvevia.amp.lib.poi;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.tour.TourManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PoiTest {
	@Rule
	public AppProcess host = new AppProcess();

	/**
	 * Depth-first search for the first view whose class is named ActionMenuView, matched by simple
	 * name so any class of that name is found; returns null when there is none.
	 */
	private static ViewGroup actionMenu(View view) {
		if (view.getClass().getSimpleName().equals("ActionMenuView")) {
			return (ViewGroup) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ViewGroup found = actionMenu(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void aSiteShowsItsOverviewAndIsAddedToMyTourOnce() {
		Activity site = host.open(1006);

		assertTrue(site instanceof StandardPoiActivity);
		assertEquals("Gorilla World", site.getTitle().toString());
		// The overview is loaded as data with a base URL, so the page text is read from the last
		// such load, not from a loaded URL.
		String html = shadowOf((WebView) site.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<p>Walk through the rain forest home of our gorilla troop.</p>"));
		assertFalse(TourManager.isInTour(1006));
		// the site has no location, so the action bar offers no map (nor any other option)
		assertEquals(0, actionMenu(host.getScreen()).getChildCount());

		site.findViewById(R.id.addButton).performClick();
		// The add button opens a choice that follow brings up before the tap; a second add of the
		// same site gives the already-added message.
		host.follow();
		host.tap("Add Site To My Tour");
		assertEquals("This site is now in your tour.", ShadowToast.getTextOfLatestToast());
		assertTrue(TourManager.isInTour(1006));
		site.findViewById(R.id.addButton).performClick();
		host.follow();
		host.tap("Add Site To My Tour");
		assertEquals("This site has already been added to the tour.", ShadowToast.getTextOfLatestToast());

		site.findViewById(R.id.visit_button).performClick();
		Intent web = shadowOf(site).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The visit address is built on the host's base address.
		assertEquals(host.base + "web/gorillas.html", web.getDataString());
	}

	@Test
	public void anNpsSiteListsItsPages() {
		Activity site = host.open(1016);

		// Item 1016 opens a group screen whose list holds its pages; tapping one opens a screen
		// titled with that page's name.
		assertTrue(site instanceof PoiGroup);
		assertTrue(host.getVisibleTexts().contains("Ranger Talks"));
		assertEquals("Ranger Talks", host.tap("Ranger Talks").getTitle().toString());
	}
}
