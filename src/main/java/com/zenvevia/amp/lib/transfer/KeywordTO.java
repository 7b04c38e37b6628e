/*
 * Adds the Keyword column after the _id and Revision columns that asContentValues puts first.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * A row of Keywords.
 */
public class KeywordTO extends ObjectTO {
	private String keyword;

	@Override
	protected void putValues(ContentValues values) {
		values.put("[Keyword]", keyword);
	}
}
