/*
 * Tests the menu screens of each kind, reached by a tab or opened by item id, then a tap on a row.
 * rowNames reads the name text of each laid-out row of a list. Web headers and page bodies are
 * checked through the shadow WebView's last loadDataWithBaseURL call. host.tap returns the
 * activity on top afterwards, so many tests check the opened page's type or title.
 */
package com.zenvevia.amp.lib.menu;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.web.PageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets its own app process through the rule below.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	@Rule
	public AppProcess host = new AppProcess();

	/**
	 * Only children that are laid out are counted, so rows scrolled out of view are not listed.
	 */
	private static List<String> rowNames(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
		}
		return names;
	}

	@Test
	public void aRowOfTheAnimalsTabOpensItsPageWithTheHtml() {
		host.openTab("Animals");
		List<String> texts = host.getVisibleTexts();
		// The message shows every visible text if one of the three is missing.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("African Lion", "Polar Bear", "Red Panda")));
		// the row text is drawn in the layout's colour when no cell colour is set
		TextView name = AppProcess.findText(host.getActivity().getWindow().getDecorView(), "African Lion");
		// An alpha of 0 would make the text invisible, so a non-zero alpha means a colour was
		// applied.
		assertNotEquals(0, Color.alpha(name.getCurrentTextColor()));

		Activity page = host.tap("African Lion");

		assertTrue(page instanceof PageActivity);
		assertEquals("African Lion", page.getTitle().toString());
		WebView webview = (WebView) page.findViewById(R.id.webview);
		// The page body is handed to the WebView as data, not as a URL.
		assertTrue(shadowOf(webview).getLastLoadDataWithBaseURL().data.contains("<p>Lions live in prides on the savanna.</p>"));
	}

	@Test
	public void aMenuShowsItsStaticHeaderAboveItsRowsInItsCellSettings() {
		Activity menu = host.open(1000);

		assertTrue(menu instanceof MenuActivity);
		assertEquals("Explore", menu.getTitle().toString());
		ViewGroup container = (ViewGroup) menu.findViewById(R.id.linear_list_container);
		// The static header is the container's first child, above the list.
		WebView header = (WebView) container.getChildAt(0).findViewById(R.id.webview);
		assertTrue(shadowOf(header).getLastLoadDataWithBaseURL().data.contains("Discover the zoo, one animal at a time."));
		ListView list = (ListView) menu.findViewById(android.R.id.list);
		// Only the first four rows are compared.
		assertEquals(Arrays.asList("Animals A-Z", "Zoo Highlights", "Zoo Guide", "Mammals"), rowNames(list).subList(0, 4));
		// the menu's own cell settings: its rows' text colour and height
		assertEquals(Color.rgb(46, 125, 50), ((TextView) list.getChildAt(0).findViewById(R.id.name)).getCurrentTextColor());
		// 56 dp in pixels, rounded: at density 1.5, 56 × 1.5 + 0.5 = 84.5, which truncates to 84.
		assertEquals((int) (56 * menu.getResources().getDisplayMetrics().density + 0.5f), list.getChildAt(0).getHeight());

		assertTrue(host.tap("Zoo Guide") instanceof GridMenuActivity);
	}

	@Test
	public void anItemFavoritedInTheListIsShownUnderFavorites() {
		Activity menu = host.open(1001);
		assertTrue(menu instanceof FavoritableMenuActivity);
		ListView list = (ListView) menu.findViewById(android.R.id.list);
		assertEquals(Arrays.asList("African Lion", "Gorilla", "Polar Bear", "Red Panda", "Snow Leopard"), rowNames(list));

		// The arrow of the second row favorites Gorilla. follow lets the change finish before
		// switching to Favorites.
		list.getChildAt(1).findViewById(R.id.nextarrow).performClick();
		host.follow();
		host.tap("Favorites");

		// The same list view now shows only favorited items.
		assertEquals(Arrays.asList("Gorilla"), rowNames(list));
		// The alphabet bar is not shown under Favorites.
		assertFalse(host.getVisibleTexts().contains("G–L"));
		List<String> stored = new ArrayList<String>();
		// Reads the stored status back, showing the favorite outlived the view.
		for (Item item : ItemManager.getMenuItemsWithFavoriteStatus(1001)) {
			if (item.isFavorite()) {
				stored.add(item.getName());
			}
		}
		assertEquals(Arrays.asList("Gorilla"), stored);
		assertTrue(host.tap("Gorilla") instanceof PageActivity);
	}

	@Test
	public void theAlphabetBarShowsTheItemsOfItsRange() {
		Activity menu = host.open(1001);
		ListView list = (ListView) menu.findViewById(android.R.id.list);

		// The range labels use an en dash and must match exactly.
		host.tap("A–F");
		assertEquals(Arrays.asList("African Lion"), rowNames(list));
		host.tap("G–L");
		assertEquals(Arrays.asList("Gorilla"), rowNames(list));
		host.tap("M–R");
		// A range lists every item whose name falls in it, in list order.
		assertEquals(Arrays.asList("Polar Bear", "Red Panda"), rowNames(list));
		host.tap("S–Z");
		assertEquals(Arrays.asList("Snow Leopard"), rowNames(list));
		Activity page = host.tap("Snow Leopard");
		assertEquals("Snow Leopard", page.getTitle().toString());
	}

	@Test
	public void theImageMenuListsItsItemsUnderTheRotatingImages() {
		Activity menu = host.open(1002);
		assertTrue(menu instanceof ImageMenuActivity);
		// The rotating images sit at the top, above the list.
		assertTrue(menu.findViewById(R.id.homepage_top).isShown());
		assertEquals(Arrays.asList("African Lion", "Gorilla"), rowNames((ListView) menu.findViewById(android.R.id.list)));

		assertEquals("Gorilla", host.tap("Gorilla").getTitle().toString());
	}

	@Test
	public void theGridMenuShowsItsHeaderHtmlAboveTheGrid() {
		Activity menu = host.open(1003);
		assertTrue(menu instanceof GridMenuActivity);
		WebView header = (WebView) menu.findViewById(R.id.header);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertTrue(shadowOf(header).getLastLoadDataWithBaseURL().data.contains("Plan your day at the zoo."));
		GridView grid = (GridView) menu.findViewById(R.id.grid_view);
		// The grid holds two cells.
		assertEquals(2, grid.getAdapter().getCount());

		assertEquals("Hours", host.tap("Hours").getTitle().toString());
	}

	@Test
	public void aKeywordGroupListsTheItemsWithItsKeyword() {
		Activity group = host.open(1004);
		assertTrue(group instanceof KeywordGroupActivity);
		// Only items tagged with the group's keyword are listed.
		assertEquals(Arrays.asList("African Lion", "Polar Bear", "Red Panda"), rowNames((ListView) group.findViewById(android.R.id.list)));

		assertEquals("Polar Bear", host.tap("Polar Bear").getTitle().toString());
	}
}
