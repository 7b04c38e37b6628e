package com.zenvevia.amp.lib.schedule;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * This class is just a simple adapter for the calendar GridView, which will display month days, aligned
 * correctly depending on the day of the week.
 */
public class CalendarAdapter extends BaseAdapter  {
    /**
     * Adapter for a 7-column month grid. The fragment supplies one CalendarEventStatus per cell,
     * including leading and trailing days from the neighbouring months.
     */
    private static final String TAG = "CalendarAdapter";

	/**
	 * Set to true if the background images should be used, false otherwise
	 */
	boolean useImages;
	private Context context;
	private int month;
	private int year;
	/** list of CalendarEventStatus objects for each day of the weeks that are contained in the month */
	private List<CalendarEventStatus> dates;
	private LayoutInflater mInflater;
	/**
	 * These four values only choose a cell style inside getView, so they only need to differ from
	 * one another.
	 */
	private int EVENT_DAY = 1;
	private int NO_EVENT_DAY = 2;
	private int OTHER_MONTH_DAY = 3;
	private int TODAY = 4;
    /**
	 * The end of the month (so it will not include events on days after)
	 */
	private Calendar endOfMonth;
	
	/**
	 * The beginning of the month (so it will not include events before)
	 */
	private Calendar startOfMonth;

	/**
	 * The start of the current day.
	 */
	private Calendar now;
	
	/**
	 * This constructor will automatically use the accurate beginning and end of the given month
	 * @param context The object used to get the Application context
	 * @param calendar The calendar that holds the month to be displayed
	 * @param dates
	 */
	public CalendarAdapter(Context context, Calendar calendar, List<CalendarEventStatus> dates){
		// Start is midnight on day 1 and end is the last day of the given calendar's month. For a
		// leap-year February, getActualMaximum gives 29.
		this(context, calendar, getStartOfMonth(calendar), getEndOfMonth(calendar), dates);
	}
	
	/**
	 * This constructor should be used if the beginning or end of the displayed month should be different
	 * from the actual beginning of the end of the month. For example, if you are showing the events
	 * for the current month, but want to ignore events which took place earlier in the month,
	 * you should pass in the date of the event which is the earliest event.
	 * @param context The object used to get the Application context
	 * @param calendar The calendar that holds the month to be displayed
	 * @param startOfMonth The beginning of the month (so it will not include events before)
	 * @param endOfMonth The end of the month (so it will not include events on days after)
	 * @param dates
	 */
	public CalendarAdapter(Context context, Calendar calendar, Calendar startOfMonth, Calendar endOfMonth, List<CalendarEventStatus> dates){
		super();
		this.context = context;
		this.month= calendar.get(Calendar.MONTH);
		this.year = calendar.get(Calendar.YEAR);
		this.dates = dates;
		this.startOfMonth = startOfMonth;
		// endOfMonth is kept by reference and changed in place below, so a calendar shared with
		// the caller also moves to 23:59:59. Grid dates keep a time of day, so a last-day cell at
		// 14:00 would otherwise be after a midnight end and be styled as another month's day.
		this.endOfMonth = endOfMonth;
		// change end of month to include events on the last day of the month
		endOfMonth.set(Calendar.HOUR_OF_DAY, 23);
		endOfMonth.set(Calendar.MINUTE, 59);
		endOfMonth.set(Calendar.SECOND, 59);
		mInflater = LayoutInflater.from(context);
		useImages = context.getResources().getBoolean(R.bool.calendar_has_bkg_images);
		// Today at 00:00:00, taken once when the adapter is built. The highlight test in getView
		// reads its year, month and day.
		now=Calendar.getInstance();
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE,0);
		now.set(Calendar.SECOND,0);
	}
	
	/**
	 * Get the date of the start of the given month
	 * @param calendar The calendar that holds the month
	 * @return The date for the start of the month
	 */
	private static Calendar getStartOfMonth(Calendar calendar){
		return new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
	}
	
	/**
	 * Get the date of the end of the given month
	 * @param calendar The calendar that holds the month
	 * @return The date for the last day of the month
	 */
	private static Calendar getEndOfMonth(Calendar calendar){
		return new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	}
	
	@Override
	public int getCount() {
		// One cell per entry. CalendarFragment always passes 42 entries, six weeks of seven days.
		return dates.size();
	}

	@Override
	public Object getItem(int position) {
		// The fragment reads cells by position from its own dates list, so no item or id is
		// exposed here.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@SuppressWarnings("deprecation")
	/**
	 * Check if this date has passed or not
	 * @param day The day value that we will set, the month and year are the values the adapter was constructed with
	 * @return True if this date is before the current date
	 */
	private boolean dateHasPassed(int day){
		Calendar cal=Calendar.getInstance();
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.YEAR, year);
		
		if(cal.before(now))
			return true;
		else
			return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CalendarHolder calHolder;
		View v;
		CalendarEventStatus status = dates.get(position);
		Calendar date = status.getCalendar();
		
		// A cell is inflated only when no view is recycled. A recycled view reuses the TextView from
		// its tag, and the style and text are set below on every call.
		if(convertView == null){ 
			v =  mInflater.inflate( R.layout.cell_calendar,null);
			calHolder = new CalendarHolder();

			calHolder.tv = (TextView)v.findViewById(R.id.date_cell);
		}
		else{
			v = convertView;
			calHolder = (CalendarHolder) v.getTag();
		}
			int day = date.get(Calendar.DAY_OF_MONTH);
			
			// Get the date for today, if highlight today is checked
			// and the dates are the same, set it to use today's style
			int dateType;
			
			boolean highlightToday = context.getResources().getBoolean(R.bool.highlight_today);
			// Today is tested first, so the today style takes priority over the out-of-month and
			// event styles for that cell.
			if( highlightToday && 
				now.get(Calendar.YEAR) == date.get(Calendar.YEAR) && 
				now.get(Calendar.MONTH) == date.get(Calendar.MONTH) && 
				now.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH)
				)
				dateType = TODAY;
			// if this day is before the start or after the end of the month, set to another month day
			else if(date.before(startOfMonth) || date.after(endOfMonth))
				dateType = OTHER_MONTH_DAY;
			else if (status.hasEvents())
				dateType = EVENT_DAY;
			else
				dateType = NO_EVENT_DAY;
			
			if(dateType == EVENT_DAY){
				setupEventColors(day, v, calHolder.tv, useImages);
			}
			else if(dateType == TODAY){
				setupToday(v, calHolder.tv, useImages);
			}
			else if(dateType == OTHER_MONTH_DAY){
				setupOtherMonthDay(v, calHolder.tv, useImages);
			}
			else{
				setNoEventsColors(v, calHolder.tv, useImages);
			}
			
			v.setTag(calHolder);
		
		// Every cell shows its day number, including days from the previous and next months.
		String date_month=""+(date.get(Calendar.DAY_OF_MONTH));
		calHolder.tv.setText(date_month);
		return v;
	}
	
	/**
	 * Set the background and text colors for a day that is in a different month
	 * @param convertView The current view for this position in the grid
	 * @param tv The text view to change the text color for
	 * @param useImages True if images should be used for the background, false if we should just set the background color
	 */
	@SuppressWarnings("deprecation")
	private void setupOtherMonthDay(View convertView, TextView tv, boolean useImages){
		// Only one of bgImage and bgColor is filled in, depending on useImages. setColors decides
		// which one is applied.
		Drawable bgImage = null;
		int bgColor = 0;
		if(useImages)
			bgImage = context.getResources().getDrawable(R.drawable.cal_day_none);
		else
			bgColor = context.getResources().getColor(R.color.calendar_not_day_bkg);
		int textColor =context.getResources().getColor(R.color.calendar_not_day);
		setColors(convertView,tv, useImages, bgImage, bgColor,textColor);
	}
	
	/**
	 * Set the background and text colors for today
	 * @param convertView The current view for this position in the grid
	 * @param tv The text view to change the text color for
	 * @param useImages True if images should be used for the background, false if we should just set the background color
	 */
	@SuppressWarnings("deprecation")
	private void setupToday(View convertView, TextView tv, boolean useImages){
		Drawable bgImage = null;
		int bgColor = 0;
		if(useImages)
			bgImage = context.getResources().getDrawable(R.drawable.cal_today);
		else
			bgColor = context.getResources().getColor(R.color.calendar_today_bkg);
		int textColor = context.getResources().getColor(R.color.calendar_today_text);
		setColors(convertView, tv, useImages, bgImage, bgColor, textColor);
	}
	
	/**
	 * Set background and text color for the given day
	 * @param day The day that we will check for events on
	 * @param convertView The current view for this position in the grid
	 * @param tv The text view to change the text color for
	 * @param useImages True if images should be used for the background, false if we should just set the background color
	 */
	@SuppressWarnings("deprecation")
	private void setupEventColors(int day , View convertView, TextView tv, boolean useImages) {
		Drawable bgImage = null;
		int bgColor = 0;
        boolean hasMultipleDomains = context.getResources().getBoolean(R.bool.has_multiple_domains);
		
		int textColor;
		// use images for the background, otherwise set the background color
		if(useImages){
			// event day
			bgImage = context.getResources().getDrawable(R.drawable.cal_day_on);
			
			// get the text color
			textColor = context.getResources().getColor(R.color.calendar_event_day);

            if (hasMultipleDomains) {
                // With several domains, the drawable named cal_day_on is looked up through
                // AppDomain.getResID. When that lookup returns a drawable, it replaces the default
                // chosen above. The text color stays as set.
                int resId = AppDomain.getResID(context.getApplicationContext(),"cal_day_on", "drawable");
                Drawable tryGetResId = context.getResources().getDrawable(resId);
                // if we have gotten the correct drawable from the correct package
                if(tryGetResId!=null)
                    bgImage = tryGetResId;
            }
		}
		else{
			bgColor = context.getResources().getColor(R.color.calendar_event_bkg);
			textColor = context.getResources().getColor(R.color.calendar_event_day);
		}
		
		setColors(convertView,tv,useImages,bgImage,bgColor,textColor);
	}
	
	/**
	 * Set background and text color for days with no events
	 * @param convertView The current view for this position in the grid
	 * @param tv The text view to change the text color for
	 * @param useImages True if images should be used for the background, false if we should just set the background color
	 */
	@SuppressWarnings("deprecation")
	private void setNoEventsColors(View convertView, TextView tv, boolean useImages) {
		Drawable bgImage = null;
		int bgColor = 0;
		// use images for the background, otherwise set the background color
		if(useImages){
			// not event day
			bgImage = context.getResources().getDrawable(R.drawable.cal_day_off);
		}
		else{
			bgColor = context.getResources().getColor(R.color.calendar_not_event_bkg);
		}
		
		// get the text color
		int textColor = context.getResources().getColor(R.color.calendar_no_event_day);

        setColors(convertView,tv,useImages,bgImage,bgColor,textColor);
	}
	
	/**
	 * Set the background and text colors for the given view and TextView
	 * @param convertView The current view for this position in the grid
	 * @param tv The text view to change the text color for
	 * @param useImages True if images should be used for the background, false if we should just set the background color
	 * @param bgImage The image to use as the background, if not null this will be used for the background, otherwise the bgColor will be used
	 * @param bgColor The color to use as the background (if the bgImage is null)
	 * @param textColor The color for the text
	 */
	@SuppressWarnings("deprecation")
	private void setColors(View convertView,TextView tv,boolean useImages,Drawable bgImage, int bgColor, int textColor){
		// When images are wanted but no drawable was given, the color is used instead. In the
		// callers' image branches bgColor stays 0, which Android draws as fully transparent.
		if(useImages && bgImage != null){
			convertView.setBackgroundDrawable(bgImage);
		}
		else{
			convertView.setBackgroundColor(bgColor);
		}
		tv.setTextColor(textColor);
	}

	/**
	 * Holder class used for tracking calendar cells
	 */
	class CalendarHolder  {
		/**
		 * TextView that we will use to display items
		 */
		TextView tv;
	}
}
