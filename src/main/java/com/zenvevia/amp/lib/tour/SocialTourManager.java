/*
 * Static SQLite queries that build tour data for a tour root. Each query runs between lock and
 * unlock on the main database, and the unlock sits in finally. getSocialTourLocations and
 * getTourStop both turn rows into SocialTourItems through fromRow, which reads columns by position
 * and then calls fromLocationRow, which reads them by name. getImagesAtLocation reads its rows
 * into MediaItems itself. eventsUpdated is separate and works only on an Event list in memory.
 */
package com.zenvevia.amp.lib.tour;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.poi.MediaItem;
import com.zenvevia.amp.lib.schedule.Event;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class SocialTourManager {
	private static final String TAG = "SocialTourManager";
	

	public static List<Item> getSocialTourLocations(Context ctx, int rootId){
		List<Item> items = new ArrayList<Item>();
		

		//current time; only events starting from now on are joined
		long offsettedTime = (new Date()).getTime();
		
		// Every child of rootId that has a tourstopdescription property gives one row, ordered by
		// rank. The subquery picks only the single earliest event with StartDate at or after now,
		// so at most one stop gets event columns: the stop whose id equals that event's
		// LocationIds with the brackets trimmed. StartDate is 13 characters of the stored date
		// string, starting at position 7, cast to an integer.
		String query = 
			"SELECT Item._id, Item.Name, Item.Content, Item.ItemType, Item.ImageFileName, Item.ImageFolderName, Item.ImageUrl, Item.ImageId, "+
			"Latitude, Longitude, StartDate, StartOffset, EventLocationId, EventId, EventName, Value  "+
			"FROM Item "+
			"JOIN ItemSubItem on Item._id = ItemSubItem.ChildId " +
			"LEFT OUTER JOIN Location ON Location.ItemId = Item._id "+
			"LEFT OUTER JOIN ItemExtraProperties on Item._id = ItemExtraProperties.ItemId "+
			"LEFT OUTER JOIN "+
			"(SELECT Event._id AS EventId, EventItem.Name as EventName, CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) as StartDate, Event.StartTimeWithOffsetOffsetMinutes as StartOffset, CAST(trim(Event.LocationIds, '[]') AS INTEGER) as EventLocationId, Event.LocationIds, Event.ItemId From Event "+
			" LEFT OUTER JOIN Item as EventItem ON EventItem._id = Event.ItemId "+
			"WHERE StartDate >= "+offsettedTime+
			" Group BY Event._id "+
			"ORDER BY StartDate LIMIT 1) "+
			" ON Item._id =EventLocationId "+
			"WHERE ItemSubItem.ParentId = ? AND PropertyName='tourstopdescription' " +
			"GROUP BY Item._id "+
			"ORDER BY ItemSubItem.Rank ";
		Log.d(TAG,"query is "+query);
		Log.d(TAG,"parentId: "+rootId);
		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();								
			// rootId is bound as a parameter, while offsettedTime is concatenated into the SQL
			// text.
			Cursor cursor = database.rawQuery(query, Integer.toString(rootId) );
			Log.d(TAG, "have "+cursor.getCount()+ " rows");
			while(cursor.moveToNext()){
				SocialTourItem item = SocialTourManager.fromRow(cursor);
				// Value is the tourstopdescription text; when it is not blank, it replaces the
				// short description that fromRow copied from Content.
				String value = cursor.getString(cursor.getColumnIndex("Value"));
				if(value!=null&&(value.trim()).length()>0) item.setShortDescription(value);
				items.add(item);
			}
			cursor.close();

		}
		finally
		{
			database.unlock();
		}
		return items;
	}
	
	public static List<Event> eventsUpdated(List<Event> events){
		//Create list of things to remove
		ArrayList<Event> toRemove = new ArrayList<Event>();
		// Matches are collected first and removed after the loop, because removing while indexing
		// through events would skip the entry after each removal.
		for(int i=0; i<events.size();i++){
			Event event = events.get(i);
			Date local = new Date();
			Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("gmt"));
			// Date.getYear counts from 1900, hence the added 1900; for example, a local 09:00
			// becomes 09:00 GMT, and events starting before that instant are dropped.
			cal.set(local.getYear()+1900, local.getMonth(), local.getDate(), local.getHours(), local.getMinutes(), local.getSeconds());
			Date now = cal.getTime(); //local wall-clock time read as GMT
			if(event.getStartDate().before(now)){
				Log.d(TAG, event.getName()+" is before now");
				toRemove.add(event);
			}
		}
		if(toRemove.size()>0) events.removeAll(toRemove);
		return events;
	}

	/**
	 * Columns are looked up by name, so any cursor passed here must include Name, Latitude,
	 * Longitude and ImageUrl; ImageUrl also becomes the icon path.
	 */
	private static AmpLocation fromLocationRow(Cursor cursor, int id) {
		String name = cursor.getString(cursor.getColumnIndex("Name"));
		float latitude = cursor.getFloat(cursor.getColumnIndex("Latitude"));
		float longitude = cursor.getFloat(cursor.getColumnIndex("Longitude"));

		AmpLocation loc = new AmpLocation(name, latitude, longitude, id);

		String imageUrl = cursor.getString(cursor.getColumnIndex("ImageUrl"));
		loc.setIconPath(imageUrl);

		return loc;
	}
	
	/**
	 * Reads columns 0 to 6 by position, so a query handed to this method must select _id, Name,
	 * Content, ItemType, ImageFileName, ImageFolderName and ImageUrl first, in that order.
	 */
	private static SocialTourItem fromRow(Cursor cursor) {
		SocialTourItem item = new SocialTourItem();

		int id = cursor.getInt(0);
		item.setId(id);
		item.setName(cursor.getString(1));
		item.setContent(cursor.getString(2));
		item.setItemType(cursor.getString(3));
		item.setImageFileName(cursor.getString(4));
		item.setImageFolderName(cursor.getString(5));
		item.setImageUrl(cursor.getString(6));
		item.setShortDescription(cursor.getString(2));
			
		AmpLocation location = fromLocationRow(cursor, id);
		item.setLocation(location);
	
		return item;
	}
	
	/**
	 * When no item has this id, the result is the blank SocialTourItem created here, not null.
	 */
	public static SocialTourItem getTourStop(int id){
		SocialTourItem item = new SocialTourItem();
		String query = 
			"SELECT Item._id, Item.Name, Item.Content, Item.ItemType, Item.ImageFileName, Item.ImageFolderName, Item.ImageUrl, "+
			"Item.ImageId, "+
			"Latitude, Longitude "+
			"FROM Item "+
			"LEFT OUTER JOIN Location ON Location.ItemId = Item._id "+
			"WHERE Item._id = ?";

		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();								
			Cursor cursor = database.rawQuery(query, Integer.toString(id) );
			
			if(cursor.moveToNext()){
				item = SocialTourManager.fromRow(cursor);
			}
			cursor.close();
			
		}
		finally
		{
			database.unlock();
		}
		
		return item;
	}
	
	public static List<MediaItem> getImagesAtLocation(int id){
		List<MediaItem> items = new ArrayList<MediaItem>();
		// ItemExtraProperties is joined twice: p1 supplies the media url, and p2 limits rows to
		// items whose mediatype matches Image. Items reach the location through ItemLocation, and
		// the bound id is the location's item id.
		String query = 
			"SELECT Item._id, Item.Name, p1.Value as MediaUrl, Item.Content, Item.ItemType, Item.ImageFileName, Item.ImageFolderName, Item.ImageUrl, "+
			"Item.ImageId, "+				
			"Latitude, Longitude "+
			"FROM Item "+
			"LEFT OUTER JOIN ItemLocation ON Item._id = ItemLocation.ItemID "+
			"LEFT OUTER JOIN Location ON Location.ItemId = ItemLocation.LocationId "+
			"INNER JOIN ItemExtraProperties p1 ON Item._id = p1.ItemId "+
			"INNER JOIN ItemExtraproperties p2 ON Item._id = p2.ItemId "+
			"WHERE ItemType='media' AND p1.PropertyName='mediaurl' AND p2.PropertyName='mediatype' and p2.Value LIKE 'Image' AND Location.ItemId=? "+
			"ORDER BY Item._id ";
			
		Log.d(TAG, "query is "+query);	
		Log.d(TAG, "id is "+id);	

		DatabaseService database = Factory.getMainDatabase();
		try
		{
			database.lock();
			Cursor cursor = database.rawQuery(query, Integer.toString(id));	
			while(cursor.moveToNext()){
				// Only id, name and media url are copied; the other selected columns go unread.
				MediaItem item = new MediaItem();
				item.setId(cursor.getInt(0));
				item.setName(cursor.getString(1));
				item.setMediaUrl(cursor.getString(2));
				items.add(item);
			}
			cursor.close();
			
		}
		finally
		{
			database.unlock();
		}

		return items;
	}
	
}
