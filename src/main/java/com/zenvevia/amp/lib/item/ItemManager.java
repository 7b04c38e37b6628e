/*
 * Reads and writes the item catalogue and favorites held in the app's SQLite databases and turns
 * query rows into Item and Bookmark objects. Each public method gets a DatabaseService from
 * Factory, takes its lock, queries, and releases the lock in a finally block. Menu listings build
 * one shared SELECT in runItemsQuery that yields one row per item and extra property, and getItems
 * folds those rows back into single items. getItems drops items by type and by flag properties,
 * and copies cell display properties onto each item. Favorites queries first attach the user
 * database so that its Favorites table can be joined against Item.
 */
package com.zenvevia.amp.lib.item;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.web.Bookmark;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemManager
{
	private static final String TAG = "ItemManager";

	/**
	 * Returns a map from item id to trimmed value for every item that has the given extra
	 * property; the name is lowercased before matching, so stored property names must be lowercase
	 * to be found.
	 */
	public static Map<Integer,String> getItemExtraProperties(String propertyName)
	{
		DatabaseService database = Factory.getMainDatabase();

		Map<Integer,String> properties = new HashMap<Integer,String>();
		
		try
		{
			database.lock();
			// creating where clause this way to prevent injection
			Log.d(TAG,"searching for property name:" + propertyName.toLowerCase());
			Cursor cursor = database.query("ItemExtraProperties", new String[]{"ItemId","Value"}, "PropertyName = ?", propertyName.toLowerCase());
			while (cursor.moveToNext())
			{
				int itemId = cursor.getInt(0);
				String value = cursor.getString(1);
				Log.d(TAG,"putting value:" + value + " at itemId:" + itemId);
				// If an item has several rows for the same property, the later row overwrites the
				// earlier one in the map.
				properties.put(itemId, value.trim());
			}
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		return properties;
	}

	public static List<Item> getItemsForKeywords(Context ctx, String[] keywords)
	{
		// Builds a quoted, comma-separated SQL list; keywords {"Food", "Bar's"} become
		// 'food','bar''s', after the trailing comma is removed below.
		String keywordString = "";
		for (String keyword : keywords)
		{
			keywordString += "'" + escapeSql(keyword.toLowerCase()) + "',";
		}
		// An empty keyword array leaves the string empty, so the query ends up with an empty IN
		// list.
		if (keywordString.length() > 0)
		{
			keywordString = keywordString.substring(0, keywordString.length() - 1);
		}

		// DISTINCT on _id removes the duplicate rows that the joins produce when an item matches
		// several keywords or has several parent links.
		String query = "SELECT DISTINCT(Item._id), Item.* "
				+ "from Item " 
				+ "JOIN ItemSubItem on Item._id = ItemSubItem.ChildId "
				+ "JOIN ItemKeywords ON Item._id = ItemKeywords.ItemID "
				+ "JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id " 
				+ "WHERE Keyword IN (" + keywordString + ") " 
				+ "ORDER BY Item.Name";

		Log.d(TAG, "Query: " + query);

		return handleItemQuery(ctx, query);
	}
	
	/**
	 * Lists the keyword text of every ItemKeywords row linked to the item, in whatever order the
	 * database returns them.
	 */
	public static List<String> getKeywordsForItem(Context ctx,int itemId)
	{
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();
			String query = "SELECT * "
					+ "from ItemKeywords " 
					+ "JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id " 
					+ "WHERE ItemKeywords.ItemID = ?";

			Cursor cursor = database.rawQuery(query, Integer.toString(itemId));
			List<String> keywords = new ArrayList<String>();
			while (cursor.moveToNext())
			{
				String keyword = cursor.getString(cursor.getColumnIndex("Keyword"));
				keywords.add(keyword);
			}
			cursor.close();
			return keywords;
		}
		finally
		{
			database.unlock();
		}
	}
	
	public static List<Item> getMenuItemsForKeyword(Context ctx,int rootId,String keyword)
	{
		// This clause replaces runItemsQuery's default WHERE, so it must keep exactly one
		// placeholder, because runItemsQuery always binds rootId as the single argument.
		String customWhere = "WHERE ItemSubItem.ParentId=? AND Keyword LIKE '%%"+escapeSql(keyword)+"%%'";
		String customJoin = "JOIN ItemKeywords ON Item._id = ItemKeywords.ItemID JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id ";
		
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();
			return runItemsQuery(database,rootId,customWhere,customJoin,null);
		}
		finally
		{
			database.unlock();
		}
	}

	/**
	 * Runs a raw query whose result must include the Item columns read by name below, and builds
	 * one Item per row, skipping FriendFinder items when the ignore_friend_finder resource parses
	 * as true.
	 */
	private static List<Item> handleItemQuery(Context ctx, String query)
	{
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();

			Cursor cursor = database.rawQuery(query);

			Log.d(TAG, "Found " + cursor.getCount() + " items");

			List<Item> items = new ArrayList<Item>();
			int itemIndex = 0;
			while (cursor.moveToNext())
			{
				String itemType = cursor.getString(cursor.getColumnIndex("ItemType"));
				// Boolean.parseBoolean is case-insensitive, so only the text "true" in any case
				// enables the skip; any other value keeps FriendFinder items.
				boolean ignoreFF = Boolean.parseBoolean(ctx.getResources().getString(R.string.ignore_friend_finder));
				if (itemType.equals("FriendFinder") && ignoreFF)
				{
					continue;
				}

				Item item = new Item();

				item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				item.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
				item.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
				item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
				item.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));

				item.setItemType(itemType);
				item.setName(cursor.getString(cursor.getColumnIndex("Name")));
				item.setContent(cursor.getString(cursor.getColumnIndex("Content")));
				itemIndex++;
				items.add(item);
			}
			cursor.close();

			return items;
		}
		finally
		{
			database.unlock();
		}
	}

	/**
	 * Returns the ItemSubItem row ids that link the given item as a child, one for each parent it
	 * appears under.
	 */
	public static List<Integer> getItemSubItemIdsForItem(int id)
	{
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();
			Cursor cursor = database.query("ItemSubItem", new String[]{"_id"},"ChildId=?",new String[]{Integer.toString(id)},null,null,null);
			List<Integer> ids = new ArrayList<Integer>();
			while (cursor.moveToNext())
			{
				ids.add(cursor.getInt(0));				
			}
			cursor.close();
			return ids;
		}
		finally
		{
			database.unlock();
		}
	}

	/**
	 * Reverse lookup: maps an ItemSubItem row id to its ChildId, returning 0 when no row matches.
	 */
	public static int getItemIdForItemSubItem(int id)
	{
		int answer = 0;
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();
			// creating where clause this way to prevent injection attack scenario
			Cursor cursor = database.query("ItemSubItem", new String[]{"ChildId"},"_id=?",new String[]{Integer.toString(id)},null,null,null);
			if (cursor.moveToNext())
			{
				answer = cursor.getInt(0);
			}
			cursor.close();
			return answer;
		}
		finally
		{
			database.unlock();
		}
	}

	/**
	 * Finds the map item among the ancestors in the child's ItemSubItem path, or returns null when
	 * the child has no ItemSubItem row. Only the first row's path is used when the child has
	 * several parents.
	 */
	public static Item getParentMapForChild(int childId)
	{
		Item item = null;
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();
			String query = "SELECT Path From ItemSubItem WHERE ChildId=?";
			Log.d(TAG,"query:" + query);
			Log.d(TAG,"using arg:" + childId);
			Cursor cursor = database.rawQuery( query,Integer.toString(childId));
			Log.d(TAG,"have " + cursor.getCount() + " results");
			String path = null;
			if (cursor.moveToNext())
			{
				path = cursor.getString(0);
			}
			cursor.close();
			if (path == null)
			{
				return null;
			}
			
			// path looks like "/4486/4536/4448/" - strip the first and last slash
			path = path.substring(1, path.length()-1);
			// For the path "/4486/4536/4448/" the split gives {4486, 4536, 4448}, and the loop
			// builds "(4486,4536,4448,".
			String[] pathArray = path.split("/");
	        StringBuilder inString = new StringBuilder("(");
	        for (String id : pathArray)
	        {
	            inString.append(id).append(",");
	        }
	        // Removes the trailing comma, so the list becomes "(4486,4536,4448)" after the closing
	        // parenthesis is added.
	        inString.deleteCharAt(inString.length() - 1);
	        inString.append(")");
			
			String itemQuery = "SELECT * FROM Item WHERE ItemType='map' AND _id IN " + inString;
			Log.d(TAG,"query:" + itemQuery);
			cursor = database.rawQuery(itemQuery);
			Log.d(TAG,"have " + cursor.getCount() + " results");
			// Only the first matching row is used; with no ORDER BY, which ancestor map that is
			// depends on the database's row order.
			if (cursor.moveToNext())
			{
				String itemType = cursor.getString(cursor.getColumnIndex("ItemType"));
				item = new Item();

				item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				item.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
				item.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
				item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
				item.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));

				item.setItemType(itemType);
				item.setName(cursor.getString(cursor.getColumnIndex("Name")));
				item.setContent(cursor.getString(cursor.getColumnIndex("Content")));
			}
			cursor.close();
			return item;
		}
		finally
		{
			database.unlock();
		}
	}

	/**
	 * Same path lookup as getParentMapForChild but for menu ancestors. It returns the first menu
	 * row that has a MapPinPath property, otherwise the last menu row read, or null when no
	 * ancestor is a menu.
	 */
	public static Item getParentMenuWithPinPath(int childId)
	{
		Item item = null;
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();
			String query = "SELECT Path From ItemSubItem WHERE ChildId=?";
			Log.d(TAG,"query:" + query);
			Log.d(TAG,"using arg:" + childId);
			Cursor cursor = database.rawQuery( query,Integer.toString(childId));
			Log.d(TAG,"have " + cursor.getCount() + " results");
			String path = null;
			if (cursor.moveToNext())
			{
				path = cursor.getString(0);
			}
			cursor.close();
			if (path == null)
			{
				return null;
			}
			
			// path looks like "/4486/4536/4448/" - strip the first and last slash
			path = path.substring(1, path.length()-1);
			String[] pathArray = path.split("/");
	        StringBuilder inString = new StringBuilder("(");
	        for (String id : pathArray)
	        {
	            inString.append(id).append(",");
	        }
	        inString.deleteCharAt(inString.length() - 1);
	        inString.append(")");
			
			String itemQuery = "SELECT * FROM Item WHERE ItemType='menu' AND _id IN " + inString;
			Log.d(TAG,"query:" + itemQuery);
			cursor = database.rawQuery(itemQuery);
			Log.d(TAG,"have " + cursor.getCount() + " results");
			while (cursor.moveToNext())
			{
				String itemType = cursor.getString(cursor.getColumnIndex("ItemType"));
				item = new Item();

				item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				item.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
				item.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
				item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
				item.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));

				item.setItemType(itemType);
				item.setName(cursor.getString(cursor.getColumnIndex("Name")));
				item.setContent(cursor.getString(cursor.getColumnIndex("Content")));
				
				// stop at the first menu that has a MapPinPath property, otherwise the last one is returned
				int itemId = cursor.getInt(cursor.getColumnIndex("_id"));
				// Runs a second lookup on the same database while the outer cursor is still open
				// and the lock is still held.
				String pinPath = database.getItemExtraProperty(itemId, "MapPinPath");
				if (pinPath != null)
				{
					cursor.close();
					return item;
				}
			}
			cursor.close();
			return item;
		}
		finally
		{
			database.unlock();
		}
	}
	
	/**
	 * Returns the Content column of the item, or an empty string when no item has that id.
	 */
	public static String getContentForItemId(int id)
	{
		String content = "";
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();
			// creating where clause this way to prevent injection attack scenario
			Cursor cursor = database.query("Item", new String[]{"Content"},"_id=?",new String[]{Integer.toString(id)},null,null,null);
			while (cursor.moveToNext())
			{			
				content = cursor.getString(0);
			}
			Log.d(TAG,"Content: " + content);
			cursor.close();
			return content;
		}
		finally
		{
			database.unlock();
		}
	}

	/**
	 * Lists the children of rootId whose name contains the search text, in rank order. The
	 * selected columns follow the positions that getItems and parseItem read by index.
	 */
	public static List<Item> searchMenuItems(Context ctx,int rootId, String searchQuery)
	{		
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();
			
			String query = "SELECT Item._id, Item.Name, Item.Content, Item.ItemType, Item.ImageFileName, Item.ImageFolderName,Item.ImageId, Item.ImageUrl, "
					+ "ItemExtraProperties.PropertyName, ItemExtraProperties.Value "
					+ "FROM Item " 
					+ "JOIN ItemSubItem on Item._id = ItemSubItem.ChildId "
					+ "LEFT OUTER JOIN ItemExtraProperties ON Item._id = ItemExtraProperties.ItemId  "
					+ "WHERE ItemSubItem.ParentId=" + rootId + " AND NAME Like '%%" + escapeSql(searchQuery) + "%%' ORDER BY ItemSubItem.Rank";
			
			Log.d(TAG, "searchMenuItemsQuery: " + query);
			
			Cursor cursor = database.rawQuery(query);
	
			Log.d(TAG, "Found " + cursor.getCount() + " items");
	
			List<Item> items = getItems(cursor);
	
			return items;
		}
		finally
		{
			database.unlock();
		}
	}
	
	/**
	 * A favorite is stored as a Favorites row keyed by ItemId in the user database; clearing it
	 * deletes every row with that ItemId.
	 */
	public static void setFavorite(int itemId, boolean favorite)
	{
		ContentValues values = new ContentValues();
		values.put("[ItemId]", itemId);

		DatabaseService database = Factory.getUserDatabase();
		try
		{
			database.lock();
			if (favorite)
			{
				Log.d(TAG,"insert or update itemId " + itemId);
				database.insertOrUpdate("Favorites", values, "ItemId");
			}
			else
			{
				Log.d(TAG,"delete itemId " + itemId);
				database.delete("Favorites", "ItemId=?", Integer.toString(itemId));
			}
		}
		finally
		{
			database.unlock();
		}
	}
	
	/**
	 * Web favorites are keyed by Url instead of ItemId; clearing deletes by Url, and the name is
	 * only used when storing.
	 */
	public static void setFavorite(String url, String name, boolean favorite)
	{
		ContentValues values = new ContentValues();
		values.put("[Url]", url);
		values.put("[Name]", name);

		DatabaseService database = Factory.getUserDatabase();
		try
		{
			database.lock();
			if (favorite)
			{
				database.insertOrUpdate("Favorites", values, "Url");
			}
			else
			{
				database.delete("Favorites", "Url=?", url);
			}
		}
		finally
		{
			database.unlock();
		}
	}
	
	/**
	 * Returns every Favorites row as a Bookmark; the list is typed as Item, so Bookmark is a
	 * subtype of Item. The selected column order (_id, Url, Name) is what parseBookmark reads by
	 * position.
	 */
	public static List<Item>getBookmarks()
	{
		List<Item> bookmarks = new ArrayList<Item>();

		DatabaseService database = Factory.getUserDatabase();

		String query = "SELECT Favorites._id," +
						" Url," +
						" Name" +
						" from Favorites";
		try
		{
			database.lock();
			Cursor cursor = database.rawQuery(query);
			Log.d(TAG, "have " + cursor.getCount() + " bookmarks");
	
			while (cursor.moveToNext())
			{
				Bookmark fav = parseBookmark(cursor);
				bookmarks.add(fav);
			}
			cursor.close();
		}
		catch(SQLiteException e)
		{
			// On an SQLite error the method returns the bookmarks collected before the failure,
			// which can be an empty list.
			Log.e(TAG,"error retrieving bookmarks");
		}
		finally
		{
			database.unlock();
		}
		return bookmarks;
	}
	
	/**
	 * Joins the user database's Favorites table with the main database's Item table to return the
	 * favorited catalogue items.
	 */
	public static List<Item>getFavorites()
	{
		List<Item> favorites = new ArrayList<Item>();

		DatabaseService database = Factory.getMainDatabase();

		String query = "SELECT Item._id," +
						" Item.Name," +
						" Item.Content," +
						" Item.ItemType," +
						" Item.ImageFileName," +
						" Item.ImageFolderName," +
						" Item.ImageId," +
						" Item.ImageUrl" +
						" from "+ Factory.getUserDbName() + ".Favorites"
						+ " INNER JOIN Item"
						+ " ON Favorites.ItemID = Item._id";
		try
		{
			database.lock();
			// The user database must be attached after taking the lock and before the query,
			// because the query names its Favorites table with the user database prefix.
			database.attachUserDatabase();
			Cursor cursor = database.rawQuery(query);
			Log.d(TAG, "have " + cursor.getCount() + " favorites");
	
			while (cursor.moveToNext())
			{
				Item item = parseItem(cursor);
				// Every row comes from the inner join with Favorites, so each item is marked as a
				// favorite without reading any favorite column.
				item.setFavorite(true);
				favorites.add(item);
			}
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		return favorites;
	}
	
	/**
	 * Reads columns by position, so callers' queries must select _id, Name, Content, ItemType,
	 * ImageFileName, ImageFolderName, ImageId, ImageUrl as their first eight columns.
	 */
	public static Item parseItem(Cursor cursor) {
		Item item = new Item();
		item.setId(cursor.getInt(0));
		item.setName(cursor.getString(1));
		item.setContent(cursor.getString(2));
		item.setItemType(cursor.getString(3));
		item.setImageFileName(cursor.getString(4));
		item.setImageFolderName(cursor.getString(5));
		item.setImageId(cursor.getInt(6));
		item.setImageUrl(cursor.getString(7));
		
		// FavoriteId exists only in queries that add it, such as getMenuItemsWithFavoriteStatus;
		// when the column is absent, the favorite flag is left as Item sets it.
		int favoriteIndex = cursor.getColumnIndex("FavoriteId");
		if(favoriteIndex >-1)
		{
			int favoriteId = cursor.getInt(favoriteIndex);
			if (favoriteId > 0)
			{
				item.setFavorite(true);
			}
			else
			{
				item.setFavorite(false);
			}
		}

		return item;
	}

	/**
	 * Reads _id, Url and Name by position, matching the column order of the getBookmarks query.
	 */
	public static Bookmark parseBookmark(Cursor cursor) {
		Bookmark item = new Bookmark();
		item.setId(cursor.getInt(0));
		item.setUrl(cursor.getString(1));
		item.setName(cursor.getString(2));
		return item;
	}

	/*
	 * get menu items for root id AND whether or not they are favorites
	 */
	public static List<Item> getMenuItemsWithFavoriteStatus(int rootId)
	{
		DatabaseService database = Factory.getMainDatabase();
		
		// The outer join keeps children that are not favorites. Their FavoriteId comes from no
		// matching row, and parseItem marks an item as a favorite only when the value is greater
		// than zero.
		String extraJoin = "LEFT OUTER JOIN "+ Factory.getUserDbName() + ".Favorites ON Item._id = Favorites.ItemId ";
		String addSelect = "Favorites._id AS FavoriteId";
		try
		{
			database.lock();
			database.attachUserDatabase();
			return runItemsQuery(database,rootId,null,extraJoin,addSelect);
		}
		finally
		{
			database.unlock();
		}
	}
	
	/*
	 * get the items under the root item (the child of parent 0)
	 */
	public static List<Item> getRootItems()
	{
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			int root = 0;
			database.lock();
			// If several rows have ParentId 0, the last one read becomes the root. If none does,
			// root stays 0 and the children of parent 0 are listed instead.
			Cursor cursor = database.query("ItemSubItem", new String[]{"ChildId"},"ParentId=?",Integer.toString(0));
			while (cursor.moveToNext()) {
				root = cursor.getInt(0);
			}
			cursor.close();
			Log.d(TAG, "have root:" + root);
			return runItemsQuery(database,root,null,null,null);
		}
		finally
		{
			database.unlock();
		}
	}
	
	/*
	 * headers and imageheaders not included
	 */
	public static List<Item> getMenuItemsNoHeaders(int rootId)
	{
		DatabaseService database;
		try
		{
			database = Factory.getDatabase(false);
			database.waitForDatabaseReady();
		}
		catch (IOException e)
		{
			// Returns null rather than an empty list when the database cannot be obtained or made
			// ready, so callers must check for null.
			return null;
		}
		try
		{
			database.lock();
			return runItemsQueryNoHeaders(database,rootId);
		}
		finally
		{
			database.unlock();
		}
	}
	
	public static List<Item> getGlobalSearchResults(String searchQuery)
	{
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();
			String escapedQuery = escapeSql(searchQuery);
			// Matches the text in the name, the content or a keyword, ignoring keywords that begin
			// with $, and only for location, page and event items. The Keyword column is selected
			// tenth, after the positions getItems reads, so it does not affect parsing.
			String query = "SELECT Item._id, Item.Name, Item.Content, Item.ItemType, Item.ImageFileName, Item.ImageFolderName,Item.ImageId, Item.ImageUrl, ItemExtraProperties.PropertyName, ItemExtraProperties.Value, Keywords.Keyword FROM Item " 
					+ "LEFT OUTER JOIN ItemKeywords on ItemKeywords.ItemID = Item._id "
					+ "LEFT OUTER JOIN Keywords on ItemKeywords.KeywordID = Keywords._id "
					+ "LEFT OUTER JOIN ItemExtraProperties ON Item._id = ItemExtraProperties.ItemId "
					+ "WHERE (Item.Name LIKE '%%"+escapedQuery+"%%' OR Item.Content LIKE '%%"+escapedQuery+"%%' OR (Keywords.Keyword LIKE '%%"+escapedQuery+"%%' AND Keywords.Keyword NOT LIKE '$%%')) " 
					+ "AND (Item.ItemType = 'location' OR Item.ItemType='page' OR Item.ItemType='event') ORDER BY Item.Name";
			
			Log.d(TAG, "Query: " + query);
			
			Cursor cursor = database.rawQuery(query);
			
			List<Item> items = getItems(cursor);
			return items;
		}
		finally
		{
			database.unlock();
		}
	}
	
	/*
	 * headers and imageheaders included
	 */
	public static List<Item> getMenuItems(int rootId)
	{
		DatabaseService database;
		try
		{
			database = Factory.getDatabase(false);
			database.waitForDatabaseReady();
		}
		catch (IOException e)
		{
			// As in getMenuItemsNoHeaders, a failure to open or ready the database yields null
			// instead of a list.
			return null;
		}
		try
		{
			database.lock();
			return runItemsQuery(database,rootId,null,null,null);
		}
		finally
		{
			database.unlock();
		}
	}

	/*
	 * headers included
	 */
	public static List<Item> getMediaItemsWithHeader(int rootId)
	{
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();
			// Keeps the single placeholder that runItemsQuery binds to rootId, and limits the
			// children to header and media items.
			String customWhere = "WHERE (Item.ItemType='header' OR Item.ItemType='media') AND ItemSubItem.ParentId = ?";
			return runItemsQuery(database,rootId,customWhere,null,null);
		}
		finally
		{
			database.unlock();
		}
	}

	/*
	 * allows specifying custom where clause (defaults to all children of the root id), extra joins, and additional select columns
	 */
	private static List<Item> runItemsQuery(DatabaseService database, int rootId, String customWhere, String extraJoin, String additionalSelect)
	{
		String whereClause;
		// A null or blank custom clause falls back to all children of rootId; a custom clause must
		// contain exactly one ? for rootId.
		if (customWhere != null && customWhere.trim().length() > 0)
		{
			whereClause = customWhere;
		}
		else
		{
			whereClause = "WHERE ItemSubItem.ParentId = ?";
		}
		
		// additionalSelect "Favorites._id AS FavoriteId" yields ", Favorites._id AS FavoriteId "
		// after Value, so the fixed column positions 0 to 9 stay unchanged.
		String s = additionalSelect != null && additionalSelect.trim().length() > 0 ? ", "+additionalSelect+" " : " ";
		
		String extraJoinClause = "";
		if (extraJoin != null && extraJoin.trim().length() > 0)
		{
			extraJoinClause = extraJoin;
		}
		
		// The outer join with ItemExtraProperties produces one row per item and property, plus one
		// row with null property columns for an item that has no properties.
		String query = "SELECT Item._id, Item.Name, Item.Content, Item.ItemType, Item.ImageFileName, Item.ImageFolderName,Item.ImageId, Item.ImageUrl, ItemExtraProperties.PropertyName, ItemExtraProperties.Value" + s
				+ "FROM Item JOIN ItemSubItem on Item._id = ItemSubItem.ChildId LEFT OUTER JOIN ItemExtraProperties ON Item._id = ItemExtraProperties.ItemId " + extraJoinClause
				+ whereClause + " ORDER BY ItemSubItem.Rank";
		Log.d(TAG, "Query: " + query + " with arg " + rootId);

		Cursor cursor = database.rawQuery(query, Integer.toString(rootId));

		return getItems(cursor);
	}

	private static List<Item> runItemsQueryNoHeaders(DatabaseService database, int rootId)
	{
		String query = "SELECT Item._id, Item.Name, Item.Content, Item.ItemType, Item.ImageFileName, Item.ImageFolderName,Item.ImageId, Item.ImageUrl, ItemExtraProperties.PropertyName, ItemExtraProperties.Value FROM Item JOIN ItemSubItem on Item._id = ItemSubItem.ChildId "
				+ "LEFT OUTER JOIN ItemExtraProperties ON Item._id = ItemExtraProperties.ItemId WHERE ItemSubItem.ParentId = ? AND Item.ItemType != 'header' AND Item.ItemType != 'imageheader' ORDER BY ItemSubItem.Rank";
		Log.d(TAG, "Query: " + query + " with arg " + rootId);

		Cursor cursor = database.rawQuery(query, Integer.toString(rootId));

		return getItems(cursor);
	}

	/**
	 * Folds the joined rows into Items. A new Item starts whenever _id differs from the previous
	 * row's, so rows for one item must be adjacent, or the item is created again. Property rows of
	 * the current item set its display fields or remove it from the list.
	 */
	private static List<Item> getItems(Cursor cursor)
	{
		List<Item> items = new ArrayList<Item>();
		// Starting lastId at 0 means the first row of any nonzero id creates an item.
		int lastId = 0;
		Item item = null;
		while (cursor.moveToNext())
		{
			String itemType = cursor.getString(3);
			// Rows of an excluded type are skipped before the id check, so their properties are
			// never read.
			if (!includeItem(itemType))
			{
				continue;
			}

			int id = cursor.getInt(0);
			if (lastId != id)
			{
				lastId = id;
				item = parseItem(cursor);
				item.setItemExtraProps(new HashMap<String,String>());
				items.add(item);
			}
			
			if(item != null) {

				String propName = cursor.getString(8);
				String value = cursor.getString(9);
				
				if(propName != null && value != null) {
			
					item.putItemExtraProperty(propName, value);
				
					// The removed item stays as the current item with the same lastId, so its
					// later property rows update the detached object and never add it back.
					if(propName.equalsIgnoreCase("donotshow") && value.equalsIgnoreCase("true")) {
						items.remove(item);
						continue;
					}
					if(propName.equalsIgnoreCase("androidappsupport") && value.equalsIgnoreCase("false")) {
						items.remove(item);
						continue;
					}
					if(propName.equalsIgnoreCase("celltype")) {
						item.setCellType(value);
						continue;
					}
					if(propName.equalsIgnoreCase("cellbackgroundcolor")) {
						item.setCellBkgColor(ColorService.getColorInt(value));
						continue;
					}
					if(propName.equalsIgnoreCase("celltextcolor")) {
						item.setCellTxtColor(ColorService.getColorInt(value));
						continue;
					}
					if(propName.equalsIgnoreCase("rowheight")) {
						// A rowheight value that is not an integer makes Integer.valueOf throw
						// NumberFormatException out of this method.
						item.setCellHeight(Integer.valueOf(value));
						continue;
					}
					if(propName.equalsIgnoreCase("disclosureurl")) {
						item.setDisclosureUrl(value);
						continue;
					}
					if(propName.equalsIgnoreCase("cellbackgroundimage")) {
						item.setCellBkgImagePath(value);
						continue;
					}
				}
			}
		}
		cursor.close();
		return items;
	}

	/**
	 * An item type is included when the displayunknownitems setting is on or the navigation
	 * manager lists the type. FriendFinder is still excluded when the ignore_friend_finder
	 * resource is true.
	 */
	private static boolean includeItem(String itemType)
	{
		boolean include = false;
		if (LibraryApplication.getAppDomainSettingBoolean("displayunknownitems", false) || Arrays.asList(Factory.getNavigationManager().getItemTypes()).contains(itemType))
		{
			include = true;
			boolean ignoreFF = Boolean.parseBoolean(LibraryApplication.context.getResources().getString(R.string.ignore_friend_finder));
			if (ignoreFF && itemType.equals("FriendFinder"))
			{
				include = false;
			}
		}
		return include;
	}

	/*
	 * doubles single quotes so the value can be placed inside an SQL string literal
	 */
	private static String escapeSql(String value)
	{
		// For example, O'Brien becomes O''Brien. A null value stays null, and string concatenation
		// then writes the text null into the query.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Never returns null. When no item is found, or the item is a NearestLocationFinder, the
	 * result is an Item with no fields set. The join means only items that appear as a child in
	 * ItemSubItem are found.
	 */
	public static Item getItemForId(int id)
	{
		Item item = new Item();
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();
			String query = "SELECT Item.* "
					+ "from Item " 
					+ "JOIN ItemSubItem on Item._id = ItemSubItem.ChildId "
					+ "WHERE Item._id = ?";

			Log.d(TAG, "getItemForIdQuery:" + query);

			Cursor cursor = database.rawQuery(query, Integer.toString(id));

			if (cursor.moveToNext())
			{
				String itemType = cursor.getString(cursor.getColumnIndex("ItemType"));

				// Leaving the Item unset here gives callers the same empty Item as an unknown id.
				if (!itemType.equals("NearestLocationFinder"))
				{
					item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
					item.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
					item.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
					item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
					item.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));

					item.setItemType(itemType);
					item.setName(cursor.getString(cursor.getColumnIndex("Name")));
					item.setContent(cursor.getString(cursor.getColumnIndex("Content")));
				}
			}
			cursor.close();
			return item;
		}
		finally
		{
			database.unlock();
		}
	}

	/**
	 * Builds the IN list from the ids, for example [3, 7] gives "3,7", and returns the matching
	 * items sorted by name, without NearestLocationFinder items.
	 */
	public static List<Item> getItemsForIds(List<Integer> ids)
	{
		List<Item> menuItems = new ArrayList<Item>();
		StringBuilder idBuilder = new StringBuilder();
		for (Integer id : ids)
		{
			idBuilder.append(id);
			idBuilder.append(",");
		}
		// An empty id list skips the database entirely and returns an empty list.
		if (idBuilder.length() > 0)
		{
			idBuilder.deleteCharAt(idBuilder.length() - 1);

			DatabaseService database = Factory.getMainDatabase();
			try
			{
				database.lock();
				// DISTINCT collapses the duplicate rows produced when an item has several
				// ItemSubItem parent rows.
				String query = "SELECT DISTINCT Item.* "
						+ "from Item " 
						+ "JOIN ItemSubItem on Item._id = ItemSubItem.ChildId "
						+ "WHERE Item._id IN (" + idBuilder.toString() + ") "
						+ "ORDER BY Item.Name";

				Log.d(TAG, "getItemsForIdsQuery:" + query);

				Cursor cursor = database.rawQuery(query);

				while (cursor.moveToNext())
				{
					String itemType = cursor.getString(cursor.getColumnIndex("ItemType"));

					if (itemType.equals("NearestLocationFinder"))
					{
						continue;
					}

					Item item = new Item();

					item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
					item.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
					item.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
					item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
					item.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));

					item.setItemType(itemType);
					item.setName(cursor.getString(cursor.getColumnIndex("Name")));
					item.setContent(cursor.getString(cursor.getColumnIndex("Content")));

					menuItems.add(item);
				}
				cursor.close();
			}
			finally
			{
				database.unlock();
			}
			Log.d(TAG, "size of menu items: " + menuItems.size());
		}
		return menuItems;
	}

	/**
	 * Returns the first Favorites row for the URL, or a Bookmark with no fields set when there is
	 * none, never null.
	 */
	public static Bookmark getFavoriteByUrl(String url)
	{
		Bookmark bookmark = new Bookmark();
		DatabaseService database = Factory.getUserDatabase();
		try
		{
			database.lock();
			String query = "SELECT Favorites.* from Favorites WHERE Url = ?";

			Log.d(TAG, "getFavoriteByUrlQuery:" + query);

			Cursor cursor = database.rawQuery(query, url);

			if (cursor.moveToNext())
			{
				bookmark.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				bookmark.setUrl(cursor.getString(cursor.getColumnIndex("Url")));
				bookmark.setName(cursor.getString(cursor.getColumnIndex("Name")));
			}
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		return bookmark;

	}
	
	/**
	 * True when at least one Favorites row has this URL; the loop returns on the first row it
	 * reads.
	 */
	public static boolean itemIsFavorite(String url)
	{
		DatabaseService database = Factory.getUserDatabase();
		try
		{
			database.lock();
			String query = "SELECT _id from Favorites WHERE Url = ?";

			Log.d(TAG, "itemIsFavoriteQuery:" + query);

			Cursor cursor = database.rawQuery(query, url);

			while (cursor.moveToNext())
			{
				cursor.close();
				return true;
			}
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		return false;
	}

}
