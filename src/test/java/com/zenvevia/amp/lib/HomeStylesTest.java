/*
 * Checks the home screens other than the default tabbed one. Each test starts a fresh app through
 * the AppProcess rule. The sublevel and slider tests start on a seed whose appnavigationstyle
 * setting picks that home. The legacy tabs and start menu tests start on the plain seed and then
 * open those screens by hand, with the intent the app would give. Screens are driven by tapping
 * visible texts and checked by the current activity's class and its intent extras.
 */
package com.zenvevia.amp.lib;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;

import com.zenvevia.amp.lib.base.AmpFragmentActivity;
import com.zenvevia.amp.lib.home.HomeActivity;
import com.zenvevia.amp.lib.menu.MenuActivity;
import com.zenvevia.amp.lib.web.PageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The other home screens: "sublevel" and "slider" (app-domain setting appnavigationstyle) and the legacy tabs. */
@RunWith(RobolectricTestRunner.class)
public class HomeStylesTest {
	/**
	 * notStarted leaves launching to each test, so a test can first choose the seed it starts on.
	 */
	@Rule
	public AppProcess host = AppProcess.notStarted();

	@Test
	public void theSublevelHomeListsTheRootItemsAndOpensEachAsAScreen() throws Exception {
		host.start(new SeedWith().settings("appnavigationstyle", "sublevel"));
		assertTrue(host.getActivity() instanceof HomeActivity);
		assertTrue(host.getVisibleTexts().toString(), host.getVisibleTexts().containsAll(Arrays.asList("Welcome", "Animals", "Events", "Visit")));

		// A root item opens as a MenuActivity listing its children. A child page opens as a
		// PageActivity whose Name extra carries the item's name.
		host.tap("Animals");
		assertTrue(host.getActivity() instanceof MenuActivity);
		host.tap("Polar Bear");
		assertTrue(host.getActivity() instanceof PageActivity);
		assertEquals("Polar Bear", host.getActivity().getIntent().getStringExtra("Name"));
	}

	@Test
	public void theSliderHomeShowsTheFirstRootItemWithTheOthersInItsDrawer() throws Exception {
		host.start(new SeedWith().settings("appnavigationstyle", "slider"));
		assertTrue(host.getActivity() instanceof AmpFragmentActivity);
		assertEquals("Welcome", host.getActivity().getTitle());

		// The home menu item opens the drawer. settle draws the screen a few times so the slide
		// moves on before its texts are read.
		shadowOf(host.getActivity()).clickMenuItem(android.R.id.home);
		host.settle();
		assertTrue(host.getVisibleTexts().toString(), host.getVisibleTexts().containsAll(Arrays.asList("Welcome", "Animals", "Events", "Visit")));
		host.tap("Animals");
		assertTrue(host.getActivity() instanceof MenuActivity);
		assertTrue(host.getVisibleTexts().toString(), host.getVisibleTexts().contains("Red Panda"));
	}

	@Test
	public void theLegacyHomeMakesATabPerRootItemAndOpensAPushedItem() throws Exception {
		// The plain seed runs the default home, and the legacy tabs screen is started on top of
		// it.
		host.start();

		// The intent Factory.getHomeActivity gives when use_action_bar is false.
		Activity home = host.getActivity();
		home.startActivity(new Intent(home, MainLegacyTabsActivity.class).putExtra("ItemIdToLoad", 0).putExtra("JustLaunched", true));
		host.follow();
		TabHost tabs = (TabHost) host.getActivity().findViewById(android.R.id.tabhost);
		assertTrue(host.getVisibleTexts().toString(), host.getVisibleTexts().containsAll(Arrays.asList("Welcome", "Animals", "Events", "Visit")));
		// Only the target classes of the tab intents are checked: the tab tagged 20_menu must open
		// MenuActivity and the one tagged 10_page must open PageActivity.
		assertEquals(MenuActivity.class.getName(), shadowOf(shadowOf(tabs).getSpecByTag("20_menu")).getContentAsIntent().getComponent().getClassName());
		assertEquals(PageActivity.class.getName(), shadowOf(shadowOf(tabs).getSpecByTag("10_page")).getContentAsIntent().getComponent().getClassName());

		// A push notification reaches the legacy home with ItemIdToLoad and JustLaunched.
		home = host.getActivity();
		// With item 22 to load, the legacy home must go straight on to the Polar Bear page rather
		// than stay on its tabs.
		home.startActivity(new Intent(home, MainLegacyTabsActivity.class).putExtra("ItemIdToLoad", 22).putExtra("JustLaunched", true));
		host.follow();
		assertTrue(host.getActivity() instanceof PageActivity);
		assertEquals("Polar Bear", host.getActivity().getIntent().getStringExtra("Name"));
	}

	@Test
	public void theStartMenuOfAMultiDomainAppLoadsThePickedDomain() throws Exception {
		host.start();

		// LoadingActivity starts it when has_multiple_domains is set.
		host.getActivity().startActivity(new Intent(host.getActivity(), StartMenuActivity.class));
		host.follow();
		// Tapping the domain name must end on MainActivity.
		host.tap("Cincinnati Zoo");
		assertTrue(host.getActivity() instanceof MainActivity);
	}
}
