package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * A row of ItemExtraProperties. Property names are kept in lower case, as they are looked up.
 */
public class ItemExtraPropertyTO extends ObjectTO {
	private int itemId;
	private String propertyName;
	private String value;

	@Override
	public void canonicalize() {
		propertyName = lowerCase(propertyName);
	}

	@Override
	protected void putValues(ContentValues values) {
		values.put("[ItemId]", itemId);
		values.put("[PropertyName]", propertyName);
		values.put("[Value]", value);
	}
}
