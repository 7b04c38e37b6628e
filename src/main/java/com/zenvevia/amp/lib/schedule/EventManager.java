package com.zenvevia.amp.lib.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.sync.AbstractContentSyncer;
import com.zenvevia.amp.lib.sync.ContentSyncer;
import com.zenvevia.amp.lib.sync.LoadingDelegate;
import com.google.inject.Inject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One instance keeps the offset and maxDate caches and the sync state between calls, so results of
 * later calls depend on what earlier calls stored here.
 */
public class EventManager implements EventService{
	private Context mCtx;
	/**
	 * Shared by every method: each query method assigns the main or user database to it before
	 * locking, and updateSyncProgress later calls finishHoldOpen on whatever it holds at that
	 * moment.
	 */
	private DatabaseService database;
	/**
	 * Offset of the stored event times in milliseconds, filled once by getOffset; -1 means it has
	 * not been read yet and makes getOffset query again.
	 */
	private long offset = -1;
	/**
	 * Date up to which events are taken as downloaded; null until the first runEventService call,
	 * which seeds it from getMaxDate and then moves it to each requested end date.
	 */
	private Date maxDate;
	/**
	 * Sync jobs still running; updateSyncProgress removes each finished job and reports completion
	 * when the list becomes empty.
	 */
	private List<EventSyncCallable> eventSyncCallables;
	/**
	 * Thread pool of the latest runEventService call; an earlier pool is shut down when a new one
	 * is made.
	 */
	private ExecutorService executorSvc;
	/**
	 * Receives finishedLoading once per runEventService call, either at once or after the last job
	 * of that call.
	 */
	private LoadingDelegate delegate;
	@Inject private HostProvider hostProvider;
	
	/**
	 * SharedPreferences file and key holding the remembered answer to the add-to-calendar
	 * question, stored as one of the three REMEMBER values below.
	 */
	public final static String REMINDER_SETTINGS_PREF = "ReminderSettings";
	public final static String ADD_TO_CALENDAR_SETTING = "AddToCalendar";
	/**
	 * Default when nothing is stored; handleExternalCalendarAdd then asks with a dialog.
	 */
	public final static int REMEMBER_NOT_SET = 0;
	public final static int REMEMBER_ADD = 1;
	public final static int REMEMBER_NO_ADD = 2;
	
	/**
	 * Keeps the context for resource lookups and toasts; hostProvider is injected into its field
	 * after construction, so only later calls can use it.
	 */
	@Inject
	public EventManager(Context ctx) {
		this.mCtx = ctx;
	}
	
	/**
	 * Returns the events of one item whose stored start falls in the numDays days from midnight of
	 * startDate, moved by the cached offset; itemId is bound as a parameter while the time bounds
	 * are inlined as numbers.
	 */
	public ArrayList<Event> getEventsForItemId(int itemId, Date startDate, int numDays)
	{
		long start = calculateStart(false, startDate);
		long end = calculateEnd(start, numDays);
		
		// parseEvent reads the first four columns by position, so every event query must keep them
		// first and in this order. substr(..., 7, 13) takes the 13 characters from the seventh on;
		// they are compared with millisecond values such as 1400000000000. DISTINCT keeps one row
		// per event when the item hangs under more than one parent.
		String query = 	"SELECT DISTINCT " +
						"CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
						"Event.StartTimeWithOffsetOffsetMinutes, " +
						"CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
						"Event.EndTimeWithOffsetOffsetMinutes, " +
						"Event._id as EventId, " +
						"UserEvent._id as UserEventId, " +
						"Event.ItemId as ItemId, " +
						"trim(Event.LocationIds, '[]') as LocationId, " +
						"Location._id as RealLocationId, " +
						"Location.Name as LocationName, " +
						"Item.* " +
						"FROM Item " +
						"Inner Join ItemSubItem On ItemSubItem.ChildId = Item._id " +
						"JOIN Event on Item._id = Event.ItemId " +						
						"LEFT OUTER JOIN Location on LocationId = Location.ItemId " +
						"LEFT OUTER JOIN " + Factory.getUserDbName() + ".UserEvent on UserEvent._id = EventId " +
						"WHERE Item._id=? " +
						"AND CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) BETWEEN " 
						+ start + " AND " + end +						
						" ORDER BY Event.StartTime, Item.Name ";

		String[] args = new String[] {Integer.toString(itemId)};
		return processEventResults(query, args);
	}	
	
	/**
	 * Runs an event query under the database lock and turns each row into an Event via parseEvent;
	 * args may be null when the query has no placeholders. The result is never null: no rows give
	 * an empty list.
	 */
	private ArrayList<Event> processEventResults(String query, String[] args)
	{
		ArrayList<Event> events = new ArrayList<Event>();

		database = Factory.getMainDatabase();
		try
		{
			database.lock();
			// The event queries join the user database's UserEvent table under its attached name,
			// so that database must be attached before the query runs; the check looks only at the
			// query text.
			if(query.contains("UserEvent"))
			{
				database.attachUserDatabase();
			}
			Cursor cursor = database.rawQuery(query, args);
			Log.d("EventManager", "have " + cursor.getCount() + " rows");
			while (cursor.moveToNext())
			{
				Event event = parseEvent(cursor);
				
				/**
				 * check if this is a grouped event or not
				 * used by collapse events to see how many instances of the event are there
				 */
				int colIndex = cursor.getColumnIndex("IsGroup");
				// Only the collapse queries select IsGroup, so getColumnIndex returns -1 for all
				// others and their events count as not grouped.
				if (colIndex != -1) { 
					int isGroup = cursor.getInt(colIndex);
					if (isGroup > 0) {
						event.setGrouped(true);
					} else {
						event.setGrouped(false);
					}
				} else {
					event.setGrouped(false);
				}
				
				events.add(event);
			}

			cursor.close();
		}
		finally
		{
			// The lock is released even when the query or the parsing throws.
			database.unlock();
		}
		
		return events;
	}
	
	/**
	 * Maps one joined row to an Event. Named columns come from Item.* and the aliases, so "_id"
	 * here is the item's id (Event._id is aliased to EventId), while the four time columns are
	 * read by position 0 to 3.
	 */
	private Event parseEvent(Cursor cursor) {
		Event event = new Event();
		event.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		// Without a matching Location row RealLocationId is NULL, which getInt reads as 0, and
		// LocationName reads as null.
		event.setLocationId(cursor.getInt(cursor.getColumnIndex("RealLocationId")));
		event.setLocationName(cursor.getString(cursor.getColumnIndex("LocationName")));
		event.setItemId(cursor.getInt(cursor.getColumnIndex("ItemId")));
		event.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
		event.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
		event.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
		event.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));
		event.setItemType(cursor.getString(cursor.getColumnIndex("ItemType")));
		event.setName(cursor.getString(cursor.getColumnIndex("Name")));
		event.setContent(cursor.getString(cursor.getColumnIndex("Content")));
			
		// Each end gets its own offset minutes, e.g. a stored start of 1400000000000 with offset
		// -300 becomes 1399982000000.
		Long startDateNum = getDateNum(cursor.getLong(0), cursor.getLong(1));
		Long endDateNum = getDateNum(cursor.getLong(2), cursor.getLong(3));
		// Length in milliseconds; an end stored 3,600,000 ms after the start with the same offset
		// on both gives 3600000.
		long eventLengthMSeconds = endDateNum - startDateNum;
		event.setEventLength(eventLengthMSeconds);

		Date date = new Date(startDateNum);
		// Formatting the shifted value in GMT yields the event's own wall-clock time:
		// 1399982000000 formats to 11:53 AM, while the stored instant 1400000000000 is 16:53 in
		// GMT.
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		event.setEpoch(date.getTime());
		event.setStartDateString(sdf.format(date));
		event.setStartDate(date);
			
		Date enddate = new Date(endDateNum);
		// One h:mm a formatter serves both the start and the end time strings.
		sdf = new SimpleDateFormat("h:mm a");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		event.setStartTimeString(sdf.format(date));
		event.setEndDate(enddate);
		event.setEndTimeString(sdf.format(enddate));
		    
		event.setEventId(cursor.getInt(cursor.getColumnIndex("EventId")));
		// With no UserEvent row the left join gives NULL, read as 0, so the event is in My
		// Schedule only when the user database holds a row whose _id equals this event id.
		int mySched = cursor.getInt(cursor.getColumnIndex("UserEventId"));
		int eventId = cursor.getInt(cursor.getColumnIndex("EventId"));
		if(mySched == eventId)
		{
			Log.d("EventManager", "mySched = event id: " + mySched);
			event.setMySchedule(true);
		}
		else
		{
			event.setMySchedule(false);
		}
		return event;
	}
	
	//this converts the date and date offset into time in milliseconds
	public static long getDateNum(long dateNum, long offsetNum)
	{
		// Minutes become milliseconds, e.g. (1400000000000, 60) gives 1400003600000; a negative
		// offset moves the time back.
		long offsetInMilliseconds = offsetNum * 60 * 1000;
		long finalEventTime = dateNum + offsetInMilliseconds;
		return finalEventTime;
	}
	
	/**
	 * Lists the distinct keywords attached to events that start in the window and are children of
	 * parentID, as Item objects carrying the keyword id and a display name; hideOldEvents is
	 * handed to calculateStart, where true keeps the current time of day.
	 */
	public ArrayList<Item> getCategoriesForEvents(Date startDate, boolean hideOldEvents, int numDays, int parentID) {
		long start = calculateStart(hideOldEvents, startDate);
		long end = calculateEnd(start, numDays);
		String query = "";
		Log.d("EventManager", "Grabbing events for " + numDays + " days.");
		Log.d("EventManager", "Start is " + start + " and end is " + end);
		// parentID is inlined as an integer and the query has no placeholders, so rawQuery gets no
		// args.
		query = "SELECT distinct(Keywords._id), Keywords.Keyword FROM Item " +
				"JOIN Event on Item._id = Event.ItemId " +
				"Inner Join ItemSubItem On ItemSubItem.ChildId = Item._id " +
				"JOIN ItemKeywords on ItemKeywords.ItemID = Item._id " +
				"JOIN Keywords on Keywords._id = ItemKeywords.KeywordID " +
				"WHERE CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) BETWEEN " 
					+ start + " AND " + end + " AND ParentId = " + parentID + " " +
				"ORDER BY Keywords.Keyword";
		
		Log.d("EventManager", "Query: " + query);
		
		ArrayList<Item> keywords = new ArrayList<Item>();
		database = Factory.getMainDatabase();
		try
		{
			database.lock();
			Cursor cursor = database.rawQuery(query);
			Log.d("EventManager", "Found " + cursor.getCount() + " events");
			while (cursor.moveToNext())
			{
				Item keyword = new Item();
				String name = cursor.getString(1);
				int id = cursor.getInt(0);
				keyword.setId(id);
				// Drops one leading '$' and upper-cases the first letter: "$music" becomes
				// "Music", "jazz" becomes "Jazz".
				if(name.length() > 0 && name.charAt(0) == '$') {
					name = name.substring(1);
				}
				// For a one-character name the substring part is empty, so "a" becomes "A".
				name = Character.toUpperCase(name.charAt(0)) + (name.length() > 1 ? name.substring(1) : "");
				keyword.setName(name);
				keyword.setItemType("Keyword");
				keyword.setImageFileName("");
				keyword.setImageFolderName("");
				keyword.setImageId(0);
				keyword.setImageUrl("");
				keywords.add(keyword);
			}

			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		return keywords;
	}
	
	/**
	 * Returns events of children of parentID tagged with keyword categoryID in the window; both
	 * ids are bound, the times inlined. With collapsing on, each item gives one row.
	 */
	public ArrayList<Event> getEventsForCategory(Date startDate, boolean hideOldEvents, int numDays, int parentID, int categoryID) {
		long start = calculateStart(hideOldEvents, startDate);
		long end = calculateEnd(start, numDays);
		String query = "";
		Log.d("EventManager", "Grabbing events for " + numDays + " days.");
		Log.d("EventManager", "Start is " + start + " and end is " + end);
		
		String[] args;
		//Check to see if we should collapse recurring events or not
		if(collapseEvents()) {
			query = "SELECT " +
					"CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
					"Event.StartTimeWithOffsetOffsetMinutes, " +
					"CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
					"Event.EndTimeWithOffsetOffsetMinutes, " +
					"Event._id as EventId, " +
					"UserEvent._id as UserEventId, " +
					"Event.ItemId as ItemId, " +
					"trim(Event.LocationIds, '[]') as LocationId, " +
					"Location._id as RealLocationId, " +
					"Location.Name as LocationName, " +
					"(Count(Event._id) >1) as IsGroup, " +
					"Item.* " +
					"FROM Item JOIN Event on Item._id = Event.ItemId " +						
					"LEFT OUTER JOIN Location on LocationId = Location.ItemId " +
					"LEFT OUTER JOIN " + Factory.getUserDbName() + ".UserEvent on UserEvent._id = EventId " +
					"Inner Join ItemSubItem On ItemSubItem.ChildId = Item._id " +
					"JOIN ItemKeywords on ItemKeywords.ItemID = Item._id " +
					"JOIN Keywords on Keywords._id = ItemKeywords.KeywordID " +
					"WHERE CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) BETWEEN " 
					+ start + " AND " + end +						
					" AND ParentId = ? AND Keywords._id = ? " +
					"Group By Item._id " +
					"Order by IsGroup Desc, Event.StartTime, Item.Name";
		} else {
			query = "SELECT " +
					"CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
					"Event.StartTimeWithOffsetOffsetMinutes, " +
					"CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
					"Event.EndTimeWithOffsetOffsetMinutes, " +
					"Event._id as EventId, " +
					"UserEvent._id as UserEventId, " +
					"Event.ItemId as ItemId, " +
					"trim(Event.LocationIds, '[]') as LocationId, " +
					"Location._id as RealLocationId, " +
					"Location.Name as LocationName, " +
					"Item.* " +
					"FROM Item JOIN Event on Item._id = Event.ItemId " +						
					"LEFT OUTER JOIN Location on LocationId = Location.ItemId " +
					"LEFT OUTER JOIN " + Factory.getUserDbName() + ".UserEvent on UserEvent._id = EventId " +
					"Inner Join ItemSubItem On ItemSubItem.ChildId = Item._id " +
					"JOIN ItemKeywords on ItemKeywords.ItemID = Item._id " +
					"JOIN Keywords on Keywords._id = ItemKeywords.KeywordID " +
					"WHERE CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) BETWEEN " 
					+ start + " AND " + end +						
					" AND ParentId = ? AND Keywords._id = ? " +
					"ORDER BY Event.StartTime, Item.Name";
		}
				
		// Bound in the order the two placeholders appear: ParentId first, then Keywords._id.
		args = new String[] {Integer.toString(parentID), Integer.toString(categoryID)};
		Log.d("EventManager", "Query: " + query);
		return processEventResults(query, args);
	}
	
	/**
	 * Flips the event's My Schedule membership in the user database and returns the state before
	 * the flip, so true means it was just removed. Only additions are reported to FlurryManager,
	 * and the passed Event's own flag is left unchanged.
	 */
	public boolean changeMyScheduleState(Event row) {
		boolean inMySchedule = row.getMySchedule();
    	int eventId = row.getEventId();
    	
		updateMySchedule(eventId, !inMySchedule);
		
		if(!inMySchedule) {
			FlurryManager.addMyScheduleEvent(row);
		}
    	return inMySchedule;
	}
	
	/**
	 * Turns startDate into the lower time bound of the event queries. Year, month and day are read
	 * from startDate in the device's zone and set on a GMT calendar made at the current moment.
	 * With allEvents false the time is zeroed to midnight GMT; with true the current GMT time of
	 * day stays, so events earlier today fall outside the window.
	 */
	private long calculateStart(boolean allEvents, Date startDate) {
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.set(startDate.getYear() + 1900, startDate.getMonth(), startDate.getDate());
		if (!allEvents) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
		}
		long start = cal.getTimeInMillis();
		
		/**
		 * Do the events offset calculations
		 */
		getOffset();
		
		// Subtracting moves the bound into the stored scale: with -300 minutes offset is
		// -18,000,000, so midnight M becomes M + 18,000,000.
		return start - offset;
	}
	
	/**
	 * Reads StartTimeWithOffsetOffsetMinutes from whichever Event row comes back first and caches
	 * it in milliseconds as the one offset for all events: -300 becomes -18,000,000. An empty
	 * Event table leaves offset at -1, so the query runs again on the next call.
	 */
	private long getOffset() {
		if (offset == -1) {
			database = Factory.getMainDatabase();
			
			String query = "SELECT StartTimeWithOffsetOffsetMinutes FROM Event";
			try {
				database.lock();
				Cursor cursor = database.rawQuery(query);
				if (cursor.moveToNext())
				{
					offset = cursor.getInt(0);
					offset = offset * 60 * 1000;
					Log.d("EventManager", "offset is " + offset);
				}		
				cursor.close();
			} finally {
				database.unlock();
			}
		}
		
		return offset;
	}
	
	/**
	 * Used by searchEvents only: upper bound at 23:59:59 of endDate's day in GMT, shifted like
	 * calculateStart but by the end offset of the first Event row, which is read again on every
	 * call rather than cached. An empty table leaves endOffset at 0.
	 */
	private long calculateEnd(Date endDate) {
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.set(endDate.getYear() + 1900, endDate.getMonth(), endDate.getDate());
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 59);
		long end = cal.getTimeInMillis();
		Log.d("EventManager", "original start time is: " + end);
		//Do calculations for events offset
		DatabaseService database = Factory.getMainDatabase();
		long endOffset = 0;
		String query = "SELECT EndTimeWithOffsetOffsetMinutes FROM Event";
		try {
			database.lock();
			Cursor cursor = database.rawQuery(query);
			if (cursor.moveToNext())
			{
				endOffset = cursor.getInt(0);
				endOffset = endOffset * 60 * 1000;
			}
			
			cursor.close();
		} finally {
			database.unlock();
		}
		
		end = end - endOffset;
		Log.d("EventManager", "adjusted start time is " + end);
		return end;
	}
	
	/**
	 * Inclusive upper bound numDays whole days after start: numDays 1 gives start + 86,399,999, so
	 * BETWEEN spans exactly one day, and numDays 0 gives start - 1, an empty range. The 24L keeps
	 * the product in long arithmetic.
	 */
	private long calculateEnd(long start, int numDays) {
		return start + numDays * 24L * 60 * 60 * 1000 - 1;
	}
	
	/**
	 * Unpaged form: start 0 and limit -1, which leaves the LIMIT clause out.
	 */
	public ArrayList<Event> getEvents(boolean allEvents, Date startDate, int numDays, int parentID, boolean unified)
	{
		return this.getEvents(allEvents, startDate, numDays, parentID, 0, -1, unified);
	}
	
	/**
	 * App-domain setting, false by default; when true, the list queries return one row per item
	 * instead of one per event.
	 */
	private boolean collapseEvents() {
		return LibraryApplication.getAppDomainSettingBoolean("collapseevents", false);
	}
	
	/**
	 * With collapsing on, start and limit are ignored and the collapse query runs instead.
	 */
	public ArrayList<Event> getEvents(boolean allEvents, Date startDate, int numDays, int parentID, int start, int limit, boolean unified)
	{
		if (collapseEvents()) {
			return processEventResults(getCollapseEventsQuery(allEvents, startDate, numDays, parentID, unified), null);
		} else {
			return processEventResults(getEventsQuery(allEvents, startDate, numDays, parentID, start, limit, unified), null);
		}
	}
	
	/**
	 * Lists the distinct calendar days, counted in the events' own offset time, that hold at least
	 * one event, in date order.
	 */
	public List<Calendar> getEventDays(Date startDate, int numDays, int parentID, boolean unified, boolean allEvents) {
		String query = getEventsDaysQuery(startDate, numDays, parentID, unified, allEvents);
		List<Calendar> days = new ArrayList<Calendar>();
		database = Factory.getMainDatabase();
		try
		{
			database.lock();
			Cursor cursor = database.rawQuery(query);	 
			while (cursor.moveToNext())
			{			
				int day = Integer.parseInt(cursor.getString(0));
				int month = Integer.parseInt(cursor.getString(1));
				int year = Integer.parseInt(cursor.getString(2));
				
				Log.d("EventManager", "date is " + day + "/" + month + "/" + year + "/");
				// strftime gives the month as 01 to 12 while Calendar months start at 0, so "05"
				// becomes 4; the calendar is at midnight of that day in the device's zone.
				Calendar calendar = new GregorianCalendar(year, month -1, day);
				days.add(calendar);
			}
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		
		return days;
	}
	
	/**
	 * Builds the day-list query. A null startDate or a negative numDays drops the date filter,
	 * unified drops the parent filter, and with both dropped the query has no WHERE at all.
	 */
	public String getEventsDaysQuery(Date startDate, int numDays, int parentID, boolean unified, boolean allEvents) {
		long start = 0;
		long end = 0;
		String dateRestriction = "";
		// numDays 0 still passes this test and yields an empty range, so no days come back.
		if (startDate != null && numDays > -1) {
			start = calculateStart(allEvents, startDate);
			end = calculateEnd(start, numDays);
			dateRestriction = 
					"CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) BETWEEN "
							+ start + " AND " + end;
		}
		
		String parentRestriction = "";
		if (!unified) {
			parentRestriction = "ParentId = " + parentID;
		}
		
		String where = "";
		// Joins whichever restrictions exist: date only, parent only, or date AND parent.
		if (dateRestriction.trim().length() > 0 || parentRestriction.trim().length() > 0) {
			where += "WHERE ";
			if (dateRestriction.trim().length() > 0) {
				where += dateRestriction;
				if (parentRestriction.trim().length() > 0) {
					where += " AND ";
					
				}
			}
			if (parentRestriction.trim().length() > 0) {
				where += parentRestriction;
			}
		}
		
		Log.d("EventManager", "Grabbing events for " + numDays + " days.");
		
		// substr(..., 7, 10) keeps the first 10 of the 13 millisecond digits, i.e. seconds, as
		// 'unixepoch' expects: 1400000000000 becomes 1400000000. The offset is added in
		// minutes.
		String query = "SELECT DISTINCT " +
				"strftime('%d', substr(Event.StartTimeWithOffsetDateTime, 7, 10), 'unixepoch', (StartTimeWithOffsetOffsetMinutes) || ' minutes') as DateNum, " +
				"strftime('%m', substr(Event.StartTimeWithOffsetDateTime, 7, 10), 'unixepoch', (StartTimeWithOffsetOffsetMinutes) || ' minutes') as MonthNum, " +
				"strftime('%Y', substr(Event.StartTimeWithOffsetDateTime, 7, 10), 'unixepoch', (StartTimeWithOffsetOffsetMinutes) || ' minutes') as YearNum " +
				"FROM Item " +
				"JOIN Event on Item._id = Event.ItemId " +						
				"Inner Join ItemSubItem On ItemSubItem.ChildId = Item._id " +
				where +
				" ORDER BY YearNum, MonthNum, DateNum";
						
		Log.d("EventManager", "query:" + query);
		return query;
	}

	/**
	 * Midnight GMT of startDate's day, moved by the cached offset into the same scale as the
	 * stored start times.
	 */
	public long getEventTime(Date startDate) {
		return calculateStart(false, startDate);
	}
	
	/**
	 * Builds the non-collapsed list query used by getEvents. A null startDate is allowed here and
	 * drops the time filter, and unified drops the parent filter.
	 */
	public String getEventsQuery(boolean allEvents, Date startDate, int numDays, int parentID, int start, int limit, boolean unified)
	{
		String parentRestriction = "";
		if (!unified) {
			parentRestriction = "ParentId = " + parentID;
		}
		
		String limitString = "";
		// LIMIT start,limit skips start rows and returns at most limit, so 20,10 gives rows 21 to
		// 30; paging applies only when a limit is passed and the has_event_limit resource is true.
		if (limit != -1 && mCtx.getResources().getBoolean(R.bool.has_event_limit)) {
			//not a prepared statement since the values are integers
			limitString = "LIMIT " + start + "," + limit;
		}
		
		String dateRestriction = "";	
		if (startDate != null) {
			long timeStart = calculateStart(allEvents, startDate);
			long timeEnd = calculateEnd(timeStart, numDays);
			Log.d("EventManager", "Grabbing events for " + numDays + " days.");
			Log.d("EventManager", "2Start is " + timeStart + " and end is " + timeEnd);
			dateRestriction = 
					"CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) BETWEEN "
							+ timeStart + " AND " + timeEnd;				
		}
		
		StringBuilder whereBuilder = new StringBuilder();
		boolean hasDate = (dateRestriction != null && dateRestriction.trim().length() > 0);
		boolean hasParent = (parentRestriction != null && parentRestriction.trim().length() > 0);
		if (hasDate || hasParent) {
			whereBuilder.append("WHERE ");
			if (dateRestriction != null && dateRestriction.trim().length() > 0) {
				whereBuilder.append(dateRestriction);
				if (hasParent) {
					whereBuilder.append(" AND ");
				}
			}
			if (hasParent) {
				whereBuilder.append(parentRestriction);
			}
		}
		
		String query = 	"SELECT " +
						"CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
						"Event.StartTimeWithOffsetOffsetMinutes, " +
						"CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
						"Event.EndTimeWithOffsetOffsetMinutes, " +
						"Event._id as EventId, " +
						"UserEvent._id as UserEventId, " +
						"Event.ItemId as ItemId, " +
						"trim(Event.LocationIds, '[]') as LocationId, " +
						"Location._id as RealLocationId, " +
						"Location.Name as LocationName, " +
						"Item.* " +
						"FROM Item " +
						"Inner Join ItemSubItem On ItemSubItem.ChildId = Item._id " +
						"JOIN Event on Item._id = Event.ItemId " +						
						"LEFT OUTER JOIN Location on LocationId = Location.ItemId " +
						"LEFT OUTER JOIN " + Factory.getUserDbName() + ".UserEvent on UserEvent._id = EventId " +
						whereBuilder.toString() +
						" ORDER BY Event.StartTime, Item.Name " + limitString;
						
		Log.d("EventManager", "Query: " + query);
		return query;
	}

	@Override
	public String getCollapseEventsQuery(boolean allEvents, Date startDate, int numDays, int parentID, boolean unified) {
		return getCollapseEventsQuery(allEvents, startDate, numDays, parentID, unified, false);
	}
	
	/**
	 * Builds the collapsed query with one row per item and its IsGroup flag. startDate must not be
	 * null, since calculateStart reads it. The date filter is always present, which is why
	 * parentRestriction carries its own leading AND.
	 */
	public String getCollapseEventsQuery(boolean allEvents, Date startDate, int numDays, int parentID, boolean unified, boolean alphabetical)
	{
		String parentRestriction = "";
		if (!unified) {
			parentRestriction = " AND ParentId = " + parentID;
		}
		
		long start = calculateStart(allEvents, startDate);
		long end = calculateEnd(start, numDays);
		Log.d("EventManager", "Grabbing events for " + numDays + " days.");
		Log.d("EventManager", "Start is " + start + " and end is " + end);
		
		String orderString = " Order by IsGroup Desc, Event.StartTime, Item.Name";
		
		if (alphabetical) {
			// Alphabetical mode drops grouping from the order and sorts by name regardless of
			// case.
			orderString = " ORDER BY Item.Name COLLATE NOCASE";
		}
		
		String query=	"SELECT " +
				"CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
				"Event.StartTimeWithOffsetOffsetMinutes, " +
				"CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
				"Event.EndTimeWithOffsetOffsetMinutes, " +
				"Event._id as EventId, " +
				"UserEvent._id as UserEventId, " +
				"Event.ItemId as ItemId, " +
				"trim(Event.LocationIds, '[]') as LocationId, " +
				"Location._id as RealLocationId, " +
				"Location.Name as LocationName, " +
				"(Count(Event._id) >1) as IsGroup, " +
				"Item.* " +
				"FROM Item Inner Join ItemSubItem On ItemSubItem.ChildId = Item._id JOIN Event on Item._id = Event.ItemId " +						
				"LEFT OUTER JOIN Location on LocationId = Location.ItemId " +
				"LEFT OUTER JOIN " + Factory.getUserDbName() + ".UserEvent on UserEvent._id = EventId " +
				"WHERE CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) BETWEEN " 
				+ start + " AND " + end + parentRestriction +
				" Group By Item._id" +
				orderString;
				
		Log.d("EventManager", "Query: " + query);		
		return query;
	}
	
	
	/**
	 * Returns every event with a row in UserEvent, with no date window. The WHERE test rejects the
	 * NULLs the left join gives, so only saved events remain; without the ItemSubItem join the
	 * rows are not multiplied by an item's parents.
	 */
	public ArrayList<Event> getMyScheduleEvents()
	{
		String query = 	"SELECT " +
						"CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
						"Event.StartTimeWithOffsetOffsetMinutes, " +
						"CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
						"Event.EndTimeWithOffsetOffsetMinutes, " +
						"Event._id as EventId, " +
						"UserEvent._id as UserEventId, " +
						"Event.ItemId as ItemId, " +
						"trim(Event.LocationIds, '[]') as LocationId, " +
						"Location._id as RealLocationId, " +
						"Location.Name as LocationName, " +
						"Item.* " +
						"FROM Item " +
						"JOIN Event on Item._id = Event.ItemId " +						
						"LEFT OUTER JOIN Location on LocationId = Location.ItemId " +
						"LEFT OUTER JOIN " + Factory.getUserDbName() + ".UserEvent on UserEvent._id = EventId " +
						"WHERE UserEvent._id = Event._id " +
						"ORDER BY Event.StartTime";
		Log.d("EventManager", "my schedule Query: " + query);

		return processEventResults(query, null);
	}
	
	/**
	 * All events at one location, with no date or parent filter; the id is unboxed for the
	 * argument, so it must not be null.
	 */
	public List<Event> getEventsAtLocation(Integer locationItemId) {
		Log.d("EventManager", "get events at location");
		String query = 	"SELECT " +
				"CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
				"Event.StartTimeWithOffsetOffsetMinutes, " +
				"CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
				"Event.EndTimeWithOffsetOffsetMinutes, " +
				"Event._id as EventId, " +
				"UserEvent._id as UserEventId, " +
				"Event.ItemId as ItemId, " +
				"trim(Event.LocationIds, '[]') as LocationId, " +
				"Location._id as RealLocationId, " +
				"Location.Name as LocationName, " +
				"Item.* " +
				"FROM Item " +
				"JOIN Event on Item._id = Event.ItemId " +						
				"LEFT OUTER JOIN Location on LocationId = Location.ItemId " +
				"LEFT OUTER JOIN " + Factory.getUserDbName() + ".UserEvent on UserEvent._id = EventId " +
				"WHERE Location.ItemId=? " +
				"ORDER BY Event.StartTime";
		
		String[] args = new String[] {Integer.toString(locationItemId)};
		Log.d("EventManager", "query:" + query);
		return processEventResults(query, args);
	}
	
	/**
	 * Events at one location whose start lies in the numDays window from midnight of startDate;
	 * without a parent filter there is no ItemSubItem join.
	 */
	public ArrayList<Event> getEventsAtLocation(int locationItemId, Date startDate, int numDays)
	{
		long start = calculateStart(false, startDate);
		long end = calculateEnd(start, numDays);
		
		String query = 	"SELECT " +
						"CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
						"Event.StartTimeWithOffsetOffsetMinutes, " +
						"CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
						"Event.EndTimeWithOffsetOffsetMinutes, " +
						"Event._id as EventId, " +
						"UserEvent._id as UserEventId, " +
						"Event.ItemId as ItemId, " +
						"trim(Event.LocationIds, '[]') as LocationId, " +
						"Location._id as RealLocationId, " +
						"Location.Name as LocationName, " +
						"Item.* " +
						"FROM Item " +
						"JOIN Event on Item._id = Event.ItemId " +						
						"LEFT OUTER JOIN Location on LocationId = Location.ItemId " +
						"LEFT OUTER JOIN " + Factory.getUserDbName() + ".UserEvent on UserEvent._id = EventId " +
						"WHERE Location.ItemId=? " +
						"AND CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) BETWEEN " 
						+ start + " AND " + end +						
						" ORDER BY Event.StartTime, Item.Name";
		
		Log.d("EventManager", "itemId is " + locationItemId);
		Log.d("EventManager", "query is " + query);
		String[] args = new String[] {Integer.toString(locationItemId)};
		return processEventResults(query, args);
	}
	
	/**
	 * Same as the overload above, but limited to children of scheduleItemId through ItemSubItem;
	 * the two ids are bound in placeholder order.
	 */
	public ArrayList<Event> getEventsAtLocation(int locationItemId, int scheduleItemId, Date startDate, int numDays)
	{
		long start = calculateStart(false, startDate);
		long end = calculateEnd(start, numDays);
		
		String query = 	"SELECT " +
						"CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
						"Event.StartTimeWithOffsetOffsetMinutes, " +
						"CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
						"Event.EndTimeWithOffsetOffsetMinutes, " +
						"Event._id as EventId, " +
						"UserEvent._id as UserEventId, " +
						"Event.ItemId as ItemId, " +
						"trim(Event.LocationIds, '[]') as LocationId, " +
						"Location._id as RealLocationId, " +
						"Location.Name as LocationName, " +
						"Item.* " +
						"FROM Item " +
						"Inner Join ItemSubItem On ItemSubItem.ChildId = Item._id " +
						"JOIN Event on Item._id = Event.ItemId " +						
						"LEFT OUTER JOIN Location on LocationId = Location.ItemId " +
						"LEFT OUTER JOIN " + Factory.getUserDbName() + ".UserEvent on UserEvent._id = EventId " +
						"WHERE Location.ItemId=? " +
						"AND ParentId = ? " +
						"AND CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) BETWEEN " 
						+ start + " AND " + end +						
						" ORDER BY Event.StartTime, Item.Name";
		
		Log.d("EventManager", "itemId is " + locationItemId);
		Log.d("EventManager", "query is " + query);
		String[] args = new String[] {Integer.toString(locationItemId),
									  Integer.toString(scheduleItemId)};
		return processEventResults(query, args);
	}
	
	/**
	 * Events of parentID's children in the window sorted by name regardless of case, paged through
	 * bound LIMIT values when has_event_limit is true. With collapsing on it uses the alphabetical
	 * collapse query, which has no paging.
	 */
	public ArrayList<Event> getAlphabetEvents(Date startDate, boolean allEvents, int numDays, int parentID, int start, int limit, boolean unified) {	
		// These bounds serve only the non-collapse branch; the collapse query computes its own.
		long timeStart = calculateStart(allEvents, startDate);
		long timeEnd = calculateEnd(timeStart, numDays);
		String query = "";
		//Check to see if we should collapse recurring events or not
		if(collapseEvents()) {
			query = getCollapseEventsQuery(allEvents, startDate, numDays, parentID, unified, true);
			return processEventResults(query, null);
		} else {
			String limitString = "";
			if(mCtx.getResources().getBoolean(R.bool.has_event_limit))
			{
				limitString = "LIMIT ?,?";
			}
			query = "SELECT " +
					"CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
					"Event.StartTimeWithOffsetOffsetMinutes, " +
					"CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
					"Event.EndTimeWithOffsetOffsetMinutes, " +
					"Event._id as EventId, " +
					"UserEvent._id as UserEventId, " +
					"Event.ItemId as ItemId, " +
					"trim(Event.LocationIds, '[]') as LocationId, " +
					"Location._id as RealLocationId, " +
					"Location.Name as LocationName, " +
					"Item.* " +
					"FROM Item " +
					"Inner Join ItemSubItem On ItemSubItem.ChildId = Item._id " +
					"JOIN Event on Item._id = Event.ItemId " +						
					"LEFT OUTER JOIN Location on LocationId = Location.ItemId " +
					"LEFT OUTER JOIN " + Factory.getUserDbName() + ".UserEvent on UserEvent._id = EventId " +
					"WHERE CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) BETWEEN " 
							+ timeStart + " AND " + timeEnd +						
							" AND ParentId = ? ORDER BY Item.Name COLLATE NOCASE " + limitString;		
			//only bind the limit values when the query has placeholders for them
			String[] args = limitString.length() > 0
					? new String[] {Integer.toString(parentID), Integer.toString(start), Integer.toString(limit)}
					: new String[] {Integer.toString(parentID)};
			return processEventResults(query, args);
		}
	}
	
	/**
	 * Events in the window whose item carries any of searchWords, for children of parentID. Each
	 * word is lower-cased, quotes doubled and wrapped: ["Jazz", "Rock'n"] gives 'jazz','rock''n'.
	 * The Keyword column is compared as stored, so only lower-case stored keywords can match.
	 */
	public ArrayList<Event> getKeywordEvents(Date startDate, boolean allEvents, int numDays, int parentID, int start, int limit, String[] searchWords) {
		String keyword = "";
		for(String word : searchWords) {
			keyword += "'" + word.toLowerCase().replace("'", "''") + "',";
		}
		// Removes the trailing comma; an empty array leaves the list empty.
		if(keyword.length() > 0) {
			keyword = keyword.substring(0, keyword.length()-1);
		}
		
		long timeStart = calculateStart(allEvents, startDate);
		long timeEnd = calculateEnd(timeStart, numDays);
		Log.d("EventManager", "Grabbing events for " + numDays + " days.");
		Log.d("EventManager", "Start is " + timeStart + " and end is " + timeEnd);
		
		String query = buildKeywordQuery(timeStart, timeEnd, keyword, parentID, start, limit);
				
		Log.d("EventManager", "Query: " + query);
		
		return processEventResults(query, null);
		
	}

	/**
	 * With collapsing on, one row per item and start and limit are ignored. Otherwise LIMIT
	 * start,limit is always added, whatever has_event_limit says; SQLite treats a negative limit
	 * as no limit, so -1 returns all rows. An item matching several keywords then appears once per
	 * matching keyword.
	 */
	private String buildKeywordQuery(long timeStart, long timeEnd,
			String keyword, int parentID, int start, int limit) {
		String query;
		if(collapseEvents()) {
			query = "SELECT " +
					"CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
					"Event.StartTimeWithOffsetOffsetMinutes, " +
					"CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
					"Event.EndTimeWithOffsetOffsetMinutes, " +
					"Event._id as EventId, " +
					"UserEvent._id as UserEventId, " +
					"Event.ItemId as ItemId, " +
					"trim(Event.LocationIds, '[]') as LocationId, " +
					"Location._id as RealLocationId, " +
					"Location.Name as LocationName, " +
					"(Count(Event._id) >1) as IsGroup, " +
					"Item.* " +
					"FROM Item " +
					"JOIN ItemSubItem on Item._id = ItemSubItem.ChildId " +
					"JOIN Event on Item._id = Event.ItemId " +
					"JOIN ItemKeywords ON Item._id = ItemKeywords.ItemID " +
					"JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id " +
					"LEFT OUTER JOIN Location on LocationId = Location.ItemId " +
					"LEFT OUTER JOIN " + Factory.getUserDbName() + ".UserEvent on UserEvent._id = EventId " +
					"WHERE CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) BETWEEN " 
					+ timeStart + " AND " + timeEnd +
					" AND Keyword IN (" + keyword + ") " +
					"AND ParentId = " + parentID + " " +
					"Group By Item._id " + 
					"Order by IsGroup Desc, Event.StartTime, Item.Name";
		} 
		else {
			query = "SELECT " +
					"CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
					"Event.StartTimeWithOffsetOffsetMinutes, " +
					"CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
					"Event.EndTimeWithOffsetOffsetMinutes, " +
					"Event._id as EventId, " +
					"UserEvent._id as UserEventId, " +
					"Event.ItemId as ItemId, " +
					"trim(Event.LocationIds, '[]') as LocationId, " +
					"Location._id as RealLocationId, " +
					"Location.Name as LocationName, " +
					" Item.* from Item " +
					"JOIN ItemSubItem on Item._id = ItemSubItem.ChildId " +
					"JOIN Event on Item._id = Event.ItemId " +
					"JOIN ItemKeywords ON Item._id = ItemKeywords.ItemID " +
					"JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id " +
					"LEFT OUTER JOIN Location on LocationId = Location.ItemId " +
					"LEFT OUTER JOIN " + Factory.getUserDbName() + ".UserEvent on UserEvent._id = EventId " +
					"WHERE CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) BETWEEN " 
					+ timeStart + " AND " + timeEnd +
					" AND Keyword IN (" + keyword + ") " +
					"AND ParentId = " + parentID + " ORDER BY Event.StartTime LIMIT " + start + "," + limit;	
		}
		return query;
	}
	
	/**
	 * Finds items tied to a location through ItemLocation or an event's LocationIds whose name,
	 * content or a keyword contains searchString. Returns null, not an empty list, when nothing
	 * matches, so callers must check for null.
	 */
	public ArrayList<Item> getEventsAndItemsAtLocation(Integer locationId, String searchString) {
		ArrayList<Item> menuItems = new ArrayList<Item>();

		// A null search becomes empty, and an empty search makes each LIKE pattern match any
		// non-NULL text.
		if(searchString == null)
		{
			searchString = "";
		}
		//escape quotes so the search text stays inside the string literals
		searchString = searchString.replace("'", "''");
		
		// Item._id and Item.* both hold the item id under _id, so the lookup below gets it either
		// way. DISTINCT folds the rows the event, keyword and parent joins multiply. The doubled %
		// signs match like a single one, and % or _ in the search text also act as wildcards.
		String query = 	"SELECT DISTINCT Item._id, Item.* " +
						"from Item " +
						"INNER JOIN ItemLocation ON ItemLocation.ItemId = Item._id " +
						"LEFT JOIN Event ON Item._id = Event.ItemId " +
						"LEFT JOIN ItemKeywords ON Item._id = ItemKeywords.ItemID " +
						"LEFT JOIN Keywords on Keywords._id = ItemKeywords.KeywordID " +
						"INNER JOIN ItemSubItem on Item._id = ItemSubItem.ChildId " +
						"WHERE (Event.LocationIds=" + locationId + " OR ItemLocation.LocationId=" + locationId + ") " +
						"AND (Item.Name LIKE '%%" + searchString +"%%' OR Item.Content LIKE '%%" + searchString + "%%' OR Keywords.Keyword LIKE '%%" + searchString + "%%') " +
						"ORDER BY Rank";

		database = Factory.getMainDatabase();
		try
		{
			database.lock();
			Cursor cursor = database.rawQuery(query);
			while (cursor.moveToNext())
			{
				Item item = new Item();
				item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				item.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
				item.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
				item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
				item.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));
				item.setItemType(cursor.getString(cursor.getColumnIndex("ItemType")));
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

		Log.d("EventManager", "Found " + menuItems.size() + " events and items at the location " + locationId + " with the query: " + query);


		if(menuItems.size() == 0)
		{
			menuItems = null;
		}
		
		return menuItems;	
	}
	
	/**
	 * Returns the first Header-type child of parentId by Rank, or an empty Item (never null) when
	 * there is none. LIKE without wildcards acts as an equality test that ignores ASCII case, so
	 * 'header' matches too.
	 */
	public Item getHeaderRow(int parentId) {
		Item item = new Item();
		String query = 	"SELECT item.*, itemsubitem.path " +
						"FROM ItemSubItem " +
						"INNER JOIN Item on Item._id = ItemSubItem.ChildId " +
						"WHERE ItemType " +
						"LIKE 'Header' " +
						"AND ParentId = " + parentId + " ORDER BY Rank";
		
		database = Factory.getMainDatabase();
		try
		{
			database.lock();
			Cursor cursor = database.rawQuery(query);
			if (cursor.moveToNext())
			{
				item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				item.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
				item.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
				item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
				item.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));
				item.setItemType(cursor.getString(cursor.getColumnIndex("ItemType")));
				item.setName(cursor.getString(cursor.getColumnIndex("Name")));
				item.setContent(cursor.getString(cursor.getColumnIndex("Content")));
			}

			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		
		return item;
	}
	
	/**
	 * Adds (update true) or removes (false) the UserEvent row whose _id is the event id; the event
	 * queries decide My Schedule membership by whether that row exists.
	 */
	public void updateMySchedule(int eventId, boolean update)
	{
		ContentValues cv = new ContentValues();
		cv.put("[_id]",eventId);
		long result;

		database = Factory.getUserDatabase();	
		try
		{
			database.lock();
			if (!update)
				result = database.delete("UserEvent", "_id=" + eventId);
			else
				result = database.insertOrUpdate("UserEvent", cv, "_id");		
			Log.d("EventManager", "update schedule: " + result);

			// Failures are only logged; nothing is thrown or returned to the caller.
			if(result == -1 || result == 0)
			{
				if(result == -1)
					Log.e("EventManager", "Update of my schedule failed!");
				if(result == 0)
					Log.e("EventManager", "delete fail from my schedule");
			}
			else
				Log.d("EventManager", "Successfully updated my schedule");			
		}
		finally
		{
			database.unlock();
		}
	}

	@Override
	public boolean getMySchedule(int eventId)
	{
		boolean checked = false;
		database = Factory.getUserDatabase();
		try
		{
			database.lock();
			Cursor cursor = database.query("UserEvent", new String[] {"_id"}, "_id=" + eventId, null, null, null, null);
		
			int state;
			while(cursor.moveToNext())
			{
				state = cursor.getInt(cursor.getColumnIndex("_id"));
				if(state > 0)
					checked = true;
				else
					checked = false;
			}
			cursor.close();
			// Returning inside try still runs finally, so the lock is released.
			return checked;
		}
		finally
		{
			database.unlock();
		}
	}

	/**
	 * Downloads events for the window from startDate over numDays unless stored data already
	 * reaches its last day. It trims days already present, widens the request by one day before,
	 * runs one sync job per table on a four-thread pool and returns at once; the delegate hears
	 * finishedLoading after the last job, or immediately when nothing is needed. The result is
	 * always true.
	 */
	public boolean runEventService(Activity ctx, LoadingDelegate del, Date startDate, int numDays) {
		boolean success = true;
		delegate = del;
		Log.d("EventManager", "startDate is " + startDate.getMonth() + "/" + startDate.getDate() + "/" + (startDate.getYear() + 1900));
		// endDate is startDate plus numDays in the device's zone, e.g. a start on day 8 and
		// numDays 7 give day 15.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		calendar.add(Calendar.DAY_OF_YEAR, numDays);
		Date endDate = calendar.getTime();
		// Seeded once from the latest stored start; an empty Event table gives 0, the epoch, so
		// the whole window is fetched.
		if (maxDate == null) {
			maxDate = new Date(getMaxDate());
			Log.d("EventManager", "maxDate is " + maxDate.getMonth() + "/" + maxDate.getDate() + "/" + (maxDate.getYear() + 1900));
		}
		// Fetches only when maxDate is not after endDate and falls on another calendar day;
		// maxDate on endDate's day or later counts as fully loaded.
		if (!maxDate.after(endDate) && (maxDate.getDate() != endDate.getDate() || maxDate.getMonth() != endDate.getMonth() || maxDate.getYear() != endDate.getYear())) {
			if (startDate.before(maxDate)) {
				Log.d("EventManager", "already have some days");
				//days up to the max date are already in the database, so skip them
				int days = (int) Math.ceil((maxDate.getTime() - startDate.getTime()) / (1000 * 60 * 60 * 24));
				startDate = maxDate;
				numDays -= days;
				Log.d("EventManager", "already have up to " + maxDate.toString());
				Log.d("EventManager", "resetting start date to max date and getting " + numDays + " days");
			}
			//start one day earlier and request one more day
			calendar.setTime(startDate);
			calendar.add(Calendar.DAY_OF_YEAR, -1);
			startDate = calendar.getTime();
			// Continuing the example, the request now starts on day 9 and covers 6 days.
			numDays ++;
			// hostProvider is the injected field, so this call needs an instance created through
			// injection.
			String hostUrl = hostProvider.getDataServiceUrl();
			
		    String appDomainId = AppDomain.getAppDomainID();
		    // Event rows come from the Content service path, while items, keywords, locations,
		    // relationships and extra properties come from the EventService path.
		    String contentServiceUrl = hostUrl + "Content.svc/app/" + appDomainId + "/";
		    String eventServiceUrl = hostUrl + "EventService.svc/app/" + appDomainId + "/";
		    String filesDir = ctx.getFilesDir().getAbsolutePath();
		    SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy");
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			ContentSyncer contentSyncer = Factory.getContentSyncer();
			// The %d stays in the text and is not filled here; startDate is sent as M/d/yyyy in
			// GMT.
			String since = "/since/%d?startDate=" + sdf.format(startDate) + "&numDays=" + numDays;
			// A new list replaces the previous one, so jobs of an earlier run that end later fail
			// the contains check in updateSyncProgress and are ignored.
			eventSyncCallables = new ArrayList<EventSyncCallable>();		    
		    eventSyncCallables.add(new EventSyncCallable(contentSyncer, filesDir, "Event", contentServiceUrl + "events" + since, "Id", null, false));
		    eventSyncCallables.add(new EventSyncCallable(contentSyncer, filesDir, "Item", eventServiceUrl + "eventitems" + since , "Id", null, false));
		    eventSyncCallables.add(new EventSyncCallable(contentSyncer, filesDir, "ItemKeywords", eventServiceUrl + "eventitemkeywords" + since, "Id", null, false));
		    eventSyncCallables.add(new EventSyncCallable(contentSyncer, filesDir, "Itemlocation", eventServiceUrl + "eventitemlocations" + since, "Id", null, false));
		    eventSyncCallables.add(new EventSyncCallable(contentSyncer, filesDir, "ItemSubitem", eventServiceUrl + "eventitemrelationships" + since, "Id", null, false));
		    eventSyncCallables.add(new EventSyncCallable(contentSyncer, filesDir, "ItemExtraProperties", eventServiceUrl + "eventitemextraproperties" + since, "Id", null, false));
		    // An earlier run's pool still finishes the jobs it has queued; its threads then end.
		    if (executorSvc != null) {
		    	executorSvc.shutdown();
		    }
		    // At most four of the six jobs run at once; the rest wait in the pool's queue.
		    executorSvc = Executors.newFixedThreadPool(4);			
	    	database = Factory.getMainDatabase();
			// Kept open until updateSyncProgress calls finishHoldOpen after the last job.
			database.holdOpen();
		    // Holding this object's monitor while submitting stops the synchronized
		    // updateSyncProgress from removing finished jobs from the list during the loop, which
		    // would break the iteration with a ConcurrentModificationException.
		    synchronized(this) {
		    	for(EventSyncCallable job : eventSyncCallables) {
		    		executorSvc.submit(job);
		    	}
		    }
		    // Set as soon as the jobs are queued, not when they finish, so a repeat call for the
		    // same window before they end skips the download.
		    maxDate = endDate;
		}
		else {
			Log.d("EventManager", "already have all days");
			// No jobs run in this case, so the delegate is told at once.
			del.finishedLoading();
		}
		
		return success;
	}
	

	@Override
	public long getMaxDate() {
		long max = 0;
		database = Factory.getMainDatabase();
		try
		{
			database.lock();
			String query = "SELECT MAX(CAST(SUBSTR(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER)) FROM Event";
			Cursor cursor = database.rawQuery(query);
			// An aggregate query returns exactly one row, so the loop stores that value.
			while(cursor.moveToNext()) {
				max = cursor.getLong(0);
			}
			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		
		Log.d("EventManager", "max date is " + max);
		return max;
	}
	
	/**
	 * Searches events by optional start and end dates, keywords and free text, joined with AND;
	 * with all four absent there is no WHERE. Non-collapsed results are capped at 200 rows. Unlike
	 * processEventResults it also reads Latitude and Longitude into an AmpLocation.
	 */
	public ArrayList<Event> searchEvents(String query, Date start, Date end, boolean currentEventsOnly, String[] keywords) {
		boolean hasStart = false;
		boolean hasEnd = false;
		long calculatedStart = 0;
		long calculatedEnd = 0;
		if (start != null) {
			hasStart = true;
			// currentEventsOnly true keeps the current GMT time of day in the bound, as described
			// at calculateStart.
			calculatedStart = calculateStart(currentEventsOnly, start);
		}
		if (end != null) {
			hasEnd = true;
			calculatedEnd = calculateEnd(end);
		}
		StringBuilder sb = new StringBuilder();
		sb.append("CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) ");
		// Start only gives >=, end only gives <=, and with neither the text in sb is not used.
		if (hasStart && hasEnd) {
			sb.append("BETWEEN ").append(calculatedStart).append(" AND ").append(calculatedEnd);
		} else if (hasStart) {
			sb.append(" >= ").append(calculatedStart);
		} else if (hasEnd) {
			sb.append(" <= ").append(calculatedEnd);
		}
		
		String keywordSearch = "";
		StringBuilder postJoin = new StringBuilder();
		StringBuilder join = new StringBuilder();
		if (keywords != null && keywords.length > 0) {
			String keywordString = "";
			for(String keyword : keywords) {
				keywordString += "'" + keyword.toLowerCase().replace("'", "''") + "',";
			}
			if(keywordString.length() > 0) {
				keywordString = keywordString.substring(0, keywordString.length()-1);
			}
			keywordSearch = " Keyword IN (" + keywordString + ")";
			// Requires every keyword: an event's rows are grouped and kept only if they matched at
			// least as many distinct keyword ids as words were given, so two words need both. A
			// word given twice raises the count without adding an id, so then nothing matches. The
			// collapse branch of buildSearchQuery leaves this clause out, so there one matching
			// keyword is enough.
			postJoin.append(" GROUP BY EventId, Event.StartTime HAVING COUNT(DISTINCT Keywords._id) >= ").append(keywords.length);
			join.append("JOIN ItemKeywords ON Item._id = ItemKeywords.ItemID ")
				.append("JOIN Keywords ON ItemKeywords.KeywordID = Keywords._id ");
		}
		
		StringBuilder userQuery = null;
		if (query != null && query.trim().length() > 0) {
			//escape quotes so the search text stays inside the string literals
			String escapedQuery = query.replace("'", "''");
			userQuery = new StringBuilder();
			// % and _ typed by the user act as LIKE wildcards, and LIKE ignores ASCII case.
			userQuery.append("(Item.Name LIKE '%").append(escapedQuery).append("%' ")
			.append("OR Item.Content LIKE '%").append(escapedQuery).append("%')");
		}
		
		StringBuilder whereSb = new StringBuilder();
		if (hasStart || hasEnd || keywordSearch.length() > 0 || userQuery != null) {
			whereSb.append("WHERE ");
			if (hasStart || hasEnd) {
				whereSb.append(sb);
				if (keywordSearch.length() > 0 || userQuery != null) {
					whereSb.append(" AND ");
				}
			}
			if(keywordSearch.length() > 0) {
				whereSb.append(keywordSearch);
				if (userQuery != null) {
					whereSb.append(" AND ");
				}
			}
			if (userQuery != null) {
				whereSb.append(userQuery);
			}
		}	
	
		Log.d("EventManager", "1Start is " + calculatedStart + " and end is " + calculatedEnd);
		query = buildSearchQuery(join.toString(), whereSb.toString(), postJoin.toString());		
				
		Log.d("EventManager", "Query: " + query);
		
		ArrayList<Event> events = new ArrayList<Event>();
		database = Factory.getMainDatabase();
		try
		{
			database.lock();
			// The query names UserEvent, so the user database must be attached, as in
			// processEventResults.
			database.attachUserDatabase();
			Cursor cursor = database.rawQuery(query);
			Log.d("EventManager", "have " + cursor.getCount() + " rows");
			while (cursor.moveToNext()) {
				Event event = parseEvent(cursor);
				
				// Without a matching Location row these columns are NULL, read as 0 for the
				// numbers and null for the name.
				int locationId = cursor.getInt(cursor.getColumnIndex("RealLocationId"));
				String locationName = cursor.getString(cursor.getColumnIndex("LocationName"));
				float latitude = cursor.getFloat(cursor.getColumnIndex("Latitude"));
				float longitude = cursor.getFloat(cursor.getColumnIndex("Longitude"));
				
				AmpLocation loc = new AmpLocation(locationName, latitude, longitude, locationId);
				event.setLocation(loc);
				
				// IsGroup is selected only when collapsing is on, as in processEventResults.
				int colIndex = cursor.getColumnIndex("IsGroup");
				if (colIndex != -1) { 
					int isGroup = cursor.getInt(colIndex);
					if (isGroup > 0) {
						event.setGrouped(true);
					} else {
						event.setGrouped(false);
					}
				} else {
					event.setGrouped(false);
				}
				
				events.add(event);
			}

			cursor.close();
		}
		finally
		{
			database.unlock();
		}
		
		
		return events;
	}
	
	
	/**
	 * Wraps the fragments from searchEvents into the select. join is placed right after the Event
	 * join and must end with a space; where is empty or starts with WHERE.
	 */
	private String buildSearchQuery(String join, String where,
			String postJoin) {
		String query;
		if(collapseEvents()) {
		// Collapse form: one row per item, grouped items first; postJoin is not used here.
		query = "SELECT " +
				"CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
				"Event.StartTimeWithOffsetOffsetMinutes, " +
				"CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
				"Event.EndTimeWithOffsetOffsetMinutes, " +
				"Event._id as EventId, " +
				"UserEvent._id as UserEventId, " +
				"Event.ItemId as ItemId, " +
				"trim(Event.LocationIds, '[]') as LocationId, " +
				"Location._id as RealLocationId, " +
				"Location.Name as LocationName, " +
				"Latitude, " +
				"Longitude, " +
				"(Count(Event._id) >1) as IsGroup, " +
				"Item.* " +
				"FROM Item " +
				"JOIN Event on Item._id = Event.ItemId " +
				join +
				"LEFT OUTER JOIN Location on LocationId = Location.ItemId " +
				"LEFT OUTER JOIN " + Factory.getUserDbName() + ".UserEvent on UserEvent._id = EventId " +
				where +
				" Group By Item._id " + 
				"Order by IsGroup Desc, Event.StartTime, Item.Name";
		} else {
		// postJoin follows the WHERE text directly, so its GROUP BY comes after the filters; at
		// most 200 rows come back.
		query =
				"SELECT " +
				"CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
				"Event.StartTimeWithOffsetOffsetMinutes, " +
				"CAST(substr(Event.EndTimeWithOffsetDateTime, 7, 13) as INTEGER), " +
				"Event.EndTimeWithOffsetOffsetMinutes, " +
				"Event._id as EventId, " +
				"UserEvent._id as UserEventId, " +
				"Event.ItemId as ItemId, " +
				"trim(Event.LocationIds, '[]') as LocationId, " +
				"Location._id as RealLocationId, " +
				"Location.Name as LocationName, " +
				"Latitude, " +
				"Longitude, " +
				" Item.* " +
				"FROM Item " +
				"JOIN Event on Item._id = Event.ItemId " +
				join +
				"LEFT OUTER JOIN Location on LocationId = Location.ItemId " +
				"LEFT OUTER JOIN " + Factory.getUserDbName() + ".UserEvent on UserEvent._id = EventId " +
				where +
				postJoin +
				" ORDER BY Event.StartTime LIMIT 200";
		}
		return query;
	}
	
	/**
	 * Reads the item's monthstarttime extra property, a count of seconds, and returns it as a
	 * Calendar in the device's zone: "1400000000" gives 1400000000000 ms. A value Long.parseLong
	 * rejects, null included, is logged and yields null.
	 */
	public Calendar getCalendarStartDate(int itemId) {
		database = Factory.getMainDatabase();
		try {
			database.lock();
			
			String monthStartTime = database.getItemExtraProperty(itemId, "monthstarttime");
			long dbTime = Long.parseLong(monthStartTime) * 1000; //we need the timestamp in milliseconds
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(dbTime));
			return cal;
		} catch (NumberFormatException e) {
			Log.e("EventManager", "Attempt to format invalid number", e);
		} finally {
			database.unlock();
		}
		return null;
	}
	
	/**
	 * Same as getCalendarStartDate, but from the monthendtime property.
	 */
	public Calendar getCalendarEndDate(int itemId) {
		Log.d("EventManager", "get end for calendar id:"  +itemId);
		database = Factory.getMainDatabase();
		try {
			database.lock();
			
			String monthStartTime = database.getItemExtraProperty(itemId, "monthendtime");
			long dbTime = Long.parseLong(monthStartTime) * 1000; //we need the timestamp in milliseconds
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(dbTime));
			return cal;
		} catch (NumberFormatException e) {
			Log.e("EventManager", "Attempt to format invalid number", e);
		} finally {
			database.unlock();
		}
		return null;
	}

	@Override
	public void handleExternalCalendarAdd(final Activity activity, final Event event) {
		SharedPreferences settings = activity.getSharedPreferences(REMINDER_SETTINGS_PREF, 0);
		// Falls back to REMEMBER_NOT_SET when no answer was ever stored.
		int setting = settings.getInt(ADD_TO_CALENDAR_SETTING, REMEMBER_NOT_SET);
		
		if (setting == REMEMBER_NOT_SET) {
			showReminderAlert(event, activity);
		} else if (setting == REMEMBER_ADD) {
			addToUserCalendar(event, activity);
		}
	}
	
	/**
	 * Asks whether to add the event to the device calendar; with the checkbox ticked the answer is
	 * stored so later calls skip the dialog. Yes adds the event either way, no only records the
	 * choice.
	 */
	public void showReminderAlert(final Event event, final Activity activity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		// This dialog is never shown; it only supplies a themed context for inflating the view.
		// alert.show() builds the dialog that appears, after the view and buttons are set.
		final AlertDialog dialog = alert.create();
		//add a summary detail view;
		View v = LayoutInflater.from(dialog.getContext()).inflate(R.layout.dialog_event_reminder, null);
		alert.setView(v);
		final CheckBox remember = (CheckBox) v.findViewById(R.id.remember_reminder_setting);
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (remember.isChecked()) {
					SharedPreferences settings = activity.getSharedPreferences(REMINDER_SETTINGS_PREF, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt(ADD_TO_CALENDAR_SETTING, REMEMBER_ADD);
					// apply updates the in-memory preferences at once and writes to disk in the
					// background, so the next handleExternalCalendarAdd already sees the value.
					editor.apply();
				}
				addToUserCalendar(event, activity);
			}
		});
		alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (remember.isChecked()) {
					SharedPreferences settings = activity.getSharedPreferences(REMINDER_SETTINGS_PREF, 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt(ADD_TO_CALENDAR_SETTING, REMEMBER_NO_ADD);
					editor.apply();
				}
			}
		});
		alert.show();
	}
	
	/**
	 * Opens the device calendar's insert screen with the event's times, name and, when known,
	 * location filled in, as an ACTION_INSERT intent on the Events content URI with the alarm flag
	 * set; the user confirms the entry in that app.
	 */
	private void addToUserCalendar(Event event, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setData(CalendarContract.Events.CONTENT_URI);
        
        // The start strings were formatted in GMT from the shifted time. Parsing them in the
        // device's default zone starts the calendar entry at the event's listed wall-clock time in
        // that zone. The shifted end date is read the same way, so the entry ends at its listed
        // time too.
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy h:mm a");
        SimpleDateFormat gmt = new SimpleDateFormat("MMMM d, yyyy h:mm a");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date startDate = null;
        Date endDate = null;
        try {
			startDate = sdf.parse(event.getStartDateString() + " " +event.getStartTimeString());
			endDate = sdf.parse(gmt.format(event.getEndDate()));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime());
		intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime());
		intent.putExtra(CalendarContract.Events.TITLE, event.getName());
		intent.putExtra(CalendarContract.Events.HAS_ALARM, true);
		if (event.getLocationName() != null) {
			intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getLocationName());
		}

		try {
            // Without an app that handles the intent, startActivity throws
            // ActivityNotFoundException and only a failure toast is shown; the success toast
            // appears when the screen opens, before the user saves.
            activity.startActivity(intent);
            Toast.makeText(mCtx, "Reminder created for " + event.getName(), Toast.LENGTH_SHORT).show();
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Log.e("EventManager", "could not add event to user calendar");
            Toast.makeText(mCtx, "A reminder could not be created for " + event.getName(), Toast.LENGTH_SHORT).show();
        }
	}

	/**
	 * Called by each job when it ends, whether it succeeded or threw. It is synchronized on this
	 * object, like the submit loop in runEventService, so removals never overlap that loop or each
	 * other; the contains check skips jobs not in the current list, so completion is reported once
	 * per list.
	 */
	private synchronized void updateSyncProgress(EventSyncCallable eventSyncCallable) {
		Log.d("EventManager", "removing callable from vector: " + eventSyncCallable.service);
		if(eventSyncCallables.contains(eventSyncCallable)) {
			eventSyncCallables.remove(eventSyncCallable);

			Log.d("EventManager", "still updating " + eventSyncCallables.size() + " event services");
			for(EventSyncCallable job : eventSyncCallables) {
				Log.d("EventManager", "table pending udpate: " + job.tableName);
			}
			
			// Last job done: stop the pool, release the hold on whatever the database field holds,
			// and tell the delegate.
			if(eventSyncCallables.isEmpty()) {
				Log.d("EventManager", "all event services complete");
				executorSvc.shutdownNow();
				database.finishHoldOpen();
				delegate.finishedLoading();
			}
		}
	}

	/**
	 * One table's download: call passes the table name, service URL, id field name, two zeros and
	 * the paged flag to contentSyncer.syncWebService, then reports to updateSyncProgress.
	 */
	private class EventSyncCallable implements Callable<Void> {
		/**
		 * Failure of the last call, kept for getThrowable; it stays null after a success.
		 */
		private Throwable throwable;
		private AbstractContentSyncer contentSyncer;
		private String filesDir;
		private String tableName;
		private String service;
		private String serviceIdName;
		private String serviceRevisionName;
		private boolean paged;
		
		
		public Throwable getThrowable() {
			return throwable;
		}

		public void setThrowable(Throwable throwable) {
			this.throwable = throwable;
		}
		
		public EventSyncCallable(AbstractContentSyncer contentSyncer, String filesDir, String tableName, String service, String serviceIdName, String serviceRevisionName, boolean paged) {
			this.contentSyncer = contentSyncer;
			this.filesDir = filesDir;
			this.tableName = tableName;
			this.service = service;
			this.serviceIdName = serviceIdName;
			this.serviceRevisionName = serviceRevisionName;
			this.paged = paged;
		}
		@Override
		public Void call() throws Exception {
			// Catching every Throwable means updateSyncProgress still runs, so one failed table
			// does not leave the delegate waiting; the failure is only logged and stored.
			try {
				Log.d("EventManager", "begin execution of eventSyncCallable. tableName=" + tableName);
				contentSyncer.syncWebService(tableName, service, serviceIdName, 0, 0, paged);
				Log.d("EventManager", "finish execution of eventSyncCallable. tableName=" + tableName);
			} catch (Throwable tr) {
				Log.e("EventManager", "eventSyncCallable threw an exception.", tr);
				setThrowable(tr);
			}

			updateSyncProgress(this);
			return null;
		}
		
		public String getDescription() {
			return "Table:" + tableName + " service:" + service;
		}

	}
	
}
