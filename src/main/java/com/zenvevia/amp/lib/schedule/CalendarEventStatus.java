package com.zenvevia.amp.lib.schedule;

import java.util.Calendar;

/**
 * One day cell of the calendar month grid and whether any events fall on it.
 */
public class CalendarEventStatus
{
  private Calendar calendar;
  private boolean hasEvents;

  public CalendarEventStatus(Calendar calendar, boolean hasEvents)
  {
    this.calendar = calendar;
    this.hasEvents = hasEvents;
  }

  public Calendar getCalendar()
  {
    return calendar;
  }

  public boolean hasEvents()
  {
    return hasEvents;
  }

  public void setEventStatus(boolean hasEvents)
  {
    this.hasEvents = hasEvents;
  }
}
