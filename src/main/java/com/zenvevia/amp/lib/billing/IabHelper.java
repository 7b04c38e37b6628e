/*
 * Setup, inventory and purchase share the bound service and the setupDone flag. Setup must succeed
 * before the other two do anything, and a disconnect or dispose() sends them back to NOT_SET_UP.
 * Only one purchase is tracked at a time, by its request code and listener. The caller's activity
 * must forward its onActivityResult to handleActivityResult for the listener to hear the outcome.
 * Every piece of purchase data is checked against the RSA public key before it becomes a Purchase.
 */
package com.zenvevia.amp.lib.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Play Store's in-app billing service (API version 3) for managed in-app products.
 * startSetup binds to the service; queryInventory reads the products the user owns;
 * launchPurchaseFlow starts the store's purchase screen, whose outcome the activity hands back
 * through handleActivityResult. Purchase data counts only with a valid signature of the app's
 * public key.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The negative codes are produced by the helper itself. Codes read from the store's bundles
	 * are passed on as they come.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_NOT_SET_UP = -1006;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String STORE_PACKAGE = "com.android.vending";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String BUY_INTENT = "BUY_INTENT";
	private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	private final Context context;
	private final String base64PublicKey;
	private boolean debugLogging;
	/**
	 * Non-null only while a bind is in place, so dispose() knows whether to unbind.
	 */
	private ServiceConnection serviceConnection;
	private IInAppBillingService service;
	private boolean setupDone;
	/**
	 * Request code and listener of the purchase in progress. A null listener means no result is
	 * awaited.
	 */
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context outlives the calling activity, so the binding is not tied to
		// that activity.
		this.context = ctx.getApplicationContext();
		this.base64PublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		debugLogging = enable;
	}

	/**
	 * Binds to the billing service; the listener learns whether in-app billing can be used.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		serviceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					// Any response but OK leaves setupDone false, and the listener still hears the
					// store's code, e.g. 3 for billing unavailable.
					setupDone = response == BILLING_RESPONSE_RESULT_OK;
					result = new IabResult(response, setupDone ? "Setup successful." : "In-app billing not supported.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup.");
				}
				logDebug("setup finished: " + result);
				listener.onIabSetupFinished(result);
			}

			public void onServiceDisconnected(ComponentName name) {
				logDebug("billing service disconnected");
				service = null;
				// Later queries and purchases then fail with IABHELPER_NOT_SET_UP until setup runs
				// again.
				setupDone = false;
			}
		};
		Intent intent = new Intent(BIND_ACTION);
		intent.setPackage(STORE_PACKAGE);
		// When binding fails, the listener is called at once, inside startSetup, instead of from
		// onServiceConnected.
		if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			serviceConnection = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * The products the user owns, with verified purchase data. The inventory keeps no product
	 * details, so querySkuDetails and moreSkus only go to the debug log.
	 */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		if (!setupDone) {
			throw new IabException(IABHELPER_NOT_SET_UP, "Billing is not set up.");
		}
		logDebug("querying owned items (sku details " + querySkuDetails + " for " + moreSkus + ")");
		Inventory inventory = new Inventory();
		String continuationToken = null;
		try {
			// The store returns owned items in pages. Each bundle may carry a continuation token
			// for the next getPurchases call, and the loop stops when none is returned.
			do {
				Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
				int response = owned.getInt(RESPONSE_CODE);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					// A page that is not OK aborts the whole query, discarding the purchases
					// already collected.
					throw new IabException(response, "Error querying owned items.");
				}
				ArrayList<String> dataList = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
				// The data and signature lists are paired by index. Entries that fail verification
				// are left out of the inventory with only a log line.
				for (int i = 0; i < dataList.size(); i++) {
					Purchase purchase = getVerifiedPurchase(dataList.get(i), signatureList.get(i));
					if (purchase != null) {
						inventory.addPurchase(purchase);
					}
				}
				continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
			} while (continuationToken != null);
		} catch (RemoteException e) {
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying owned items.");
		}
		return inventory;
	}

	/**
	 * Starts the store's purchase screen for the product. The outcome reaches the listener
	 * through handleActivityResult, or at once when the purchase cannot start.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		if (!setupDone) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up."), null);
			return;
		}
		logDebug("purchase of " + sku);
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku + "."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
			// Stored only after the buy intent is obtained, so a failed getBuyIntent leaves no
			// purchase waiting.
			purchaseRequestCode = requestCode;
			purchaseListener = listener;
			// The store's screen reports back to act.onActivityResult with this request code.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (SendIntentException e) {
			// Clears the listener just stored, so a stray result is not taken as this purchase's
			// outcome.
			purchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Could not start the purchase."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase."), null);
		}
	}

	/**
	 * Takes the result of the purchase screen; false when the result is not for a purchase this
	 * helper started.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Unrelated request codes pass through so the activity can handle them itself.
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		Purchase purchase = null;
		IabResult result;
		if (data == null) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "No data in the purchase result.");
		} else {
			// A missing RESPONSE_CODE counts as OK. RESULT_OK with OK verifies the data, and
			// RESULT_CANCELED always maps to USER_CANCELLED. Otherwise the store's code is kept:
			// RESULT_OK with code 7 gives 7, and an unexpected resultCode with OK gives
			// IABHELPER_BAD_RESPONSE.
			int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
				purchase = getVerifiedPurchase(data.getStringExtra(INAPP_PURCHASE_DATA), data.getStringExtra(INAPP_DATA_SIGNATURE));
				if (purchase != null) {
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
				} else {
					result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase not verified.");
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled.");
			} else {
				result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "Purchase failed.");
			}
		}
		logDebug("purchase finished: " + result);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * Ends the purchase in progress: later results are no longer taken.
	 */
	void flagEndAsync() {
		// Package-private. Once it runs, handleActivityResult returns false for any request code.
		purchaseListener = null;
	}

	public void dispose() {
		logDebug("disposing");
		// unbindService rejects a connection that is not bound, hence the check.
		if (serviceConnection != null) {
			context.unbindService(serviceConnection);
		}
		serviceConnection = null;
		service = null;
		setupDone = false;
		purchaseListener = null;
	}

	/**
	 * The purchase, if its data is signed by the key of the app; null otherwise.
	 */
	private Purchase getVerifiedPurchase(String purchaseData, String signature) {
		try {
			// The key is decoded and rebuilt on every call. Any failure here, in decoding or in
			// verifying, is logged and yields null, the same as a bad signature.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			// The signature covers the exact UTF-8 bytes of the JSON string, so the string must
			// reach here unchanged.
			verifier.update(purchaseData.getBytes("UTF-8"));
			if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
				Log.w(TAG, "purchase signature does not match: " + purchaseData);
				return null;
			}
			// The Purchase constructor is what can throw the JSONException caught below.
			return new Purchase(purchaseData);
		} catch (JSONException e) {
			Log.e(TAG, "bad purchase data: " + purchaseData, e);
		} catch (Exception e) {
			Log.e(TAG, "purchase signature not verified: " + purchaseData, e);
		}
		return null;
	}

	private void logDebug(String msg) {
		// Debug messages appear only after enableDebugLogging(true); warnings and errors are
		// logged regardless.
		if (debugLogging) {
			Log.d(TAG, msg);
		}
	}
}
