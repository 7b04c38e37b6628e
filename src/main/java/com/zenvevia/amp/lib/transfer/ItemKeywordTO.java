package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * A row of ItemKeywords (item to keyword).
 */
public class ItemKeywordTO extends ObjectTO {
	private int itemId;
	private int keywordId;

	@Override
	protected void putValues(ContentValues values) {
		values.put("[ItemID]", itemId);
		values.put("[KeywordID]", keywordId);
	}
}
