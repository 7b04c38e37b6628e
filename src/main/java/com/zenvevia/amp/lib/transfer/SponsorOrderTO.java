package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * A row of SponsorOrder: the place of a banner in the rotation.
 */
public class SponsorOrderTO extends ObjectTO {
	private int bannerId;
	private int order;

	@Override
	protected void putValues(ContentValues values) {
		values.put("[BannerId]", bannerId);
		values.put("[Order]", order);
	}
}
