package com.zenvevia.amp.lib.tour;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;
import java.util.List;

/**
 * Static store of the user's own (custom) tour: the sites the user added, in order, kept in the
 * user database table CustomTour(_id, ItemId). The order is the order of _id.
 */
public class TourManager {
	private static final String TAG = "TourManager";

	private static final String TABLE = "CustomTour";

	/**
	 * The tour's items in tour order. The list may be changed by the caller.
	 */
	public static List<Item> getCustomTourItems() {
		List<Item> items = new ArrayList<Item>();

		DatabaseService database = Factory.getMainDatabase();

		// Column order must match ItemManager.parseItem. CustomTour lives in the user database,
		// which is attached to the main one for the join.
		String query = "SELECT Item._id," +
						" Item.Name," +
						" Item.Content," +
						" Item.ItemType," +
						" Item.ImageFileName," +
						" Item.ImageFolderName," +
						" Item.ImageId," +
						" Item.ImageUrl" +
						" from " + Factory.getUserDbName() + "." + TABLE +
						" INNER JOIN Item ON " + TABLE + ".ItemId = Item._id" +
						" ORDER BY " + TABLE + "._id";
		try
		{
			database.lock();
			database.attachUserDatabase();
			Cursor cursor = database.rawQuery(query);
			Log.d(TAG, "have " + cursor.getCount() + " tour items");
			while (cursor.moveToNext())
			{
				items.add(ItemManager.parseItem(cursor));
			}
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		return items;
	}

	/**
	 * The first site of the tour, or null when the tour is empty.
	 */
	public static Item getCustomTourFirstItem() {
		List<Item> items = getCustomTourItems();
		if (items.size() == 0) {
			return null;
		}
		return items.get(0);
	}

	public static boolean isInTour(int itemId) {
		boolean inTour;
		DatabaseService database = Factory.getUserDatabase();
		try
		{
			database.lock();
			Cursor cursor = database.query(TABLE, new String[] { "_id" }, "ItemId=?", Integer.toString(itemId));
			inTour = cursor.getCount() > 0;
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		return inTour;
	}

	/**
	 * Adds the site at the end of the tour; false when the row could not be inserted.
	 */
	public static boolean addItemToTour(int itemId) {
		ContentValues values = new ContentValues();
		values.put("ItemId", itemId);

		long rowId;
		DatabaseService database = Factory.getUserDatabase();
		try
		{
			database.lock();
			Log.d(TAG, "add itemId " + itemId);
			rowId = database.insert(TABLE, values);
		}
		finally
		{
			database.unlock();
		}
		return rowId != -1;
	}

	/**
	 * Adds the items at the end of the tour in list order.
	 */
	public static void addAllToTour(List<Item> items) {
		DatabaseService database = Factory.getUserDatabase();
		try
		{
			database.lock();
			for (Item item : items)
			{
				ContentValues values = new ContentValues();
				values.put("ItemId", item.getId());
				database.insert(TABLE, values);
			}
		}
		finally
		{
			database.unlock();
		}
	}

	public static void removeItemFromTour(Item item) {
		removeItemFromTour(item.getId());
	}

	public static void removeItemFromTour(int itemId) {
		DatabaseService database = Factory.getUserDatabase();
		try
		{
			database.lock();
			Log.d(TAG, "remove itemId " + itemId);
			database.delete(TABLE, "ItemId=?", Integer.toString(itemId));
		}
		finally
		{
			database.unlock();
		}
	}

	public static void emptyCustomTour() {
		DatabaseService database = Factory.getUserDatabase();
		try
		{
			database.lock();
			database.deleteAll(TABLE);
		}
		finally
		{
			database.unlock();
		}
	}
}
