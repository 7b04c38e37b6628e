/*
 * Checks the tabbed home and what hangs off it. Rows of the Animals tab are formatted by row
 * settings and item extra properties. The tests also cover the info action, push deep links, a
 * missing background image, and the settings drawer with sync now, clear data, version, feedback
 * and jump items, plus declining the licence agreement. Each test starts a fresh app on a seed
 * copy with rows it adds through SeedWith, then drives screens by taps and menu clicks. It reads
 * views, intents and saved preferences.
 */
package com.zenvevia.amp.lib;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.zenvevia.amp.lib.base.BaseActivityHelper;
import com.zenvevia.amp.lib.c2dm.NotificationActivity;
import com.zenvevia.amp.lib.settings.VersionActivity;
import com.zenvevia.amp.lib.web.PageActivity;
import com.zenvevia.amp.lib.web.UrlActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tabbed home screen (MainActivity): its tabs, the push deep link and the settings drawer. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * notStarted lets each test pick the settings and rows it launches on.
	 */
	@Rule
	public AppProcess host = AppProcess.notStarted();

	/** The drawer with every settings row on, and the feedback address. */
	private static final String[] DRAWER = { "AppSettingsScreenEnabled", "true", "IncludeSyncNow", "true", "IncludeSyncSettings", "true",
			"IncludeVersionInfo", "true", "IncludeFeedbackButton", "true", "AppSettingsEmail", "zoo@example.org", "AppSettingsDefaultSubject", "App feedback" };

	/**
	 * Settings come as name, value pairs, and SeedWith numbers them from id 11000. DRAWER's eight
	 * pairs therefore become rows 11000 to 11007.
	 */
	private Activity launchWith(String... settings) throws Exception {
		return host.start(new SeedWith().settings(settings));
	}

	/**
	 * Counts the home's action bar tabs, one per root item.
	 */
	private int tabCount() {
		return ((SherlockFragmentActivity) host.getActivity()).getSupportActionBar().getTabCount();
	}

	/**
	 * settle draws the screen until the drawer slide has moved on, which the looper alone does not
	 * do.
	 */
	private void openDrawer() {
		shadowOf(host.getActivity()).clickMenuItem(android.R.id.home);
		host.settle();
	}

	@Test
	public void withNoRowSettingsTheAnimalsTabShowsItsRowsAsTheirLayoutDrawsThem() throws Exception {
		// Relationship row 11001 puts the new item under item 20, the Animals menu, at rank 0 with
		// path /1/20/11001/. It becomes a row of that tab beside the seed's animals.
		host.start(new SeedWith()
				.rows("items", "[{\"Id\": 11001, \"Revision\": 1, \"Name\": \"Okapi\", \"Content\": \"\", \"ItemType\": \"page\","
						+ " \"ImageFileName\": \"homepage_image1.png\", \"ImageUrl\": \"{dataservice}web/homepage_image1.png\"}]")
				.rows("itemrelationships", "[{\"Id\": 11001, \"Revision\": 1, \"ParentId\": 20, \"ChildId\": 11001, \"Rank\": 0, \"Path\": \"/1/20/11001/\"}]"));
		host.openTab("Animals");

		assertTrue(host.getVisibleTexts().toString(), host.getVisibleTexts().containsAll(java.util.Arrays.asList("Okapi", "African Lion", "Polar Bear", "Red Panda")));
		TextView name = AppProcess.findText(host.getActivity().getWindow().getDecorView(), "Polar Bear");
		// With no text colour setting, the row text must be fully opaque: alpha 255.
		assertEquals(255, Color.alpha(name.getCurrentTextColor()));
		// The row's image view sits two parents above the name text. Its width is 40 dp in pixels,
		// rounded: 40 at density 1.0 and 60 at 1.5 (40 * 1.5 + 0.5 = 60.5).
		View icon = ((View) AppProcess.findText(host.getActivity().getWindow().getDecorView(), "Okapi").getParent().getParent()).findViewById(R.id.image);
		assertEquals((int) (40 * icon.getResources().getDisplayMetrics().density + 0.5f), icon.getWidth());
	}

	@Test
	public void aStaticImageHeaderWithoutAHeightTakesTheDefaultOne() throws Exception {
		// staticheader on item 20 and headertype image on the added item make that item an image
		// header of the list, not a row showing its name.
		host.start(new SeedWith()
				.rows("items", "[{\"Id\": 11001, \"Revision\": 1, \"Name\": \"Animals Banner\", \"Content\": \"homepage_image1.png\", \"ItemType\": \"page\"}]")
				.rows("itemrelationships", "[{\"Id\": 11001, \"Revision\": 1, \"ParentId\": 20, \"ChildId\": 11001, \"Rank\": 0, \"Path\": \"/1/20/11001/\"}]")
				.rows("itemextraproperties", "[{\"Id\": 11001, \"Revision\": 1, \"ItemId\": 20, \"PropertyName\": \"staticheader\", \"Value\": \"true\"},"
						+ "{\"Id\": 11002, \"Revision\": 1, \"ItemId\": 11001, \"PropertyName\": \"headertype\", \"Value\": \"image\"}]"));
		host.openTab("Animals");

		ViewGroup list = (ViewGroup) host.getActivity().findViewById(R.id.linear_list_container);
		int width = host.getActivity().getWindowManager().getDefaultDisplay().getWidth();
		// The default header height scales 80 pixels from a 320 wide screen to the display width,
		// rounded. On a 480 wide display that is 80 * 480 / 320 = 120.
		assertEquals((int) (80.0 * width / 320 + 0.5), list.getChildAt(0).getLayoutParams().height);
		assertFalse(host.getVisibleTexts().contains("Animals Banner"));
	}

	@Test
	public void theRowSettingsOfTheAppAndOfTheMenuFormatTheRows() throws Exception {
		// App settings give every row red text, 60 dp height and a light background colour.
		// childrencelltextcolor on item 20 gives its children dark green text, and the assertions
		// require the menu's text colour to win over the app's.
		host.start(new SeedWith().settings("celltextcolor", "200,0,0", "rowheight", "60", "celltype", "color", "cellbackgroundcolor", "250,250,210")
				.rows("itemextraproperties", "[{\"Id\": 11001, \"Revision\": 1, \"ItemId\": 20, \"PropertyName\": \"childrencelltextcolor\", \"Value\": \"0,100,0\"}]"));
		host.openTab("Animals");

		TextView name = AppProcess.findText(host.getActivity().getWindow().getDecorView(), "Polar Bear");
		assertEquals(Color.rgb(0, 100, 0), name.getCurrentTextColor());
		View row = (View) name.getParent().getParent();
		// 60 dp in pixels with rounding: 60 at density 1.0, 90 at 1.5.
		assertEquals((int) (60 * row.getResources().getDisplayMetrics().density + 0.5f), row.getHeight());
		assertEquals(Color.rgb(250, 250, 210), ((ColorDrawable) row.getBackground()).getColor());
	}

	@Test
	public void theInfoActionShowsTheInformationOfATabAndOfAScreen() throws Exception {
		// Item 10 and the added url item each carry an information property. The info action must
		// show it as the Content extra of a PageActivity.
		host.start(new SeedWith()
				.rows("items", "[{\"Id\": 11001, \"Revision\": 1, \"Name\": \"Zoo Website\", \"Content\": \"http://zoo.example.org/\", \"ItemType\": \"url\"}]")
				.rows("itemextraproperties", "[{\"Id\": 11001, \"Revision\": 1, \"ItemId\": 10, \"PropertyName\": \"information\", \"Value\": \"<p>Strollers at the gate.</p>\"},"
						+ "{\"Id\": 11002, \"Revision\": 1, \"ItemId\": 11001, \"PropertyName\": \"information\", \"Value\": \"<p>Opens in the browser.</p>\"}]"));
		shadowOf(host.getActivity()).clickMenuItem(BaseActivityHelper.INFO_ID);
		host.follow();
		assertTrue(host.getActivity() instanceof PageActivity);
		assertEquals("<p>Strollers at the gate.</p>", host.getActivity().getIntent().getStringExtra("Content"));

		Activity page = host.getActivity();
		// No relationship row puts the url item in a menu, so it is opened with the intent the
		// navigation manager builds for id 11001.
		page.startActivity(Factory.getNavigationManager().getIntentForItem(page, 11001));
		host.follow();
		assertTrue(host.getActivity() instanceof UrlActivity);
		shadowOf(host.getActivity()).clickMenuItem(BaseActivityHelper.INFO_ID);
		host.follow();
		assertTrue(host.getActivity() instanceof PageActivity);
		assertEquals("<p>Opens in the browser.</p>", host.getActivity().getIntent().getStringExtra("Content"));
	}

	@Test
	public void aPushNotificationOpensItsItemOrSelectsItsTab() throws Exception {
		host.start();

		// A notification for page item 21 opens that page. One for root item 20 returns to the
		// home with the Animals tab selected.
		host.getActivity().startActivity(new Intent(host.getActivity(), NotificationActivity.class).putExtra("ItemIdToLoad", 21));
		host.follow();
		assertTrue(host.getActivity() instanceof PageActivity);
		assertEquals("African Lion", host.getActivity().getIntent().getStringExtra("Name"));

		host.getActivity().startActivity(new Intent(host.getActivity(), NotificationActivity.class).putExtra("ItemIdToLoad", 20));
		host.follow();
		assertTrue(host.getActivity() instanceof MainActivity);
		assertEquals("Animals", ((MainActivity) host.getActivity()).getSupportActionBar().getSelectedTab().getText());
	}

	@Test
	public void anAppBackgroundImageThatCannotBeLoadedFallsBackToTheDefaultBackground() throws Exception {
		// No file has this name, yet the home must still show with a background on its scroll
		// view.
		launchWith("bgimagepath", "no_such_background.png");

		assertTrue(host.getActivity() instanceof MainActivity);
		assertNotNull(host.getActivity().findViewById(R.id.scrollview).getBackground());
	}

	@Test
	public void theHomeButtonOpensTheDrawerAndSyncNowDownloadsNewContent() throws Exception {
		launchWith(DRAWER);
		host.serve(new SeedWith().settings(DRAWER)
				.rows("items", "[{\"Id\": 11001, \"Revision\": 2, \"Name\": \"Snow Leopard\", \"Content\": \"<h1>Snow Leopard</h1>\", \"ItemType\": \"page\"}]")
				.rows("itemrelationships", "[{\"Id\": 11001, \"Revision\": 2, \"ParentId\": 20, \"ChildId\": 11001, \"Rank\": 9, \"Path\": \"/1/20/11001/\"}]"));

		openDrawer();
		assertTrue(host.getVisibleTexts().toString(), host.getVisibleTexts().containsAll(java.util.Arrays.asList("Sync now", "Sync settings", "Version", "Send feedback")));
		host.tap("Sync now");
		// Continue confirms the sync; afterwards the Animals tab must list the new row.
		host.tap("Continue");

		assertTrue(host.getActivity() instanceof MainActivity);
		host.openTab("Animals");
		assertTrue(host.getVisibleTexts().toString(), host.getVisibleTexts().contains("Snow Leopard"));
	}

	@Test
	public void clearDataEmptiesTheHomeUntilSyncNowLoadsTheContentAgain() throws Exception {
		Activity home = launchWith(DRAWER);
		openDrawer();
		host.tap("Sync settings");
		Activity syncSettings = host.getActivity();
		host.tap("Clear data");
		host.tap("Continue");
		// The result code is read from the settings screen before the home is given it.
		assertEquals(MainActivity.RESULT_CLEAR_DATA, shadowOf(syncSettings).getResultCode());

		// The app is running (home below the settings), so the restart reloads the database
		// without a sync.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// The task list is set by hand so the home finds itself as the base of a two-activity
		// task.
		task.baseActivity = new ComponentName(home, MainActivity.class);
		task.numActivities = 2;
		shadowOf((ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// The result is handed to the home as if the settings screen had returned it. The home
		// must then show no tabs until Sync now downloads the seed again.
		shadowOf(home).receiveResult(syncSettings.getIntent(), MainActivity.RESULT_CLEAR_DATA, null);
		host.follow();
		assertTrue(host.getActivity() instanceof MainActivity);
		assertEquals(0, tabCount());

		openDrawer();
		host.tap("Sync now");
		host.tap("Continue");
		assertTrue(host.getActivity() instanceof MainActivity);
		assertEquals(4, tabCount());
	}

	@Test
	public void theVersionRowShowsTheVersionAndFeedbackWritesAnEmail() throws Exception {
		launchWith(DRAWER);
		openDrawer();
		// Send feedback is a list row, so it is clicked through its AdapterView rather than
		// tapped.
		clickRow("Send feedback");
		// The mail intent is started from the application. Its address and subject come from the
		// DRAWER settings.
		Intent email = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { "zoo@example.org" }, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("App feedback", email.getStringExtra(Intent.EXTRA_SUBJECT));

		host.tap("Version");
		assertTrue(host.getActivity() instanceof VersionActivity);
		assertTrue(host.getVisibleTexts().toString(), host.getVisibleTexts().contains("Version 1.0 (build 1)"));
	}

	@Test
	public void aJumpItemInTheDrawerOpensItsItem() throws Exception {
		// AppSettingsFunctions names item 23, and the drawer must offer it as a row that opens the
		// Red Panda page.
		launchWith("AppSettingsScreenEnabled", "true", "AppSettingsFunctions", "23");
		openDrawer();
		host.tap("Red Panda");
		assertTrue(host.getActivity() instanceof PageActivity);
		assertEquals("Red Panda", host.getActivity().getIntent().getStringExtra("Name"));
	}

	@Test
	public void withoutTheDrawerTheRefreshActionOffersSyncNow() throws Exception {
		// With only IncludeSyncNow set, Sync now is reached through the refresh action. The saved
		// sync time must then grow past that of the launch's own sync.
		launchWith("IncludeSyncNow", "true");
		long firstSync = lastSync();
		shadowOf(host.getActivity()).clickMenuItem(MainActivity.REFRESH_ID);
		host.follow();
		host.tap("Continue");
		assertTrue(host.getActivity() instanceof MainActivity);
		assertTrue(lastSync() > firstSync);
	}

	@Test
	public void decliningTheEulaClosesTheHome() throws Exception {
		// launch is used rather than start, which would tap Accept. Declining must finish the home
		// and leave no dialog.
		host.startDataService();
		host.launch();
		Activity home = host.getActivity();
		host.tap("Decline");
		assertTrue(home.isFinishing());
		assertNull(host.getDialog());
	}

	/**
	 * The time of the last sync saved in the launch preferences, or 0 if none was saved.
	 */
	private static long lastSync() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(LoadingActivity.LAUNCH_PREFS, 0).getLong(LoadingActivity.LAST_SYNC_TIME, 0);
	}

	/**
	 * Climbs from the view showing the text to the ancestor directly inside an AdapterView, then
	 * performs an item click at its position. A text outside any list ends the climb in an
	 * exception.
	 */
	private void clickRow(String text) {
		TextView view = AppProcess.findText(host.getScreen(), text);
		View row = view;
		while (!(row.getParent() instanceof AdapterView)) {
			row = (View) row.getParent();
		}
		AdapterView<?> list = (AdapterView<?>) row.getParent();
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}
}
