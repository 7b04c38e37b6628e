/*
 * Builds a horizontal row of toggle buttons, one per slider item that a SliderMenuMap supplies,
 * and keeps the map's visible locations in step with which buttons are on. launchTask starts
 * SetupSliderTask. Off the main thread it loads the items, restores the ids stored under the
 * ActiveSliderItems property into userSliderItems and marks those items selected. Back on the main
 * thread it attaches the adapter, sets up overlays and shows locations for every restored id.
 * Pressing a button then adds its id to userSliderItems or removes it, and shows or hides its
 * locations.
 */
package com.zenvevia.amp.lib.map;

import android.app.Activity;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.ArrayList;
import java.util.List;

public class SliderMenu {
	
/**
 * Inner, non-static adapter that reads sliderItems, iconHeight, userSliderItems and sliderMenuMap
 * from the enclosing menu, so it works only after the task has filled sliderItems.
 */
public class SliderAdapter extends BaseAdapter {

	private static final String TAG = "SliderAdapter";
	private LayoutInflater mInflater;

	public SliderAdapter(Activity context) {

		mInflater = LayoutInflater.from(context);
	}

	protected class MenuViewHolder {
		public Button button;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final LocationInfoManager.SliderItem row = sliderItems.get(position);

		MenuViewHolder holder;

		// A view is inflated only when none is recycled; the holder stored in its tag saves the
		// findViewById lookup on reuse.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.cell_slidable_menu, null);

			holder = new MenuViewHolder();

			holder.button = (Button) convertView
					.findViewById(R.id.image);

			convertView.setTag(holder);
		} else {
			holder = (MenuViewHolder) convertView.getTag();
		}
		final MenuViewHolder finalHolder = holder;
		
		// The listener is replaced on every bind because a recycled button may still point at
		// another row's item.
		holder.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleButtonPress(finalHolder.button, row);
			}

			
		});
		
		StateListDrawable drawable = new StateListDrawable();
		// The selected state is added before the empty state set, which matches any state, so
		// selected buttons show the pressed drawable.
		drawable.addState(new int[] { android.R.attr.state_selected },
				row.getPressedDrawable());
		drawable.addState(new int[] {}, row.getUnpressedDrawable());
		holder.button.setBackgroundDrawable(drawable);
		
		// Selection is taken from the item, not kept from a recycled view.
		if(row.isSelected())
			holder.button.setSelected(true);
		else
			holder.button.setSelected(false);
		
		Log.d(TAG,"slider item height:"+iconHeight);
		
		holder.button.setLayoutParams(new LinearLayout.LayoutParams(iconHeight, iconHeight));
		
		
		
		return convertView;
	}

	/**
	 * Based on whether the button is now selected or de-selected
	 * we will either add all of the locations for the given slider item id
	 * to the map, or we will remove all of the locations
	 * @param theButton
	 * @param item
	 */
	private void handleButtonPress(Button theButton, LocationInfoManager.SliderItem item){
		// The new state is the opposite of the button's current state and is copied to the item so
		// later binds keep it.
		boolean newSelectionStatus = !theButton.isSelected();
		theButton.setSelected(newSelectionStatus);
	    
		item.setSelected(newSelectionStatus);
		if (null != item) {
			
			if (newSelectionStatus) {
				// mark location as active
				sliderMenuMap.showLocationsForSliderItem(item.getId());
				userSliderItems.put(item.getId(), item.getId());
			} else {
				sliderMenuMap.hideLocationsForSliderItem(item.getId());
				userSliderItems.delete(item.getId());
			}
		}
	}
	@Override
	public int getCount() {
		return sliderItems.size();
	}

	@Override
	public Object getItem(int position) {
		return sliderItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		return sliderItems.get(position).getId();
	}
}
	protected SliderAdapter sliderMenuAdapter;
	private final String TAG = "SliderMenu";
	
	/**
	 * Key value is the id of the slider item.
	 * Value is simply a copy of the same id.
	 * Active slider items are those whose ids are currently mapped
	 * in userSliderItems
	 */
	private SparseIntArray userSliderItems = new SparseIntArray();
	private int iconHeight;
	List<LocationInfoManager.SliderItem> sliderItems;
	
	
	protected SliderMenuMap sliderMenuMap;
	public SliderMenu(SliderMenuMap map, int iconHeight){
		this.sliderMenuMap = map;
		this.iconHeight = iconHeight;
		
	}
	
	/**
	 * AsyncTask.execute must be called on the main thread.
	 */
	public void launchTask(){
		Log.d(TAG,"start launch Task");
		SetupSliderTask task = new SetupSliderTask();
		task.execute();
	}
	
	private List<Integer> getActiveSliderItems(){
		
		DatabaseService db = Factory.getMainDatabase();
		List<Integer> activeItems = new ArrayList<Integer>();
		try{
			db.lock();
			String sliderItems = db.getItemExtraProperty(sliderMenuMap.getMapId(), "ActiveSliderItems", "-1");
			
			// The default "-1" means no list is stored, which leaves userSliderItems as it was.
			if(!sliderItems.equals("-1")){
				// Whitespace around commas is allowed, so "3, 7,12" gives 3, 7 and 12; each id
				// goes into userSliderItems as both key and value.
				String[] rawActiveItems = sliderItems.split("\\s*,\\s*");
				 
				int id;
				for(String itemId : rawActiveItems){
					id = Integer.parseInt(itemId);
					userSliderItems.put(id, id);
					
				}
			}
			
		}
		finally{
			// Unlock runs in finally, so the database lock is released even when parsing throws.
			db.unlock();
		}
		
		return activeItems;
	}
	
	private class SetupSliderTask extends AsyncTask<Void, Boolean, ListAdapter>{
		private final String TAG = "SetupSliderTask";
		ProgressBar progressBar;
		LinearLayout sliderMenu;
		HorizontalListView listView;
		
		/**
		 * Fetch the slider menu view and configure things like
		 * the listview and the progress bar.
		 */
		public void prepareSliderMenu(){
			Log.d(TAG,"preparing slider menu");
			 if(sliderMenu == null)
			 	sliderMenu = (LinearLayout) sliderMenuMap.getSliderMenuView();
			 
			 if(sliderMenu != null){
				sliderMenu.setVisibility(View.VISIBLE);
				listView = (HorizontalListView) sliderMenu.findViewById(R.id.listview);
				progressBar = (ProgressBar) sliderMenu.findViewById(R.id.progressBar);
				Log.d(TAG,"done inflating slider menu");
			 }
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			prepareSliderMenu();
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected ListAdapter doInBackground(Void ... params){
			 sliderItems = sliderMenuMap.getSliderItems();
			 
			 // No items returns null, which makes onPostExecute hide the menu.
			 if(sliderItems == null || sliderItems.size() == 0){
				 return null;
			 }
			
			 getActiveSliderItems();
			 
			 //Mark the previously active slider items as selected
			if(userSliderItems != null && userSliderItems.size() > 0){
		        for(LocationInfoManager.SliderItem item: sliderItems){
		        	// SparseIntArray.get returns 0 for absent keys, so a non-zero value means the
		        	// id was restored as active.
		        	if(userSliderItems.get(item.getId()) != 0){
		        		item.setSelected(true);
		        	}
		        }
		     }
				
			sliderMenuAdapter = new SliderAdapter(sliderMenuMap.getMapActivity());
				
			 return sliderMenuAdapter;
		}
		
		@Override
		protected void onPostExecute(ListAdapter adapter){
			 super.onPostExecute(adapter);
			 
			 if(adapter != null){
				listView.setAdapter(adapter);
				listView.setVisibility(LinearLayout.VISIBLE);
				progressBar.setVisibility(View.GONE);
				 listView.bringToFront();
				 
				 
				 // Overlays are set up before the restored ids are shown.
				 if(sliderItems != null && sliderItems.size() > 0)
					 sliderMenuMap.setupSliderItemOverlays();
	
				 
				 // valueAt gives the stored id, since keys and values are equal.
				 for(int i = 0; i < userSliderItems.size(); ++i)
					 sliderMenuMap.showLocationsForSliderItem(userSliderItems.valueAt(i));
			 } else {
				 if (progressBar != null)
					 progressBar.setVisibility(View.GONE);
				 
				 if (sliderMenu != null)
					sliderMenu.setVisibility(View.GONE);
			 }
		}
	}

}
