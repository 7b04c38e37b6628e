/*
 * Checks that a paid item behind the purchase dialog stays closed whenever the store does not
 * report a valid purchase. The rule begins not started, so a test can bind its store first and
 * then call start.
 */
package com.zenvevia.amp.lib.billing;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.auth.AccountsScreens;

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
	public AppProcess host = AppProcess.notStarted();

	/**
	 * Whichever answer is given, the dialog must close and the home screen stay current.
	 */
	private void assertPurchaseAskedAndItemClosed(String answer) {
		host.tap("Behind the Scenes");
		assertTrue(host.describe(), host.getVisibleTexts().contains("Purchase Required"));
		host.tap(answer);
		assertNull(host.describe(), host.getDialog());
		assertTrue(host.describe(), host.getActivity() instanceof MainActivity);
	}

	@Test
	public void aPaidItemAsksForThePurchaseAndStaysClosedWhenTheStoreRefuses() throws Exception {
		host.start();
		AccountsScreens.toVisitEnd(host);
		assertPurchaseAskedAndItemClosed("Continue");
		assertPurchaseAskedAndItemClosed("Cancel");

		// The home screen made anew (e.g. turned), the purchase still only asks.
		host.getActivity().recreate();
		// Following the recreation makes the new home activity current before it is scrolled
		// again.
		host.follow();
		AccountsScreens.scrollToEnd(host);
		assertPurchaseAskedAndItemClosed("Continue");
	}

	@Test
	public void purchasesNotSignedWithTheAppsKeyDoNotOpenTheItem() throws Exception {
		KeyPair otherKey = PaidStore.newKey();
		// The store owns the item, but signed with a key other than the app's, so the purchase
		// still isn't accepted.
		new PaidStore().own("behind_the_scenes", otherKey.getPrivate()).bind();
		host.start();
		AccountsScreens.toVisitEnd(host);
		assertPurchaseAskedAndItemClosed("Cancel");
	}
}
