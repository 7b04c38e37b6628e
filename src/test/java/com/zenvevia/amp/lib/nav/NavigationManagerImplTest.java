/*
 * Checks which screen the navigation manager routes an item to, both for items the app already
 * holds (looked up by id) and for items built in memory. It also checks that tapping an item of a
 * type the app cannot show brings up an update prompt instead of opening a screen. The rule's
 * process is started in setUp with one seeded item of type "hologram", linked under parent 40,
 * which the second test finds by its name.
 */
package com.zenvevia.amp.lib.nav;

import android.app.Activity;
import android.content.Intent;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.NavigationManager;
import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.SeedWith;
import com.zenvevia.amp.lib.SettingsActivity;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.MenuActivity;
import com.zenvevia.amp.lib.search.SearchActivity;
import com.zenvevia.amp.lib.video.VideoViewActivity;
import com.zenvevia.amp.lib.web.PageActivity;
import com.zenvevia.amp.lib.web.UrlActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Item to screen routing, for items reached from a menu. */
@RunWith(RobolectricTestRunner.class)
public class NavigationManagerImplTest {
	@Rule
	public AppProcess host = AppProcess.notStarted();

	/** Under Visit: an item of a type this app version does not know. */
	@Before
	public void setUp() throws Exception {
		// Seeding happens here, before start, because the rule was created not started; the item
		// row and the relationship row share id 11001, and the Path /1/40/11001/ places the item
		// under parent 40.
		host.start(new SeedWith().settings("displayunknownitems", "true")
				.rows("items", "[{\"Id\": 11001, \"Revision\": 1, \"Name\": \"Night Safari\", \"Content\": \"\", \"ItemType\": \"hologram\"}]")
				.rows("itemrelationships", "[{\"Id\": 11001, \"Revision\": 1, \"ParentId\": 40, \"ChildId\": 11001, \"Rank\": 0, \"Path\": \"/1/40/11001/\"}]"));
	}

	/**
	 * Builds an item that is not in the database, named from its id, e.g. 90001 gives "Item
	 * 90001".
	 */
	private static Item item(int id, String type, String content) {
		Item item = new Item();
		item.setId(id);
		item.setName("Item " + id);
		item.setItemType(type);
		item.setContent(content);
		return item;
	}

	/**
	 * Reads the explicit target class of the intent; a null intent would throw here, so the one
	 * type with no screen is checked with assertNull directly instead.
	 */
	private static String screen(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void eachItemTypeOpensItsScreen() {
		NavigationManager nav = Factory.getNavigationManager();
		Activity ctx = host.getActivity();

		// Ids 21 and 20 are looked up in the app's own data, not built in memory like the items
		// below.
		assertEquals(PageActivity.class.getName(), screen(nav.getIntentForItem(ctx, 21)));
		assertEquals(MenuActivity.class.getName(), screen(nav.getIntentForItem(ctx, 20)));
		Intent page = nav.getIntentForItem(ctx, item(90001, "Page", "<p>x</p>"));
		assertEquals("<p>x</p>", page.getStringExtra("Content"));
		assertEquals(90001, page.getIntExtra("Id", 0));
		// Both url items share one type and differ only in the address; the .mp3 address goes to
		// the video view screen rather than the web screen.
		assertEquals(UrlActivity.class.getName(), screen(nav.getIntentForItem(ctx, item(90002, "url", "http://zoo.example.org/"))));
		assertEquals(VideoViewActivity.class.getName(), screen(nav.getIntentForItem(ctx, item(90003, "url", "http://zoo.example.org/talk.mp3"))));
		assertEquals(SettingsActivity.class.getName(), screen(nav.getIntentForItem(ctx, item(90004, "settings", ""))));
		assertEquals(SearchActivity.class.getName(), screen(nav.getIntentForItem(ctx, item(90005, "search", ""))));
		assertNull(nav.getIntentForItem(ctx, item(90006, "header", "")));
	}

	@Test
	public void anItemOfAnUnknownTypeAsksForAnUpdateInsteadOfOpening() {
		host.openTab("Visit");
		host.tap("Night Safari");
		assertTrue(host.getVisibleTexts().toString(), host.getVisibleTexts().contains("Update Available"));
		host.tap("Cancel");
		// After Cancel the prompt closes and no screen is opened for the item.
		assertTrue(host.getActivity().getClass().getName(), host.getActivity() instanceof com.zenvevia.amp.lib.MainActivity);
	}
}
