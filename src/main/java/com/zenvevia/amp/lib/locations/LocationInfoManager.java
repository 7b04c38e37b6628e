package com.zenvevia.amp.lib.locations;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;
import java.util.List;

/**
 * Lookups of maps and locations in the main database.
 *
 * A location is an item with a row in Location (Location.ItemId = the item's id); "location
 * id" below means that item id. Maps are items of type "map"; a map's locations are the items
 * below it in ItemSubItem, and its slider categories are its child menus. ItemLocation links any
 * item (ItemId) to a location (LocationId), and an event's LocationIds holds "[locationId]".
 * Lookups that find nothing give 0.
 */
public class LocationInfoManager {

	private static final String TAG = "LocationInfoManager";
	private static final int UNSELECTED_ALPHA = 110;
	private static final String MAP_TYPE = "map";
	private static final String TOUR_TYPE = "tour";
	private static final String MENU_TYPE = "menu";
	private static final String ICON_PROPERTY = "mappinpath";

	private static final String LOCATION_QUERY =
			"SELECT Location.ItemId, Location.Name, Location.Latitude, Location.Longitude, " +
			"(SELECT GROUP_CONCAT(Keywords.Keyword, '|') FROM ItemKeywords " +
			"JOIN Keywords ON Keywords._id = ItemKeywords.KeywordID " +
			"WHERE ItemKeywords.ItemID = Location.ItemId) AS KeywordList, " +
			"(SELECT Value FROM ItemExtraProperties WHERE ItemExtraProperties.ItemId = Location.ItemId " +
			"AND ItemExtraProperties.PropertyName = ?) AS IconPath " +
			"FROM Location ";

	/**
	 * The main map: the map item nearest the top of the menu tree.
	 */
	public static int getMapId() {
		return queryInt("SELECT Item._id FROM Item JOIN ItemSubItem ON ItemSubItem.ChildId = Item._id " +
				"WHERE Item.ItemType = ? ORDER BY length(ItemSubItem.Path), ItemSubItem.Rank LIMIT 1", MAP_TYPE);
	}

	/**
	 * The map, or else the tour, that the location sits in (the nearest one above it in its
	 * ItemSubItem paths).
	 */
	public static int getMapId(int locationId) {
		return queryInt("SELECT Item._id FROM ItemSubItem JOIN Item ON ItemSubItem.Path LIKE '%/' || Item._id || '/%' " +
				"WHERE ItemSubItem.ChildId = ? AND Item.ItemType IN (?, ?) " +
				"ORDER BY Item.ItemType = ? DESC, instr(ItemSubItem.Path, '/' || Item._id || '/') DESC LIMIT 1",
				Integer.toString(locationId), MAP_TYPE, TOUR_TYPE, MAP_TYPE);
	}

	/**
	 * The GPS map: the map whose MapType is "advancedgps".
	 */
	public static int getAdvancedMapId() {
		return queryInt("SELECT Item._id FROM Item JOIN ItemExtraProperties ON ItemExtraProperties.ItemId = Item._id " +
				"WHERE Item.ItemType = ? AND ItemExtraProperties.PropertyName = ? " +
				"AND ItemExtraProperties.Value LIKE ? LIMIT 1", MAP_TYPE, "maptype", "advancedgps");
	}

	/**
	 * The map a tour is shown on: the tour's own "mapId" property, else the first map with
	 * "tourenabled" set, else the GPS map.
	 */
	public static int getTourMap(int tourId) {
		int mapId = queryInt("SELECT CAST(Value AS INTEGER) FROM ItemExtraProperties WHERE ItemId = ? AND PropertyName = ?",
				Integer.toString(tourId), "mapid");
		if (mapId <= 0) {
			mapId = queryInt("SELECT Item._id FROM Item JOIN ItemExtraProperties ON ItemExtraProperties.ItemId = Item._id " +
					"WHERE Item.ItemType = ? AND ItemExtraProperties.PropertyName = ? " +
					"AND ItemExtraProperties.Value LIKE ? LIMIT 1", MAP_TYPE, "tourenabled", "true");
		}
		if (mapId <= 0) {
			mapId = getAdvancedMapId();
		}
		return mapId;
	}

	public static boolean isMap(int id) {
		return queryInt("SELECT COUNT(*) FROM Item WHERE _id = ? AND ItemType = ?", Integer.toString(id), MAP_TYPE) > 0;
	}

	/**
	 * The location linked to the item through ItemLocation.
	 */
	public static int getLocationIdForId(int itemId) {
		return queryInt("SELECT LocationId FROM ItemLocation WHERE ItemId = ? LIMIT 1", Integer.toString(itemId));
	}

	/**
	 * The (first) location of the event item.
	 */
	public static int getLocationIdForEventId(int eventItemId) {
		return queryInt("SELECT CAST(trim(LocationIds, '[]') AS INTEGER) FROM Event WHERE ItemId = ? LIMIT 1",
				Integer.toString(eventItemId));
	}

	/**
	 * The item linked to the location through ItemLocation.
	 */
	public static int getItemIdForLocation(int locationId) {
		return queryInt("SELECT ItemId FROM ItemLocation WHERE LocationId = ? LIMIT 1", Integer.toString(locationId));
	}

	/**
	 * The location of the item, null if it has none.
	 */
	public static AmpLocation getLocationForItem(int itemId) {
		List<AmpLocation> locations = queryLocations(LOCATION_QUERY + "WHERE Location.ItemId = ? OR Location.ItemId IN (SELECT LocationId FROM ItemLocation WHERE ItemId = ?)",
				Integer.toString(itemId), Integer.toString(itemId));
		return locations.isEmpty() ? null : locations.get(0);
	}

	public static List<AmpLocation> getAllLocationItems() {
		return queryLocations(LOCATION_QUERY + "ORDER BY Location.Name");
	}

	/**
	 * Every location below the map, at any depth.
	 */
	public static List<AmpLocation> getLocationsForMap(int mapId) {
		return queryLocations(LOCATION_QUERY + "WHERE Location.ItemId IN (SELECT ChildId FROM ItemSubItem WHERE Path LIKE ?)",
				"%/" + mapId + "/%");
	}

	/**
	 * The locations that are children of the item.
	 */
	public static List<AmpLocation> getDirectLocationsForMap(int mapId) {
		return queryLocations(LOCATION_QUERY + "WHERE Location.ItemId IN (SELECT ChildId FROM ItemSubItem WHERE ParentId = ?)",
				Integer.toString(mapId));
	}

	/**
	 * The locations having any of the keywords (case ignored).
	 */
	public static List<AmpLocation> getAllLocations(String[] keywords) {
		StringBuilder in = new StringBuilder();
		String[] args = new String[keywords.length];
		for (int i = 0; i < keywords.length; i++) {
			in.append(i == 0 ? "?" : ", ?");
			args[i] = keywords[i].trim();
		}
		return queryLocations(LOCATION_QUERY + "WHERE Location.ItemId IN (SELECT ItemKeywords.ItemID FROM ItemKeywords " +
				"JOIN Keywords ON Keywords._id = ItemKeywords.KeywordID WHERE Keywords.Keyword COLLATE NOCASE IN (" + in + "))", args);
	}

	public static String[] getLocationNames(List<AmpLocation> locations) {
		String[] names = new String[locations.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = locations.get(i).getName();
		}
		return names;
	}

	public static Drawable getCustomMapMarker(int itemId, Drawable defaultMarker) {
		return getCustomMapMarker(itemId, defaultMarker, -1, null);
	}

	public static Drawable getCustomMapMarker(int itemId, Drawable defaultMarker, int maxDimension) {
		return getCustomMapMarker(itemId, defaultMarker, maxDimension, null);
	}

	/**
	 * The item's pin image (its "MapPinPath" setting), else the default marker; with
	 * maxDimension > 0 either is scaled so that its larger side is maxDimension pixels.
	 */
	public static Drawable getCustomMapMarker(int itemId, Drawable defaultMarker, int maxDimension, Activity activity) {
		Drawable marker = null;
		String pinPath = SettingsManager.getStringSetting(itemId, "MapPinPath", null);
		if (pinPath != null && pinPath.trim().length() > 0) {
			marker = ImageFinder.getDrawableMaxDimension(pinPath.trim(), maxDimension);
		}
		if (marker == null) {
			marker = defaultMarker;
			if (maxDimension > 0 && defaultMarker instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) defaultMarker).getBitmap();
				float scale = (float) maxDimension / Math.max(bitmap.getWidth(), bitmap.getHeight());
				bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
						Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
				marker = new BitmapDrawable(getResources(activity), bitmap);
			}
		}
		return marker;
	}

	/**
	 * One slider item per child menu of the map, limited to the named categories when given.
	 * Each carries the locations in that menu, its marker (pinWidth pixels), and its icon
	 * (iconSize pixels) shown full when selected and faded when not.
	 */
	public static List<SliderItem> getSliderMenuForMap(int mapId, List<String> categories, Drawable defaultMarker,
			int pinWidth, int iconSize, Activity activity) {
		List<Integer> ids = new ArrayList<Integer>();
		List<String> imageNames = new ArrayList<String>();
		List<String> imageUrls = new ArrayList<String>();
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery("SELECT Item._id, Item.Name, Item.ImageFileName, Item.ImageUrl FROM Item " +
					"JOIN ItemSubItem ON ItemSubItem.ChildId = Item._id " +
					"WHERE ItemSubItem.ParentId = ? AND Item.ItemType = ? ORDER BY ItemSubItem.Rank", Integer.toString(mapId), MENU_TYPE);
			while (cursor.moveToNext()) {
				if (categories == null || containsIgnoreCase(categories, cursor.getString(1))) {
					ids.add(cursor.getInt(0));
					imageNames.add(cursor.getString(2));
					imageUrls.add(cursor.getString(3));
				}
			}
			cursor.close();
		} finally {
			database.unlock();
		}

		Resources res = getResources(activity);
		List<SliderItem> items = new ArrayList<SliderItem>();
		for (int i = 0; i < ids.size(); i++) {
			int id = ids.get(i);
			Drawable marker = getCustomMapMarker(id, defaultMarker, pinWidth, activity);
			Drawable icon = ImageFinder.getDrawable(imageNames.get(i), imageUrls.get(i), iconSize);
			if (icon == null) {
				icon = marker;
			}
			Drawable faded = icon.getConstantState().newDrawable(res).mutate();
			faded.setAlpha(UNSELECTED_ALPHA);
			items.add(new SliderItem(id, getDirectLocationsForMap(id), marker, icon, faded));
		}
		Log.d(TAG, items.size() + " slider items for map " + mapId);
		return items;
	}

	/**
	 * The slider items of the map for pbn apps: all its categories, icons at pin size.
	 */
	public static List<SliderItem> getPbnSliderMenuForMap(int mapId, Drawable defaultMarker, int pinWidth) {
		return getSliderMenuForMap(mapId, null, defaultMarker, pinWidth, pinWidth, null);
	}

	private static boolean containsIgnoreCase(List<String> names, String name) {
		for (String n : names) {
			if (n.trim().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	private static Resources getResources(Activity activity) {
		return activity != null ? activity.getResources() : LibraryApplication.context.getResources();
	}

	private static int queryInt(String sql, String... args) {
		int result = 0;
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery(sql, args);
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return result;
	}

	/**
	 * Runs LOCATION_QUERY plus a condition; args are the condition's values.
	 */
	private static List<AmpLocation> queryLocations(String sql, String... args) {
		String[] allArgs = new String[args.length + 1];
		allArgs[0] = ICON_PROPERTY;
		System.arraycopy(args, 0, allArgs, 1, args.length);
		List<AmpLocation> locations = new ArrayList<AmpLocation>();
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery(sql, allArgs);
			while (cursor.moveToNext()) {
				AmpLocation location = new AmpLocation(cursor.getString(1), cursor.getFloat(2), cursor.getFloat(3), cursor.getInt(0));
				String keywordList = cursor.getString(4);
				if (keywordList != null) {
					for (String keyword : keywordList.split("\\|")) {
						location.addKeyword(keyword);
					}
				}
				location.setIconPath(cursor.getString(5));
				locations.add(location);
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return locations;
	}

	/**
	 * A category of the map's slider menu.
	 */
	public static class SliderItem {
		private final int id;
		private final List<AmpLocation> locations;
		private final Drawable marker;
		private final Drawable pressedDrawable;
		private final Drawable unpressedDrawable;
		private boolean selected;

		public SliderItem(int id, List<AmpLocation> locations, Drawable marker, Drawable pressedDrawable, Drawable unpressedDrawable) {
			this.id = id;
			this.locations = locations;
			this.marker = marker;
			this.pressedDrawable = pressedDrawable;
			this.unpressedDrawable = unpressedDrawable;
		}

		public int getId() {
			return id;
		}

		public List<AmpLocation> getLocations() {
			return locations;
		}

		public Drawable getMarker() {
			return marker;
		}

		public Drawable getPressedDrawable() {
			return pressedDrawable;
		}

		public Drawable getUnpressedDrawable() {
			return unpressedDrawable;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}
}
