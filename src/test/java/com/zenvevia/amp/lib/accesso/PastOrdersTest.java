/*
 * Checks the past-orders lookup opened from menu item 6000. A phone number or a card's last digits
 * are typed into the search screen, and Search lists the matching orders with their times. Tapping
 * an order opens the ticket screen with its barcodes, or with a note when the order has none.
 */
package com.zenvevia.amp.lib.accesso;

import android.app.Activity;
import android.widget.ListView;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PastOrdersTest {
	private static final int PAST_ORDERS_ITEM = 6000;

	@Rule
	public AppProcess host = new AppProcess();

	@Test
	public void thePhoneNumberFindsTheOrdersWhoseTicketsOpenWithTheirBarcodes() {
		Activity search = host.open(PAST_ORDERS_ITEM);
		assertTrue(search instanceof PastOrderSearchActivity);
		host.type(R.id.searchPhone, "5135550142");
		Activity list = host.tap("Search");

		assertTrue(list instanceof PastOrdersListActivity);
		assertTrue(host.getVisibleTexts().toString(), host.getVisibleTexts().containsAll(Arrays.asList(
				"Order: 500001", "06/15/2024 10:42 AM", "Order: 500002", "08/03/2024 09:15 AM")));
		// Tapping an order's text opens its ticket list; this order has three rows.
		Activity order = host.tap("Order: 500001");

		assertTrue(order instanceof TicketActivity);
		assertEquals("Order: 500001", order.getTitle().toString());
		assertEquals(3, ((ListView) order.findViewById(android.R.id.list)).getAdapter().getCount());
		assertTrue(host.getVisibleTexts().containsAll(Arrays.asList("General Admission", "Adult", "500001001")));
	}

	@Test
	public void theCardsLastDigitsFindItsOrderAndAMembershipHasNoBarcodes() {
		host.open(PAST_ORDERS_ITEM);
		host.type(R.id.searchCardDigits, "4444");
		host.tap("Search");

		// The card digits match only the second order, so the first must be absent from the list.
		assertTrue(host.getVisibleTexts().contains("Order: 500002"));
		assertFalse(host.getVisibleTexts().contains("Order: 500001"));
		host.tap("Order: 500002");

		// A membership order opens with an empty list and shows the message in its place.
		assertEquals(0, ((ListView) host.getActivity().findViewById(android.R.id.list)).getCount());
		assertTrue(host.getVisibleTexts().toString(), host.getVisibleTexts().contains(
				"This order has no printable barcodes."));
	}
}
