package com.zenvevia.amp.lib.accesso;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.zenvevia.amp.launch.AppHost;
import com.zenvevia.amp.lib.NewProcess;
import com.zenvevia.amp.lib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static com.zenvevia.amp.lib.accesso.TicketsTestSupport.BUY_TICKETS_ITEM;
import static com.zenvevia.amp.lib.accesso.TicketsTestSupport.alerts;
import static com.zenvevia.amp.lib.accesso.TicketsTestSupport.choose;
import static com.zenvevia.amp.lib.accesso.TicketsTestSupport.open;
import static com.zenvevia.amp.lib.accesso.TicketsTestSupport.text;
import static com.zenvevia.amp.lib.accesso.TicketsTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuyTicketsTest {
	@Rule
	public NewProcess newProcess = new NewProcess();
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		host = TicketsTestSupport.start();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private List<String> texts() {
		return host.getVisibleTexts();
	}

	@Test
	public void buyingFromTheMenuItemGoesThroughCartReviewAndCheckoutToTheOrdersBarcodes() throws Exception {
		Activity buy = open(host, BUY_TICKETS_ITEM);
		assertTrue(buy instanceof BuyTicketsActivity);
		assertEquals("Buy Tickets", buy.getTitle().toString());
		assertTrue(texts().toString(), texts().containsAll(Arrays.asList("General", "General Admission\nAdult", "$18.95")));

		choose(host, R.id.buy_list, "Adult", 2);
		choose(host, R.id.buy_list, "Car", 1);
		Activity review = host.tap("Add to Cart");
		assertTrue(review instanceof CartReviewActivity);
		assertEquals("$47.90", text(review, R.id.cartSubTotal));
		assertEquals("$0.70", text(review, R.id.cartTax));
		assertEquals("$2.00", text(review, R.id.cartProcFee));
		assertTrue(texts().containsAll(Arrays.asList("Service Fee:", "$2.00")));
		assertEquals("$52.60", text(review, R.id.cartTotal));

		Activity checkout = host.tap("Checkout");
		assertTrue(checkout instanceof CheckoutActivity);
		assertEquals("$52.60", text(checkout, R.id.checkoutTotal));
		type(checkout, R.id.firstName, "Jo");
		type(checkout, R.id.lastName, "Baker");
		type(checkout, R.id.street, "1 Vine St");
		type(checkout, R.id.city, "Cincinnati");
		type(checkout, R.id.zip, "45220");
		type(checkout, R.id.phone, "5135550199");
		type(checkout, R.id.email, "jo@example.com");
		type(checkout, R.id.cardNumber, "4111111111111111");
		type(checkout, R.id.cvc, "123");
		((Spinner) checkout.findViewById(R.id.year)).setSelection(4);
		((CheckBox) checkout.findViewById(R.id.agree_checkbox)).setChecked(true);
		checkout.findViewById(R.id.purchaseBtn).performClick();
		Activity order = host.follow();

		assertTrue(host.describe(), order instanceof TicketActivity);
		assertEquals("Order: 500100", order.getTitle().toString());
		assertTrue(texts().toString(), texts().containsAll(Arrays.asList("General Admission", "Adult", "500100001")));
		ListView tickets = (ListView) order.findViewById(android.R.id.list);
		assertEquals(3, tickets.getAdapter().getCount());
		assertNotNull(((ImageView) tickets.getChildAt(0).findViewById(R.id.barcode_image)).getDrawable());
		assertTrue(ShoppingCartService.getCart().isEmpty());
	}

	@Test
	public void aPromoCodeAddsItsPackagesInASectionOfTheirOwnBesideTheOthers() {
		open(host, BUY_TICKETS_ITEM);
		choose(host, R.id.buy_list, "Adult", 2);
		type(host.getActivity(), R.id.promoCodeET, "summer");
		host.tap("Go");

		ListView list = (ListView) host.getActivity().findViewById(R.id.buy_list);
		// General: Adult, Child, Senior, Car; Promo: Family of four
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("Promo_Summer", list.getAdapter().getItem(5));
		// the rows made again show the cart's quantities, and so keep them
		assertEquals(2, ShoppingCartService.getCart().get(1011).getQuantity());
		list.setSelection(6);
		host.follow();
		assertTrue(texts().toString(), texts().containsAll(Arrays.asList("Promo", "Summer Family Pack\nFamily of four", "$49.95")));

		type(host.getActivity(), R.id.promoCodeET, "WINTER");
		host.tap("Go");
		assertEquals("An error has occurred.  Please try again later", alerts().get(alerts().size() - 1));
		assertEquals(7, list.getAdapter().getCount());
	}

	@Test
	public void editingTheCartChangesAndTakesOutLines() {
		open(host, BUY_TICKETS_ITEM);
		choose(host, R.id.buy_list, "Adult", 2);
		choose(host, R.id.buy_list, "Car", 1);
		host.tap("Add to Cart");
		Activity edit = host.tap("Edit");
		assertTrue(edit instanceof EditCartActivity);
		assertEquals("$47.90", text(edit, R.id.editcartSubtotal));

		choose(host, android.R.id.list, "Adult", 3);
		assertEquals("$66.85", text(edit, R.id.editcartSubtotal));
		choose(host, android.R.id.list, "Car", 0);
		assertEquals("$56.85", text(edit, R.id.editcartSubtotal));
		assertEquals(1, ((ListView) edit.findViewById(android.R.id.list)).getAdapter().getCount());
		host.tap("Remove");
		assertEquals("$0.00", text(edit, R.id.editcartSubtotal));
		assertTrue(ShoppingCartService.getCart().isEmpty());
	}

	@Test
	public void infoShowsHelpWithTheFaqOfTheSettings() throws Exception {
		Activity buy = open(host, BUY_TICKETS_ITEM);
		shadowOf(buy).clickMenuItem(0);
		Activity help = host.follow();

		assertTrue(help instanceof ShoppingCartInfoActivity);
		assertEquals("Help & FAQ", help.getTitle().toString());
		File faq = new File(help.getFilesDir(), "accessofaq.html");
		assertEquals("file://" + faq, shadowOf((android.webkit.WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
		String html = new String(Files.readAllBytes(faq.toPath()), "UTF-8");
		assertTrue(html, html.startsWith("<html><head><link rel=\"stylesheet\""));
		assertTrue(html, html.contains("<b>Where are my tickets?</b>"));
	}
}
