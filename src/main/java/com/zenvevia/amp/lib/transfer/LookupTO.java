package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * A row of Lookup: a point image maps snap positions to.
 */
public class LookupTO extends ObjectTO {
	private double latitude;
	private double longitude;

	@Override
	protected void putValues(ContentValues values) {
		values.put("[Latitude]", latitude);
		values.put("[Longitude]", longitude);
	}
}
