/*
 * Checks how the app starts when it cannot or should not reach the data service. With no active
 * network it shows a connection alert and falls back to content a former launch saved. With
 * sync-at-launch turned off it opens the home with no dialog. Tab counts on the home's action bar
 * tell how much content was loaded.
 */
package com.zenvevia.amp.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: the startup alerts, the start on the saved content and the sync-at-launch setting. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {
	@Rule
	public AppProcess host = AppProcess.notStarted();

	/**
	 * There is one tab per root item, so 0 means nothing was loaded and 4 means the whole seed.
	 */
	private int tabCount() {
		return ((SherlockFragmentActivity) host.getActivity()).getSupportActionBar().getTabCount();
	}

	@Test
	public void withoutANetworkTheAppStartsOnTheContentSavedOnTheDevice() throws Exception {
		host.startDataService();
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// The active network is kept so it can be given back later; setting it to null makes the
		// app see no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);

		// A first start with no network: nothing saved yet, an empty home.
		host.launch();
		assertTrue(host.getVisibleTexts().toString(), host.getVisibleTexts().contains("No Internet Connection"));
		host.tap("OK");
		host.tap("Accept");
		assertTrue(host.getActivity() instanceof MainActivity);
		assertEquals(0, tabCount());

		// Online again, this launch syncs and saves the seed. The next, offline launch must still
		// show those four tabs.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		host.launch();
		assertEquals(4, tabCount());

		shadowOf(connectivity).setActiveNetworkInfo(null);
		host.launch();
		host.tap("OK");
		assertTrue(host.getActivity() instanceof MainActivity);
		assertEquals(4, tabCount());
	}

	@Test
	public void withSyncAtLaunchTurnedOffTheAppStartsWithoutCallingTheService() throws Exception {
		host.start(new SeedWith().settings("AppSettingsScreenEnabled", "true", "IncludeSyncSettings", "true"));
		shadowOf(host.getActivity()).clickMenuItem(android.R.id.home);
		host.settle();
		host.tap("Sync settings");
		host.tap("Download new content when the app starts");
		host.stop();

		host.launch();
		assertNull(host.getDialog());
		assertTrue(host.getActivity() instanceof MainActivity);
		assertEquals(4, tabCount());
	}
}
