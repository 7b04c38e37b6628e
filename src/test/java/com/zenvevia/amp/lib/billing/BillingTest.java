package com.zenvevia.amp.lib.billing;

import com.zenvevia.amp.launch.AppHost;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.NewProcess;
import com.zenvevia.amp.lib.auth.AccountsScreens;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The purchase gate of items with an AndroidProductId while purchases are enabled. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	@Rule
	public NewProcess newProcess = new NewProcess();
	private AppHost host;

	@After
	public void tearDown() {
		host.stop();
	}

	private void assertPurchaseAskedAndItemClosed(String answer) {
		host.tap("Behind the Scenes");
		assertTrue(host.describe(), host.getVisibleTexts().contains("Purchase Required"));
		host.tap(answer);
		assertNull(host.describe(), host.getDialog());
		assertTrue(host.describe(), host.getActivity() instanceof MainActivity);
	}

	@Test
	public void aPaidItemAsksForThePurchaseAndStaysClosedWhenTheStoreRefuses() throws Exception {
		host = AccountsScreens.startOnVisit();
		assertPurchaseAskedAndItemClosed("Continue");
		assertPurchaseAskedAndItemClosed("Cancel");

		// The home screen made anew (e.g. turned), the purchase still only asks.
		host.getActivity().recreate();
		host.follow();
		AccountsScreens.scrollToEnd(host);
		assertPurchaseAskedAndItemClosed("Continue");
	}

	@Test
	public void purchasesNotSignedWithTheAppsKeyDoNotOpenTheItem() throws Exception {
		KeyPair otherKey = PaidStore.newKey();
		new PaidStore().own("behind_the_scenes", otherKey.getPrivate()).bind();
		host = AccountsScreens.startOnVisit();
		assertPurchaseAskedAndItemClosed("Cancel");
	}
}
