package com.zenvevia.amp.lib.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned in-app product as the billing service reports it: the purchase data, JSON with
 * "productId", "orderId", "purchaseToken"…, whose signature IabHelper has checked.
 */
public class Purchase {
	private final String originalJson;
	private final String sku;

	public Purchase(String purchaseData) throws JSONException {
		this.originalJson = purchaseData;
		this.sku = new JSONObject(purchaseData).getString("productId");
	}

	public String getSku() {
		return sku;
	}

	@Override
	public String toString() {
		return "Purchase: " + originalJson;
	}
}
