/*
 * Checks, under Robolectric, that the weather item's page starts on the weather.gov home page and
 * switches to the point forecast of the first location fix. It also checks that fixes arriving
 * after the screen is left no longer change what the WebView loads.
 */
package com.zenvevia.amp.lib.weather;

import android.Manifest;
import android.os.Looper;
import android.webkit.WebView;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {
	private static final int WEATHER = 5004;
	@Rule
	public AppProcess host = AppProcess.notStarted();

	@Before
	public void setUp() throws Exception {
		// The permission is granted before host.start(), so the activity opened afterwards already
		// holds it when it asks for fixes.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		host.start();
	}

	@Test
	public void theWeatherHomeShowsUntilTheFirstFixBringsTheForecastForItUntilTheScreenIsLeft() throws Exception {
		// the sponsor's full-screen ad comes first, and back leads on to the weather
		host.open(WEATHER);
		// The WebView is kept in a variable so its last load can still be checked after the screen
		// has been left.
		WebView page = (WebView) host.back().findViewById(R.id.webview);
		assertEquals("http://www.weather.gov/", shadowOf(page).getLastLoadedUrl());

		host.locateAt(39.1455, -84.5086);
		// The fix 39.1455, -84.5086 goes into the lat and lon query parameters of MapClick.php as
		// written, with no rounding.
		assertEquals("http://forecast.weather.gov/MapClick.php?lat=39.1455&lon=-84.5086", shadowOf(page).getLastLoadedUrl());

		// a screen left takes no more fixes
		host.back();
		// Moving the main looper five minutes ahead runs any pending or delayed work first, so the
		// unchanged URL below cannot come from a handler that simply hasn't run yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		host.locateAt(39.7589, -84.1916);
		assertEquals("http://forecast.weather.gov/MapClick.php?lat=39.1455&lon=-84.5086", shadowOf(page).getLastLoadedUrl());
	}
}
