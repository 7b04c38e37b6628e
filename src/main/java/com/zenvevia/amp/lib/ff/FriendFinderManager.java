package com.zenvevia.amp.lib.ff;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.FileService;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.inject.Inject;

import org.apache.http.conn.ConnectTimeoutException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The friend finder (a Guice singleton). This device can share its position under a PIN that the
 * friend-finder service hands out, and it follows friends by the PINs they share. The followed
 * friends and their last positions are kept in the Friends table (Pin, Name, Latitude,
 * Longitude), so they are still followed after a restart.
 * <p>
 * The friend-finder service is part of the data service. Its base is
 * {host}Content.svc/app/{appDomainId}/friendfinder/ and every body and answer is a FriendStatusTo
 * in JSON, {"Pin":…,"Name":…,"Latitude":…,"Longitude":…}:
 * <ul>
 * <li>POST share with Pin 0 and the Name to share under starts sharing; the answer is the status
 * of this device with the PIN its friends use.</li>
 * <li>POST location with this device's Pin, Name and position sends that position.</li>
 * <li>GET status/{pin} answers the friend's status; a PIN that is no longer shared gets no 2xx
 * answer.</li>
 * <li>POST stop with this device's Pin ends sharing.</li>
 * </ul>
 */
public class FriendFinderManager {
	private static final String TAG = "FriendFinderManager";

	private static final String FRIEND_FINDER_URL = "Content.svc/app/%s/friendfinder/";
	private static final String SHARE = "share";
	private static final String LOCATION = "location";
	private static final String STATUS = "status/%d";
	private static final String STOP = "stop";

	private static final String PREFS_NAME = "FriendFinderPrefs";
	private static final String PIN = "Pin";
	private static final String NAME = "Name";

	@Inject HostProvider hostProvider;

	// The HTTP status of the last status request; 0 when the service gave no answer.
	private volatile int lastStatusCode;
	private final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();

	/**
	 * The followed friends with their last known positions.
	 */
	public List<Friend> getFriends() {
		List<Friend> friends = new ArrayList<Friend>();
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.query("Friends", new String[] {"Pin", "Name", "Latitude", "Longitude"});
			while (cursor.moveToNext()) {
				friends.add(new Friend(cursor.getInt(0), cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3)));
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return friends;
	}

	/**
	 * Stores the friend and its position. The caller holds the database lock.
	 */
	public void saveFriend(Friend friend) {
		ContentValues values = new ContentValues();
		values.put("[Pin]", friend.getPin());
		values.put("[Name]", friend.getName());
		values.put("[Latitude]", friend.getLatitude());
		values.put("[Longitude]", friend.getLongitude());
		Factory.getMainDatabase().insertOrUpdate("Friends", values, "Pin");
	}

	/**
	 * Asks the friend-finder service for the status shared under the PIN; null when the PIN is
	 * not shared (any more) or the service gives no answer. lastStatusCode tells which: 404 for
	 * a PIN not shared. Runs off the UI thread.
	 */
	public FriendStatusTo handleFriendStatusUpdate(int pin) {
		String url = getUrl(String.format(STATUS, pin));
		Log.d(TAG, "friend status from " + url);
		HttpAmpService service = new HttpAmpService(url);
		lastStatusCode = 0;
		try {
			JsonReader reader = service.getReader();
			lastStatusCode = service.getResponseCode();
			if (reader != null) {
				try {
					return gson.fromJson(reader, FriendStatusTo.class);
				} finally {
					try {
						reader.close();
					} catch (IOException e) {
						Log.e(TAG, "could not close status for pin " + pin, e);
					}
				}
			}
		} catch (ConnectTimeoutException e) {
			Log.e(TAG, "no answer for pin " + pin, e);
		} catch (JsonParseException e) {
			Log.e(TAG, "bad status for pin " + pin, e);
		}
		return null;
	}

	/**
	 * Fetches the position of every followed friend; a friend whose PIN is no longer shared is
	 * dropped, one the service gives no answer for is kept. Runs off the UI thread.
	 */
	public void updateFriends() {
		for (Friend friend : getFriends()) {
			FriendStatusTo status = handleFriendStatusUpdate(friend.getPin());
			DatabaseService database = Factory.getMainDatabase();
			try {
				database.lock();
				if (status != null) {
					saveFriend(new Friend(status, friend.getPin()));
				} else if (lastStatusCode == HttpURLConnection.HTTP_NOT_FOUND) {
					Log.d(TAG, "friend " + friend.getPin() + " stopped sharing");
					database.delete("Friends", "Pin=?", Integer.toString(friend.getPin()));
				}
			} finally {
				database.unlock();
			}
		}
	}

	/**
	 * Starts following the friend who shares the PIN; false when nobody shares it. Runs off the
	 * UI thread.
	 */
	public boolean followFriend(int pin) {
		FriendStatusTo status = handleFriendStatusUpdate(pin);
		if (status == null) {
			return false;
		}
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			saveFriend(new Friend(status, pin));
		} finally {
			database.unlock();
		}
		return true;
	}

	/**
	 * Follows again the friends stored from earlier sessions: their positions are refreshed in
	 * the background so the maps show them. Nothing happens when the app ignores the friend
	 * finder (ignore_friend_finder).
	 */
	public void followStaticFriends(Activity activity) {
		if (Boolean.parseBoolean(activity.getResources().getString(R.string.ignore_friend_finder))) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				updateFriends();
			}
		}).start();
	}

	/**
	 * The friend-finder item of the content; an Item with id 0 when there is none.
	 */
	public Item getItemForFriendFinder() {
		Item item = new Item();
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery("SELECT _id, Name, Content, ItemType, ImageFileName, ImageFolderName, ImageId, ImageUrl "
					+ "FROM Item WHERE lower(ItemType) = ? LIMIT 1", "friendfinder");
			if (cursor.moveToNext()) {
				item = ItemManager.parseItem(cursor);
			}
			cursor.close();
		} finally {
			database.unlock();
		}
		return item;
	}

	/**
	 * The PIN under which this device shares its position; 0 when it does not share.
	 */
	public int getSharingPin() {
		return getPrefs().getInt(PIN, 0);
	}

	/**
	 * The name this device shares its position under; null if none was given.
	 */
	public String getSharingName() {
		return getPrefs().getString(NAME, null);
	}

	/**
	 * Gets a PIN from the friend-finder service to share this device's position under; false
	 * when the service gives none. Runs off the UI thread.
	 */
	public boolean startSharing(String name) {
		FriendStatusTo status = post(SHARE, new FriendStatusTo(0, name, 0, 0));
		if (status == null || status.getPin() == 0) {
			return false;
		}
		Log.d(TAG, "sharing under pin " + status.getPin());
		getPrefs().edit().putInt(PIN, status.getPin()).putString(NAME, name).commit();
		return true;
	}

	/**
	 * Sends this device's position under its PIN; true when the service took it. Runs off the UI
	 * thread.
	 */
	public boolean sendLocation(Location location) {
		FriendStatusTo status = new FriendStatusTo(getSharingPin(), getSharingName(), location.getLatitude(), location.getLongitude());
		HttpAmpService service = new HttpAmpService(getUrl(LOCATION));
		FileService.getStringForInputStream(service.post(gson.toJson(status)));
		return service.isSuccess();
	}

	/**
	 * Ends sharing: the PIN is given back to the service and forgotten. Runs off the UI thread.
	 */
	public void stopSharing() {
		post(STOP, new FriendStatusTo(getSharingPin(), null, 0, 0));
		getPrefs().edit().remove(PIN).commit();
	}

	private FriendStatusTo post(String path, FriendStatusTo body) {
		String answer = FileService.getStringForInputStream(new HttpAmpService(getUrl(path)).post(gson.toJson(body)));
		if (answer == null || answer.trim().length() == 0) {
			return null;
		}
		try {
			return gson.fromJson(answer, FriendStatusTo.class);
		} catch (JsonParseException e) {
			Log.e(TAG, "bad answer from " + path + ": " + answer, e);
			return null;
		}
	}

	private String getUrl(String path) {
		return hostProvider.getDataServiceUrl() + String.format(FRIEND_FINDER_URL, AppDomain.getAppDomainID()) + path;
	}

	private SharedPreferences getPrefs() {
		return LibraryApplication.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
}
