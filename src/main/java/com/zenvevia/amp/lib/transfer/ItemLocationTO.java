package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * A row of ItemLocation (item to location item).
 */
public class ItemLocationTO extends ObjectTO {
	private int itemId;
	private int locationId;

	@Override
	protected void putValues(ContentValues values) {
		values.put("[ItemId]", itemId);
		values.put("[LocationId]", locationId);
	}
}
