package com.zenvevia.amp.lib.menu;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AmpListFragment;
import com.zenvevia.amp.lib.item.Item;
import com.google.inject.Inject;

import java.util.List;

/**
 * Lists the child items of a menu id, which are loaded off the UI thread. Subclasses supply the
 * items and handle clicks.
 */
public abstract class AbstractMenuFragment extends AmpListFragment {
	private final String TAG = "AbstractMenuFragment";
	final int INFO = 0x1;
	final int SOS = 0x2;
	final int GPSMAP = 0x3;
	

	protected List<Item> menuItems = null;
	@Inject 
	public MenuAdapter adapter;
	private DownloadMenuItems menuTask;
	public int mapId;
	private Item staticHeader;
	private boolean finishedLoading;

	public int getRootId() {
		return rootId;
	}

	public void setRootId(int rootId) {
		this.rootId = rootId;
	}

	public Item getItem(int position) {
		return menuItems.get(position);
	}
	 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// MapId is 0 when the arguments lack it. Arguments must be set before this fragment is
		// attached, or this call throws.
		mapId = this.getArguments().getInt("MapId", 0);
		setupBackground();
		// A load cancelled with the previous view starts again with this one.
		if(!finishedLoading && menuTask!=null && menuTask.isCancelled()){
			startMenuDownload();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(!finishedLoading && !(getActivity() instanceof MainActivity)){
			//if we're not finished loading and curr activity isn't main activity download menu items
			Log.d(TAG, "not main tab");
			startMenuDownload();
		}
		else if(adapter != null){
			//otherwise refresh the list, since the items may have changed
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if(isVisibleToUser && menuItems==null){
			// the tab is visible now and the item list is null, download and link
			startMenuDownload();
		}
	}

	private void startMenuDownload(){
		if(menuTask!=null && !menuTask.isCancelled() && menuTask.getStatus()!=AsyncTask.Status.FINISHED){
			return;
		}
		// Cleared before the task starts, so onResume and onCreateView treat the list as still
		// loading until onPostExecute sets it.
		finishedLoading = false;
		// The task loads the Id argument (0 when absent), not rootId.
		menuTask = new DownloadMenuItems(this.getArguments().getInt("Id"));
		menuTask.execute();
	}
	
	public void setupBackground(){
		// Needs the view to exist; onActivityCreated runs after onCreateView, so the call from
		// there is in order.
		View layout = getView().findViewById(R.id.menu_layout);
		setupBackground(layout);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(menuTask!=null){
			// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so no views are
			// touched after destroy.
			menuTask.cancel(true);
		}
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(menuTask!=null){
			menuTask.cancel(true);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState,R.layout.menu);
		/*
		 * Do not show the list initially until load is complete.
		 */
		if (!finishedLoading){
			setListShown(false);

		}
		return view;
	}
	
	/**
	 * class responsible for loading the menu items in the background
	 *
	 */
	private class DownloadMenuItems extends AsyncTask<Void, Void, Void>{
		private int id;
		public DownloadMenuItems(int id){
			this.id = id;
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			Log.d(TAG,"actually loading menu for Id:"+id);
			// This runs on a background thread, so populateMenuItems and prepareStaticHeader must
			// not touch views.
			menuItems = populateMenuItems(id);
			// Must follow populateMenuItems, because it may remove the first loaded item.
			prepareStaticHeader();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, so the list, header and adapter can be set up
			// here.
			finishedLoading = true;
			executePostItemDownloadTasks();
		}
	}
	
	public void executePostItemDownloadTasks(){
		Log.d(TAG,"start executePostItemDownloadTasks");
		//show the list now that it has been downloaded
		setListShown(true,true);
		//expensive layout, deals with static headers
		if(staticHeader!=null){
			// The static header is laid out before the adapter is attached.
			LinearLayout layout = (LinearLayout)getView().findViewById(R.id.linear_list_container);
			setupStaticHeader(layout,staticHeader);
		}
		//expensive adapter and view setup,
		setupListAdapter();
	}
	
	public void setListAdapter() {
		//this shouldn't be null
		adapter.init(getActivity(), menuItems, MenuAdapter.MenuType.ITEM, rootId);
		setListAdapter(adapter);
		Log.d(TAG, "setListAdapter for id:" + rootId);
	}

	public MenuAdapter getAdapter(){
		return adapter;
	}
	
	public void setupListAdapter() {
		Log.d(TAG, "setupListAdapter menuItems size:" + menuItems.size());
		setListAdapter();
		ListView lv = getListView();
		setupDivider(lv);

		// Colour 0 is fully transparent, so the fragment background shows through the list.
		lv.setCacheColorHint(0);
		lv.setBackgroundColor(0);
		Log.d(TAG, "setup onItemClick");
		setupOnItemClickListener();
	}

	/*
	 * determine if the first item should be shown as a static header. if so,
	 * pop it off from the item list
	 */
	private void prepareStaticHeader() {
		//check resource
		if (LibraryApplication.context.getResources().getBoolean(R.bool.has_stationary_headers) && getArguments().getBoolean("isTab",false)) {
			// Removing index 0 shifts every later item down by one, so list positions refer to the
			// shortened list. An empty list leaves no header.
			if (!menuItems.isEmpty()) {
				staticHeader = menuItems.remove(0);
			}
		}
		//otherwise check the arguments of this menu
		else{
			// A missing staticheader argument parses as false. It comes from the menu's extra
			// property, whose name reaches the arguments in lower case.
			boolean useStaticHeader = Boolean.parseBoolean(getArguments().getString("staticheader"));
			if (useStaticHeader && !menuItems.isEmpty()){
				staticHeader = menuItems.remove(0);
			}
		}
	}

	public void setupUI() {

	}

	public void setupOnItemClickListener() {
		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				handleItemClick(id, position);
			}

		});
	}

	abstract public void handleItemClick(long id, int position);

	@Override
	public void onListItemClick(ListView parent, View view, int position, long id) {
		handleItemClick(id, position);
	}
	
	public List<Item> populateMenuItems(){
		return populateMenuItems(rootId);
	}
	
	abstract public List<Item> populateMenuItems(int id);
	
	public boolean isFinishedLoading() {
		return finishedLoading;
	}
}
