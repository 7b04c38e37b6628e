/*
 * Data holder for one schedule entry. It adds to Item the fields a schedule needs: start and end
 * as Date objects and as preformatted strings, an epoch and a length, the location, the source
 * schedule, and flags for grouping, My Schedule membership and expiry. The accessors do no
 * checking or conversion. The string, Date and epoch forms of a time agree only if whoever fills
 * them keeps them in step.
 */
package com.zenvevia.amp.lib.schedule;

import com.zenvevia.amp.lib.item.Item;

import java.util.Date;

public class Event extends Item
{
  private String startTimeString;
  
  private String startDateString;
  
  /**
   * Stored and returned exactly as given; no unit or time zone is applied here.
   */
  private long epoch;
  
  private String endTimeString;
  
  /**
   * Kept apart from the inherited Item id and from itemId; each has its own setter.
   */
  private int eventId;
  
  private String locationName;
  
  private int locationId;
  
  private long eventLength;
  
  /**
   * Holds the My Schedule flag that getMySchedule returns; nothing here updates it except
   * setMySchedule.
   */
  private boolean mySchedule;
  
  private int scheduleSourceId;
  
  private boolean isGrouped;
  
  /**
   * The setters keep the Date references passed in. A caller that later changes that Date object
   * also changes the event's value.
   */
  private Date startDate;
  private Date endDate;
  
  private int itemId;
  
  /**
   * Written only by setExpired and read only by isExpired.
   */
  private boolean expiredEvent;
  
  public int getItemId()
  {
    return itemId;
  }
  
  public void setItemId(int _itemId)
  {
    itemId = _itemId;
  }
  
  public long getEpoch()
  {
    return this.epoch;
  }
  
  public void setEpoch(long _epoch)
  {
    this.epoch = _epoch;
  }
  
  public String getStartDateString() 
  {
    return startDateString;
  }

  public void setStartDateString(String date)
  {
    this.startDateString = date;
  }
  
  public String getStartTimeString() 
  {
    return startTimeString;
  }

  public void setStartTimeString(String time)
  {
    this.startTimeString = time;
  }

  public String getEndTimeString() 
  {
    return endTimeString;
  }
  
  public void setEndTimeString(String endtime)
  {
    this.endTimeString = endtime;
  }

  public int getEventId()
  {
    return eventId;
  }
  public void setEventId(int eventId)
  {
    this.eventId = eventId;
  }

  public boolean getMySchedule()
  {
    return mySchedule;
  }
  
  public void setMySchedule(boolean _mySchedule)
  {
    mySchedule = _mySchedule;
  }
  
  public void setLocationName(String locationName)
  {
    this.locationName = locationName;
  }
  public String getLocationName()
  {
    return locationName;
  }

  public void setLocationId(int locationId)
  {
    this.locationId = locationId;
  }
  public int getLocationId()
  {
    return locationId;
  }
  
  public void setEventLength(long eventLength)
  {
    this.eventLength = eventLength;
  }
 
  public long getEventLength(){
    return this.eventLength;
  }

  public int getScheduleSourceId()
  {
    return scheduleSourceId;
  }
  public void setScheduleSourceId(int ScheduleSourceId)
  {
    this.scheduleSourceId = ScheduleSourceId;
  }
  
  public void setGrouped(boolean isGrouped)
  {
    this.isGrouped = isGrouped;
  }
  public boolean isGrouped()
  {
    return this.isGrouped;
  }
  
  public void setStartDate(Date startDate)
  {
    this.startDate = startDate;
  }
  
  public Date getStartDate()
  {
    return this.startDate;
  }

  public void setEndDate(Date endDate)
  {
    this.endDate = endDate;
  }
  
  public Date getEndDate()
  {
    return this.endDate;
  }

  public void setExpired(boolean exp)
  {
    expiredEvent = exp;
  }

  
  public boolean isExpired(){return expiredEvent;}
}
