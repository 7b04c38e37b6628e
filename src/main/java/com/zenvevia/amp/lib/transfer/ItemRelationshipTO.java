package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * A row of ItemSubItem: the child's place under its parent. Path lists the ids from the root,
 * e.g. "/4486/4536/4448/".
 */
public class ItemRelationshipTO extends ObjectTO {
	private int parentId;
	private int childId;
	private int rank;
	private String path;

	@Override
	protected void putValues(ContentValues values) {
		values.put("[ParentId]", parentId);
		values.put("[ChildId]", childId);
		values.put("[Rank]", rank);
		values.put("[Path]", path);
	}
}
