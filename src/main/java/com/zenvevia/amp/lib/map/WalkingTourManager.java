package com.zenvevia.amp.lib.map;

import android.database.Cursor;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;
import java.util.List;

/**
 * Walking tours drawn on an image map: the tours whose map (LocationInfoManager.getTourMap) is
 * that map.
 */
public class WalkingTourManager {
	private static final String TAG = "WalkingTourManager";

	/**
	 * The stops of every tour shown on the map, tour by tour in tour order. Stops without a location
	 * are kept; the map view skips them. The list is empty when no tour belongs to the map.
	 */
	public static List<Item> getTourLocations(int mapId) {
		List<Integer> tourIds = new ArrayList<Integer>();
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery("SELECT _id FROM Item WHERE ItemType LIKE ?", "tour");
			while (cursor.moveToNext()) {
				tourIds.add(cursor.getInt(0));
			}
			cursor.close();
		} finally {
			database.unlock();
		}

		List<Item> stops = new ArrayList<Item>();
		for (int tourId : tourIds) {
			if (LocationInfoManager.getTourMap(tourId) == mapId) {
				List<Item> items = ItemManager.getMenuItems(tourId);
				if (items != null) {
					stops.addAll(items);
				}
			}
		}
		Log.d(TAG, "map " + mapId + " has " + stops.size() + " tour stops");
		return stops;
	}
}
