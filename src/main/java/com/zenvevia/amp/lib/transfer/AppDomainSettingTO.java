/*
 * Supplies the Name and Value columns of an AppDomainSettings row, after the _id and Revision
 * columns that ObjectTO.asContentValues writes.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * A row of AppDomainSettings (Name, Value).
 */
public class AppDomainSettingTO extends ObjectTO {
	private String name;
	private String value;

	@Override
	protected void putValues(ContentValues values) {
		values.put("[Name]", name);
		values.put("[Value]", value);
	}
}
