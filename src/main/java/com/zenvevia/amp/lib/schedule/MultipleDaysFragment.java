/*
 * Lists each day that has events for a schedule and opens the day the user taps. onActivityCreated
 * reads the "Id", "ScheduleId" and "ItemType" arguments, styles the list, wires the click handler
 * and starts SetupDaysTask. The task loads the days from EventService on a background thread, then
 * stores them in eventDays and installs MultipleDaysAdapter. Both the adapter and the click
 * handler index into eventDays, so the list shows no rows until the task finishes. A tap builds
 * either a one-day ScheduleActivity intent or a sub-schedule intent, depending on the item type.
 */
package com.zenvevia.amp.lib.schedule;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpAdapter;
import com.zenvevia.amp.lib.base.AmpListFragment;
import com.zenvevia.amp.lib.item.Item;
import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class MultipleDaysFragment extends AmpListFragment
{
  private static final String TAG = "MultipleDaysActivity";
  
  /**
   * The schedule whose days are listed; it falls back to rootId when "ScheduleId" is absent.
   */
  int schedId;
  
  /**
   * Compared case-insensitively with "scheduleview" on each click.
   */
  String itemType;
  
  @Inject
  EventService eventSvc;
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) 
  {
    super.onActivityCreated(savedInstanceState);
    rootId = getArguments().getInt("Id",0);
    schedId = getArguments().getInt("ScheduleId",0);
    itemType = getArguments().getString("ItemType");
    
    // A missing or zero "ScheduleId" argument means the days of the "Id" schedule are listed.
    if (schedId == 0) schedId = rootId;
    
    Log.d(TAG, "schedule id is " + schedId);
    setupListView();
    
    setupOnItemClickListener();
    
    // A new task is built on each call, because an AsyncTask instance can be executed only once.
    SetupDaysTask task = new SetupDaysTask();
    
    task.execute();
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Log.d(TAG, "onCreateView:" + rootId);
    View vw = super.onCreateView(inflater, container, savedInstanceState, R.layout.menu);
    
    // With multiple domains, AppDomain looks up the "background" drawable by name. Otherwise the
    // fixed R.drawable.background is used.
    if(getResources().getBoolean(R.bool.has_multiple_domains) == true)
    {
      int resId = AppDomain.getResID(getActivity(), "background", "drawable");
      Drawable eventBkg = getResources().getDrawable(resId);
      setViewBackground(vw, eventBkg);
    }
    else
      setViewBackground(vw, getResources().getDrawable(R.drawable.background));
    
    return vw;
  }
  
  /**
   * Abstracts the setting of backgrounds between their deprecated name and current version.
   * @param view view to set background
   * @param background background to set
   */
  private void setViewBackground(View view, Drawable background)
  {
	  // View.setBackground exists only from API 16 (Jelly Bean), so older devices use the
	  // deprecated setBackgroundDrawable.
	  if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
	  {
		  view.setBackgroundDrawable(background);
	  }
	  else
	  {
		  view.setBackground(background);
	  }
  }
  
  /**
   * Assigned only in SetupDaysTask.onPostExecute and read by both the adapter and the click
   * listener; it is null before that.
   */
  List<Calendar> eventDays;

  private void setupListView()
  {
    ListView lv = getListView();
    
    setupDivider(lv);
    
    // A zero cache colour hint together with a transparent background lets the fragment's
    // background drawable show behind the rows, including while scrolling.
    lv.setCacheColorHint(0);
    lv.setBackgroundColor(Color.TRANSPARENT);      
  }
  
  private void setupOnItemClickListener()
  {
    ListView lv = getListView();
    
    lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
          Intent intent;
          
          // The position lines up with the adapter row, because the adapter returns
          // eventDays.get(position).
          Calendar selectedDate = eventDays.get(position);
          
          // "scheduleview" in any letter case opens ScheduleActivity for the single tapped day.
          // Every other item type asks for a sub-schedule intent for schedId.
          if(itemType.equalsIgnoreCase("scheduleview"))
          {
            intent = Factory.getNavigationManager().getIntentForItem(getActivity(), rootId);
            // Only the target class is replaced, so the extras from getIntentForItem are kept.
            intent.setClass(getActivity(), ScheduleActivity.class);
            // The "schedulesource" argument is forwarded as it is, or as 0 when absent.
            int scheduleSource = getArguments().getInt("schedulesource", 0);
            intent.putExtra("schedulesource", scheduleSource);
            intent.putExtra("NumDays", 1);
            // The extra is stored as a Serializable Date, the form read back by
            // getSerializable("Date").
            intent.putExtra("Date", selectedDate.getTime());
            
            Log.d(TAG, "schedule source:" + scheduleSource); 
            Log.d(TAG, "date:" + selectedDate.getTime());
          }
          else
          {
            intent = Factory.getNavigationManager().getSubScheduleIntentForId(getActivity(), schedId, true, selectedDate.getTime());
          }
          
          startActivity(intent);
        }
      });
  }
  
  /**
   * Adapter over eventDays that shows one formatted date per row. It is created only after
   * eventDays is set.
   */
  class MultipleDaysAdapter extends AmpAdapter
  {
    
    public MultipleDaysAdapter(Activity ctx)
    {
      super(ctx);
    }

    @Override
    public int getCount() 
    {
      return eventDays.size();
    }
    
    @Override
    public Object getItem(int position) 
    { 
      return eventDays.get(position); 
    }
    
    /**
     * Full month name, two-digit day and four-digit year.
     */
    private static final String DATE_FORMAT = "MMMM dd, yyyy";
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) 
    {
      MenuViewHolder holder;
      
      // A new row is inflated only when no recycled view is offered; the holder saved in its tag
      // avoids findViewById on reuse.
      if (convertView == null) 
      {
        convertView = getInflater().inflate(R.layout.cell_menu, null);
        
        // Creates a ViewHolder and store references to the two children
        // views we want to bind data to.
        holder = new MenuViewHolder();
        holder.text = (TextView) convertView.findViewById(R.id.name);
        holder.icon = (ImageView) convertView.findViewById(R.id.image);
        holder.nextarrow = (ImageView) convertView.findViewById(R.id.nextarrow);
        convertView.setTag(holder);
      } 
      else
      {
        // Get the ViewHolder back to get fast access to the TextView
        // and the ImageView.
        holder = (MenuViewHolder) convertView.getTag();
      }
      
      Calendar calendar = eventDays.get(position);
      
      SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
    
      String dateString = df.format(calendar.getTime());    
      
      // An Item with id 0 is handed to the base styling helpers, so every day row gets the same
      // background, text colour, height and disclosure indicator.
      Item dayInfo = new Item();
      dayInfo.setId(0);
      
      // The helpers return a view, which is reassigned in case they swap the row view.
      convertView = setBackground(dayInfo, convertView);
      setTextColor(dayInfo, holder);    
      convertView = setupRowHeight(convertView, dayInfo, holder);
      setDisclosureInd(dayInfo, holder);
      
      // The icon is cleared so that a recycled row shows no image.
      holder.icon.setImageDrawable(null);
      holder.text.setText(dateString);
      
      Log.d(TAG, "setting text:" + dateString);
      
      return convertView;
    }
    
}
  
  
  private class SetupDaysTask extends AsyncTask<Void, Void, List<Calendar>>
  {
    public SetupDaysTask()
    {
      super();
    }
    
    
    @Override
    protected List<Calendar> doInBackground(Void ... unused)
    {
      // Runs on a background thread; only resource flags and the service call happen here.
      boolean unified_schedule = getResources().getBoolean(R.bool.unified_schedule);
      
      boolean hide_old_events = getResources().getBoolean(R.bool.hide_old_events);
      
      // A null start date and -1 days are the same pair MyScheduleFragment passes when old events
      // are hidden.
      List<Calendar> events = eventSvc.getEventDays(null, -1, schedId, unified_schedule, hide_old_events);
      
      return events;
    }
    
    @Override
    protected void onPostExecute(List<Calendar> result) {
      super.onPostExecute(result);
      
      // onPostExecute runs on the UI thread. The list is stored before the adapter is created, so
      // getCount and getView read the loaded days.
      eventDays = result;
      
      MultipleDaysAdapter adapter = new MultipleDaysAdapter(getActivity());
      setListAdapter(adapter);
    }
  }
}
