/*
 * Shows a menu list that a two-button toggle switches between all loaded items and the user's
 * favorites, and lets each row's toggle button mark or unmark a favorite. The inherited loading
 * task calls populateMenuItems in the background, which fills items and a sorted favoritesList.
 * After loading, setupListAdapter binds the full list. The letter-range methods slice menuItems by
 * the inherited gStart, mStart and sStart indices and keep a leading header. One injected
 * FavoritableMenuAdapter is reinitialized with whichever list is shown, so toggling a favorite
 * edits the displayed list and persists the change through ItemManager.
 */
package com.zenvevia.amp.lib.menu;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.image.AnimateFirstDisplayListener;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FavoritableMenuFragment extends MenuFragment {
 
	private final String TAG = "FavoritableMenuFragment";

	/**
	 * Shadows the inherited MenuAdapter field of the same name; every list in this fragment is
	 * bound through this one injected instance.
	 */
	@Inject
	FavoritableMenuAdapter adapter;
	
	/**
	 * Holds a cell's child views in the cell's tag, so getView looks them up once per inflated
	 * cell rather than on each rebind.
	 */
	public static class MenuViewHolder {
		public TextView text;
		public ImageView icon;
		public TextView link;
		public ToggleButton nextarrow;
	}
	
	/**
	 * List from the latest populateMenuItems call; when the loading task runs it, this is the same
	 * object stored as menuItems, so removing a static header changes both.
	 */
	private List<Item> items;
	/**
	 * Items flagged favorite, in sortFavorites order; the favorites view binds this very list
	 * object, so its edits appear after notifyDataSetChanged.
	 */
	private List<Item> favoritesList;
	/**
	 * True while the favorites side of the toggle is checked; it picks the list used for adapters,
	 * clicks and favorite toggling.
	 */
	private boolean viewingFavorites;

	public FavoritableMenuFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState,R.layout.menu_favoritable);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The parent call runs first because it may restart a cancelled load; setupToggle needs
		// the view built in onCreateView.
		super.onActivityCreated(savedInstanceState);
		setupToggle();
		viewingFavorites=false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// In MainActivity the parent's onResume only refreshes the adapter, so the alpha bar
		// visibility is also resynced here.
		if(getActivity() instanceof MainActivity){
			//refresh the view when shown inside the main activity
			initiateView();
		}
	}
	
	/*
	 * Called when the tab becomes visible
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// initiateView does nothing while the view is not yet created, so a hint that arrives
		// early is harmless.
		if(isVisibleToUser){
			initiateView();
		}
	}

	/**
	 * Same alpha bar rule as the toggle listener: hidden for favorites, shown when the letter
	 * buttons exist (allButton non-null), otherwise left unchanged.
	 */
	public void initiateView() {
		//show alphabetization bar if the alphabetization button is showing
		if(getView()!=null){
			LinearLayout alphaBar = (LinearLayout)getView().findViewById(R.id.alpha_bar);
			if(viewingFavorites){
				alphaBar.setVisibility(View.GONE);
			}
			else if(allButton != null){
				alphaBar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void showInitialList() {
		Log.d(TAG,"show all favorite menu");
		if(viewingFavorites){
			setListAdapter(getNewAdapter(favoritesList));
		}else{
			setListAdapter(getNewAdapter(menuItems));
		}
	}
	
	@Override
	public void setSelectedButton() {
		// Letter filtering does not apply to favorites, so the favorites list replaces whatever
		// the parent would select.
		if(viewingFavorites){
			setListAdapter(getNewAdapter(favoritesList));
		}
		else{
			super.setSelectedButton();
		}
	}
	
	@Override
	protected List<Item> getSubMenu(int start, int end) {
		Log.d(TAG,"getSubMenu: " + start + " / " + end);
		// A leading header item is prepended to every slice that lacks it, so the section keeps its heading.
		// Example: start 3, end 7 gives four items, plus the header if present.
		Item firstItem = items.isEmpty() ? null : items.get(0);
		boolean addHeader=false;
		if(firstItem != null && firstItem.getItemType().equalsIgnoreCase("header")){
			addHeader=true;
		}
		// Copies the range so that inserting the header cannot write through the subList view into
		// menuItems; subList throws IndexOutOfBoundsException if start exceeds end or end exceeds
		// the size.
		List<Item> menu = new ArrayList<Item>(menuItems.subList(start, end));
		// With start 0 the header is already at index 0 of the copy, so contains prevents a
		// duplicate; an empty range such as (5,5) yields just the header.
		if(addHeader && !menu.contains(firstItem)){
			menu.add(0,firstItem);
		}
		return menu;
	}

	@Override
	public List<Item> populateMenuItems(int id) {
		Log.d(TAG,"populate menu items with id "+id);
		// A SubItems argument limits the menu to those item ids instead of the items looked up by
		// id.
		int[] subItems = this.getArguments().getIntArray("SubItems");
		/**
		 * Only get items for certain Ids if sub items were given
		 */
		if (subItems!=null){
			items = ItemManager.getItemsForIds(toList(subItems));
		}
		else{
			// get items for the given id
			items = ItemManager.getMenuItemsWithFavoriteStatus(id);
		}
		// Runs before the caller removes any static header, so favoritesList is built from the
		// full list.
		populateFavorites();
		return items;
	}
	
	private void populateFavorites() {
		// Rebuilt from scratch on each load, keeping only items whose favorite flag is set.
		favoritesList = new ArrayList<Item>();
		Log.d(TAG,"populating favorites, have " + items.size() + " items");
		for (Item item: items) {
			if (item.isFavorite()) {
				favoritesList.add(item);
			}
		}
		sortFavorites();
	}
	
	private void addToFavorites(Item item) {
		favoritesList.add(item);
		sortFavorites();
	}
	
	private void sortFavorites() {
		// Headers sort ahead of all other items, and the rest sort by name ignoring case;
		// Collections.sort is stable, so headers keep their loaded order. Example: [Bravo, header,
		// alpha] becomes [header, alpha, Bravo].
		Collections.sort(favoritesList, new Comparator<Item>() {
			@Override
			public int compare(Item a, Item b) {
				if(a.getItemType().equalsIgnoreCase("header")){
					return b.getItemType().equalsIgnoreCase("header") ? 0 : -1;
				}
				else if(b.getItemType().equalsIgnoreCase("header")){
					return 1;
				}
				
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
	}
	
	private void setupToggle() {
		
		RadioButton leftButton = (RadioButton) getView().findViewById(R.id.leftButton);
		RadioButton rightButton = (RadioButton) getView().findViewById(R.id.rightButton);
        // The left button takes the menu's Name argument and the right one the favorites string.
        leftButton.setText(getArguments().getString("Name"));
        rightButton.setText(R.string.favorites_header);
        RadioGroup toggle = (RadioGroup)getView().findViewById(R.id.toggle);
        toggle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
         
        	@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
        		// Any checked id other than the left button means the favorites side.
        		if(checkedId==R.id.leftButton){
        			viewingFavorites = false;
        		}
        		else{
        			viewingFavorites=true;
        		}
        		
        		if(viewingFavorites){
        		
        			setListAdapter(getNewAdapter(favoritesList));
        		}
        		else{
        		
        			// Returning to all items restores the letter range that was selected before
        			// the switch.
        			setSubAdapter();
        		}
     
        		LinearLayout alphaBar = (LinearLayout)getView().findViewById(R.id.alpha_bar);
        		if(viewingFavorites){
        			alphaBar.setVisibility(View.GONE);
        		}
        		else if(allButton != null){
        			alphaBar.setVisibility(View.VISIBLE);
        		}
			}
		}); 
	}
	
	@Override
	public void setupListAdapter() {
		// Replaces the parent's post-load setup: binds the full menuItems, removes the divider,
		// sets a transparent cache hint and attaches the click listener.
		Log.d(TAG,"setup image list adapter. numItems:"+menuItems.size());
		setListAdapter(getNewAdapter(menuItems));
		ListView lv = getListView();
		DatabaseService database = Factory.getMainDatabase();
		String div;
		try{
			// The lock is released in finally, so a failing read cannot leave it held; reached
			// from onPostExecute, this runs on the UI thread.
			database.lock();
			div = database.getItemExtraProperty(rootId, "separatorcolor");
		}finally{
			database.unlock();
		}
		Log.d("MenuActivity", "div is " + div);
		lv.setDividerHeight(0);
		int cch = AppDomain.getResID(LibraryApplication.context, "cache_color_hint", "drawable");
		Log.d("MenuActivity", "Cache color hint is " + cch);
		// A fully transparent hint, argb 0, lets the background show through the rows while the
		// list scrolls.
		lv.setCacheColorHint(Color.argb(0, 0, 0, 0));
		setupOnItemClickListener();
	}
	
	private void toggleFavorite(int position) {
		Item row;
		// The row comes from whichever list is on screen, matching the bound adapter: favorites, a
		// letter slice when allButton exists and is not selected, or the full list.
		if(viewingFavorites) {
			row = favoritesList.get(position);
		}
		else if(allButton!=null && !allButton.isSelected()){
			row = subMenu.get(position);
		}
		else{
			row = menuItems.get(position);
		}
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		// Child indexes count only visible rows: position 12 with first visible 9 gives child 3;
		// an off-screen row gives null and is skipped.
		View eventCell = getListView().getChildAt(position - firstVisiblePosition);
		if(eventCell!=null){
			ToggleButton nextarrow = (ToggleButton)eventCell.findViewById(R.id.nextarrow);
			nextarrow.toggle();
		}
		
		// Flips the flag in memory, then persists the new value by item id.
		row.setFavorite(!row.isFavorite());
		ItemManager.setFavorite(row.getId(),row.isFavorite());
		Log.d(TAG, "set " + row.getName() + " to favorite status:" + row.isFavorite());
		// Removal shows in the favorites view directly because that adapter holds this same list;
		// an added item is sorted into place.
		if(!row.isFavorite()) {
			Log.d(TAG, "removing from favorites list");
			favoritesList.remove(row);
		} else {
			Log.d(TAG, "add to favorites");
			//the item is now a favorite - add it to the list
			addToFavorites(row);
		}
		((BaseAdapter)getListAdapter()).notifyDataSetChanged();

	}

	@Override
	protected void showAll() {
		// Marks allButton so that setSubAdapter and toggleFavorite treat the full list as current.
		setListAdapter(getNewAdapter(menuItems));
		allButton.setSelected(true);
	}

	@Override
	protected void showAF() {
		// A nonzero gStart slices indices 0 to gStart-1 (gStart 4 gives indices 0 to 3); at 0 the
		// list holds only a leading header, or nothing.
		if(gStart != 0) {
			Log.d(TAG,"show af: " + gStart);
			subMenu = getSubMenu(0, gStart);
			
			setListAdapter(getNewAdapter(subMenu));
		} 
		else {
			ArrayList<Item> emptyList = new ArrayList<Item>();
			// menuItems must hold at least one item here, since get(0) throws on an empty list.
			Item firstItem = menuItems.get(0);
			if(firstItem.getItemType().equalsIgnoreCase("header")){
				emptyList.add(0,firstItem);
			}
			// subMenu tracks the shown list so that toggleFavorite indexes the same rows.
			subMenu = emptyList;
			setListAdapter(getNewAdapter(emptyList));
		}
		
		afButton.setSelected(true);
	}

	@Override
	protected void showGL() {
		// Example: gStart 5 and mStart 12 show indices 5 to 11; bounds that fit no branch give an
		// empty slice, which getSubMenu fills with just the header.
		if(gStart < mStart) {
			Log.d(TAG,"show gl: " + gStart + " " + mStart);
			subMenu = getSubMenu(gStart, mStart);
		}
		else if(gStart != 0 && mStart == 0){
			//if no items start with M...
			subMenu = getSubMenu(gStart, menuItems.size());
		}
		else {
			subMenu = getSubMenu(gStart, gStart);
		}
		
		setListAdapter(getNewAdapter(subMenu));
		glButton.setSelected(true);
	}

	@Override
	protected void showMR() {
		// Same bounds logic as showGL, with mStart and sStart; for example mStart 12, sStart 0 and
		// 20 items show indices 12 to 19.
		if(mStart < sStart) {
			Log.d(TAG,"show mr: " + mStart + " " + sStart);
			subMenu = getSubMenu(mStart, sStart);
		}
		else if(mStart != 0 && sStart == 0){
			//if no items start with S...
			subMenu = getSubMenu(mStart, menuItems.size());
		}
		else {
			subMenu = getSubMenu(mStart, mStart);
		}
		setListAdapter(getNewAdapter(subMenu));
		mrButton.setSelected(true);
	}

	@Override
	protected void showSZ() {
		// This last range always runs to the end of menuItems; when sStart reaches the size, only
		// the header remains.
		if(sStart < menuItems.size()) {
			Log.d(TAG,"show sz: " + sStart + " " + menuItems.size());
			subMenu = getSubMenu(sStart, menuItems.size());
		}
		else {
			subMenu = getSubMenu(menuItems.size(), menuItems.size());
		}
		
		setListAdapter(getNewAdapter(subMenu));
		szButton.setSelected(true);
	}

	/**
	 * Re-runs the show method of the selected letter button, checking af, gl and mr in turn and
	 * falling back to sz; with no letter selected it shows the full list.
	 */
	private void setSubAdapter() {
		Log.d(TAG, "favorites sub adapter");
		if(allButton!=null && !allButton.isSelected()) {
			if(afButton.isSelected()) {
				showAF();
			} else if(glButton.isSelected()) {
				showGL();
			} else if(mrButton.isSelected()) {
				showMR();
			} else {
				showSZ();
			}
		} else {
			showAll();
			setListAdapter(getNewAdapter(menuItems));
		}
	}
	
	/**
	 * Returns the one injected adapter after reinitializing it rather than a new object, so only
	 * the list from the most recent call is shown.
	 */
	private FavoritableMenuAdapter getNewAdapter(List<Item> list) {
		adapter.init(this,list,viewingFavorites);
		return adapter;
	}
	
	@Override
	public void handleItemClick(long id, int position) {
		
		// The adapter's item id equals the row position, so id indexes favoritesList directly.
		if(viewingFavorites) {
			// if viewing favorites depend on the favorites list for info
			Item item = favoritesList.get((int)id);
			Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), mapId, item);
		}
		else {
			super.handleItemClick(id, position);
		}
	}	
	

	
	/**
	 * Binds Items to favorite cells; init must run before the list uses it, since getCount and
	 * getView read the list and inflater it sets.
	 */
	public static class FavoritableMenuAdapter extends BaseAdapter {
		
		private final String TAG = "FavoritableMenuAdapter";
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		private DisplayImageOptions options;
		private LayoutInflater mInflater;
		private List<Item> listItems;
		private boolean isFavorites;
		private FavoritableMenuFragment fragment;
		private ImageParams params;
		@Inject protected Provider<ImageLoader> providerForImageLoader;

		/**
		 * Keeps the given list without copying, so later changes to it show after a notify; the
		 * notify here redraws with the new list.
		 */
		public void init(FavoritableMenuFragment fragment, List<Item> items, boolean isFavorites) {
			this.listItems = items;
			this.mInflater = LayoutInflater.from(fragment.getActivity());
			this.isFavorites = isFavorites;
			this.fragment = fragment;
			notifyDataSetChanged();
		}

		public FavoritableMenuAdapter() {
		}
 
		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the Item; callers resolve rows from their
			// own lists.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final Item row = listItems.get(position);
			
			final MenuViewHolder holder;
			// Inflates only when no recycled view is offered; a recycled cell reuses the holder
			// stored in its tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_favorite, parent, false);
				
				holder = new MenuViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.name);
				holder.icon = (ImageView) convertView.findViewById(R.id.image);
				holder.nextarrow = (ToggleButton) convertView.findViewById(R.id.nextarrow);
				// Blank on and off labels leave only the button drawable visible.
				holder.nextarrow.setText("   ");
				holder.nextarrow.setTextOn("   ");
				holder.nextarrow.setTextOff("   ");
				holder.nextarrow.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			} else {
				holder = (MenuViewHolder) convertView.getTag();
			}

			holder.text.setText(row.getName());

			// for hidden items
			if(row.getItemType().equalsIgnoreCase("NoItems")){
				holder.icon.setImageDrawable(null);
				holder.nextarrow.setVisibility(View.GONE);
			}
			else{
				holder.nextarrow.setVisibility(View.VISIBLE);
				// if there is an image in the row
				if(row.getImageFileName() != null && row.getImageFileName().trim().length() > 0 && !row.getImageFileName().contains("spacer.gif")) {
					holder.icon.setVisibility(View.VISIBLE);
					// A cell not yet laid out reports width 0, so the first options may be built
					// for width 0.
					DisplayImageOptions options = getOptions(holder.icon.getWidth());
					providerForImageLoader.get().displayImage(row.getImageUrl(),holder.icon,options,animateFirstListener);
					holder.icon.setImageDrawable(ImageFinder.getDrawable(row.getImageFileName(),row.getImageUrl())); 
				} 
				else {
					holder.icon.setVisibility(View.GONE);
				}
				
				// Favorites mode shows a delete button; elsewhere a check arrow is checked or
				// unchecked explicitly, because a recycled cell keeps the previous row's state.
				if(isFavorites) {
					Log.d(TAG,"looking at my favorites");
					holder.nextarrow.setButtonDrawable(R.drawable.delete_btn);
				}
				else{
					holder.nextarrow.setVisibility(View.VISIBLE);

					holder.nextarrow.setButtonDrawable(LibraryApplication.context.getResources().getDrawable(
							R.drawable.event_checkarrow));
					Log.d(TAG,"is row " + row.getName() + " favorited?: " + row.isFavorite());
					if(row.isFavorite()) {
						holder.nextarrow.setChecked(true);
					} else {
						holder.nextarrow.setChecked(false);
					}	
				}
				// A fresh listener on each bind captures this row's position and replaces the one
				// left on a recycled cell; toggleFavorite resolves that position against the
				// fragment's current list.
				holder.nextarrow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d(TAG,"clicked delete");
						holder.nextarrow.toggle();
						fragment.toggleFavorite(position);
					}
				});
			}

			return setupCellBackground(convertView, row.getCellType(), holder,row.getCellBkgColor());
		}

		/**
		 * Caches the options for the first width seen; any other width builds uncached options on
		 * every call. Example: first width 0, then each call with width 120 builds new options.
		 */
		private DisplayImageOptions getOptions(int width) {
			DisplayImageOptions options = null;
			if(params == null){
				params = new ImageParams(width,-1,false);
				this.options = params.createNewOptions();
			}
			//if we must change the width, make a new options image
			if(width!=params.getWidth()){
				ImageParams customParams = new ImageParams(width,-1,false);
				options = customParams.createNewOptions();
			}
			//otherwise use options already set
			else{
				options = this.options;
			}
			return options;
		}

		/**
		 * The has_cell_menu_gradient flag selects the gradient drawable, which must be a
		 * GradientDrawable for the cast; otherwise cell_bkg is used, or plain white when that
		 * resolves to null.
		 */
		private View setupCellBackground(View convertView, String rowCellType, MenuViewHolder holder, int cellColor) {
			/*
			 * Setup correct background for cell: image or gradient
			 */
				if (LibraryApplication.context.getResources().getBoolean(R.bool.has_cell_menu_gradient)) {
					GradientDrawable cellGradient = (GradientDrawable) LibraryApplication.context.getResources().getDrawable(AppDomain.getResID(LibraryApplication.context, "cell_gradient", "drawable"));
					cellGradient.setDither(true);
					convertView.setBackgroundDrawable(cellGradient);
				} 
				else {
					Drawable cellBkg = LibraryApplication.context.getResources().getDrawable(AppDomain.getResID(LibraryApplication.context, "cell_bkg", "drawable"));
					if (cellBkg != null) {
						convertView.setBackgroundDrawable(cellBkg);
					} 
					else {
						convertView.setBackgroundColor(Color.WHITE);
					}
				}
			
			return convertView;
		}
	}
}
