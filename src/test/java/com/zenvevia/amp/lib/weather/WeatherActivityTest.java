package com.zenvevia.amp.lib.weather;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import com.zenvevia.amp.launch.AppHost;
import com.zenvevia.amp.lib.NewProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.score.ItemScreens;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {
	@Rule
	public NewProcess newProcess = new NewProcess();
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		host = new AppHost(RuntimeEnvironment.getApplication());
		host.startDataService();
		host.launch();
		host.tap("Accept");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void theWeatherHomeShowsUntilTheFirstFixBringsTheForecastForIt() throws Exception {
		WebView page = (WebView) ItemScreens.open(host, 5000, "Weather").findViewById(R.id.webview);
		assertEquals("http://www.weather.gov/", shadowOf(page).getLastLoadedUrl());

		Location zoo = new Location(LocationManager.GPS_PROVIDER);
		zoo.setLatitude(39.1455);
		zoo.setLongitude(-84.5086);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(zoo);
		host.follow();
		assertEquals("http://forecast.weather.gov/MapClick.php?lat=39.1455&lon=-84.5086", shadowOf(page).getLastLoadedUrl());
	}
}
