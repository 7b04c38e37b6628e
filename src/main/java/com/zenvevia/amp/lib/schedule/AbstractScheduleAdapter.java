/*
 * Binds a list of Event objects to schedule rows, each with name, date, time, optional location,
 * an icon and a check toggle for the user's own schedule. init stores the list, the toggle
 * delegate and an optional row background, and reads the global menu settings. getView then calls
 * setupEvent for each row. setupEvent marks the event expired against the current time, fills in
 * the text, shows a header before each new day and applies the colours. Tapping a row's toggle
 * reports the row position to the ScheduleToggleDelegate.
 */
package com.zenvevia.amp.lib.schedule;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.MenuFormatter;
import com.zenvevia.amp.lib.tour.SocialTourMenuFragment;
import com.google.inject.Inject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class AbstractScheduleAdapter extends AmpAdapter  {
	public List<Event> menuItems;
	protected Context ctx;
	ScheduleToggleDelegate toggleDelegate;
	private final String TAG = "AbstractScheduleAdapter";
	@Inject EventService eventSvc;
	private Drawable standardBackground;
	private int rootId;
	Drawable itembar;
	MenuFormatter.MenuSettings appDomainSettings;
	
	/**
	 * Text colour from SocialTourMenuFragment's settings; when non-zero, setTextColor applies it
	 * after the item colour, so it wins.
	 */
	int socialTourColor = 0;
	private DateFormat dateFormat = new SimpleDateFormat("MMMM dd, yyyy");

	@Inject
	public AbstractScheduleAdapter(Context ctx) {
		super(ctx);
	}

	public void init(List<Event> menuItems, Context ctx, ScheduleToggleDelegate toggleDelegate) {
		super.init(0);
		setupAdapter(menuItems, ctx, toggleDelegate);
	}
	
	public void init(List<Event> menuItems, Context ctx, ScheduleToggleDelegate toggleDelegate, Drawable itembar) {
		super.init(0);
		setupAdapter(menuItems, ctx, toggleDelegate, itembar);
	}
	
	/**
	 * Unlike the three-argument form, this one takes socialTourColor from the social tour settings
	 * when they exist. It also stores itembar, which setBackground then uses in place of the
	 * standard background.
	 */
	protected void setupAdapter(List<Event> menuItems, Context ctx, ScheduleToggleDelegate toggleDelegate, Drawable itembar){
		this.menuItems = menuItems;
		if (SocialTourMenuFragment.menuSettings != null)
		{
			socialTourColor = SocialTourMenuFragment.menuSettings.getChildrenTextColor();
		} 
		this.ctx = ctx;
		this.toggleDelegate = toggleDelegate;
		this.itembar = itembar;
		appDomainSettings = new MenuFormatter(rootId).getGlobalSettings();
	}
	
	/**
	 * Resets socialTourColor to 0 and leaves itembar as it was.
	 */
	protected void setupAdapter(List<Event> menuItems, Context ctx, ScheduleToggleDelegate toggleDelegate){
		socialTourColor = 0;
		this.menuItems = menuItems;
		this.ctx = ctx;
		this.toggleDelegate = toggleDelegate;
		MenuFormatter formatter = new MenuFormatter(rootId);
		appDomainSettings = formatter.getGlobalSettings();
	}

	public int getCount() {
		return menuItems.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		int numEvents = menuItems.size();
		// An empty list still goes to setupEvent, which shows a placeholder "No Events." row.
		if (numEvents == 0 || position < numEvents) {
			convertView = setupEvent(position, convertView, parent);
		}		
		else if (position < getCount()) {
			Log.d(TAG, "show more row");
			// When the recycled view is an event row, a fresh more-events layout is inflated and
			// its tag cleared, so setupEvent will not reuse it as an event row.
			if (convertView == null || convertView.getTag() instanceof EventViewHolder) {
				convertView = getInflater().inflate(R.layout.cell_more_events, parent, false);
				convertView.setTag(null);
			}
			
			convertView = setBackground(null, convertView);
			
		}

		return convertView;
	}
	
	class EventViewHolder {
		ToggleButton nextarrow;

		TextView name;
		TextView date;
		TextView time;
		TextView location;
		ImageView icon;
		
		TextView sectionHeaderView;
	}

	/**
	 * A getTextColor result of 0 means no colour is configured, so the layout's own colours stay.
	 */
	protected void setTextColor(Item row, EventViewHolder eventHolder){
		int textColor = getTextColor(row);
		
		// Next set the textColor
		if(textColor != 0){
			eventHolder.name.setTextColor(textColor);
			eventHolder.date.setTextColor(textColor);
			
			if (eventHolder.location != null) {
				eventHolder.location.setTextColor(textColor);
			}
			eventHolder.time.setTextColor(textColor);
		}
		
		if (socialTourColor != 0){
			eventHolder.name.setTextColor(socialTourColor);
			eventHolder.date.setTextColor(socialTourColor);
			eventHolder.location.setTextColor(socialTourColor);
			eventHolder.time.setTextColor(socialTourColor);
		}
	}
	
	private View setupEvent(final int position, View convertView, ViewGroup parent) {
		
		Event row = null;
		if(menuItems.size() > 0){
			row = menuItems.get(position);
		}
		else{
			row = new Event();
			row.setName("No Events.");
			row.setId(0);
		}
				
		EventViewHolder eventHolder;
		int eventId = row.getEventId();
		// A recycled view is reused only when its tag is an EventViewHolder; otherwise
		// cell_schedule is inflated and its child views are found once and cached in the tag.
		if (convertView == null || !(convertView.getTag() instanceof EventViewHolder)) {
			convertView = getInflater().inflate(R.layout.cell_schedule, parent, false);
			eventHolder = new EventViewHolder();
			eventHolder.icon = (ImageView) convertView.findViewById(R.id.image);
			eventHolder.nextarrow = (ToggleButton) convertView.findViewById(R.id.nextarrow);
			// Clearing the toggle's texts and button drawable hides the ToggleButton's default
			// labels; setupRegularScheduleRow sets the check drawable later.
			eventHolder.nextarrow.setText(null);
			eventHolder.nextarrow.setTextOn(null);
			eventHolder.nextarrow.setTextOff(null);
			eventHolder.nextarrow.setButtonDrawable(null);
			eventHolder.name = (TextView) convertView.findViewById(R.id.name);
			eventHolder.date = (TextView) convertView.findViewById(R.id.date);
			eventHolder.location = (TextView) convertView.findViewById(R.id.location);
			eventHolder.time = (TextView) convertView.findViewById(R.id.time);
			eventHolder.sectionHeaderView = (TextView)convertView.findViewById(R.id.sectionHeaderView);
			convertView.setTag(eventHolder);
		} else {
			eventHolder = (EventViewHolder) convertView.getTag();
		}

		Date local = new Date();  
        // The GMT calendar is filled with the local wall-clock fields, so now is the instant whose
        // GMT reading equals local time. For example, at 10:00 local in a zone two hours ahead of
        // GMT, now is 10:00 GMT. End dates are compared against that value.
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("gmt"));  
        cal.set((local.getYear() + 1900), local.getMonth(), local.getDate(),local.getHours(), local.getMinutes(), local.getSeconds());  
        Date now = cal.getTime();  
        
		// An event with no end date is never marked expired.
		if(row.getEndDate() != null && row.getEndDate().before(now)){
			row.setExpired(true);
		}
		else{
			row.setExpired(false);
		}
	
        setBackground(row, convertView.findViewById(R.id.schedule_layout));

		eventHolder.name.setText(row.getName());
		
		// Only rows with a positive event id get the full layout. Other rows, such as the
		// placeholder, have icon, toggle, date, time and location cleared, because the view may
		// have been recycled from a real event.
		if(eventId > 0){
			
			// setup the icon; -124 means no icon width is configured
			int adsWidth = appDomainSettings.getChildrenMenuIconWidth();
			if(adsWidth != -124)
			{
				loadIcon(position, row, adsWidth, eventHolder.icon);
			}
			else
			{
				loadIcon(position, row, -1, eventHolder.icon);
			}
			
			setupScheduleRow(position, convertView, row, eventHolder);
			
			if (eventHolder.location != null) {
				// has_4th_line decides whether the location view shows the location name or is
				// removed from the layout.
				boolean fourthLine = ctx.getResources().getBoolean(R.bool.has_4th_line);
				if (fourthLine) {
					eventHolder.location.setText(row.getLocationName());
				} else {
					eventHolder.location.setVisibility(View.GONE);
				}
			}
			
			boolean showLocation = ctx.getResources().getBoolean(R.bool.show_locations_on_events);
			
			String timeString = row.getStartTimeString();
			String endtimeString = row.getEndTimeString();
			boolean endtime = ctx.getResources().getBoolean(R.bool.has_end_times);
			
			// Events at least MILLISECONDS_IN_DAY long show the all-day text instead of a start
			// time, in both the location and the plain layouts.
			if (row.getEventLength() >= MILLISECONDS_IN_DAY) {
				timeString = ctx.getString(R.string.all_day_text);
			}
				
				if (showLocation) {
					setupLocationRow(timeString, row, eventHolder);
				}
				else{
					
					if (row.isGrouped()) {
						eventHolder.date.setText("Multiple Occurrences");
						eventHolder.time.setVisibility(View.GONE);
						
					}
					
					else {
						if(endtime){
							String fullTime = timeString + " - " + endtimeString;
							eventHolder.date.setText(row.getStartDateString());
							eventHolder.time.setText(fullTime);
						}
						else{
							eventHolder.date.setText(row.getStartDateString());
							eventHolder.time.setText(timeString);
						}
					}
				}
				
			
			
				// A header showing the start date appears on the first row and on any row whose
				// start date string differs from the row before it. Otherwise it is hidden, which
				// also resets headers on recycled views.
				boolean newDay = true;
				String currDate;
				String prevEventDate;
				Event previousEvent;
				if ( position != 0)
				{
					previousEvent = menuItems.get(position - 1);
					currDate = row.getStartDateString();
					prevEventDate = previousEvent.getStartDateString();
					if (currDate.equals(prevEventDate )) { 
						newDay=false;
					}
				}
				
				if (newDay && eventHolder.sectionHeaderView != null) {
						eventHolder.sectionHeaderView.setVisibility(View.VISIBLE);
						eventHolder.sectionHeaderView.setText(row.getStartDateString());
						// The header takes the app-wide ItemTextColor setting when one is set;
						// otherwise it keeps its layout colour.
						String color = LibraryApplication.getAppDomainSetting("ItemTextColor");
						if(color != null && color.length() > 0){
							eventHolder.sectionHeaderView.setTextColor(ColorService.getColorInt( color));
						}
					}
					else {
						eventHolder.sectionHeaderView.setVisibility(View.GONE);
					}
				} 
				else {
					eventHolder.icon.setImageDrawable(null);
					eventHolder.nextarrow.setBackgroundDrawable(null);
					eventHolder.nextarrow.setButtonDrawable(null);
					eventHolder.date.setText(null);
					eventHolder.time.setText(null);
					
					if (eventHolder.location != null) {
						eventHolder.location.setText(null);
					}
				}

		setTextColor(row, eventHolder);

		return convertView;
	}


	/**
	 * 86,340,000 ms is 23 hours 59 minutes, so an event of 23:59 or longer counts as all day.
	 */
	private static final long MILLISECONDS_IN_DAY = 86340000;

	
	
	/**
	 * A row background passed through the four-argument init replaces the standard background set
	 * by the parent adapter.
	 */
	protected View setBackground(Item row, View convertView){
		if(itembar != null){
			convertView.setBackgroundDrawable(itembar);
		}
		else{
			// Call the parent to setup the standard item
			convertView = super.setBackground(row, convertView);
		}
		return convertView;
	}
	
	/**
	 * Receives the tapped row's position and a push flag, which this adapter passes as false.
	 */
	public interface ScheduleToggleDelegate {
		void changeMyScheduleState(int i, boolean push);
	}

	
	public void setupScheduleRow(int position, View convertView, Event row, EventViewHolder eventHolder) {
		setupRegularScheduleRow(row, position, convertView, eventHolder);
	}

	public void setupRegularScheduleRow(final Event row, final int position, View convertView, final EventViewHolder eventHolder) {
		Log.d(TAG, "setupRegularScheduleRow");
		eventHolder.nextarrow.setButtonDrawable(ctx.getResources().getDrawable(R.drawable.event_checkarrow));
		eventHolder.nextarrow.setBackgroundDrawable(null);
		
		// For a grouped event not in the schedule, the checked state is left as it was and the
		// click listener is removed.
		boolean inMySchedule = row.getMySchedule();
		eventHolder.nextarrow.setVisibility(View.VISIBLE);
		if (inMySchedule) {
			eventHolder.nextarrow.setChecked(true);
		} else {
			// don't clear the checkbox if we are displaying grouped events 
			if (!row.isGrouped()) {
				eventHolder.nextarrow.setChecked(false);
			}
		}
		if (!row.isGrouped()) {
			// The listener is set again on every bind, so a recycled toggle reports the position
			// of the row it now shows. It flips the toggle itself before telling the delegate.
			eventHolder.nextarrow.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.d(TAG, "toggle schedule:" + position);
					eventHolder.nextarrow.toggle();
					toggleDelegate.changeMyScheduleState(position, false);
				}
			});
		}
		else {
			eventHolder.nextarrow.setOnClickListener(null);
		}
	}
	

	/**
	 * The date line carries date and time together (start date string, " - ", then the time or the
	 * all-day text), and the time line shows the location name instead.
	 */
	public void setupLocationRow(String timeString, Event row, EventViewHolder eventHolder) {
		String dateTime;
		
		if (row.isGrouped()) {
			dateTime= "Multiple Occurrences";
		} else {
			dateTime=row.getStartDateString()+" - "+timeString;
			
		}
		
		eventHolder.date.setText(dateTime);
		setEventTimeText(eventHolder, row);
	}

	public void setEventTimeText(EventViewHolder eventHolder, Event row) {
		eventHolder.time.setText(row.getLocationName());
		return;		
	}

}
