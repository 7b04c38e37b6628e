/*
 * Shows the user's custom tour as a list that can be reordered and edited, using TouchListView
 * drag-and-drop and swipe-to-remove callbacks that this fragment handles. onActivityCreated reads
 * the "Content" argument and installs the injected adapter through setupListAdapter. onResume
 * reloads the items from TourManager and reinitialises the adapter. onPause writes the list back
 * by emptying the stored tour and re-adding every item. The nested adapter puts two rows before
 * the tour items, so list rows and item indexes differ by two throughout. Its Edit button switches
 * on edit mode, which shows the grabber and delete controls on each row.
 */
package com.zenvevia.amp.lib.tour;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.commonsware.cwac.tlv.TouchListView;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public class CustomTourFragment extends TourFragment implements TouchListView.DropListener, TouchListView.RemoveListener{

	private final String TAG = "CustomTourFragment";
	/**
	 * Taken from the "Content" argument and passed to every adapter init.
	 */
	String contentString;

	
	/**
	 * The same injected instance is reinitialised by setupListAdapter and onResume rather than
	 * replaced.
	 */
	@Inject CustomTourAdapter adapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A missing "Content" key gives null, which goes on to the adapter unchanged.
		contentString = getArguments().getString("Content");
		TouchListView tlv = (TouchListView) getListView();
		tlv.setAttrs(70, R.id.grabber_icon, 1);
		
		// setupListAdapter registers this fragment as the list's drop and remove listener, so drag
		// and swipe callbacks arrive at drop and remove below.
		setupListAdapter();

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.menu_editable);
	}
	
	@Override
	public List<Item> populateMenuItems(int itemId) {
		return TourManager.getCustomTourItems();
	}

	@Override
	public void setupOnItemClickListener() {
		// init always resets isEditing to false, so on the setupListAdapter path the click
		// listener is always installed.
		if(!adapter.isEditing()) {
			ListView lv = getListView();
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// List rows 0 and 1 come before the tour items, so row 2 maps to menuItems
					// index 0.
					Item item = menuItems.get(position-2);
					Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, item);
				}

			});		
		}
		
	}

	@Override
	public void drop(int from, int to) {
		Log.d(TAG, "dropped from "+from+" to "+to);
		// A reorder is a remove followed by an insert; the adapter's insert subtracts the two
		// leading rows, so a drop on row 4 lands at tour index 2.
		CustomTourAdapter adapter = (CustomTourAdapter) getListAdapter();
		Item item = adapter.getItem(from);
		if(item != null) {
			adapter.remove(item);
			adapter.insert(item, to);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void remove(int which) {
		// A swipe removal updates both the adapter and TourManager, so the stop leaves the stored
		// tour at once rather than at the next pause.
		CustomTourAdapter adapter = (CustomTourAdapter) getListAdapter();
		Item item = adapter.getItem(which);
		adapter.remove(item);		
		adapter.notifyDataSetChanged();
		TourManager.removeItemFromTour(item);		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Clearing first means the stored tour ends up holding menuItems in their current order,
		// instead of having them appended to the old contents.
		TourManager.emptyCustomTour();
		TourManager.addAllToTour(menuItems);
	}
	
	@Override
	public void onResume() {
		super.onResume();	
		Log.d(TAG, "ON RESUME");
		// Reloading on every resume picks up any changes TourManager received while this fragment
		// was paused.
		menuItems = TourManager.getCustomTourItems();
		adapter.init(getActivity(), this.contentString, menuItems, this.rootId, getMapPinPath());
		setListAdapter(adapter);
	}

	@Override
	public void setupListAdapter() {
		// Guarantees the adapter is never initialised with a null list on first setup.
		if(this.menuItems == null ){
			this.menuItems = new ArrayList<Item>();
		}

		adapter.init(this.getActivity(), this.contentString, this.menuItems, this.rootId, getMapPinPath());
		
		setListAdapter(adapter);
		TouchListView lv = (TouchListView) getListView();
		lv.setDropListener(this);
		lv.setRemoveListener(this);
		 
		// The resource flag chooses between a one-pixel coloured divider and no divider at all.
		if(getResources().getBoolean(R.bool.tour_menu_has_divider)) {
			Log.d(TAG, "custom tour has menu divider? : "+getResources().getBoolean(R.bool.tour_menu_has_divider));
			ColorDrawable divcolor = new ColorDrawable(getResources().getColor(R.color.menu_divider_color));
        	lv.setDivider(divcolor);
        	lv.setDividerHeight(1);
		} else {
        	lv.setDividerHeight(0);
        }
		// A transparent cache colour hint stops the list from drawing a solid background behind
		// rows while it scrolls.
		lv.setCacheColorHint(Color.argb(0, 0, 0, 0));
		
    	setupOnItemClickListener();
	}
	

	
	/**
	 * Adapter for the custom tour: row positions below 2 come from the base adapter, and positions
	 * 2 and up show tourItems entries with edit controls.
	 */
	public static class CustomTourAdapter extends TourAdapter {

		private Activity context;
		/**
		 * Reset to false by every init, toggled by the edit button, and read by getView to show or
		 * hide the row controls.
		 */
		private boolean isEditing;

		@Inject
		public CustomTourAdapter(Context context) {
			super(context);
		}
		
		public void init(Activity context, String contentString, List<Item> items, int id, String mapPinPath ) {
			super.init(context, contentString, id, items, "Custom Tour", false, mapPinPath);
			this.context = context;
			this.isEditing= false;
		}

		public void setEditing(boolean editing){
			isEditing = editing;
		}

		
		public boolean isEditing(){
			return isEditing;
		}

		@Override
		public void insert(Item object, int index) {
			// Example: a drop on row 5 inserts at tour index 3, while rows 0 and 1 both go to
			// index 0.
			Log.d("TourAdapter", "inserting. item is null?"+(object==null));
			//the first two list rows come before the tour items
			if(index>=2) {
				Log.d("TourAdapter", "inserting at:"+(index-2));
				super.insert(object, index-2);
			} else {
				Log.d("TourAdapter", "inserting at:"+0);
				super.insert(object, 0);
			}

		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			
			// Rows 0 and 1 are returned exactly as the base adapter built them.
			if(position>=2) {
				final Item row = this.tourItems.get(position-2);
				
				ImageView image = (ImageView)view.findViewById(R.id.image);
				image.setVisibility(View.GONE);
				
				ImageView grabber = (ImageView) view.findViewById(R.id.grabber_icon);
				ImageView delete = (ImageView) view.findViewById(R.id.nextarrow);
				delete.setImageResource(R.drawable.delete_btn);
				// The delete handler is rebound on every call with this row's name, id and
				// position, so a recycled view never keeps an earlier row's target.
				setupDeleteButton(delete, row.getName(), row.getId(), position);
	
				if(isEditing){
					grabber.setVisibility(View.VISIBLE);
					delete.setVisibility(View.VISIBLE); 
					// LinearLayout.LayoutParams takes pixels, so the icon becomes 100 by 100
					// pixels regardless of screen density.
					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(100, 100);
					delete.setLayoutParams(layoutParams);

				}
				
				else{  
					grabber.setVisibility(View.GONE);
					delete.setVisibility(View.GONE);
				}
			}
			return view;
			
			
		}

		public void setupDeleteButton(ImageView deleteButton, final String itemName, final int itemId, final int position){
			deleteButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The dialog is built on the Activity stored by init; answering No only
					// dismisses it.
					AlertDialog.Builder builder = new AlertDialog.Builder(context); 
					builder.setTitle("Remove From Tour?");
					builder.setMessage("Are you sure you want to remove " + itemName + " from your tour?");
					builder.setNegativeButton("No", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();		
						}							
					});
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirming removes the stop from TourManager by id and from the
							// adapter by the captured row position, then redraws the list.
							TourManager.removeItemFromTour(itemId);	
							Item item = (Item) getItem(position);
							remove(item);
							notifyDataSetChanged();
						}
					});
					builder.show();

				}

			});

		}

		@Override
		public View setupButtons(View convertView){
			Log.d("TourAdapter", "setting up button");

			ButtonHolder buttonHolder;
			// View-holder reuse: buttons are looked up, wired and coloured only when a cell is
			// first inflated.
			if(convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_button_dual, null); 
				buttonHolder = new ButtonHolder();
				buttonHolder.mapButton = ((Button)convertView.findViewById(R.id.map_button));
				buttonHolder.editButton = ((Button)convertView.findViewById(R.id.edit_button));
				buttonHolder.addButton = ((Button)convertView.findViewById(R.id.add_button));
				buttonHolder.startButton = ((Button)convertView.findViewById(R.id.start_button));
				setupMapButton(buttonHolder.mapButton);
				setupEditButton(buttonHolder.editButton);
				setupAddButton(buttonHolder.addButton);
				setupStartButton(buttonHolder.startButton);

				// Index 0 holds the background colour setting and index 1 the text colour; an
				// empty value falls back to the tour bar resources.
				String tourColors[] = getTourColors();
				Log.d("TourAdapter", "TOUR COLORS retrieved in custom tour activity: " + tourColors[0]);
				
				int darkerBg;
				if(!tourColors[0].equals("")) {
					int bgColor = ColorService.getColorInt(tourColors[0]);
					// The cell takes the darker shade, and each button gets a top-to-bottom
					// gradient from the configured colour to that shade, outlined in the
					// configured colour.
					darkerBg = getHSV(bgColor);
					convertView.setBackgroundColor(darkerBg);
					int gradientTop = ColorService.getColorInt(tourColors[0]);
					GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
							new int[] { gradientTop, darkerBg});
					gd.setCornerRadius(3f);
					gd.setStroke(1, gradientTop);
					// One GradientDrawable instance is set on all four buttons.
					buttonHolder.mapButton.setBackgroundDrawable(gd);
					buttonHolder.startButton.setBackgroundDrawable(gd);
					buttonHolder.editButton.setBackgroundDrawable(gd);
					buttonHolder.addButton.setBackgroundDrawable(gd);

				} else {
					darkerBg = getHSV(LibraryApplication.context.getResources().getColor(R.color.tour_bar_color));
					convertView.setBackgroundColor(darkerBg);
					GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, 
							new int[] { ColorService.getColorInt("105,105,105,1"), darkerBg});
					gd.setCornerRadius(3f);
					gd.setStroke(1, ColorService.getColorInt("105,105,105,1"));
					
					buttonHolder.mapButton.setBackgroundDrawable(gd);
					buttonHolder.startButton.setBackgroundDrawable(gd);
					buttonHolder.editButton.setBackgroundDrawable(gd);
					buttonHolder.addButton.setBackgroundDrawable(gd);
				}

				if(!tourColors[1].equals("")) {
					int textColor = ColorService.getColorInt(tourColors[1]);
					buttonHolder.mapButton.setTextColor(textColor);
					buttonHolder.startButton.setTextColor(textColor);
					buttonHolder.addButton.setTextColor(textColor);
					buttonHolder.editButton.setTextColor(textColor);
				} else {
					buttonHolder.mapButton.setTextColor(LibraryApplication.context.getResources().getColor(R.color.tour_bar_text_color));
					buttonHolder.startButton.setTextColor(LibraryApplication.context.getResources().getColor(R.color.tour_bar_text_color));
					buttonHolder.addButton.setTextColor(LibraryApplication.context.getResources().getColor(R.color.tour_bar_text_color));
					buttonHolder.editButton.setTextColor(LibraryApplication.context.getResources().getColor(R.color.tour_bar_text_color));
				}

				convertView.setTag(buttonHolder);
			} else {
				// A recycled cell keeps the listeners, label and colours it got when first
				// inflated.
				buttonHolder = (ButtonHolder) convertView.getTag();			
			}

			return convertView;
		}

		class ButtonHolder {
			Button mapButton;
			Button editButton;
			Button addButton;
			Button startButton;
		}

		private void setupMapButton(Button mapButton){
			mapButton.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					Log.d("TourAdapter", "clicked map button");

					// With no stops, the user gets a toast instead of navigation.
					if(tourItems.size()==0){ 
						Toast toast = Toast.makeText(context, "Please add a site to your tour.", Toast.LENGTH_SHORT);
						toast.show();
					} else {
					Item item = tourItems.get(0);
					Log.d("TourAdapter", "location gettourmap id: " + LocationInfoManager.getTourMap(tourId));
					// The target is the tour map item for tourId; if no intent comes back, the
					// click does nothing.
					Intent intent = Factory.getNavigationManager().getIntentForItem(context, LocationInfoManager.getTourMap(tourId));
					if (intent != null) {
						intent.putExtra("CustomTour", true);
						intent.putExtra("TourId", tourId);
						context.startActivity(intent);
					}
					}
				}
			});
		}
		
		private void setupStartButton(Button startButton){
			startButton.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					Log.d("TourAdapter", "clicked map button");
					if(tourItems.size()==0){ 
						Toast toast = Toast.makeText(context, "Please add a site to your tour.", Toast.LENGTH_SHORT);
						toast.show();
					} else {
						Item item = tourItems.get(0);
						// Same navigation as the map button, but flagged StartTour and without the
						// TourId extra.
						Intent intent = Factory.getNavigationManager().getIntentForItem(context, LocationInfoManager.getTourMap(tourId));
						if (intent != null) {
							intent.putExtra("CustomTour", true);
							intent.putExtra("StartTour", true);
							context.startActivity(intent);
						}
					}
			}});
		}
		
		private void setupEditButton(final Button editButton){
			
			// The label matches isEditing only when the cell is built; after that, clicks set it
			// directly.
			if(isEditing) { editButton.setText("Done");}
			else editButton.setText("Edit Tour");

			editButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Leaving edit mode writes the adapter's current order back to TourManager,
					// using the same empty-then-add sequence as onPause.
					if(isEditing){
						TourManager.emptyCustomTour();
						TourManager.addAllToTour(tourItems);
						editButton.setText("Edit Tour");

					} else {
						editButton.setText("Done");
					}
			
					isEditing = !isEditing;

					// Redrawing makes getView show or hide the grabber and delete controls for the
					// new mode.
					notifyDataSetChanged();
				}
				
			});
		}
		
		private void setupAddButton(Button addButton){
			addButton.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
						// Opens the "Attractions" item with AddingToTour set, so the user can pick
						// stops from that screen.
						Intent intent = Factory.getNavigationManager().getIntentForItemName(context, "Attractions");
						intent.putExtra("AddingToTour", true);
						context.startActivity(intent);
			}});
		}
		
		@Override
		public String[] getTourColors() {
			String tourColors[] =  new String[2];
			DatabaseService database = Factory.getMainDatabase();
			try
			{
				// The lock is released in finally, so a failed read cannot leave the database
				// locked.
				database.lock();
				tourColors[0] = database.getAppDomainSetting("tourcontentbackgroundcolor");
				tourColors[1] = database.getAppDomainSetting("tourcontenttextcolor");
			}
			finally
			{
				database.unlock();
			}
			
			return tourColors;
		}
		
		private int getHSV(int color){
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			// Scaling value by 0.8 keeps hue and saturation: a colour at value 1.0 drops to 0.8,
			// and one at 0.5 drops to 0.4.
			hsv[2]*= 0.8f;
			int darkerBg = Color.HSVToColor(hsv);
			return darkerBg;
		}
		
		@Override
		public boolean hasCustomButtonColors(){
			boolean hasCustomColors = false;
			String customButtonColors = "";
			DatabaseService database = Factory.getMainDatabase();
			try
			{
				database.lock();
				customButtonColors = database.getAppDomainSetting("hastourbuttoncolors");
				// Any non-empty setting, whatever its text, counts as custom colours.
				if(!customButtonColors.equalsIgnoreCase("")) hasCustomColors = true;
			}
			finally
			{
				database.unlock();
			}
			
			return hasCustomColors;
		}
		
	}


}
