/*
 * Checks how the user guide is reached. The intent from UserGuideManager opens the built-in guide
 * page when the map has no guide item. Map items 8000 and 9000 each put a User Guide entry in
 * their options menu that opens that screen.
 */
package com.zenvevia.amp.lib.userguide;

import android.app.Activity;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.map.gps_map.GoogleMapFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserGuideTest {
	@Rule
	public AppProcess host = new AppProcess();

	@Test
	public void withoutAGuideItemOfTheMapTheBuiltInGuideIsShown() throws Exception {
		// The guide intent is started from the home screen, the current activity after launch.
		Activity home = host.getActivity();

		home.startActivity(UserGuideManager.getUserGuideIntent(home));
		Activity guide = host.follow();

		assertTrue(guide instanceof UserGuideActivity);
		assertEquals("User Guide", guide.getTitle().toString());
		// The guide's HTML is read from the WebView's last loadDataWithBaseURL call.
		String html = shadowOf((WebView) guide.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h3>Using the map</h3>"));
	}

	@Test
	public void theGoogleMapAndTheGpsMapOfferTheGuideInTheirOptions() {
		// the GPS Map (Google map) and the Parking Map (legacy GPS map)
		for (int mapItem : new int[] { 8000, 9000 }) {
			Activity map = host.open(mapItem);
			// the options menu as the window makes it
			RoboMenu menu = new RoboMenu(map);
			// The menu is filled by calling onCreatePanelMenu directly. Both maps are searched for
			// GoogleMapFragment.GUIDE, so both use that item id.
			map.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
			MenuItem guide = menu.findItem(GoogleMapFragment.GUIDE);
			assertEquals("User Guide", guide.getTitle().toString());
			// clickMenuItem returns true once the activity handles the item, and follow then
			// yields the screen that was started.
			assertTrue(shadowOf(map).clickMenuItem(guide.getItemId()));
			assertTrue(host.follow() instanceof UserGuideActivity);
		}
	}
}
