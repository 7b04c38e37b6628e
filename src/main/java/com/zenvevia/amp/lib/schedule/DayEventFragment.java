/*
 * Shows the events of one day, taken from the "Date" argument, in the shared schedule screen.
 * onActivityCreated sets isOneDay and writes the formatted date into the title view. Each
 * getEvents call reads the arguments again. It then queries EventService either for one category
 * on that day or for a page of the day's events.
 */
package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DayEventFragment extends AbstractScheduleFragment
{
  private static final String TAG = "DayEventFragment";
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Log.d(TAG, "oncreateView");
    
    return super.onCreateView(inflater, container, savedInstanceState, R.layout.day_event);
  }
  
  /**
   * Page size. The no-argument getEvents asks for one more than this, so 51 rows.
   */
  protected int EVENTS_LIMIT = 50;
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState, int limit) {
    // Should always call up through to your superclass. 
    super.onActivityCreated(savedInstanceState, limit);
    mCtx = LibraryApplication.context;
    
    Log.d(TAG, "Getting events...");
    
    isOneDay = true;
    
    // The "Date" argument must be present here, because formatting a null date throws.
    selectedDate = (Date)getArguments().getSerializable("Date");
    SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.day_event_format));
    
    TextView title = (TextView)getView().findViewById(R.id.dayEventTitleTV);
    title.setText(sdf.format(selectedDate));
    setTextColor(title);
  }
  
  Date selectedDate;
  
  @Override
  public List<Event> getEvents() {
    return getEvents(0, EVENTS_LIMIT + 1);
  }
  
  @Override
  public List<Event> getEvents(int offset, int limit)
  {
    selectedDate = (Date)getArguments().getSerializable("Date");
    ArrayList<Event> dayEvents;
    
    // A CategoryId that is absent or 0 selects the paged query below.
    int categoryId = getArguments().getInt("CategoryId", 0);
    
    // we need to get the scheduleId from schedulesource if it exists
    // if this is accessed through event details we have categoryid and schedulesource
    // if not, then it's only going to have id
    int scheduleId = getArguments().getInt("schedulesource",0);
    // "schedulesource" is used when it is non-zero, and "Id" otherwise. If both are missing,
    // scheduleId stays 0.
    if(scheduleId == 0) scheduleId = getArguments().getInt("Id",0);
    
    Log.d(TAG, "categoryId is " + categoryId);
    
    if(categoryId > 0)
    {
      // The category query takes no offset or limit, so this path is not paged and always covers
      // one day.
      dayEvents = eventSvc.getEventsForCategory(selectedDate, false, 1, scheduleId, categoryId);
    }
    else
    {
      // This resource flag is passed through unchanged as the last argument of getEvents.
      boolean unified_schedule = getResources().getBoolean(R.bool.unified_schedule);
      
      dayEvents = eventSvc.getEvents(false, selectedDate, 1, scheduleId, offset, limit, unified_schedule);
    }
    
    return dayEvents;
  }
  
  @Inject
  EventService eventSvc;
}
