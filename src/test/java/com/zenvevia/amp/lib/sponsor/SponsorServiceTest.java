/*
 * Checks the sponsor screens against the banners served from host.base. The home screen's sponsor
 * bar rotates two banners, counts each banner shown and each tap in the AMP_Prefz preferences, and
 * opens the sponsor's address on a tap. The weather item shows a full-screen ad on the first visit
 * and again on the tenth. Banners are told apart by the pixel at their top-left corner.
 */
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

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.weather.WeatherActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics give the decoded bitmaps real pixels, which color reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SponsorServiceTest {
	private static final int WEATHER = 5004;
	@Rule
	public AppProcess host = new AppProcess();
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theHomesSponsorBarShowsTheBannersInTurnCountingViewsAndATapOpensTheSponsor() throws Exception {
		Button bar = sponsorBar(host.getActivity());
		SharedPreferences counts = app.getSharedPreferences("AMP_Prefz", 0);
		// the launch loads the sponsors twice (on resume and after the post-launch task), so the
		// bar may already have moved on to the second banner
		int shown = color(bar.getBackground());
		assertTrue(Integer.toHexString(shown), shown == 0xff1565c0 || shown == 0xff2e7d32);
		boolean firstShown = shown == 0xff1565c0;
		// Counts are keyed by the banner's address plus _views or _clicks. The banner not on the
		// bar now is the one the next turn shows, so if banner 1 is up, banner 2's view count is
		// read.
		String next = host.base + "sponsors/sponsor_banner_" + (firstShown ? 2 : 1) + ".png";
		int views = counts.getInt(next + "_views", 0);

		// Ten seconds of main-looper time bring one turn, which must show the other banner and add
		// one to its views.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(firstShown ? 0xff2e7d32 : 0xff1565c0, color(bar.getBackground()));
		assertEquals(views + 1, counts.getInt(next + "_views", 0));
		bar.performClick();
		// The tap opens the sponsor of the banner now on the bar, which is banner 2's sponsor when
		// banner 1 was shown first.
		assertEquals(firstShown ? "http://valley-dairy.example/" : "http://riverside-bank.example/zoo",
				shadowOf(app).getNextStartedActivity().getDataString());
		assertEquals(1, counts.getInt(next + "_clicks", 0));
	}

	@Test
	public void theWeathersFullScreenAdShowsOnTheFirstVisitAndATapOpensItsSponsor() throws Exception {
		Activity ad = host.open(WEATHER);
		assertTrue(ad instanceof FullScreenSponsorActivity);
		View image = ad.findViewById(R.id.full_screen_ad);
		assertEquals(0xff6a1b9a, color(((ImageView) image).getDrawable()));

		image.performClick();
		assertEquals("http://riverside-bank.example/weather", shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(ad.isFinishing());
	}

	@Test
	public void theFullScreenAdClosesAfterItsTimeAndShowsAgainOnlyOnTheTenthVisit() throws Exception {
		Activity ad = host.open(WEATHER);
		// Five seconds are enough for the ad to close by itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(ad.isFinishing());
		// Visits 2 to 9 go straight to the weather screen; with the first visit that makes nine,
		// so the next open is the tenth.
		for (int visit = 2; visit <= 9; visit++) {
			assertTrue("visit " + visit, host.open(WEATHER) instanceof WeatherActivity);
		}
		assertTrue(host.open(WEATHER) instanceof FullScreenSponsorActivity);
	}

	/** The sponsor bar of the screen itself (the pages in the home's tabs have their own). */
	private static Button sponsorBar(Activity activity) {
		// Only views that are shown count, since the home's tab pages hold sponsor bars of their
		// own; exactly one must remain.
		ArrayList<View> bars = new ArrayList<View>();
		for (View view : activity.getWindow().getDecorView().getTouchables()) {
			if (view.getId() == R.id.sponsor_bar && view.isShown()) {
				bars.add(view);
			}
		}
		assertEquals(1, bars.size());
		return (Button) bars.get(0);
	}

	/**
	 * The drawable must be a BitmapDrawable, or the cast throws.
	 */
	private static int color(Drawable drawable) {
		return ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
	}
}
