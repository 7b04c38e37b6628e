/*
 * Drives the ticket shop through the host rule. Each test opens menu item 41 with host.open, picks
 * package quantities with choose, and moves from screen to screen with host.tap and host.follow,
 * asserting on the activity returned and on the visible texts. The private helpers share only the
 * rule. choose and the checkout helpers need the matching screen to be current. The cart lives in
 * ShoppingCartService, so tests read it directly to check what the screens keep.
 */
package com.zenvevia.amp.lib.accesso;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static com.zenvevia.amp.lib.AppProcess.alerts;
import static com.zenvevia.amp.lib.AppProcess.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying tickets from the Buy Tickets item (41): the packages, a promo code, the cart and checkout. */
@RunWith(RobolectricTestRunner.class)
public class BuyTicketsTest {
	private static final int BUY_TICKETS_ITEM = 41;

	@Rule
	public AppProcess host = new AppProcess();

	private List<String> texts() {
		return host.getVisibleTexts();
	}

	/** Chooses a quantity on the list row whose name ends with the text. */
	private void choose(int listId, String rowName, int quantity) {
		// Looks the list up on whatever activity is current, so the caller must already be on the
		// screen that holds listId.
		ListView list = (ListView) host.getActivity().findViewById(listId);
		// Selects each position in turn so rows further down get laid out; only children on screen
		// exist, so a row off screen is found once the list has scrolled to it.
		for (int first = 0; first < list.getCount(); first++) {
			list.setSelection(first);
			// Advancing the main looper lets the list lay out its children for the new selection
			// before they are read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				TextView name = (TextView) row.findViewById(R.id.ticketName);
				// Package rows carry ticketName and cart rows carry itemName, so the same helper
				// serves both the buy list and the edit-cart list.
				if (name == null) {
					name = (TextView) row.findViewById(R.id.itemName);
				}
				// endsWith matches the last line of a two-line name, e.g. "General
				// Admission\nAdult" is found by "Adult".
				if (name != null && name.getText().toString().endsWith(rowName)) {
					((Spinner) row.findViewById(R.id.ticketQty)).setSelection(quantity);
					// The spinner position is used as the quantity (position 2 buys two, position
					// 0 none), and follow lets the screen react to the change before the next
					// step.
					host.follow();
					return;
				}
			}
		}
		// Reached only when no visited position showed the row; the description of the current
		// screen helps tell a wrong screen from a wrong name.
		throw new IllegalArgumentException("no row " + rowName + " on " + host.describe());
	}

	/** Fills in the checkout form, with the card number, and agrees to the terms. */
	private void fillIn(Activity checkout, String cardNumber) {
		// Each field is typed through the host into the current activity, so checkout must be the
		// screen shown.
		host.type(R.id.firstName, "Jo");
		host.type(R.id.lastName, "Baker");
		host.type(R.id.street, "1 Vine St");
		host.type(R.id.city, "Cincinnati");
		host.type(R.id.zip, "45220");
		host.type(R.id.phone, "5135550199");
		host.type(R.id.email, "jo@example.com");
		host.type(R.id.cardNumber, cardNumber);
		host.type(R.id.cvc, "123");
		((Spinner) checkout.findViewById(R.id.year)).setSelection(4);
		((CheckBox) checkout.findViewById(R.id.agree_checkbox)).setChecked(true);
	}

	/**
	 * Used only for purchases that must fail: it clicks, then asserts that following the click
	 * leaves the same checkout activity current.
	 */
	private void purchase(Activity checkout) {
		checkout.findViewById(R.id.purchaseBtn).performClick();
		assertSame(host.describe(), checkout, host.follow());
	}

	@Test
	public void buyingFromTheMenuItemGoesThroughCartReviewAndCheckoutToTheOrdersBarcodes() throws Exception {
		Activity buy = host.open(BUY_TICKETS_ITEM);
		assertTrue(buy instanceof BuyTicketsActivity);
		assertEquals("Buy Tickets", buy.getTitle().toString());
		assertTrue(texts().toString(), texts().containsAll(Arrays.asList("General", "General Admission\nAdult", "$18.95")));

		// Two adults at 18.95 make 37.90, so the single car line must come to 10.00 for the 47.90
		// subtotal checked below.
		choose(R.id.buy_list, "Adult", 2);
		choose(R.id.buy_list, "Car", 1);
		Activity review = host.tap("Add to Cart");
		assertTrue(review instanceof CartReviewActivity);
		assertEquals("$47.90", text(review, R.id.cartSubTotal));
		assertEquals("$0.70", text(review, R.id.cartTax));
		assertEquals("$2.00", text(review, R.id.cartProcFee));
		assertTrue(texts().containsAll(Arrays.asList("Service Fee:", "$2.00")));
		// The total is the three amounts above added: 47.90 + 0.70 + 2.00 = 52.60, and checkout
		// carries it over unchanged.
		assertEquals("$52.60", text(review, R.id.cartTotal));

		Activity checkout = host.tap("Checkout");
		assertTrue(checkout instanceof CheckoutActivity);
		assertEquals("$52.60", text(checkout, R.id.checkoutTotal));
		fillIn(checkout, "4111111111111111");
		checkout.findViewById(R.id.purchaseBtn).performClick();
		// The order screen is whichever activity is current after following the click, not the
		// checkout.
		Activity order = host.follow();

		assertTrue(host.describe(), order instanceof TicketActivity);
		assertEquals("Order: 500100", order.getTitle().toString());
		assertTrue(texts().toString(), texts().containsAll(Arrays.asList("General Admission", "Adult", "500100001")));
		ListView tickets = (ListView) order.findViewById(android.R.id.list);
		// One ticket row per item bought: two adults plus one car give three.
		assertEquals(3, tickets.getAdapter().getCount());
		assertNotNull(((ImageView) tickets.getChildAt(0).findViewById(R.id.barcode_image)).getDrawable());
		// A completed order empties the shared cart.
		assertTrue(ShoppingCartService.getCart().isEmpty());
		// the card number reaches the ticket service only, not the device log
		for (ShadowLog.LogItem log : ShadowLog.getLogs()) {
			// String.valueOf keeps a log entry with a null message from failing the check.
			assertFalse(log.msg, String.valueOf(log.msg).contains("4111111111111111"));
		}
	}

	@Test
	public void addToCartWhileTheTicketServiceIsDownStaysOnTheScreen() {
		// With the host's services stopped, Add to Cart returns the buy screen itself rather than
		// a review screen.
		host.stop();
		Activity buy = host.open(BUY_TICKETS_ITEM);
		assertSame(buy, host.tap("Add to Cart"));
	}

	@Test
	public void aPromoCodeAddsItsPackagesInASectionOfTheirOwnBesideTheOthers() {
		host.open(BUY_TICKETS_ITEM);
		choose(R.id.buy_list, "Adult", 2);
		host.type(R.id.promoCodeET, "summer");
		host.tap("Go");

		ListView list = (ListView) host.getActivity().findViewById(R.id.buy_list);
		// General: Adult, Child, Senior, Car; Promo: Family of four
		assertEquals(7, list.getAdapter().getCount());
		// Position 5 is the promo section's header: General's header and four rows fill positions
		// 0 to 4, so 7 is two headers plus five packages.
		assertEquals("Promo_Summer", list.getAdapter().getItem(5));
		// the rows made again show the cart's quantities, and so keep them
		assertEquals(2, ShoppingCartService.getCart().get(1011).getQuantity());
		// Scrolling to the promo row lays it out, so its texts become visible.
		list.setSelection(6);
		host.follow();
		assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Promo", "Summer Family Pack\nFamily of four", "$49.95")));

		// a promo package of a section already shown joins it, and a code given again adds nothing
		host.type(R.id.promoCodeET, "weekday");
		host.tap("Go");
		host.tap("Go");
		// 8 is the 7 before plus one weekday package; the second Go with the same code leaves the
		// count as it was.
		assertEquals(8, list.getAdapter().getCount());
		// The weekday package sits at 5, right after General's four rows, because it joins that
		// section rather than the promo one.
		list.setSelection(5);
		host.follow();
		assertTrue(texts().toString(), texts().contains("Weekday Saver\nWeekday Adult"));

		host.type(R.id.promoCodeET, "WINTER");
		host.tap("Go");
		// An unknown code only raises the alert; the list keeps its 8 entries.
		assertEquals("An error has occurred.  Please try again later", alerts().get(alerts().size() - 1));
		assertEquals(8, list.getAdapter().getCount());
	}

	@Test
	public void editingTheCartChangesAndTakesOutLines() {
		host.open(BUY_TICKETS_ITEM);
		choose(R.id.buy_list, "Adult", 2);
		choose(R.id.buy_list, "Car", 1);
		host.tap("Add to Cart");
		Activity edit = host.tap("Edit");
		assertTrue(edit instanceof EditCartActivity);
		// Editing starts from the review's cart, so the subtotal is the same 47.90.
		assertEquals("$47.90", text(edit, R.id.editcartSubtotal));

		choose(android.R.id.list, "Adult", 3);
		// Three adults: 3 × 18.95 + 10.00 = 66.85.
		assertEquals("$66.85", text(edit, R.id.editcartSubtotal));
		choose(android.R.id.list, "Car", 0);
		// Quantity 0 drops the car line, leaving 56.85 and a single row.
		assertEquals("$56.85", text(edit, R.id.editcartSubtotal));
		assertEquals(1, ((ListView) edit.findViewById(android.R.id.list)).getAdapter().getCount());
		// Remove empties the cart, so the subtotal reads $0.00.
		host.tap("Remove");
		assertEquals("$0.00", text(edit, R.id.editcartSubtotal));
		assertTrue(ShoppingCartService.getCart().isEmpty());
	}

	@Test
	public void infoShowsHelpWithTheFaqOfTheSettings() throws Exception {
		Activity buy = host.open(BUY_TICKETS_ITEM);
		// Menu item 0 of the buy screen is the info entry that opens help.
		shadowOf(buy).clickMenuItem(0);
		Activity help = host.follow();

		assertTrue(help instanceof ShoppingCartInfoActivity);
		assertEquals("Help & FAQ", help.getTitle().toString());
		File faq = new File(help.getFilesDir(), "accessofaq.html");
		// The help page is loaded from the FAQ file written into the app's files directory, not
		// from a remote address.
		assertEquals("file://" + faq, shadowOf((android.webkit.WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
		String html = new String(Files.readAllBytes(faq.toPath()), "UTF-8");
		// The saved page wraps the FAQ in a head that starts with a stylesheet link.
		assertTrue(html, html.startsWith("<html><head><link rel=\"stylesheet\""));
		assertTrue(html, html.contains("<b>Where are my tickets?</b>"));
	}

	@Test
	public void purchaseAlertsOnEachBadFieldAndOnTheServicesRefusalAndStaysOnTheForm() {
		host.open(BUY_TICKETS_ITEM);
		choose(R.id.buy_list, "Adult", 1);
		host.tap("Add to Cart");
		Activity checkout = host.tap("Checkout");

		// Only alerts added after this count are compared, so earlier ones don't matter.
		int before = alerts().size();
		purchase(checkout);
		// With every field empty, only the card alert is raised.
		assertEquals(Arrays.asList("Please enter a valid Credit Card number."), alerts().subList(before, alerts().size()));

		host.type(R.id.cardNumber, "5555555555554444");
		host.type(R.id.cvc, "12");
		host.type(R.id.phone, "513555");
		host.type(R.id.zip, "452");
		host.type(R.id.email, "jo@");
		before = alerts().size();
		purchase(checkout);
		// Partly filled fields raise one alert each, in form order, from the empty names, street
		// and city down to the unticked terms.
		assertEquals(Arrays.asList("Please enter a valid first name", "Please enter a valid last name",
				"Please enter a valid street", "Please enter a valid city", "Zip code is the wrong length. It must be 5 digits",
				"Phone number is the wrong length. It must be 10 digits", "Please enter a valid email.",
				"Please enter a valid credit card number.", "Please enter a valid cvc code.",
				"You must accept the purchase terms in order to proceed."), alerts().subList(before, alerts().size()));

		fillIn(checkout, "4111111111111112");
		before = alerts().size();
		// Once every field passes, the card number typed is refused with its own alert, and the
		// form stays current.
		purchase(checkout);
		assertEquals(Arrays.asList("The card number is not valid"), alerts().subList(before, alerts().size()));
	}
}
