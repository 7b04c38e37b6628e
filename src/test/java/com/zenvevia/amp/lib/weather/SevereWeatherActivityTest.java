package com.zenvevia.amp.lib.weather;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.zenvevia.amp.launch.AppHost;
import com.zenvevia.amp.lib.NewProcess;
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

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SevereWeatherActivityTest {
	private static final String ALERT = "Severe Thunderstorm (Watch) is in effect for the zoo area.";
	@Rule
	public NewProcess newProcess = new NewProcess();
	private final Application app = RuntimeEnvironment.getApplication();
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		for (String name : new String[] { "lastAlertData", "lastAlertDetails" }) {
			Field field = WeatherAlertService.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		host = new AppHost(app);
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
		host.stop();
	}

	@Test
	public void anAlertAtTheZooPopsUpAndTheAlertsScreenShowsItsText() throws Exception {
		ItemScreens.open(host, 5000, "Weather");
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
	public void noAlertPopsUpOutsideTheHazardsAreaAndAnAlertInForceOnlyOnce() throws Exception {
		ItemScreens.open(host, 5000, "Weather");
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
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		host.follow();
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
