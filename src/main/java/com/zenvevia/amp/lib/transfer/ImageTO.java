package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * A row of Image. Location is left out, so a new or changed image has none until it is saved on
 * the device.
 */
public class ImageTO extends ObjectTO {
	private String fileName;
	private String folderName;
	private String url;

	@Override
	protected void putValues(ContentValues values) {
		values.put("[FileName]", fileName);
		values.put("[FolderName]", folderName);
		values.put("[Url]", url);
	}
}
