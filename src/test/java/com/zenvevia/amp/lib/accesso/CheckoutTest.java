package com.zenvevia.amp.lib.accesso;

import android.app.Activity;
import android.widget.CheckBox;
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

import java.util.Arrays;

import static com.zenvevia.amp.lib.accesso.TicketsTestSupport.BUY_TICKETS_ITEM;
import static com.zenvevia.amp.lib.accesso.TicketsTestSupport.alerts;
import static com.zenvevia.amp.lib.accesso.TicketsTestSupport.choose;
import static com.zenvevia.amp.lib.accesso.TicketsTestSupport.open;
import static com.zenvevia.amp.lib.accesso.TicketsTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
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

	private void purchase(Activity checkout) {
		checkout.findViewById(R.id.purchaseBtn).performClick();
		assertSame(host.describe(), checkout, host.follow());
	}

	@Test
	public void purchaseAlertsOnEachBadFieldAndOnTheServicesRefusalAndStaysOnTheForm() {
		open(host, BUY_TICKETS_ITEM);
		choose(host, R.id.buy_list, "Adult", 1);
		host.tap("Add to Cart");
		Activity checkout = host.tap("Checkout");

		int before = alerts().size();
		purchase(checkout);
		assertEquals(Arrays.asList("Please enter a valid Credit Card number."), alerts().subList(before, alerts().size()));

		type(checkout, R.id.cardNumber, "5555555555554444");
		type(checkout, R.id.cvc, "12");
		type(checkout, R.id.phone, "513555");
		type(checkout, R.id.zip, "452");
		type(checkout, R.id.email, "jo@");
		before = alerts().size();
		purchase(checkout);
		assertEquals(Arrays.asList("Please enter a valid first name", "Please enter a valid last name",
				"Please enter a valid street", "Please enter a valid city", "Zip code is the wrong length. It must be 5 digits",
				"Phone number is the wrong length. It must be 10 digits", "Please enter a valid email.",
				"Please enter a valid credit card number.", "Please enter a valid cvc code.",
				"You must accept the purchase terms in order to proceed."), alerts().subList(before, alerts().size()));

		type(checkout, R.id.firstName, "Jo");
		type(checkout, R.id.lastName, "Baker");
		type(checkout, R.id.street, "1 Vine St");
		type(checkout, R.id.city, "Cincinnati");
		type(checkout, R.id.zip, "45220");
		type(checkout, R.id.phone, "5135550199");
		type(checkout, R.id.email, "jo@example.com");
		type(checkout, R.id.cardNumber, "4111111111111112");
		type(checkout, R.id.cvc, "123");
		((Spinner) checkout.findViewById(R.id.year)).setSelection(4);
		((CheckBox) checkout.findViewById(R.id.agree_checkbox)).setChecked(true);
		before = alerts().size();
		purchase(checkout);
		assertEquals(Arrays.asList("The card number is not valid"), alerts().subList(before, alerts().size()));
	}
}
