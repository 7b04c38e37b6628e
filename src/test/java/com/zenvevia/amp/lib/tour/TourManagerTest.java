package com.zenvevia.amp.lib.tour;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TourManagerTest {
	@Rule
	public AppProcess host = new AppProcess();

	@Test
	public void theCustomTourKeepsTheSitesInTheirOrderUntilRemoved() {
		assertNull(TourManager.getCustomTourFirstItem());

		assertTrue(TourManager.addItemToTour(22));
		assertTrue(TourManager.addItemToTour(21));
		TourManager.addAllToTour(Arrays.asList(ItemManager.getItemForId(23), ItemManager.getItemForId(3011)));
		assertEquals(Arrays.asList(22, 21, 23, 3011), ids(TourManager.getCustomTourItems()));
		Item first = TourManager.getCustomTourFirstItem();
		assertEquals("Polar Bear", first.getName());
		assertEquals("page", first.getItemType());
		assertTrue(TourManager.isInTour(21));
		assertFalse(TourManager.isInTour(3013));

		TourManager.removeItemFromTour(21);
		TourManager.removeItemFromTour(first);
		assertEquals(Arrays.asList(23, 3011), ids(TourManager.getCustomTourItems()));
		assertFalse(TourManager.isInTour(21));

		// a new order is stored by emptying the tour and adding the list again
		List<Item> reordered = TourManager.getCustomTourItems();
		reordered.add(0, reordered.remove(1));
		TourManager.emptyCustomTour();
		assertTrue(TourManager.getCustomTourItems().isEmpty());
		TourManager.addAllToTour(reordered);
		assertEquals(Arrays.asList(3011, 23), ids(TourManager.getCustomTourItems()));
	}

	private static List<Integer> ids(List<Item> items) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Item item : items) {
			ids.add(item.getId());
		}
		return ids;
	}
}
