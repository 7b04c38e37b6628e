package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * One row of a data service response. Gson fills the fields (JSON names in upper camel case, e.g.
 * "Id", "Revision"); asContentValues gives the row for the table, keys in brackets.
 */
public abstract class ObjectTO {
	private int id;
	private int revision;

	public int getId() {
		return id;
	}

	public int getRevision() {
		return revision;
	}

	/**
	 * Brings values into the form the local queries compare against. Nothing by default.
	 */
	public void canonicalize() {
	}

	/**
	 * Database work beyond the row itself, run inside the sync transaction. Nothing by default.
	 */
	public void doExtraDbWork() {
	}

	/**
	 * The row with its "[_id]" and "[Revision]" columns and the table's own columns.
	 */
	public ContentValues asContentValues() {
		ContentValues values = new ContentValues();
		values.put("[_id]", id);
		values.put("[Revision]", revision);
		putValues(values);
		return values;
	}

	protected abstract void putValues(ContentValues values);

	protected static String lowerCase(String value) {
		return value == null ? null : value.toLowerCase();
	}
}
