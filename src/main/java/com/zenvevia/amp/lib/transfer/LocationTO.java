package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * A row of Location: the position of a location item.
 */
public class LocationTO extends ObjectTO {
	private int itemId;
	private String name;
	private double latitude;
	private double longitude;

	@Override
	protected void putValues(ContentValues values) {
		values.put("[ItemId]", itemId);
		values.put("[Name]", name);
		values.put("[Latitude]", latitude);
		values.put("[Longitude]", longitude);
	}
}
