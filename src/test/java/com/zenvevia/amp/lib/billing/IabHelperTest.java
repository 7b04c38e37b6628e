/*
 * Drives IabHelper against a PaidStore that owns two products, one signed with the app's key and
 * one with another. Setup must finish, by idling the main looper, before queryInventory is called.
 * launchPurchaseFlow then records request code 10001, and handleActivityResult reports each result
 * through the listener, which appends to the shared results list after the setup result.
 */
package com.zenvevia.amp.lib.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Only purchase data signed with the app's key counts, owned or just bought. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {

	@Test
	public void onlyPurchasesSignedWithTheAppsKeyCount() throws Exception {
		KeyPair appKey = PaidStore.newKey();
		KeyPair otherKey = PaidStore.newKey();
		new PaidStore().own("behind_the_scenes", appKey.getPrivate()).own("night_safari", otherKey.getPrivate()).bind();
		IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), PaidStore.publicKey(appKey));
		List<IabResult> results = new ArrayList<IabResult>();
		List<Purchase> purchases = new ArrayList<Purchase>();

		helper.startSetup(result -> results.add(result));
		// Setup binds the store and answers on the main looper, so idling it delivers the result.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(results.get(0).toString(), results.get(0).isSuccess());

		Inventory inventory = helper.queryInventory(false, List.of("behind_the_scenes", "night_safari"));
		assertTrue(inventory.hasPurchase("behind_the_scenes"));
		// The purchase signed with the other key is left out of the inventory although the store
		// returns it.
		assertFalse(inventory.hasPurchase("night_safari"));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		IabHelper.OnIabPurchaseFinishedListener listener = (result, purchase) -> {
			results.add(result);
			purchases.add(purchase);
		};
		helper.launchPurchaseFlow(activity, "tiger_talk", 10001, listener, "");
		// A different request code isn't handled and calls no listener.
		assertFalse(helper.handleActivityResult(10002, Activity.RESULT_OK, PaidStore.purchaseResult("tiger_talk", appKey.getPrivate())));
		assertTrue(helper.handleActivityResult(10001, Activity.RESULT_OK, PaidStore.purchaseResult("tiger_talk", appKey.getPrivate())));
		assertTrue(results.get(1).isSuccess());
		assertEquals("tiger_talk", purchases.get(0).getSku());

		helper.handleActivityResult(10001, Activity.RESULT_OK, PaidStore.purchaseResult("tiger_talk", otherKey.getPrivate()));
		helper.handleActivityResult(10001, Activity.RESULT_CANCELED, new Intent());
		// Results by index: 0 setup, 1 the good purchase, 2 the other key's signature, 3 the
		// cancel; both failures pass a null purchase.
		assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, results.get(2).getResponse());
		assertEquals(IabHelper.IABHELPER_USER_CANCELLED, results.get(3).getResponse());
		assertNull(purchases.get(1));
		assertNull(purchases.get(2));
	}
}
