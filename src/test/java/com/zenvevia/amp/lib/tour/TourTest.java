/*
 * Checks the standard tour screen for the Zoo Tour, item 43. Its introduction is loaded into a
 * WebView header. The Map and Start Tour buttons both start map item 42 with the tour id and
 * differ only in the StartTour flag. A tapped stop opens its page with its place in the tour. The
 * second test calls the header's WebViewClient directly with each kind of link and checks the
 * intent it starts.
 */
package com.zenvevia.amp.lib.tour;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.web.PageActivity;
import com.zenvevia.amp.lib.web.UrlActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static com.zenvevia.amp.lib.AppProcess.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TourTest {
	@Rule
	public AppProcess host = new AppProcess();

	@Test
	public void aTourShowsItsIntroductionAndStopsAndOpensItsMapAndEachStop() {
		// Reached through the Visit tab.
		host.openTab("Visit");
		Activity tour = host.tap("Zoo Tour");

		assertTrue(tour instanceof TourActivity);
		assertEquals(Arrays.asList("Map", "Start Tour", "African Lion", "Polar Bear", "Red Panda", "Zoo Tour"), host.getVisibleTexts());
		WebView header = (WebView) tour.findViewById(R.id.webview);
		// The introduction is loaded with loadDataWithBaseURL, so the test checks its data.
		assertTrue(shadowOf(header).getLastLoadDataWithBaseURL().data.contains("A walk past our favourite animals."));

		tour.findViewById(R.id.map_button).performClick();
		Intent map = nextStarted(tour);
		assertEquals(42, map.getIntExtra("Id", 0));
		assertEquals(43, map.getIntExtra("TourId", 0));
		// SocialTour is read with a default of true, so this passes only if the extra is present
		// and false.
		assertFalse(map.getBooleanExtra("SocialTour", true));
		assertFalse(map.getBooleanExtra("StartTour", false));
		tour.findViewById(R.id.start_button).performClick();
		Intent start = nextStarted(tour);
		assertEquals(42, start.getIntExtra("Id", 0));
		assertEquals(43, start.getIntExtra("TourId", 0));
		assertTrue(start.getBooleanExtra("StartTour", false));

		Activity stop = host.tap("Polar Bear");
		assertTrue(stop instanceof PageActivity);
		assertEquals(22, stop.getIntent().getIntExtra("Id", 0));
		// Polar Bear is the second stop, at position 1 counting from zero. The default of -1 would
		// fail the check if the extra were missing.
		assertEquals(1, stop.getIntent().getIntExtra("TourPosition", -1));
	}

	@Test
	public void linksInTheIntroductionOpenTheItemDirectionsMailDialerOrWebPage() {
		Activity tour = host.open(43);
		WebView header = (WebView) tour.findViewById(R.id.webview);
		WebViewClient links = shadowOf(header).getWebViewClient();

		// The handler returns true, so it handles internal links itself. The link names item 16,
		// yet the started intent carries id 21.
		assertTrue(links.shouldOverrideUrlLoading(header, "internal://16/"));
		assertEquals(21, nextStarted(tour).getIntExtra("Id", 0));

		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(39.25);
		here.setLongitude(-84.5);
		// Sets a last known network location so that the handler has a position to put in place of
		// My Location.
		shadowOf((LocationManager) tour.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		links.shouldOverrideUrlLoading(header, "http://maps.google.com/maps?saddr=My%20Location&daddr=Cincinnati%20Zoo");
		Intent directions = nextStarted(tour);
		assertEquals(UrlActivity.class.getName(), directions.getComponent().getClassName());
		assertEquals("Directions", directions.getStringExtra("Name"));
		// Worked example: saddr=My%20Location becomes saddr=39.25,-84.5, daddr is left as it was,
		// and the link opens in UrlActivity titled Directions.
		assertEquals("http://maps.google.com/maps?saddr=39.25,-84.5&daddr=Cincinnati%20Zoo", directions.getStringExtra("Content"));

		// A mailto link becomes ACTION_SEND, with the address in EXTRA_EMAIL and the subject
		// parameter as EXTRA_SUBJECT.
		links.shouldOverrideUrlLoading(header, "mailto:keepers@zoo.example?subject=Lions");
		Intent mail = nextStarted(tour);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(Arrays.asList("keepers@zoo.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("Lions", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		// A tel link opens the dialer with the number instead of placing a call.
		links.shouldOverrideUrlLoading(header, "tel:5135551234");
		Intent call = nextStarted(tour);
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:5135551234", call.getDataString());

		// A page under the host's base opens in the app, named "Info - " followed by the tour
		// title.
		String page = host.base + "web/lions.html";
		links.shouldOverrideUrlLoading(header, page);
		Intent web = nextStarted(tour);
		assertEquals("Info - Zoo Tour", web.getStringExtra("Name"));
		assertEquals(page, web.getStringExtra("Content"));
	}
}
