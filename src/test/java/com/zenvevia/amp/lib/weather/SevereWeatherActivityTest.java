package com.zenvevia.amp.lib.weather;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.score.ItemScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SevereWeatherActivityTest {
	private static final String ALERT = "Severe Thunderstorm (Watch) is in effect for the zoo area.";
	private static final int WEATHER = 5004;
	@Rule
	public AppProcess host = AppProcess.notStarted();
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// The app asks the weather service by its fixed address: the JVM's proxy leads it to the
		// stand-in.
		URL dataService = new URL(host.startDataService());
		System.setProperty("http.proxyHost", dataService.getHost());
		System.setProperty("http.proxyPort", Integer.toString(dataService.getPort()));
		host.launch();
		host.tap("Accept");
	}

	@After
	public void tearDown() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void anAlertAtTheZooPopsUpAndTheAlertsScreenShowsItsText() throws Exception {
		host.open(WEATHER);
		// past the sponsor's full-screen ad that comes first
		host.back();
		startAlertService();
		Activity alerts = ItemScreens.tapMenu(host, "Alerts");
		assertTrue(alerts instanceof SevereWeatherActivity);
		assertTrue(host.describe(), host.getVisibleTexts().contains("There are no severe weather alerts for your area."));

		moveTo(39.1455, -84.5086);
		assertTrue(host.describe(), host.getVisibleTexts().containsAll(java.util.List.of("Weather Alert", ALERT)));
		host.tap("Dismiss");
		assertTrue(host.describe(), host.getVisibleTexts().contains("SEVERE THUNDERSTORM WATCH FOR HAMILTON COUNTY OHIO. DAMAGING WINDS AND LARGE HAIL ARE POSSIBLE. SEEK SHELTER INDOORS IF A WARNING IS ISSUED."));
	}

	@Test
	public void noAlertPopsUpOutsideTheHazardsAreaAndAnAlertInForceOnlyOnceButAnotherWatchToo() throws Exception {
		host.open(WEATHER);
		// past the sponsor's full-screen ad that comes first
		host.back();
		startAlertService();
		moveTo(40.4406, -79.9959);
		assertEquals(0, alertDialogs());
		moveTo(39.1455, -84.5086);
		int shown = alertDialogs();
		assertTrue(host.describe(), shown > 0);
		// the next poll, 15 minutes on
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
		host.follow();
		assertEquals(shown, alertDialogs());
		// a watch of another kind, further north
		moveTo(39.7589, -84.1916);
		assertTrue(host.describe(), alertDialogs() > shown);
	}

	/** Creates the alert service as a bind with BIND_AUTO_CREATE does, for the screens to bind. */
	private void startAlertService() {
		WeatherAlertService service = Robolectric.buildService(WeatherAlertService.class).create().get();
		Intent intent = new Intent(app, WeatherAlertService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, WeatherAlertService.class), service.onBind(intent));
	}

	/**
	 * A GPS fix, 5 minutes after the last one (the updates asked for are at most that often), then
	 * time for the service to ask the weather service and for its alert.
	 */
	private void moveTo(double latitude, double longitude) throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		host.locateAt(latitude, longitude);
		host.follow();
	}

	private int alertDialogs() {
		int count = 0;
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof android.app.AlertDialog && shadowOf((android.app.AlertDialog) dialog).getTitle().toString().equals("Weather Alert")) {
				count++;
			}
		}
		return count;
	}
}
