package com.zenvevia.amp.lib.schedule;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.base.AmpFragment;
import com.zenvevia.amp.lib.connect.ConnectivityService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.sync.LoadingDelegate;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Fragment used for showing the calendar view.  This will handle switching the end points of the webservice call
 * when we switch to different months
 */
public class CalendarFragment extends AmpFragment implements LoadingDelegate,
		MainActivity.ShowedFragment {

	/** Key used to display show my schedule. */
	public static final String IEP_SHOW_MY_SCHEDULE = "showmyschedule";
	private static final String TAG = "CalendarFragment";
	/**
	 * Marks maxMonth and maxYear as unbounded. checkNextButton only acts when maxYear is positive.
	 */
	private static final int NO_LIMIT = -1;
	private static final int NUM_OF_DAYS_IN_WEEK = 7;
	/**
	 * 42 cells (6 x 7) fit any month. A 31-day month starting on a Saturday needs 6 + 31 = 37
	 * cells, which is more than five weeks hold.
	 */
	private static final int NUM_WEEKS_IN_CALENDAR = 6;
	private static final int NUM_DAYS_IN_MONTH = 31;
	/**
	 * Fallback look-back used when old_events_cached is -1. 730 days is about two years.
	 */
	private static final int NUM_PREVIOUS_DAYS = 730;
	private int schedId;
	private Calendar monthStart;
	private Calendar monthEnd;
	private Calendar mCalendar;
	private List<CalendarEventStatus> dates;
	private int maxMonth;
	private int maxYear;
	private int minMonth;
	private int minYear;
	private LinearLayout scheduleLayout;
	private String itemType;
	private List<Calendar> eventDays;
	@Inject
	private EventService eventSvc;
	ProgressDialog dialog;
	private boolean showedFragment = false;
	private boolean activityCreated = false;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// ScheduleId falls back to the Id argument when it is absent or 0.
		rootId = getArguments().getInt("Id", 0);
		schedId = getArguments().getInt("ScheduleId", 0);
		if( schedId == 0 )
			schedId = rootId;
		itemType = getArguments().getString("ItemType");

        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.calendar);

		scheduleLayout = (LinearLayout)view.findViewById(R.id.calendar_layout);
		setupBackground(scheduleLayout);
		checkForHeader();

		mCalendar = new GregorianCalendar();	
		// Pinned to day 1 so that later add(MONTH) steps never clamp. For example, 31 January plus
		// one month would otherwise land on 28 or 29 February. The current time of day is kept.
		mCalendar.set(Calendar.DAY_OF_MONTH,1);
		// monthStart is the same object as mCalendar, so moving mCalendar also moves monthStart.
		setStartOfMonth(mCalendar);
		setEndOfMonth(new GregorianCalendar(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
		setMaxMonth();
		setMinMonth();
		
		setCalendarTitle(view);
		setupCalendarGrid(view);
		checkNextButton(view);
		checkPrevButton(view);
		setupScheduleButtonColors(view);

		setupButtonListeners(view);  	

        return view;
    }

	@Override
	public void onShowedFragment(int id) {
		super.onShowedFragment(id);
		// reload the current month once both the activity is created and the fragment is shown
		if (this.activityCreated) {
			// execute(0) reloads mCalendar's month without moving it. Because activityCreated
			// stays true, every later show reloads again.
			ChangeMonthTask changeMonthTask = new ChangeMonthTask();
			changeMonthTask.execute(0);
		}
		this.showedFragment = true;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This pairs with onShowedFragment. Whichever of the two runs second starts the first
		// load.
		if(this.showedFragment) {
			ChangeMonthTask changeMonthTask = new ChangeMonthTask();
			changeMonthTask.execute(0);
		}
		this.activityCreated = true;
	}
	/**
	 * Get the days that the user has scheduled events on for the current month and setup the Adapter, 
	 * create listeners for the calendar grid and set the grid's adapater
	 * @param view The view that holds the calendar grid
	 */
	private void setupCalendarGrid(View view) {
		GridView gridview = (GridView)view.findViewById(R.id.monthGridview);
		// get the days for every day, we will set their statuses from the event list in setupEventPositions()
		this.dates = getMonthDays();
		setupEventPositions();
		CalendarAdapter adapter = getNewCalendarAdapter();
		gridview.setAdapter(adapter);
		
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// launch the schedule for the date that was tapped
				handleDateClick(position);
			}
		});
	}
	
	/**
	 * Get a list of all of the days that we will display for the current month, this will include all
	 * of the days that are displayed, even days that are not part of this month (because they are needed
	 * to line up the weeks correctly)
	 * @return A list which contains an entry for every day that we will display (including days that aren't part of the current month)
	 */
	private List<CalendarEventStatus> getMonthDays(){
		List<CalendarEventStatus> monthDays = new ArrayList<CalendarEventStatus>();
		Calendar currentDay = null;
		
		// we go through every day in every week that the calendar displays; each day starts without events,
		// the event statuses are set later in setupEventPositions()
		for(int weekOfCalendar = 0; weekOfCalendar < NUM_WEEKS_IN_CALENDAR;weekOfCalendar++){
			for(int dayOfWeek = 0; dayOfWeek < NUM_OF_DAYS_IN_WEEK;dayOfWeek++){
				if(currentDay == null){
					// The first cell is a clone of monthStart, so every cell carries mCalendar's
					// time of day.
					currentDay = (Calendar)monthStart.clone();
					
					// go back to the Sunday of the week that contains the first day of the month
					int startOfWeekOffset = Calendar.SUNDAY - currentDay.get(Calendar.DAY_OF_WEEK);
					// Calendar.SUNDAY is 1. A month starting on a Wednesday (4) gives an offset of
					// -3, so the grid opens on the Sunday before it.
					currentDay.add(Calendar.DAY_OF_MONTH, startOfWeekOffset);
				}
				else{		
					currentDay.add(Calendar.DAY_OF_MONTH, 1);
				}
				// Each cell gets its own clone because currentDay keeps advancing.
				Calendar newDate = (Calendar)currentDay.clone();
				monthDays.add(new CalendarEventStatus(newDate, false));
			}
		}
		return monthDays;
	}
	
	/**
	 * Get the dates for all of the events on this calendar and determine what position in the grid they
	 * should go in, then set the image for those positions appropriately
	 */
	private void setupEventPositions(){
		// Past events are included, so days already gone in this month still show as event days.
		eventDays = getEventsDays(true);
		// we go through the days (calendars) that contain events and figure out in the while loop what day in the 
		// calendar that they should be placed (in the dates list), the loop iterates through all of the calendars 
		// in the dates list in order and only increments when the day is not the same, so you end up with an index into
		// the dates list that is correct
		try{
			// Requires eventDays in ascending order. The index only moves forward, so each event
			// resumes the scan at the previous match. A duplicate day just marks the same cell
			// again.
			int posInMonthDays = 0;
			for(Calendar dayWithEvent : eventDays){
				CalendarEventStatus currentActualDay = dates.get(posInMonthDays);
				while(!sameDay(currentActualDay.getCalendar(), dayWithEvent)){
					posInMonthDays ++;
					currentActualDay = dates.get(posInMonthDays);
				}
				
				// on the correct day in the calendar, set the event status appropriately
				if(sameDay(currentActualDay.getCalendar(), dayWithEvent)){
					currentActualDay.setEventStatus(true);
				}
			}
		}catch(IndexOutOfBoundsException e){
			// stop once the end of the displayed days is reached
		}
	}
	
	/**
	 * Determine if the two given dates are on the same day
	 * @param day1 One of the days to compare (order doesn't matter)
	 * @param day2 The other day to compare
	 * @return True if the two dates have the same year, month and day of the month, false otherwise
	 */
	private boolean sameDay(Calendar day1, Calendar day2){
		// Time of day is ignored, so cells holding mCalendar's time still match events at any
		// hour.
		return (day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR) &&
				day1.get(Calendar.MONTH) == day2.get(Calendar.MONTH) &&
				day1.get(Calendar.DAY_OF_MONTH) == day2.get(Calendar.DAY_OF_MONTH));
	}
	
	private List<Calendar> getEventsDays(boolean getPastEvents){
		boolean unifiedSchedule = getResources().getBoolean(R.bool.unified_schedule);
		boolean hideOldEvents = getResources().getBoolean(R.bool.hide_old_events);
		//number of days to get events for
		int numDays = daysBetween(monthStart, monthEnd);
		Date eventDate = monthStart.getTime();
		Date today = new GregorianCalendar().getTime();
		
		// Without past events, the range starts now once now is past monthStart. numDays still
		// covers the full month length.
		if(!getPastEvents)
		{
			if(today.after(eventDate))
				eventDate = today;
		}
		
		List<Calendar> eventDays = eventSvc.getEventDays(
				eventDate, 	
				numDays,
				schedId, 
				unifiedSchedule,
				hideOldEvents);	
		return eventDays;
	}

	/**
	 * Get the days of the displayed month that have events, including past events
	 * @return List of calendar objects which contain dates for every day that there are any scheduled events
	 */
	private List<Calendar> getEventsDays(){
		return getEventsDays(true);
	}

	private void handleDateClick(int position) {
		// Taps on cells outside monthStart..monthEnd are ignored. monthEnd is 23:59:59, so the
		// last day can still be tapped.
		CalendarEventStatus status = dates.get(position);
		Calendar date = status.getCalendar();
		// if date is out of the range of this month (the month displayed in the view) return so the day cannot be clicked on
		if(date.before(monthStart) || date.after(monthEnd))
			return;
		
		if (status.hasEvents()){
	    	Intent scheduleIntent = null;
	    	// For scheduleview, the item's intent is redirected to ScheduleActivity and limited to
	    	// one day, starting at the tapped date.
	    	if( itemType.equalsIgnoreCase("scheduleview"))
	    	{
	    		scheduleIntent = Factory.getNavigationManager().getIntentForItem(this.getActivity(), rootId);
	    		scheduleIntent.setClass(getActivity(), ScheduleActivity.class);
	    		//for SCHEDULE_SOURCE_TYPE in ScheduleActivity
	    		int schedSource =getArguments().getInt("schedulesource", 0);
	    		scheduleIntent.putExtra("schedulesource", schedSource);
	    		//to show only the event 
	    		scheduleIntent.putExtra("NumDays", 1);
	    		scheduleIntent.putExtra("Date", date.getTime());
	    		Log.d(TAG,"schedule source:"+schedSource);
	    		Log.d(TAG,"date:"+date.getTime());
	    	}
	    	else
	    	{
	    		// pass the date in to the schedule we are launching
	    		scheduleIntent = Factory.getNavigationManager().getSubScheduleIntentForId(this.getActivity(), schedId, true, date.getTime());
	    	}

	        startActivity(scheduleIntent);
		}
		else{
			AlertService.presentAlert(this.getActivity(), this.getString(R.string.no_events_title), this.getString(R.string.no_events_message));
		}
	}

	protected void setStartOfMonth(Calendar startOfMonth) {
		this.monthStart = startOfMonth;
	}
	
	/**
	 * The given calendar is changed in place before it is stored, so the caller's object ends at
	 * 23:59:59 too.
	 */
	protected void setEndOfMonth(Calendar endOfMonth) {
		// change end of month to include events on the last day of the month
		endOfMonth.set(Calendar.HOUR_OF_DAY, 23);
		endOfMonth.set(Calendar.MINUTE, 59);
		endOfMonth.set(Calendar.SECOND, 59);
		this.monthEnd = endOfMonth;
	}

	protected void setMaxMonth() {
		boolean calendarIsFuture = getResources().getBoolean(R.bool.allow_forward_calendar_nav);
		this.maxMonth = NO_LIMIT;
		this.maxYear = NO_LIMIT;
		// if the events end on a certain date, set the max month to that and do not let them go past it 
		if(!calendarIsFuture){
			String daysToCache = getString(R.string.event_days_to_cache);
			// Integer.parseInt throws NumberFormatException if the string resource is not a whole
			// number. Example: 90 days after 15 November lands in February of the next year.
			int days = Integer.parseInt(daysToCache);
			Calendar lastDate = Calendar.getInstance();
			lastDate.add(Calendar.DAY_OF_YEAR, days);
			maxMonth = lastDate.get(Calendar.MONTH);
			maxYear = lastDate.get(Calendar.YEAR);
		}
	}
	
	protected void setMinMonth() {
		int days = LibraryApplication.context.getResources().getInteger(R.integer.old_events_cached);
		// A value of -1 means NUM_PREVIOUS_DAYS is used instead.
		if(days == -1)
		{
			days = NUM_PREVIOUS_DAYS;
		}
		
		Calendar lastDate = Calendar.getInstance();
		lastDate.add(Calendar.DAY_OF_YEAR, days*-1);
		this.minMonth = lastDate.get(Calendar.MONTH);
		this.minYear = lastDate.get(Calendar.YEAR);
	}
	
	private void setupButtonListeners(View view) {
		Button allEventsButton = ((Button)view.findViewById(R.id.allDatesBtn));
		allEventsButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showAllEvents();
			}
		});
	  	//show the next month when next button pressed
	  	((ImageButton)view.findViewById(R.id.nextMonthBtn)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {	
				showNextMonth();
			}
	  	});
	  	
	  	((ImageButton)view.findViewById(R.id.prevMonthBtn)).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {	
				showLastMonth();
			}
	  	});
	}

	private void setCalendarTitle(View view) {
		TextView monthTitle = (TextView) view.findViewById(R.id.monthTitleTV);
		boolean useCustom = getResources().getBoolean(R.bool.has_custom_calendar_title);
		if(useCustom){
			monthTitle.setText(this.getString(R.string.custom_month_text));
		}
		else
		{
			monthTitle.setText(DateFormat.format(this.getString(R.string.calendar_month_format), mCalendar));
		}
		this.setTextColor(monthTitle);
	}
	
	public CalendarAdapter getNewCalendarAdapter() {
		// this does not change when month changes because month and year always coming from mCalendar
		return new CalendarAdapter(this.getActivity(), mCalendar, dates);
	}

	/**
	 * Determine if the current layout should have a header, if it should setup the header at
	 * the top of the fragment
	 */
	private void checkForHeader(){
		if(!getResources().getBoolean(R.bool.has_stationary_headers))
			return;
		if (getArguments().getBoolean("isTab", false)) {
			Item item = eventSvc.getHeaderRow(getArguments().getInt("Id", 0));
			if(item == null || item.getContent() == null)
				return;
			
			// The header is only set up when the item has non-blank content.
			if(item.getContent().trim().length() <= 0)
				return;
	    	setupStaticHeader(scheduleLayout, item);
		}
	}
	
	/**
	 * Show the events for the last month
	 */
	private void showLastMonth(){
		ChangeMonthTask changeMonthTask = new ChangeMonthTask();
		changeMonthTask.execute(-1);
	}
	
	/**
	 * Show the events for the next month
	 */
	private void showNextMonth(){
		ChangeMonthTask changeMonthTask = new ChangeMonthTask();
		changeMonthTask.execute(1);
	}
	
	/**
	 * Launch the activity which will display all of the scheduled events for the current user over all of
	 * the event dates
	 */
	private void showAllEvents() {
		Intent scheduleIntent = null;
    	if( itemType.equalsIgnoreCase("scheduleview"))
    	{
    		scheduleIntent = Factory.getNavigationManager().getIntentForItem(this.getActivity(), rootId);
    		scheduleIntent.setClass(getActivity(), ScheduleActivity.class);
    		//for SCHEDULE_SOURCE_TYPE in ScheduleActivity
    		int schedSource =getArguments().getInt("schedulesource", 0);
    		scheduleIntent.putExtra("schedulesource", schedSource);
    	}
    	else
    	{
    		// show null date so it shows all events
    		scheduleIntent = Factory.getNavigationManager().getSubScheduleIntentForId(this.getActivity(), schedId, false, null);
    	}
    	// The stored per-schedule setting takes priority, and the show_my_schedule resource is the
    	// default.
    	boolean showMySchedule = SettingsManager.getBooleanSetting(schedId, IEP_SHOW_MY_SCHEDULE, getResources().getBoolean(R.bool.show_my_schedule));
    	
    	scheduleIntent.putExtra("ShowMySchedule", showMySchedule);
        startActivity(scheduleIntent);
	}
	
	private void setupScheduleButtonColors(View view) {
		// if we have custom schedule button graphics
		if(this.getActivity().getResources().getBoolean(R.bool.use_custom_button_graphics)){
			// get the background drawable for the button
			int imageResourceId = AppDomain.getResID(LibraryApplication.context,"custom_button_bkg_image", "drawable");
			Drawable backgroundImage = getResources().getDrawable(imageResourceId);
			
			if(backgroundImage != null){
				// add the image as the background for the buttons
				Button allEventsButton = (((Button)view.findViewById(R.id.allDatesBtn)));
				
				if(allEventsButton != null){
					Drawable toUse = backgroundImage;
					allEventsButton.setBackgroundDrawable(toUse);
				}
			}
		}
	}
	
	/**
	 * Move the calendar either forward or backwards by the given number of months,
	 * this function also resets everything related to the display, and starts the service
	 * which retrieves the events for the new month
	 * @param changeBy The number of months to move
	 */
	private void changeMonth(int changeBy){
		// This runs on the UI thread from ChangeMonthTask.onPostExecute. The grid is rebuilt later
		// on the UI thread in finishedLoading.
		mCalendar.add(Calendar.MONTH,changeBy);
		setStartOfMonth(mCalendar);
		setEndOfMonth(new GregorianCalendar(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
		// dates is replaced with fresh cells that have no events until setupEventPositions runs in
		// finishedLoading.
		dates = getMonthDays();
		
		Date today;
		
		// only get today when we are on the current month
		Calendar now = new GregorianCalendar();
		if(changeBy == 0 && now.get(Calendar.YEAR) == mCalendar.get(Calendar.YEAR)
				&& now.get(Calendar.MONTH) == mCalendar.get(Calendar.MONTH))
		{
			today = now.getTime();
		}
		else
		{
			// For other months the service starts at mCalendar's time, which falls on day 1 of the
			// new month.
			today = mCalendar.getTime();
		}
	
		// The service reports back through this fragment's LoadingDelegate methods. Without a
		// network, finishedLoading runs at once and marks whatever eventSvc already returns.
		if(ConnectivityService.networkAvailable())
		{
			((EventManager)eventSvc).runEventService(this.getActivity(), this, today, NUM_DAYS_IN_MONTH);
		}
		else
		{
			// there is no connectivity so just trigger the finished loading
			finishedLoading();
		}
	}
	
	private void updateMonthUI(){
		// update the title of the calendar view to show the newly scrolled to month
		setCalendarTitle(this.getView());
		
		// now update the grid with the new days
		GridView gridview = (GridView)getView().findViewById(R.id.monthGridview);
		CalendarAdapter adapter = getNewCalendarAdapter();
		gridview.setAdapter(adapter);
		
		// check the next and prev buttons
		checkNextButton(this.getView());
		checkPrevButton(this.getView());
	}

	private void checkNextButton(View view) {
    	// maxYear is NO_LIMIT (-1) when forward navigation is allowed, so the button keeps its
    	// layout visibility. MONTH and maxMonth are both zero-based, so they compare directly.
    	if(maxYear>0){
    		ImageButton nextButton= ((ImageButton)view.findViewById(R.id.nextMonthBtn));
    		boolean hideNextButton =getResources().getBoolean(R.bool.calendar_is_fixed) ||
    				(mCalendar.get(Calendar.YEAR)==maxYear &&
    		     		mCalendar.get(Calendar.MONTH)>=maxMonth);
    		if(!hideNextButton){
    			nextButton.setVisibility(View.VISIBLE);
    		}
    		else{
    			nextButton.setVisibility(View.INVISIBLE);
    		}
    	}
    }
	
	private void checkPrevButton(View view) {
    	// calendar_is_fixed hides the button no matter which month is shown.
    	if(minYear!=0){
    		ImageButton prevButton= ((ImageButton)view.findViewById(R.id.prevMonthBtn));
    		boolean hidePrevButton =getResources().getBoolean(R.bool.calendar_is_fixed) ||
    				(mCalendar.get(Calendar.YEAR)==minYear &&
    		     		mCalendar.get(Calendar.MONTH)<=minMonth);
    		if(!hidePrevButton){
    			prevButton.setVisibility(View.VISIBLE);
    		}
    		else{
    			prevButton.setVisibility(View.INVISIBLE);
    		}
    	}
    }
	
	/**
	 * Get the number of days from the start date until the end date is reached
	 * @param startDate The first date of the range
	 * @param endDate The end date of the range
	 * @return The number of one-day steps from the start date until it is no longer before the end date
	 */
	public static int daysBetween(Calendar startDate, Calendar endDate){
		// Cloned so that startDate itself is not advanced.
		Calendar date = (Calendar) startDate.clone();
	    int daysBetween = 0;
	    while (date.before(endDate)) {
	        date.add(Calendar.DAY_OF_MONTH, 1);
	        daysBetween++;
	    }
	    return daysBetween;
	}
	
	public void showGps(){
		 Log.d(TAG, "LIST SHOWGPS");
		boolean is_pbn = getResources().getBoolean(R.bool.is_pbn);
		if(is_pbn)
		{
			Intent map_intent = Factory.getNavigationManager().getIntentForGpsMapButton(this.getActivity(), rootId);
			startActivity(map_intent);
		}
	}

    protected int getScheduleId(){
    	return schedId;
    }
    
    protected Calendar getCalendar(){
    	return mCalendar;
    }
    
    protected List<CalendarEventStatus> getDates(){
    	return dates;
    }

	/**
	 * @return the monthStart
	 */
	public Calendar getMonthStart() {
		return monthStart;
	}

	/**
	 * @param monthStart the monthStart to set
	 */
	public void setMonthStart(Calendar monthStart) {
		this.monthStart = monthStart;
	}

	/**
	 * @return the monthEnd
	 */
	public Calendar getMonthEnd() {
		return monthEnd;
	}

	/**
	 * @param monthEnd the monthEnd to set
	 */
	public void setMonthEnd(Calendar monthEnd) {
		this.monthEnd = monthEnd;
	}

	/**
	 * @return the maxMonth
	 */
	public int getMaxMonth() {
		return maxMonth;
	}

	/**
	 * @param maxMonth the maxMonth to set
	 */
	public void setMaxMonth(int maxMonth) {
		this.maxMonth = maxMonth;
	}

	/**
	 * @return the maxYear
	 */
	public int getMaxYear() {
		return maxYear;
	}

	/**
	 * @param maxYear the maxYear to set
	 */
	public void setMaxYear(int maxYear) {
		this.maxYear = maxYear;
	}

	/**
	 * @return the minMonth
	 */
	public int getMinMonth() {
		return minMonth;
	}

	/**
	 * @param minMonth the minMonth to set
	 */
	public void setMinMonth(int minMonth) {
		this.minMonth = minMonth;
	}

	/**
	 * @return the minYear
	 */
	public int getMinYear() {
		return minYear;
	}

	/**
	 * @param minYear the minYear to set
	 */
	public void setMinYear(int minYear) {
		this.minYear = minYear;
	}
	
	@Override
	public void updateWebservice(int x, int y) {
		// This is ignored since the
		// progress cannot be known
	}
	
	/**
	 * Updates the events for the month and checks the next/previous buttons on the UI thread,
	 * since we access widgets created in the UI thread
	 */
	@Override
	public void finishedLoading() {
		// Skipped when the fragment is not visible or not added, since getActivity is only
		// attached while added.
		if(this.isVisible() && this.isAdded()) {
			this.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
	    			// Order matters here. Event flags must be set on the new dates before
	    			// updateMonthUI builds the adapter from them.
	    			setupEventPositions();
	    			updateMonthUI();
	    	        if(dialog != null && dialog.isShowing()){
	    	        	dialog.dismiss();
	    	    	}
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A month still loading must not leave its dialog on a window that is going away.
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void handleError() {
		// This is ignored
	}
	
	/**
	 * Used to show a progress dialog and launch the service for loading
	 */
	private class ChangeMonthTask extends AsyncTask<Integer,Void,Void>{
		private Integer monthChange;
		public ChangeMonthTask(){
			super();
		}
		@Override
	    protected void onPreExecute(){
	        // The dialog is cancelable and is dismissed in finishedLoading.
	        dialog = ProgressDialog.show(getActivity(), "", 
	                "Loading...", false, true);
	    }
		@Override
		protected Void doInBackground(Integer... params) {
			// Only the first parameter is used. An empty call changes nothing.
			if(params.length>=1){
	    		monthChange = params[0];
	    	}
	    	return null;
	    }
	    
		@Override
		protected void onPostExecute(Void params) {
			if(monthChange != null)
				changeMonth(monthChange);
		}
    }

	public int getRootId() {
		return rootId;
	}
}
