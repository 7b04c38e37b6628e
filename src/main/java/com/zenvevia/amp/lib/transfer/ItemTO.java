package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * A row of Item. Item types are kept in lower case, as the local queries compare them.
 */
public class ItemTO extends ObjectTO {
	private String name;
	private String content;
	private String itemType;
	private String imageFileName;
	private String imageFolderName;
	private int imageId;
	private String imageUrl;

	@Override
	public void canonicalize() {
		itemType = lowerCase(itemType);
	}

	@Override
	protected void putValues(ContentValues values) {
		values.put("[Name]", name);
		values.put("[Content]", content);
		values.put("[ItemType]", itemType);
		values.put("[ImageFileName]", imageFileName);
		values.put("[ImageFolderName]", imageFolderName);
		values.put("[ImageId]", imageId);
		values.put("[ImageUrl]", imageUrl);
	}
}
