/*
 * Shows the user's My Schedule list on the shared schedule screen. The one-argument
 * onActivityCreated passes a limit of 50 to the two-argument form, which clears isOneDay.
 * getEvents picks the date range from the hide_old_events flag. It then queries EventService
 * either by category or as a page.
 */
package com.zenvevia.amp.lib.schedule;

import android.os.Bundle;
import android.util.Log;

import com.zenvevia.amp.lib.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyScheduleFragment extends AbstractScheduleFragment
{
  @Override
  public void onActivityCreated(Bundle savedInstanceState, int limit) {
    // Should always call up through to your superclass. 
    super.onActivityCreated(savedInstanceState, limit);
    
    isOneDay = false;
    
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    int EVENTS_LIMIT = 50;
    onActivityCreated(savedInstanceState, EVENTS_LIMIT);
  }
  
  @Override
  public void setScheduleType()
  {
    setScheduleType("myschedule");
  }
  
  @Override
  public List<Event> getEvents()
  {
    // Asks for 51 rows, one more than the limit of 50 used in onActivityCreated.
    return getEvents(0, 51);
  }
  
  @Override
  public List<Event> getEvents(int offset, int limit)
  {
    Log.d("AbstractScheduleFragment", "Getting eventssss...");
    ArrayList<Event> dayEvents;
    
    // With hide_old_events set, the null start and -1 days are passed on unchanged. Otherwise the
    // range starts now and spans the resource day count.
    Date startDate = null;
    int numDays = -1;
    
    boolean hideOldEvents = getResources().getBoolean(R.bool.hide_old_events);
    
    if (!hideOldEvents)
    {
      startDate = new Date();
      // A non-numeric schedule_num_days string makes parseInt throw NumberFormatException.
      numDays = Integer.parseInt(getResources().getString(R.string.schedule_num_days));
    }
    int categoryId = getArguments().getInt("CategoryId", 0);
    // Only "Id" is read here, whereas DayEventFragment uses "schedulesource" first when it is set.
    int scheduleId = getArguments().getInt("Id",0);
    
    Log.d("AbstractScheduleFragment", "categoryId is " + categoryId);
    Log.d("AbstractScheduleFragment", "scheduleId is " + scheduleId);
    
    // A positive CategoryId selects the unpaged category query; otherwise offset and limit page
    // the general query.
    if(categoryId > 0)
    {
      dayEvents = getEventSvc().getEventsForCategory(startDate, false, numDays, scheduleId, categoryId);
    }
    else
    {
      boolean unified_schedule = getResources().getBoolean(R.bool.unified_schedule);
      dayEvents = getEventSvc().getEvents(false, startDate, numDays, scheduleId, offset, limit, unified_schedule);
    }
    
    return dayEvents;
  }
}
