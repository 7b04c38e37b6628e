/*
 * Builds the category menu for a schedule and opens the schedule of the category the user taps.
 * populateMenuItems reads the fragment arguments to choose either one given day or a span starting
 * at midnight today. It asks EventService for the categories of events in that span and stores
 * isOneDay and categoryDate. handleItemClick passes those two fields, with rootId and the tapped
 * item's id, to the navigation manager, so a click reuses whatever populateMenuItems last stored.
 */
package com.zenvevia.amp.lib.schedule;

import android.content.Intent;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.menu.AbstractMenuFragment;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CategoriesFragment extends AbstractMenuFragment
{
  private final String TAG = "CategoriesFragment";
  
  @Inject
  EventService eventSvc;
  
  private boolean isOneDay;
  private Date categoryDate;
  
  @Override
  public List<Item> populateMenuItems(int rootId) 
  {
    ArrayList<Item> categories = new ArrayList<Item>();
    // A rootId of 0 skips the service call and returns the empty list.
    if(rootId != 0)
    {
      isOneDay = getArguments().getBoolean("isOneDay",false);
      
      Date selectedDate = new Date();
      int numDays = 1;
      
      // In one-day mode the search covers a single day from the "Date" argument. Otherwise
      // categoryDate is cleared and the search runs numDays from the start of today.
      if(isOneDay)
      {
        selectedDate = (Date)getArguments().getSerializable("Date");
        categoryDate = selectedDate;
      }
      else
      {
        categoryDate = null;
        // Set newDate to the current date and set the time to the beginning of the day.
        selectedDate = new Date();
        selectedDate.setHours(0);
        selectedDate.setMinutes(0);
        selectedDate.setSeconds(0);
        
        // The day count comes from a string resource; a non-numeric value makes parseInt throw
        // NumberFormatException.
        String numDaysString = getResources().getString(R.string.schedule_num_days);
        numDays = Integer.parseInt(numDaysString);
      }
      
      // Get the event categories
      categories = eventSvc.getCategoriesForEvents(selectedDate, false, numDays, rootId);
    }
    
    return categories;   
  }
  
  @Override
  public void handleItemClick(long id, int position)
  {
    // The click id is cast to int and used as an index into menuItems.
    Item item = menuItems.get((int)id);
    Intent intent;
    intent = Factory.getNavigationManager().getScheduleForCategory(getActivity(), 
                                                                          rootId,   
                                                                          isOneDay, 
                                                                          categoryDate, 
                                                                          item.getId());
    // When the navigation manager returns null, the click does nothing.
    if(intent != null)
    {
      Log.d(TAG,"putting name:" + item.getName());
      intent.putExtra("Name", item.getName());
      // The dialog title is read back from the intent, so it is the name stored just above.
      showLoadingDialog(intent.getStringExtra("Name"));
      startActivity(intent);
    }
  }
}
