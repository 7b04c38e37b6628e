package com.zenvevia.amp.lib.sponsor;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zenvevia.amp.launch.AppHost;
import com.zenvevia.amp.lib.NewProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.score.ItemScreens;
import com.zenvevia.amp.lib.weather.WeatherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import standin.dataservice.DataService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SponsorServiceTest {
	@Rule
	public NewProcess newProcess = new NewProcess();
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	private AppHost host;
	private DataService dataService;

	/** The zoo's data with sponsorship turned on. */
	@Before
	public void setUp() throws Exception {
		File data = folder.newFolder();
		for (File file : new File("stubs/dataservice/data").listFiles((dir, name) -> name.endsWith(".json"))) {
			Files.copy(file.toPath(), new File(data, file.getName()).toPath());
		}
		Files.writeString(new File(data, "appdomainsettings.sponsorship.json").toPath(),
				"[{\"Id\": 5099, \"Revision\": 1, \"Name\": \"sponsorshipEnabled\", \"Value\": \"true\"}]");
		dataService = new DataService(data);
		dataService.start(0);
		host = new AppHost(app);
		host.pointDataServiceAt(dataService.getBaseUrl());
		host.launch();
		host.tap("Accept");
	}

	@After
	public void tearDown() {
		dataService.stop();
	}

	@Test
	public void theHomesSponsorBarShowsTheBannersInTurnCountingViewsAndATapOpensTheSponsor() throws Exception {
		Button bar = sponsorBar(host.getActivity());
		SharedPreferences counts = app.getSharedPreferences("AMP_Prefz", 0);
		String first = dataService.getBaseUrl() + "sponsors/sponsor_banner_1.png";
		String second = dataService.getBaseUrl() + "sponsors/sponsor_banner_2.png";
		assertEquals(0xff1565c0, color(bar.getBackground()));
		assertEquals(1, counts.getInt(first + "_views", 0));
		assertEquals(0, counts.getInt(second + "_views", 0));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(0xff2e7d32, color(bar.getBackground()));
		assertEquals(1, counts.getInt(second + "_views", 0));
		bar.performClick();
		assertEquals("http://valley-dairy.example/", shadowOf(app).getNextStartedActivity().getDataString());
		assertEquals(1, counts.getInt(second + "_clicks", 0));
	}

	@Test
	public void theWeathersFullScreenAdShowsOnTheFirstVisitAndATapOpensItsSponsor() throws Exception {
		Activity ad = ItemScreens.open(host, 5000, "Weather");
		assertTrue(ad instanceof FullScreenSponsorActivity);
		View image = ad.findViewById(R.id.full_screen_ad);
		assertEquals(0xff6a1b9a, color(((ImageView) image).getDrawable()));

		image.performClick();
		assertEquals("http://riverside-bank.example/weather", shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(ad.isFinishing());
	}

	@Test
	public void theFullScreenAdClosesAfterItsTimeAndShowsAgainOnlyOnTheTenthVisit() throws Exception {
		Activity ad = ItemScreens.open(host, 5000, "Weather");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(ad.isFinishing());
		for (int visit = 2; visit <= 9; visit++) {
			assertTrue("visit " + visit, ItemScreens.open(host, 5000, "Weather") instanceof WeatherActivity);
		}
		assertTrue(ItemScreens.open(host, 5000, "Weather") instanceof FullScreenSponsorActivity);
	}

	/** The sponsor bar of the screen itself (the pages in the home's tabs have their own). */
	private static Button sponsorBar(Activity activity) {
		ArrayList<View> bars = new ArrayList<View>();
		for (View view : activity.getWindow().getDecorView().getTouchables()) {
			if (view.getId() == R.id.sponsor_bar && view.isShown()) {
				bars.add(view);
			}
		}
		assertEquals(1, bars.size());
		return (Button) bars.get(0);
	}

	private static int color(Drawable drawable) {
		return ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
	}
}
