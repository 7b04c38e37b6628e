/*
 * Contract for the schedule data the screens use. It covers reading events by day, category,
 * location, item, keyword or alphabet, listing the categories and days that have events, and
 * reading or changing My Schedule membership. Many methods share the same parameters: a start
 * date, a day count, a schedule id and, for paged reads, a start offset and limit. The methods
 * named ...Query return a String built from those parameters instead of a list.
 */
package com.zenvevia.amp.lib.schedule;

import android.app.Activity;

import com.zenvevia.amp.lib.item.Item;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public interface EventService {

  /**
   * Interface fields are implicitly public static final, so every implementation sees this as TAG.
   */
  String TAG = "EventManager"; 

  boolean getMySchedule(int eventId);

  void updateMySchedule(int scheduleId, boolean checked);

  boolean changeMyScheduleState(Event curEvent);

  ArrayList<Item> getCategoriesForEvents(Date categoryDate, boolean mySchedule,
      int daysToSearch, int scheduleId);

  List<Event> getEventsAtLocation(Integer locationId);

  /**
   * Takes the same parameters as the paged getEvents overload.
   */
  String getEventsQuery(boolean mySchedule, Date startDate, int numDays, int scheduleId, int start, int limit, boolean unified);

  String getEventsDaysQuery(Date startDate, int numDays, int scheduleId, boolean unified, boolean hideOldEvents);

  /**
   * The shown callers pass 1 day for a single-day view and the resource day count, or -1, for My
   * Schedule.
   */
  ArrayList<Event> getEventsForCategory(Date categoryDate,
      boolean mySchedule, int daysToSearch, int scheduleId, int categoryId);

  long getMaxDate();

  ArrayList<Event> searchEvents(String searchText, Date startDate, Date endDate,
      boolean isMySchedule, String[] scheduleIds);

  ArrayList<Event> getEventsAtLocation(int locationId, Date startDate, int numDays);

  ArrayList<Event> getEventsAtLocation(int locationId, int scheduleSource,
      Date startDate, int numDays);
  
  ArrayList<Item> getEventsAndItemsAtLocation(Integer locationId, String itemType);
  
  /**
   * Unpaged form. The overload below adds start and limit for paging.
   */
  ArrayList<Event> getEvents( boolean mySchedule, Date startDate,
      int numDays, int scheduleId, boolean unified_schedule);

  ArrayList<Event> getEvents(boolean mySchedule, Date startDate,
      int numDays, int scheduleId, int start, int limit, boolean unified_schedule);

  /**
   * MultipleDaysFragment calls this with a null start date and -1 days.
   */
  List<Calendar> getEventDays(Date startDate, int numDays, int scheduleId, boolean unified_schedule, boolean hide_old_events);

  ArrayList<Event> getMyScheduleEvents();

  ArrayList<Event> getEventsForItemId(int itemId, Date startDate, int numDays);

  Item getHeaderRow(int eventId);

  void handleExternalCalendarAdd(Activity act, Event event);

  String getCollapseEventsQuery(boolean mySchedule, Date startDate, int numDays, int scheduleId, boolean unified);

  Calendar getCalendarStartDate(int scheduleId);

  Calendar getCalendarEndDate(int scheduleId);

  ArrayList<Event> getKeywordEvents(Date startDate, boolean mySchedule,
      int numDays, int scheduleId, int start, int limit, String[] filters);
  
  ArrayList<Event> getAlphabetEvents( Date startDate, boolean mySchedule, int numDays, int scheduleId, int start, int limit, boolean unified);
  
}
