package com.zenvevia.amp.lib.schedule;

import com.google.inject.Inject;

import java.util.Calendar;

/**
 * A calendar whose month runs from its item's monthstarttime to its monthendtime (set beside its
 * calendartype) instead of the first to the last day of a calendar month. The window is fixed, so
 * the month buttons are hidden. Without those settings it shows the current calendar month.
 */
public class ShiftedCalendarFragment extends CalendarFragment
{
  private static final String TAG = "ShiftedCalendarFragment";

  @Inject
  private EventService eventSvc;

  /**
   * The given calendar is the one the title is read from, so it is moved to the window's start.
   */
  @Override
  protected void setStartOfMonth(Calendar startOfMonth)
  {
    Calendar start = eventSvc.getCalendarStartDate(getRootId());
    if (start != null)
      startOfMonth.setTime(start.getTime());
    super.setStartOfMonth(startOfMonth);
  }

  @Override
  protected void setEndOfMonth(Calendar endOfMonth)
  {
    Calendar end = eventSvc.getCalendarEndDate(getRootId());
    super.setEndOfMonth(end != null ? end : endOfMonth);
  }

  @Override
  protected void setMaxMonth()
  {
    setMaxMonth(getCalendar().get(Calendar.MONTH));
    setMaxYear(getCalendar().get(Calendar.YEAR));
  }

  @Override
  protected void setMinMonth()
  {
    setMinMonth(getCalendar().get(Calendar.MONTH));
    setMinYear(getCalendar().get(Calendar.YEAR));
  }

  /**
   * Days outside the window are drawn as days of another month.
   */
  @Override
  public CalendarAdapter getNewCalendarAdapter()
  {
    return new CalendarAdapter(getActivity(), getCalendar(), getMonthStart(), getMonthEnd(), getDates());
  }
}
