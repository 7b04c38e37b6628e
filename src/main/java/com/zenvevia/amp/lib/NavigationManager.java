/*
 * Declares the navigation operations that turn items into screens: building intents for an item,
 * an item type or a name, opening an item from a click, and showing or hiding a loading dialog.
 * MainLegacyTabsActivity reaches an implementation through Factory.getNavigationManager() and uses
 * only getIntentForItem and getMapType.
 */
package com.zenvevia.amp.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zenvevia.amp.lib.item.Item;

import java.util.Date;

public interface NavigationManager {

	public void handleItemClickAndLoadActivity(Activity currentActivity, int itemId, Item item);

	public void handleItemClickAndLoadActivity(Activity currentActivity, int itemId, Item item, boolean checkItemType);

	public void handleItemClickAndLoadActivity(Activity currentActivity, int itemId, Item item, Bundle extras);

	public void handleItemClickAndLoadActivity(Activity currentActivity, int itemId, Item item, boolean checkItemType, Bundle extras);

	/**
	 * Its result becomes the type part of map tab tags and is compared with tiled when deciding
	 * whether to cache a static map.
	 */
	public String getMapType(Item item);

	public int getIdForSN();

    public int getIdForSchedule();

    /**
     * The tab activity checks this overload's result for null before starting it.
     */
    public Intent getIntentForItem(Context context, int itemId);

    public Intent getIntentForItem(Context context, Item item);

	public Intent getIntentForItemType(Context context, String itemType);

	public void hideLoadingDialog();

	public void showLoadingDialog(String customMessage, Activity activity);

    public Intent getIntentForItemName(Activity currentActivity, String itemName);

    public Intent getIntentForGpsMapButton(Context context, int ignoreCurrent);

    public Intent getCachedMapsIntent(Context context);
    
    public String[] getItemTypes();
    
    public Fragment getFragment(Intent nextActivity);
    
    public Intent getScheduleForCategory(Context context, int categoryId, boolean hideSpeakerSessionsOnTitle, Date defaultDate, int viewId);

	public Intent getSubScheduleIntentForId(Context context, int scheduleBaseCategoryId, boolean hideSpeakerSessionsOnTitle, Date defaultDate);

	public Intent loadActivityHelper(Activity currentActivity, int itemId, Item item);
}
