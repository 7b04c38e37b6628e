package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * A row of StaticSponsor: an ad fixed to an item's place in the menu (ItemSubItem id).
 */
public class StaticSponsorTO extends ObjectTO {
	private int adId;
	private int itemSubItemId;
	private boolean deleted;

	@Override
	protected void putValues(ContentValues values) {
		values.put("[AdId]", adId);
		values.put("[ItemSubItemId]", itemSubItemId);
		values.put("[Deleted]", deleted ? 1 : 0);
	}
}
