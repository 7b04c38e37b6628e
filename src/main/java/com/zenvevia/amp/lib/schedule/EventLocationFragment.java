/*
 * Builds the menu by asking the injected EventService, for each known location, whether it has
 * events in the schedule over the coming days, and keeps those that do as Location items. A tap
 * takes the item at that position in menuItems and opens ScheduleActivity with the root item's
 * extras plus LocationId and Name.
 */
package com.zenvevia.amp.lib.schedule;

import android.content.Intent;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.map.AmpLocation;
import com.zenvevia.amp.lib.menu.AbstractMenuFragment;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the locations that have events in a schedule. Tapping one opens the schedule with that
 * location's events (ScheduleFragment's LocationId argument).
 */
public class EventLocationFragment extends AbstractMenuFragment
{
  private final String TAG = "EventLocationFragment";

  @Inject
  EventService eventSvc;

  @Override
  public List<Item> populateMenuItems(int rootId)
  {
    // The same schedule id and days that ScheduleFragment uses without Date and NumDays.
    int scheduleId = getArguments().getInt("schedulesource", 0);
    // A missing or zero schedulesource falls back to the menu's root item.
    if (scheduleId == 0) scheduleId = rootId;
    Date startDate = new Date();
    // Zeroing hours, minutes and seconds starts the range at today's local midnight; milliseconds
    // stay as they are.
    startDate.setHours(0);
    startDate.setMinutes(0);
    startDate.setSeconds(0);
    int numDays = Integer.parseInt(getResources().getString(R.string.schedule_num_days));

    List<Item> locations = new ArrayList<Item>();
    for (AmpLocation location : LocationInfoManager.getAllLocationItems())
    {
      if (!eventSvc.getEventsAtLocation(location.getItemId(), scheduleId, startDate, numDays).isEmpty())
      {
        Item item = new Item();
        item.setId(location.getItemId());
        item.setName(location.getName());
        item.setItemType("Location");
        locations.add(item);
      }
    }
    Log.d(TAG, "locations with events: " + locations.size());
    return locations;
  }

  @Override
  public void handleItemClick(long id, int position)
  {
    Item item = menuItems.get(position);
    Intent intent = Factory.getNavigationManager().getIntentForItem(getActivity(), rootId);
    // Only the class is swapped, so the extras made for rootId travel on.
    intent.setClass(getActivity(), ScheduleActivity.class);
    intent.putExtra("LocationId", item.getId());
    intent.putExtra("Name", item.getName());
    startActivity(intent);
  }
}
