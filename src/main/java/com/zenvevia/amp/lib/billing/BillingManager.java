/*
 * Tracks in-app purchases through an IabHelper for items whose SKU_IEP extra property holds a
 * store product id. setupBilling starts the helper asynchronously and, on success, loads inventory
 * with every item's SKU. requirePurchase and isPurchased read that inventory.
 * handlePurchaseRequired asks for confirmation and then launches the purchase flow. The flow's
 * result is added to inventory and passed to the OnPurchaseListener. destroyBilling drops the
 * helper, and getBillingHelper rebuilds it on next use.
 */
package com.zenvevia.amp.lib.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BillingManager
{
	private IabHelper mBillingHelper;
	private Inventory inventory;
	private OnPurchaseListener listener;
	static final int RC_REQUEST = 10001; // request code for the purchase flow
	/**
	 * Key of the item extra property that holds the store product id.
	 */
	public final static String SKU_IEP = "AndroidProductId";	
	
	private static final String TAG = "BillingManager";
	
	public interface OnPurchaseListener
	{
		public void onPurchaseComplete(Purchase purchase);
	}
	
	/**
	 * An item needs buying only if it carries a sku that is not in inventory; items without the
	 * property never require purchase.
	 */
	public boolean requirePurchase(Item currentItem)
	{
		String sku = currentItem.getItemExtraProperty(SKU_IEP);
		if ( sku != null && !isPurchased(sku))
		{
			return true;	
		}		
		else
		{
			return false;
		}
	}
	
	public boolean isPurchased(String sku)
	{
		// Until the asynchronous setup has filled inventory, this is false for every sku.
		return inventory != null && inventory.hasPurchase(sku);
	}
	
	public void setupBilling()
	{
		
		mBillingHelper = new IabHelper(LibraryApplication.context, LibraryApplication.context.getResources().getString(R.string.google_app_license_key));

		mBillingHelper.enableDebugLogging(true);
		
		mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess())
				{
					try
					{
 						// Queries only the SKUs that items declare; if the query throws, inventory
 						// keeps its previous value.
 						Map<Integer, String> skuMap = ItemManager.getItemExtraProperties(SKU_IEP);
 						List<String> sku =  new ArrayList<String>(skuMap.values());
						inventory = mBillingHelper.queryInventory(false, sku);
					}
					catch (IabException e)
					{
						e.printStackTrace(); 
					}
				}
			}
		});			
	}
	
	public void setPurchaseListener(OnPurchaseListener listener) 
	{
		this.listener = listener;
	}
	
	public void handlePurchaseRequired(final Activity ctx, int mapId, final Item item)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    	builder.setTitle(R.string.in_app_purchase_title);
    	builder.setMessage(R.string.in_app_purchase_message);
    	
    	builder.setNegativeButton(com.zenvevia.amp.lib.R.string.cancel, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
    	
    	builder.setPositiveButton(R.string.continue_dialog, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String sku = item.getItemExtraProperty(SKU_IEP);
				// The result arrives in mPurchaseFinishedListener; getBillingHelper recreates the
				// helper first if destroyBilling ran.
				getBillingHelper().launchPurchaseFlow(ctx, sku, RC_REQUEST, mPurchaseFinishedListener, "");
			}
		});
    	
    	builder.show();		
	}
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			// Clears the helper's in-progress flag so another asynchronous operation can start.
			mBillingHelper.flagEndAsync();
			if (result.isSuccess()) {
				// Adding the purchase locally makes isPurchased true for this sku without querying
				// the store again.
				inventory.addPurchase(purchase);
				if(listener != null)
				{
					listener.onPurchaseComplete(purchase);
				}
			}
			else
			{
				Log.d(TAG, "Error purchasing:" + result);
			}
		}
	};
	
	public void destroyBilling()
	{
		if(mBillingHelper != null)
			mBillingHelper.dispose();
		// A null helper makes the next getBillingHelper call run setupBilling again.
		mBillingHelper = null;
	}
	
	public IabHelper getBillingHelper()
	{
		if(mBillingHelper == null)
		{
			setupBilling();
		}
		return mBillingHelper;
	}
}
