package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * Stand-in for the Google Play Store's in-app billing service (API version 3): the service that
 * IabHelper binds to with the action com.android.vending.billing.InAppBillingService.BIND and
 * then asks through this interface. No store can be had here, so Stub.asInterface hands out a
 * service that answers unpaid: billing is supported, no purchase is owned, and every purchase is
 * refused with RESPONSE_CODE 3 (billing unavailable), so a purchase flow ends unpaid. As with a
 * generated AIDL stub, a binder that is itself a Stub in this process is used as it is.
 */
public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			if (obj != null && obj.queryLocalInterface(DESCRIPTOR) instanceof IInAppBillingService) {
				return (IInAppBillingService) obj.queryLocalInterface(DESCRIPTOR);
			}
			return new Unpaid();
		}

		public IBinder asBinder() {
			return this;
		}

		private static class Unpaid extends Stub {
			private static final int RESULT_OK = 0;
			private static final int RESULT_BILLING_UNAVAILABLE = 3;

			public int isBillingSupported(int apiVersion, String packageName, String type) {
				return RESULT_OK;
			}

			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				Bundle answer = new Bundle();
				answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
				return answer;
			}

			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle answer = new Bundle();
				answer.putInt("RESPONSE_CODE", RESULT_OK);
				answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
				answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
				answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
				return answer;
			}
		}
	}
}
