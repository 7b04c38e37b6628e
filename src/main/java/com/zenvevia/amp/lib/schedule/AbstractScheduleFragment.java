/*
 * Shows a list of events as either the full schedule or the user's own schedule, plus a bookmark
 * list when the content types include "Url". The list contents are reloaded whenever the fragment
 * comes back into view, either directly or through a background task behind a progress dialog,
 * depending on a resource flag. After loading, finishEventSetup and resetListAdapter decide which
 * adapter and which helper views are shown. The My Schedule list and the list view are held in
 * static fields, so every instance of the fragment shares them. Subclasses supply the events
 * through the two abstract getEvents methods; the second one serves paging through a "more" row at
 * the end of the full list.
 */
package com.zenvevia.amp.lib.schedule;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpListFragment;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.menu.MenuAdapter;
import com.zenvevia.amp.lib.web.Bookmark;
import com.zenvevia.amp.lib.web.UrlActivity;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public abstract class AbstractScheduleFragment extends AmpListFragment implements AbstractScheduleAdapter.ScheduleToggleDelegate, MenuAdapter.BookmarkDelegate
{
	/**
	 * Events in the user's own schedule, kept in start order by changeMyScheduleState, which
	 * inserts by epoch; the sort spinner can reorder them by name.
	 */
	public static ArrayList<Event> myEvents;

	/**
	 * Set by setupListUI and read through getEventListView; setListScroll fetches it again if it
	 * is still null.
	 */
	private static ListView lv;
	protected Context mCtx;
	@Inject
	private EventService eventSvc;
	protected List<Item> favoritesList;

	/**
	 * True when the My Schedule list is the one on screen; populateEvents, the toggle and
	 * resetListAdapter can all change it.
	 */
	private boolean mySchedule;
	protected boolean isOneDay;

	Map<Integer, String> eventProperties;
	List<Event> events;
	protected final String TAG = "AbstractScheduleFragment";
	private Date now;
	/**
	 * Read from resources; when true, past events get the expired look and the list scrolls to the
	 * first event that hasn't ended.
	 */
	private boolean dimOldEvents;

	@Inject
	MenuAdapter bookmarkAdapter;

	@Inject
	ScheduleAdapter scheduleAdapter;

	// Paging related fields for scrolling lists
	private int eventsPosition = 0;
	/**
	 * Page size used when onActivityCreated is called without an explicit limit; a limit of -1
	 * turns paging off.
	 */
	public final int DEFAULT_LIMIT = 50;	
	private int eventsLimit;
	/**
	 * True when the first page or the last fetched page was cut short, so the adapter adds a
	 * trailing "more" row.
	 */
	private boolean hasMoreEvents;

	private boolean hasBookmarks = false;

	protected int[] sectionIndexes = new int[26];
	/**
	 * Always an empty list; handed to the adapter so My Schedule can show its empty row and
	 * instructions.
	 */
	protected ArrayList<Event> noEvents;
	private DownloadMenuItems menuTask;

	/**
	 * Set on pause, and whenever a visibility hint can't refresh yet, so the next onResume reloads
	 * the lists.
	 */
	private boolean scheduleNeedsRefresh = true;
	
	/**
	 * Content types from the "Content" argument, or empty if the argument is missing, so the
	 * contains("Url") checks never see null.
	 */
	private String itemTypes;
	private String scheduleType;	
	
	/**
	 * Comparators for sorting events
	 */
	Comparator<Event> compareAlpha = new Comparator<Event>()
	{
		public int compare(Event event1, Event event2)
		{
			//alphabetical order of the event names, ignoring case
			return event1.getName().compareToIgnoreCase(event2.getName());
		}
	};
	
	/**
	 * Used by the spinner's first entry; equal start dates compare as 0, so their order is
	 * whatever the sort keeps.
	 */
	Comparator<Event> compareTime = new Comparator<Event>()
	{
		public int compare(Event event1, Event event2)
		{
			//chronological order of the start dates
			return event1.getStartDate().compareTo(event2.getStartDate());
		}
	};

	public EventService getEventSvc() {
		return eventSvc;
	}

	public static android.widget.ListView getEventListView() {
		return lv;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.schedule);
			
		setHasOptionsMenu(true);
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		onActivityCreated(savedInstanceState, DEFAULT_LIMIT);
	}
	
	/**
	 * Stores paging and argument state and computes "now" before any list is filled; the lists
	 * themselves are loaded later from onResume or setUserVisibleHint.
	 */
	public void onActivityCreated(Bundle savedInstanceState, int limit)
	{
		super.onActivityCreated(savedInstanceState);

		setupSearchFilters();
		
			eventsLimit = limit;
			
			int id = getArguments().getInt("Id", 0);
			this.rootId = id;

			itemTypes = getArguments().getString("Content");
			if (itemTypes == null) {
				itemTypes = "";
			}

			mCtx = LibraryApplication.context;

			dimOldEvents = getResources().getBoolean(R.bool.hide_old_events);
			Date localNow = new Date();

			//get gmt date
			GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("gmt"));
			// Copies the local wall-clock fields into a GMT calendar, so "now" is the instant
			// whose GMT reading matches the local clock. At 14:00 local time in a zone two hours
			// ahead of GMT, now becomes 14:00 GMT. Event end dates are compared against this
			// value.
			gc.set(localNow.getYear() + 1900, localNow.getMonth(), localNow.getDate(), localNow.getHours(), localNow.getMinutes(), localNow.getSeconds());
			now = gc.getTime();
			
			setupBackground();
			setScheduleType();
			setupCustomLocationLine();

	}

	@Override
	public void onResume() {
		super.onResume();
		
		// eventSvc is null until injection has run, so the refresh waits for a later call in that
		// case.
		if (scheduleNeedsRefresh && eventSvc != null) {
			refreshSchedule();
			scheduleNeedsRefresh = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		scheduleNeedsRefresh = true;
	}

	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // A pager can call this before injection or before the view exists. In that case the flag
        // is kept so onResume does the refresh.
        if (isVisibleToUser && eventSvc != null && getView() != null) {
            refreshSchedule();
            scheduleNeedsRefresh = false;
        } else {
        	scheduleNeedsRefresh = true;
        }
    }
	
	/**
	 * Both branches run the same steps in the same order: load events, the user's schedule and
	 * bookmarks, then build the adapters and UI. The loader branch only moves the loading into
	 * DownloadMenuItems so a dialog can show meanwhile.
	 */
	protected void refreshSchedule() {
        if (getResources().getBoolean(R.bool.show_menu_loader))
        {
           	menuTask = new DownloadMenuItems();
	        menuTask.execute();
        } else
        {
        	populateEvents();
        	populateMyEvents();
        	populateBookmarks();
        	finishEventSetup(getView());
        	
    		if (events != null) {
        		resetListAdapter();
        		if (dimOldEvents) {
            		setListScroll();
            	}
    		}
        }		
	}

	private void setupSpinner() {
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		Log.d("AbstractScheduleFragment", "add menu item!");
		LayoutInflater scheduleInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Spinner spinner = (Spinner) scheduleInflater.inflate(R.layout.spinner_schedule, null);

		// The spinner is the menu item's action view, so the sort choice sits in the action bar.
		menu.add(Menu.NONE, 1321344, Menu.NONE, "Order By")
		.setActionView(spinner)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		//use a listener to know when one of the items in the spinner is chosen.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Entry 0 sorts by start time and every other entry by name; both lists are sorted
				// in place and the shared adapter is told to redraw.
				if (pos == 0) {
					//by time.
					if (AbstractScheduleFragment.this.events != null) {
						Collections.sort(AbstractScheduleFragment.this.events, compareTime);
					}
					if (myEvents != null) {
						Collections.sort(myEvents, compareTime);
					}
				} else {
					//by name.
					if (AbstractScheduleFragment.this.events != null) {
						Collections.sort(AbstractScheduleFragment.this.events, compareAlpha);
					}
					if (myEvents != null) {
						Collections.sort(myEvents, compareAlpha);
					}
				}
				scheduleAdapter.notifyDataSetChanged();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing.
			}	
		});
	}
	
	private void setupCustomLocationLine() {
		boolean showLocation = getResources().getBoolean(R.bool.show_locations_on_events);
		if (showLocation) {
			Log.d("AbstractScheduleFragment", "show location is true");
			String propertyName = this.getString(R.string.location_property);
			Log.d("AbstractScheduleFragment", "is property name null?" + (propertyName == null));
			if (propertyName != null && propertyName.trim().length() > 0) {
				Log.d("AbstractScheduleFragment", "looking for property name:" + propertyName);
				// Maps item ids to the value of the configured extra property; ScheduleAdapter
				// shows that value in place of the time text.
				eventProperties = ItemManager.getItemExtraProperties(propertyName);
			}
		}
	}
	
	protected void setupSearchFilters() {};
	
	private void finishEventSetup(View view)
	{
		setupHeaders(view);

		// In the full schedule the toggle is shown and wired; in My Schedule it is set to the
		// right button and hidden so it cannot switch away.
		if(!mySchedule)
		{
			Log.d("AbstractScheduleFragment", "not my schedule, setup toggle");

			setupToggle(view);
		} else { //hide toggle
			RadioGroup toggle = (RadioGroup)view.findViewById(R.id.toggle);
			toggle.check(R.id.rightButton);
			toggle.setVisibility(View.GONE);
		}

		Log.d("AbstractScheduleFragment", "view my schedule?" + mySchedule);
		if(mySchedule)
		{
			// The schedule adapter is attached here only for non-bookmark content, and the
			// bookmark adapter is attached after it. resetListAdapter, which runs next whenever
			// events is not null, makes the final choice.
			if(!itemTypes.contains("Url"))
			{
				myEvents = eventSvc.getMyScheduleEvents();
				Log.d("AbstractScheduleFragment", "get my events schedule adapter");

					setListAdapter(getNewScheduleAdapter(myEvents));
			} else if (itemTypes.contains("Url")) {
				Log.d("AbstractScheduleFragment", "get url list adapter");
			}

			bookmarkAdapter.init(getActivity(), favoritesList, MenuAdapter.MenuType.BOOKMARK, rootId);
			setListAdapter(bookmarkAdapter);
		} else {

			setListAdapter(getNewScheduleAdapter(events));
		}
		
		setupListUI();
	}	
	
	private void finishEventSetup()
	{
		finishEventSetup(this.getView());		
	}
	
	public ScheduleAdapter getNewScheduleAdapter(List<Event> events1) {
		
		Log.d("AbstractScheduleFragment", "get new schedule adapter. is events null?" + (events1 == null));
		// The same injected adapter is re-initialised on every call, so each list shown reuses one
		// adapter object.
		scheduleAdapter.init(getActivity(), events1, hasMoreEvents, eventProperties, this, dimOldEvents, mySchedule);		
		return scheduleAdapter;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels a pending load and closes its dialog so neither outlives the fragment.
		if (menuTask != null) {
			menuTask.cancel(true);
			if (menuTask.itemsLoadingDialog != null && menuTask.itemsLoadingDialog.isShowing()) {
				menuTask.itemsLoadingDialog.dismiss();
			}
		}
	}
	
	private void populateMyEvents()
	{
		// Replaces the shared list with a fresh copy from the service, dropping local edits made
		// since the last load.
		myEvents = eventSvc.getMyScheduleEvents();
		Log.d(TAG, "reloading events. " + myEvents.size() + " events in my schedule");
	}

	private void populateBookmarks()
	{
		favoritesList = ItemManager.getBookmarks();
		Log.d(TAG, "populating bookmarks. " + favoritesList.size());
		// hasBookmarks is only ever set to true here; an empty list leaves the earlier value.
		if (favoritesList.size() > 0) {
			hasBookmarks = true; 
		}
	}

	/**
	 * Method populateEvents fetches the necessary events to display in the Full Schedule List and My Schedule List.
	 * This method should be called whenever the view is resumed since the list adapters get reset, and it's possible
	 * for people to interact between tabs (e.g. to add events to My Schedule), so the lists' contents are dynamic.
	 *
	 */
	private void populateEvents() {

		// getEvents is the subclass's full list; with paging on it is cut to the first eventsLimit
		// entries. For example, 120 events and a limit of 50 keep 50 and set hasMoreEvents.
		events = getEvents();
		// The list starts again at its first page, so paging starts again too.
		eventsPosition = 0;

		//Limit the number of events?
		if (eventsLimit != -1 && getResources().getBoolean(R.bool.has_event_limit)) {
			if (events.size() > eventsLimit) {
				events = events.subList(0, eventsLimit);
				//Last "Get More" row will be visible
				hasMoreEvents = true;
			} else {
				hasMoreEvents = false;
			}
		} else {
			hasMoreEvents = false;
		}
		Log.d(TAG, "Got events");
		noEvents = new ArrayList<Event>();

		//A "myschedule" schedule type always shows my schedule, otherwise the argument flag decides.
		if (this.scheduleType != null) {
			if (this.scheduleType.equals("myschedule")) {
				mySchedule = true;
			} else {
				mySchedule = getArguments().getBoolean("ShowMySchedule", false);
			}
		} else {
			mySchedule = getArguments().getBoolean("ShowMySchedule", false);
		}
	}
	
	public void setScheduleType() {
		// A missing argument leaves scheduleType null, and populateEvents then falls back to the
		// ShowMySchedule argument.
		scheduleType = getArguments().getString("scheduletype");
		Log.d("AbstractScheduleFragment", "schedule type: " + scheduleType);
	}
	
	public void setScheduleType(String newType) {
		scheduleType = newType;
	}

	/**
	 * Schedule layout for android is like this:
	 *
	 * ------------
	 | CONTAINER 	| <-- schedule_layout (this holds the headers (if any) and the background image (if any)
	 | HEADER 		| <-- schedule header (if any)
	 | CONTENT 		| <-- fragment view part
	 | --------- 	| <-- the list
	 | Event 1 		|
	 ------------
	 */
	private void setupHeaders(View view)
	{
		LinearLayout scheduleLayout = (LinearLayout) view.findViewById(R.id.schedule_layout);    

		boolean stationaryHeaders = getResources().getBoolean(R.bool.has_stationary_headers);
		boolean has_tabs = getArguments().getBoolean("isTab", false);

		// The fixed header row is only added when the resource enables it and the fragment was
		// opened as a tab.
		if (stationaryHeaders && has_tabs)
		{
			Item headerItem = eventSvc.getHeaderRow(this.getArguments().getInt("Id", 0));
			if(headerItem != null)
				setupStaticHeader(scheduleLayout, headerItem);
		}
	}

	private void setupBackground()
	{
		LinearLayout scheduleLayout = (LinearLayout) getView().findViewById(R.id.schedule_layout);
		setupBackground(scheduleLayout);
	}

	private void setupListUI()
	{
		// Also caches the view in the static field that setListScroll and getEventListView use.
		lv = getListView();
		ColorDrawable cd = new ColorDrawable(Color.BLACK);
		lv.setDivider(cd);
		// The divider height resource is a string, so it must hold a plain integer or parseInt
		// throws.
		lv.setDividerHeight(Integer.parseInt(getString(R.string.divider_height)));
		lv.setCacheColorHint(0);
		setupListItemClick();
	}
	
	private void setListScroll() {

		// Finds the first event that hasn't ended yet. With end times before, before, after now,
		// the list scrolls to index 2; if every event has ended, it stays at the top.
		int scrollPoint = 0;
		int i = 0;
		for (Event thisEvent : events) {

			Log.d(TAG, "looking at event:" + thisEvent.getName() + " compare end:" + thisEvent.getEndDate().getTime() + " to now: " + now.getTime());
			if (thisEvent.getEndDate().after(now)) {
				scrollPoint = i;
				break;
			}
			i++;
		}
		Log.d(TAG, "scroll point is " + scrollPoint);
		if (lv == null) {
			lv = getListView();
		}
		lv.setSelectionFromTop(scrollPoint, 0);
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id)
	{
		handleListItemClick(position);
	}

	private void setupListItemClick()
	{

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				handleListItemClick(position);
			}
		});
	}

	private void handleListItemClick(int position)
	{
		// Positions refer to whichever list is on screen, so My Schedule clicks index myEvents.
		List<Event> currVisEvents = events;

		if(mySchedule) { //when the My Schedule tab is active, we are looking at myEvents instead of events
			currVisEvents = myEvents;
		}

		int numEvents = currVisEvents.size();
		// In the bookmark list every row is a bookmark. Elsewhere a position at or past the visible
		// list size is the "more" row that loads the next page.
		if (position < numEvents && !itemTypes.contains("Url"))
		{
			// When the resource disables event pages, clicks on event rows do nothing.
			boolean isClickable = getResources().getBoolean(R.bool.events_have_pages);
			
			if (isClickable) {
				Intent intent = new Intent();
				Log.d(TAG, "cell " + position + " clicked");
				Event row = currVisEvents.get(position);
				if(row != null)
				{
					// A grouped row opens another schedule screen for that group, passing on the
					// day range and date; a one-day fragment forces NumDays to 1.
					if (row.isGrouped()) {
						intent = new Intent(getActivity(), ScheduleActivity.class);
						// getItemId is parsed as an integer, so a non-numeric item id throws here.
						int itemId = Integer.valueOf(row.getItemId());
						int numDays = getArguments().getInt("NumDays", 0);
						Date date = (Date)getArguments().getSerializable("Date");
						intent.putExtra("ItemId", itemId);
						intent.putExtra("NumDays", numDays);
						if(this.isOneDay)
						{
							intent.putExtra("NumDays", 1);
						}

						intent.putExtra("Date", date);

					} else {
					
					//each event gets the intent for its own item type
						intent = Factory.getNavigationManager().getIntentForItem(this.getActivity(), row);
					
					if(row.isExpired()) {
						intent.putExtra("Expired", true);
					}
					intent.putExtra("EventPosition", position);
					intent.putExtra("StartDate", row.getStartDateString());
					intent.putExtra("StartTime", row.getStartTimeString());
					intent.putExtra("EndDate", row.getEndDate());
					intent.putExtra("Location", row.getLocationName());
					intent.putExtra("MySchedule", mySchedule);
					
					}
					if(intent != null)
					{
						startActivity(intent);
					}
				}				
			}
		} else if(itemTypes.contains("Url")) {
			
			Intent intent = new Intent();
			Bookmark row = null;
			// A bookmark is only looked up when the list is non-empty; otherwise a plain empty
			// intent is started.
			if (favoritesList.size() > 0) {
				row = (Bookmark) favoritesList.get(position);
			}
			if(row != null)
			{
				intent = new Intent(getActivity(), UrlActivity.class);
				intent.putExtra("Content", row.getUrl());
			}
			if(intent != null)
			{
				startActivity(intent);
			}
			
		} else {
			
			// An empty list shows a single placeholder row, so clicks on it never start a page
			// fetch.
			if (numEvents > 0) {
				//Fetch new events!
				GetMoreEventsTask task = new GetMoreEventsTask();		//Running this AsyncTask object gets more events from persistence as they are needed
				task.execute((Void)null);
			}
		}
	}

	private void setupToggle(View view)
	{
		Log.d("AbstractScheduleFragment", "setup toggle");
		RadioGroup toggle = (RadioGroup)view.findViewById(R.id.toggle);

		// An existing My Schedule state checks the right button; otherwise a right button that is
		// already checked switches the fragment into My Schedule.
		if(mySchedule)
		{
			toggle.check(R.id.rightButton);
		} else {
			if(toggle.getCheckedRadioButtonId() == R.id.rightButton)
			{
				mySchedule = true;

			}
		}

		// Custom toggle images are looked up by resource name, and each button keeps its default
		// background when its image is absent.
		boolean hasMultipleDomains = getResources().getBoolean(R.bool.has_multiple_domains);
		if (hasMultipleDomains)
		{
			Drawable toggleLeftDrawable = getResources().getDrawable(AppDomain.getResID(LibraryApplication.context, "custom_toggle_left", "drawable"));
			Drawable toggleRightDrawable = getResources().getDrawable(AppDomain.getResID(LibraryApplication.context, "custom_toggle_right", "drawable"));
			if (toggleLeftDrawable != null)
			{ 
				Button button = (Button)toggle.findViewById(R.id.leftButton);
				if (button != null)
				{
					button.setBackgroundDrawable(toggleLeftDrawable);
				}
			}
			if (toggleRightDrawable != null)
			{
				Button button = (Button)toggle.findViewById(R.id.rightButton);
				if (button != null)
				{
					button.setBackgroundDrawable(toggleRightDrawable);
				}
			}
		}

		toggle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// Every change of the toggle reloads all lists, not just the adapter, so the
				// switched view shows current data.
				mySchedule = (checkedId == R.id.rightButton) ? true : false;
				refreshSchedule();
			}
		});
	}

	private void resetListAdapter()
	{
		TextView instructionView = (TextView) getView().findViewById(R.id.instructions);
		LinearLayout filterBar = (LinearLayout) getView().findViewById(R.id.filter_bar_layout);

		// A "myschedule" type forces My Schedule here even if the toggle set otherwise.
		if (this.scheduleType != null) {
			if (this.scheduleType.equals("myschedule")) {
				mySchedule = true;
			}
		}
		
		if(mySchedule)
		{


			if(!itemTypes.contains("Url"))
			{
				// An empty schedule shows the placeholder row and the instruction text with the
				// check icon placed inside it.
				if(myEvents.size() == 0)
				{
					Log.d("AbstractScheduleFragment", "reset list adapter no events");
					setListAdapter(getNewScheduleAdapter(noEvents));

					instructionView.setVisibility(View.VISIBLE);

					// Text is built as part one, two spaces, two spaces, part two. With a part one
					// of 3 characters, position is 5, and the icon covers the single character at
					// index 5, the first space of the second pair.
					SpannableStringBuilder ssb = new SpannableStringBuilder();

					// get the text
					ssb.append(getString(R.string.my_schedule_instructions_1));
					// the separator
					ssb.append("  ");
					// the position at which the drawable needs to be inserted
					int position = ssb.length();
					// the second separator
					ssb.append("  ");
					// the part 2 of the message
					ssb.append(getString(R.string.my_schedule_instructions_2));
					// get the drawable
					Drawable d = getResources().getDrawable(R.drawable.com_check_inline);
					// define bounds
					d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
					// replace part of the text by the drawable
					ImageSpan myImage = new ImageSpan(d);
					ssb.setSpan(myImage, position, position+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					instructionView.setText(ssb);
				} else {
					instructionView.setVisibility(View.GONE);
					Log.d("AbstractScheduleFragment", "reset list adapter my events");
					setListAdapter(getNewScheduleAdapter(myEvents));
				}
				// hide the filter bar on my schedule when schedule filtering is off.
				if (filterBar != null) {
					// The filter bar is only hidden here, never shown again, in My Schedule.
					if (!getResources().getBoolean(R.bool.filter_schedule)) {
						filterBar.setVisibility(View.GONE);
					}
				}
			} else if (itemTypes.contains("Url")) {
				bookmarkAdapter.init(getActivity(), favoritesList, MenuAdapter.MenuType.BOOKMARK, rootId, this);
				setListAdapter(bookmarkAdapter);	
			}
		} else
		{
			instructionView.setVisibility(View.GONE);
			setListAdapter(getNewScheduleAdapter(events));

			if (filterBar != null) {
				if (getResources().getBoolean(R.bool.filter_schedule)) {
					filterBar.setVisibility(View.VISIBLE);
				} 
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Menu item id 0 removes the pressed row from My Schedule and refreshes the list through
		// the deleting flag.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId())
		{
		//delete
		case 0:
			changeMyScheduleState(info.position, false);
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void changeMyScheduleState(int position, boolean deleting) {
		Log.d(TAG, "changing my schedule state: delete?: " + deleting);
		Event row;
		// The position is read against the list on screen, the same as in handleListItemClick.
		if (mySchedule) {
			row = myEvents.get(position);
		} else {
			row = events.get(position);
		}
		boolean inMySchedule = row.getMySchedule();
		Log.d(TAG, "inMySchedule?: " + inMySchedule);

		if (!inMySchedule){
			int i = -1;

			//Determining proper index at which to add event to myEvents list
			long newEventEpoch = row.getEpoch();

			// Walks myEvents until it meets an epoch not smaller than the new one and inserts
			// there. With epochs 100, 200, 300 and a new epoch of 250, i stops at 2; with 400 it
			// stops at 3, the end of the list.
			for(long iterEventEpoch = 0; iterEventEpoch < newEventEpoch; iterEventEpoch = myEvents.get(i).getEpoch()) { //loop until the epoch we are looking at is higher
				i++;
				if(i >= myEvents.size()) { //break if larger than bounds
					break;
				}
			}

			// Calendar reminders are added only when the app domain setting equals "localnative",
			// ignoring case, and the device runs Ice Cream Sandwich or later.
			String reminderSetting = LibraryApplication.getAppDomainSetting("scheduledremindertype");
			boolean remindersEnabled = false;
			if (reminderSetting != null && reminderSetting.trim().length() > 0) {
				remindersEnabled = reminderSetting.equalsIgnoreCase("localnative");
			}

			if (!inMySchedule && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && remindersEnabled) {
				getEventSvc().handleExternalCalendarAdd(getActivity(), row);
			}
			//add the event to my schedule
			row.setMySchedule(true);
			// The row is flagged and inserted locally before the service stores the change, so the
			// list updates without a reload.
			myEvents.add(i, row);
			eventSvc.updateMySchedule(row.getEventId(), true);
		}
		else{
			//remove event from my schedule
			for (int i=0;i<myEvents.size();i++){
				// Events are matched by event id, so a copy of the row in myEvents is found even
				// if it is another object.
				if (myEvents.get(i).getEventId() == row.getEventId()){
					myEvents.remove(i);
					eventSvc.updateMySchedule(row.getEventId(), false);
				}
				// When My Schedule becomes empty, it switches to the placeholder adapter.
				if (myEvents.size() == 0 && mySchedule) {
					setListAdapter(getNewScheduleAdapter(noEvents));
				}
			}
			row.setMySchedule(false);
		}
		// Only the My Schedule delete path passes true; the full-schedule arrow redraws through
		// its own checkbox state.
		if (deleting) {
			ScheduleAdapter updatedScheduleAdapter = (ScheduleAdapter)(this.getListView().getAdapter());
			updatedScheduleAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void toggleBookmark(int position)
	{
		// The bookmark list is rebuilt from favoritesList after the favourite flag is cleared in
		// storage and the row is dropped from it.
		removeBookmark(position);
		// removeBookmark reads the row by position, so it must run before the row is dropped here.
		favoritesList.remove(position);
		bookmarkAdapter.init(getActivity(), favoritesList, MenuAdapter.MenuType.BOOKMARK, rootId, this);
		setListAdapter(bookmarkAdapter);
	}

	private void removeBookmark(int position)
	{
		Log.d(TAG, "toggle favorite");

		// Assumes every entry in favoritesList is a Bookmark.
		Bookmark row= (Bookmark)favoritesList.get(position);

		ItemManager.setFavorite(row.getUrl(), row.getName(), false);
	}

	//Abstract methods to be implemented according to type of data delivered to the ScheduleFragment
	public abstract List<Event> getEvents();
	/**
	 * Returns up to limit events from offset start; GetMoreEventsTask asks for one extra row to
	 * learn whether another page follows.
	 */
	public abstract List<Event> getEvents(int start, int limit);

				
	/**
	 * Fetches the next page after the "more" row is clicked and appends it to events.
	 */
	private class GetMoreEventsTask extends AsyncTask<Void, Void, List<Event>>		//Inner class for performing an asynchronous task
	{																					//Displays a progress dialog while more events are being loaded
		ProgressDialog dialog;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			dialog = ProgressDialog.show(getActivity(), "", "Getting events...", true);
		}

		@Override
		protected List<Event> doInBackground(Void... params)
		{
			// Page index is advanced before the fetch. With a limit of 50, the first fetch asks
			// for 51 rows from offset 50, the next for 51 from offset 100.
			eventsPosition++;
			List<Event> newEvents = getEvents(eventsPosition * eventsLimit, eventsLimit + 1);
			return newEvents;
		}

		@Override
		protected void onPostExecute(List<Event> newEvents)
		{
			super.onPostExecute(newEvents);

			//Is there another page or just end of events?
			if (newEvents.size() >= eventsLimit+1) {
				
				//Remove the (limit + 1)th item (It was used to determine whether to continue showing "More" on list)
				newEvents.remove(newEvents.size()-1);
				// A full 51-row result means more rows exist; the extra row is dropped so that it
				// shows up as the first row of the next fetch.
				hasMoreEvents = true;
				
			} else {		//Just last page
				
				hasMoreEvents = false;
			}
			
			// The adapter was set up with this same events list, so appending and notifying shows
			// the new rows.
			events.addAll(newEvents);
			if (getListAdapter() != null) {
				ScheduleAdapter updatedScheduleAdapter = (ScheduleAdapter)(getListAdapter());
				updatedScheduleAdapter.hasMoreEvents = hasMoreEvents;
				updatedScheduleAdapter.notifyDataSetChanged();
			}
			
			dialog.dismiss();
		}	
	}

	/**
	 * Loads the three lists off the main thread, then builds adapters and scroll position back on
	 * the UI thread, showing a dialog in between.
	 */
	private class DownloadMenuItems extends AsyncTask<Void, Void, Void> 
	{
		private ProgressDialog itemsLoadingDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			itemsLoadingDialog = new ProgressDialog(getActivity());
			itemsLoadingDialog.setMessage("Loading...");
			itemsLoadingDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			// Same loading order as the direct branch of refreshSchedule.
			populateEvents();
        	populateMyEvents();
        	populateBookmarks();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// View work runs here on the UI thread, after the background loads are done.
			finishEventSetup();
    		if (events != null) {
        		resetListAdapter();
        		if (dimOldEvents) {
            		setListScroll();
            	}
    		}
    		itemsLoadingDialog.dismiss();
		} 		
	}

	/**
	 * The adapter used for both My Schedule and Full Schedule lists
	 *
	 */
	public static class ScheduleAdapter extends AbstractScheduleAdapter
	{
		/**
		 * Adapter shared by the full and My Schedule lists; its mySchedule flag picks the row
		 * layout and whether a "more" row is counted.
		 */
		private final static String TAG = "ScheduleAdapter";
		AlphabetIndexer alphaIndexer;
		boolean hasMoreEvents;
		Map<Integer, String> eventProperties;
		boolean dimOldEvents;
		Date now;
		private Drawable expiredBackground;
		private boolean mySchedule;

		@Inject
		public ScheduleAdapter(Context ctx)
		{
			super(ctx);
		}

		public void init(Context ctx, List<Event> rowItems, boolean hasMoreEvents, Map<Integer, String> eventProperties,
				ScheduleToggleDelegate scheduleToggleDelegate, boolean dimOldEvents,
				boolean mySchedule)
		{
			setupAdapter(ctx, rowItems, hasMoreEvents, eventProperties,
					scheduleToggleDelegate, dimOldEvents, mySchedule);
		}

		private void setupAdapter(Context ctx, List<Event> rowItems, boolean hasMoreEvents, Map<Integer, String> eventProperties,
				ScheduleToggleDelegate delegate, boolean dimOldEvents, boolean mySchedule)
		{
			super.setupAdapter(rowItems, ctx, delegate);
			// Every init resets the base adapter's state before the fields below are replaced, so
			// nothing from the previous list survives.
			super.init(0);

			this.hasMoreEvents = hasMoreEvents;
			this.eventProperties = eventProperties;
			this.dimOldEvents = dimOldEvents;
			this.mySchedule = mySchedule;

			Date localNow = new Date();

			//get gmt date
			GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("gmt"));
			// Same GMT conversion as the fragment, so expired checks in rows use the same clock
			// reading.
			gc.set(localNow.getYear() + 1900, localNow.getMonth(), localNow.getDate(), localNow.getHours(), localNow.getMinutes(), localNow.getSeconds());
			now = gc.getTime();
		}

		@Override
		public int getItemViewType(int position)
		{
			// Rows past the events, namely the placeholder or the "more" row, use view type 1.
			return (position < menuItems.size()) ? 0 : 1;
		}

		@Override
		public int getViewTypeCount()
		{
			return 2;
		}

		@Override
		public int getCount()
		{
			// An empty list still reports one row for the placeholder; a full list with more pages
			// reports size + 1, except in My Schedule. For example, 50 events with more pages give
			// 51.
			int ret = menuItems.size();
			if (ret == 0){ //if empty list
				ret = 1;
			}
			else if (hasMoreEvents && !mySchedule) // don't display more when in my schedule
			{
				ret++;
			}
			return ret;
		}

		@Override
		public void setupScheduleRow(int position, View convertView, Event row, EventViewHolder eventHolder)
		{

			// My Schedule rows always get the delete button; other rows get the add/check arrow.
			if(mySchedule)
				setupMyScheduleRow(position, convertView, eventHolder);
			else
				setupRegularScheduleRow(row, position, convertView, eventHolder);
		}

		/**
		 * Method setupRegularScheduleRow is used to organize the widget display into the expected format
		 *
		 * @param row <- the Event object to display
		 * @param position <- the position of current row in list
		 * @param convertView <- the current view
		 */
		@Override
		public void setupRegularScheduleRow(Event row, int position, View convertView, EventViewHolder eventHolder)
		{
			// The arrow is hidden only when dimming is on and an ungrouped event's end is before
			// now; grouped rows always keep it.
			if(row.isGrouped() || !dimOldEvents || row == null || row.getEndDate() == null || !row.getEndDate().before(now))
			{
				boolean inMySchedule = row.getMySchedule();
				eventHolder.nextarrow.setVisibility(View.VISIBLE);
	
				if(inMySchedule)
				{
					eventHolder.nextarrow.setButtonDrawable(ctx.getResources().getDrawable(R.drawable.event_checkarrow));
					eventHolder.nextarrow.setBackgroundDrawable(null);
					eventHolder.nextarrow.setChecked(true);
				} else {
	
					//Display different checkbox icon for groups
					if (row.isGrouped()) {
						eventHolder.nextarrow.setButtonDrawable(ctx.getResources().getDrawable(R.drawable.com_nextarrow));
						eventHolder.nextarrow.setBackgroundDrawable(null);
					} else {
						eventHolder.nextarrow.setButtonDrawable(ctx.getResources().getDrawable(R.drawable.event_checkarrow));
						eventHolder.nextarrow.setBackgroundDrawable(null);
						eventHolder.nextarrow.setChecked(false);
					}
				}
			}else {
				eventHolder.nextarrow.setVisibility(View.GONE);
			}

			// Ungrouped rows toggle My Schedule membership from the arrow; grouped rows clear the
			// listener because they open a sub-schedule instead.
			if (!row.isGrouped()){
				eventHolder.nextarrow.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						toggleDelegate.changeMyScheduleState(position, false);
					}
				});
			}else
				eventHolder.nextarrow.setOnClickListener(null);
		}

		@Override
		public void setEventTimeText(EventViewHolder eventHolder, Event row) {
			String eventLocation = null;

			// When the location map is loaded, the time line shows the location with one trailing
			// comma removed, so "Hall A," becomes "Hall A"; a row without an entry leaves the time
			// text unset.
			if (eventProperties != null) {
				eventLocation = eventProperties.get(row.getId());

				if (eventLocation != null) {
					if (eventLocation.length() > 0 && eventLocation.charAt(eventLocation.length()-1) == ',') {
						eventLocation = eventLocation.substring(0, eventLocation.length()-1);
					}
					eventHolder.time.setText(eventLocation);
				}
			} else {
				super.setEventTimeText(eventHolder, row);
			}
		}
		
		private void setupMyScheduleRow(int position, View convertView, EventViewHolder eventHolder)
		{
			// Only mySchedule is checked here, and setupScheduleRow only calls this method when
			// mySchedule is true, so the delete branch is the one that runs.
			boolean isClickable = ctx.getResources().getBoolean(R.bool.events_have_pages);

			if(mySchedule) {
				Log.d(TAG, "looking at my schedule");
				eventHolder.nextarrow.setButtonDrawable(ctx.getResources().getDrawable(R.drawable.delete_btn));
				eventHolder.nextarrow.setBackgroundDrawable(null);

				// Toggles the checkbox for feedback, then removes the row and has the fragment
				// refresh the list.
				eventHolder.nextarrow.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v){
						eventHolder.nextarrow.toggle();
						toggleDelegate.changeMyScheduleState(position, true);
					}
				});
			} else if (isClickable) {
				eventHolder.nextarrow.setButtonDrawable(ctx.getResources().getDrawable(R.drawable.com_nextarrow));
				eventHolder.nextarrow.setBackgroundDrawable(null);
			} else { //set checkbox drawable to null that normally shows as standard checkbox
				eventHolder.nextarrow.setButtonDrawable(null);
				eventHolder.nextarrow.setBackgroundDrawable(null);
			}
		}
		
		@Override
		protected View setBackground(Item item, View newView) {
        	Event row = (Event)item;

        	// Change to the "Expired" background drawable if showing old events is disabled and the event endDate is before now (device time).
            if (dimOldEvents && row != null && row.getEndDate() != null && row.getEndDate().before(now)) {
            	// The expired image is looked up by name once and cached; a resource id of 0 means
            	// the image is absent, and the default background is used instead.
            	if (expiredBackground == null) {
        			int expiredResID = AppDomain.getResID(this.ctx.getApplicationContext(), "event_expired", "drawable");
        			if (expiredResID != 0) {
        				expiredBackground = ctx.getResources().getDrawable(expiredResID);
        			}
        		}
            	
        		if (expiredBackground != null) {
        			newView.setBackgroundDrawable(expiredBackground);
        			return newView;
        		}
            }
            
        	// Non-expired rows, and expired rows without an expired image, get the base adapter's
        	// background.
        	newView = super.setBackground(row, newView);
            
        	return newView;
			
		}

	}
}
