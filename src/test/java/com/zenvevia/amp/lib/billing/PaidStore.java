/*
 * Acts as the in-app billing service for tests. own records purchase JSON and its signature at the
 * same index, and bind registers the object for the bind intent. IabHelper then reads owned
 * purchases through getPurchases and buys through getBuyIntent. The static helpers make RSA keys,
 * turn a public key into the Base64 string IabHelper takes, and build the signed result a purchase
 * screen returns, so owned and bought purchases are signed the same way.
 */
package com.zenvevia.amp.lib.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.RuntimeEnvironment;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;

import static org.robolectric.Shadows.shadowOf;

/**
 * A store that says "paid", for tests only: it owns the purchases it is given, each signed with the
 * key it is given, and sells anything. Bound in place of the unpaid store stand-in.
 */
public class PaidStore extends IInAppBillingService.Stub {
	/**
	 * Parallel with signatures: entry i signs entry i, and getPurchases returns both lists as they
	 * stand.
	 */
	private final ArrayList<String> owned = new ArrayList<String>();
	private final ArrayList<String> signatures = new ArrayList<String>();

	public static KeyPair newKey() throws GeneralSecurityException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	public static String publicKey(KeyPair key) {
		// getEncoded of a public key gives its X.509 encoding, returned here as Base64.
		return Base64.getEncoder().encodeToString(key.getPublic().getEncoded());
	}

	/** Binds this store for the billing service intent of IabHelper. */
	public PaidStore bind() {
		// The action and package the billing client binds to; the shadow hands this object back
		// for that intent.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), this);
		return this;
	}

	public PaidStore own(String sku, PrivateKey signer) throws GeneralSecurityException {
		owned.add(purchaseData(sku));
		signatures.add(sign(purchaseData(sku), signer));
		return this;
	}

	/** What the store's purchase screen hands back for a bought product. */
	public static Intent purchaseResult(String sku, PrivateKey signer) throws GeneralSecurityException {
		// Response code 0 reports success; the data and signature are made the same way as by own.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseData(sku))
				.putExtra("INAPP_DATA_SIGNATURE", sign(purchaseData(sku), signer));
	}

	private static String purchaseData(String sku) {
		// Only productId and purchaseToken vary with the sku, so the same sku always gives the
		// same bytes and its signature checks against them.
		return "{\"orderId\":\"12999763169054705758.13710794\",\"packageName\":\"com.zenvevia.amp.cincinnatizoo\",\"productId\":\""
				+ sku + "\",\"purchaseTime\":1371079406387,\"purchaseState\":0,\"purchaseToken\":\"tok-" + sku + "\"}";
	}

	private static String sign(String data, PrivateKey signer) throws GeneralSecurityException {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(signer);
		signature.update(data.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		// SHA1withRSA over the UTF-8 bytes, encoded as Base64.
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		// 0 reports billing as supported for any version and type.
		return 0;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		// The buy intent only needs to exist; its action just carries the sku.
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy." + sku), 0));
		return answer;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		// Every owned purchase comes back in one page with no continuation token, whatever the
		// type.
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}
}
