/*
 * Shows a tab bar in which each tab hosts a whole activity, built from the menu items under a root
 * item read from the main database. It keeps those embedded activities in step with this one by
 * forwarding create, resume, pause and destroy to a LocalActivityManager. onCreate builds the tabs
 * and, in one connection mode, downloads updated images in the background and then re-renders
 * friend finder markers. onResume picks a tab requested by the intent, refreshes the sponsor bar
 * for the current tab, registers a weather alert receiver and may jump to a pushed item; onPause
 * undoes the receiver and service work. Tab tags have the form id_type, and that id is what the
 * sponsor bar is keyed on.
 */
package com.zenvevia.amp.lib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zenvevia.amp.lib.eula.Eula;
import com.zenvevia.amp.lib.ff.FriendFinderManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.image.ImageManager;
import com.zenvevia.amp.lib.image.ImageService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.map.StaticMapFragment;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.zenvevia.amp.lib.weather.SevereWeatherActivity;
import com.zenvevia.amp.lib.web.AbstractWebviewManager;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.flurry.android.FlurryAgent;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainLegacyTabsActivity extends RoboSherlockFragmentActivity implements AbstractWebviewManager.WebviewManagerDelegate{

	private final String TAG = "MainLegacyTabsActivity";

	/**
	 * Taken from the JustLaunched extra on each resume; a pushed item is only loaded when it is
	 * true.
	 */
	private boolean handledPush = false;
	/**
	 * Set by getTabBar when there is exactly one menu item, so onCreate must read it only after
	 * getTabBar has run.
	 */
	private boolean mHideTabs = false;

	/**
	 * SharedPreferences file from which loadMessageSettings reads the two flags below; both
	 * default to false when never written.
	 */
	private static final String PREFS_NAME = "LiteProPrefs";
	boolean dontShowPro;
	boolean dontShowDelete; 

	DatabaseService database;

	/**
	 * Each resume starts, and each pause stops, the services it manages; bind and unbind are
	 * called in the same pair.
	 */
	@Inject
	ServiceManager serviceManager;
	
	/**
	 * Used after the background image download finishes, to re-render friend finder markers.
	 */
	@Inject
	FriendFinderManager ffManager;
	
	/**
	 * Told which item id the current tab shows, on resume and on every tab change, so the sponsor
	 * bar matches the tab.
	 */
	@Inject
	SponsorService sponsorService;

	private TabHost tabHost;
	/**
	 * Created in getTabBar during onCreate; the lifecycle callbacks below forward to it, so it
	 * must exist before onResume, onPause or onDestroy run.
	 */
	private LocalActivityManager mLocalActivityManager;

	/**
	 * Menu items in tab order: index i is tab i, which is how loadPushPage turns an item id into a
	 * tab index.
	 */
	private List<Item> tabItems;

	/**
	 * Status bar heights in pixels for the low, medium and high density buckets, chosen by
	 * getStatusBarHeight.
	 */
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;
	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;
	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;

	/**
	 * Tab icon edge in density-independent units; at a density of 2.0 it becomes 64 pixels.
	 */
	private static final int TAB_IMAGE_HEIGHT = 32;


	@Override	
	public void onStart(){
		super.onStart();
		// Opens an analytics session that onStop closes.
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));  
	}

	@Override	
	public void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this); 
	}

	@Override
	public void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// Replaces the stored intent so the onResume that follows reads the new TabSelected and
		// ItemIdToLoad extras rather than those of the launching intent.
		setIntent(intent);

	}

	@Override
	public void onResume() {
		super.onResume();
		mLocalActivityManager.dispatchResume();

		serviceManager.resumeServices(this);

		//select the tab requested by the intent, then clear the request
		int tabSelected = getIntent().getIntExtra("TabSelected",-1);
		Log.d("MainLegacyTabsActivity", "tabSelected is " +tabSelected);
		// -1 means no request; writing -1 back stops a later resume with the same intent from
		// switching tabs again.
		if(tabSelected != -1){
			tabHost.setCurrentTab(tabSelected);
			tabHost.requestLayout();
			getIntent().putExtra("TabSelected", -1);
		}

		//load sponsor bar 
		String tab = tabHost.getCurrentTabTag();
		// Falls back to 0 when there is no current tab or the tag does not start with a number; a
		// tag such as 12_Page yields 12.
		int tabId = 0;
		if(tab != null){
			String[] tabInfo = tab.split("_");

			try{
				tabId = Integer.parseInt(tabInfo[0]);
			}
			catch(NumberFormatException nfe){
				Log.e(TAG, tabInfo[0] + " is not a number");
			}
		}
		Log.d(TAG, "handle sponsor1");
		sponsorService.handleSponsorBar((Button)findViewById(R.id.sponsor_bar), this, tabId);


		// Paired with the unregister in onPause; the filter only matches the weather alert action
		// with an alert: data URI.
		registerReceiver(mAlertsReceiver,filter);

		serviceManager.bindServices(this);


		Log.d(TAG, "about to look at push stuff");
		handledPush = getIntent().getBooleanExtra("JustLaunched", false);

		int idToLoad = getIntent().getIntExtra("ItemIdToLoad", 0);
		Log.d(TAG, "onresume handled push:" + handledPush);
		Log.d(TAG, "onresume push id:" + idToLoad);

		// Both a fresh launch and a positive id are needed; removing the extra keeps a later
		// resume from loading the same page again.
		if(handledPush && idToLoad > 0){
			getIntent().removeExtra("ItemIdToLoad");
			loadPushPage(idToLoad);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// isFinishing tells the embedded tab activities whether they are going away for good.
		mLocalActivityManager.dispatchPause(isFinishing());
		sponsorService.pauseSponsorBar();
		serviceManager.pauseServices(this);
		serviceManager.unbindServices(this);
		// Balances the registration in onResume, so the receiver is only active between resume and
		// pause.
		unregisterReceiver(mAlertsReceiver);
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "start onCreate");
		Log.d(TAG, "about to bind startup services");
		
		Log.d(TAG, "startup services were bound");

		//display EULA if applicable
		boolean mustSeeEula = Boolean.parseBoolean(getResources().getString(R.string.show_eula));
		// Boolean.parseBoolean gives true only for the text true, in any letter case, so any other
		// value skips the EULA.
		if(mustSeeEula){
			Eula.show(this);
		}


		// Must come before getTabBar, which looks up the TabHost in this layout.
		setContentView(R.layout.main_legacy);

		// Lets all operations run on the main thread on API levels above 9; the database query and
		// tab icon lookups in getTabBar run there next.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		tabHost = getTabBar(savedInstanceState);

		// Each tab switch parses the item id from the tag prefix, such as 7 from 7_Page, and
		// refreshes the sponsor bar for it.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				Log.d(TAG, "Tab Changed: " + tabId);

				String[] tabInfo = tabId.split("_");
				int itemId = Integer.parseInt(tabInfo[0]);
				//load sponsor bar 
				Log.d(TAG, "handle sponsor bar - onTabChanged");
				sponsorService.handleSponsorBar((Button)findViewById(R.id.sponsor_bar), MainLegacyTabsActivity.this, itemId );

			}
		});

		// in connection mode 1, download the updated images
		if(Factory.getConnectionMode().getCurrentMode()==1){
			ImageManager imageManager = new ImageManager(this);
			ArrayList<ImageManager.ImageUrl> images = imageManager.getUpdatedImageList();
			// Runs on a background thread; its onPostExecute writes the saved images to the
			// database and calls postLoadingSetup, so markers are re-rendered only in this mode.
			new DownloadImageTask().execute(images);
		}

		// mHideTabs was set inside getTabBar above; with a single tab the strip is hidden.
		if (mHideTabs) tabHost.getTabWidget().setVisibility(View.GONE);

		Log.d(TAG,"startup completed:" + System.currentTimeMillis());
	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Destroys the embedded tab activities as well.
		mLocalActivityManager.dispatchDestroy(isFinishing());

	}




	/**
	 * Looks for a tab whose item has the pushed id; with tab ids 5, 9 and 14, a push for 9 selects
	 * tab 1. If no tab matches, it opens the item's own screen marked with the c2dm extra and
	 * finishes this activity, even when no intent could be built.
	 */
	private void loadPushPage(int pushId){

		Log.d(TAG, "start activity at id " + pushId);

		int root = -1;

		// Scans every item without stopping early, so if an id appears twice the later tab wins.
		for(int i = 0; i<tabItems.size();i++ ){
			Item item = tabItems.get(i);
			if(item.getId() == pushId){
				root = i;
			}
		}



		if(root != -1){
			tabHost.setCurrentTab(root);
		}else{
			Intent startNewActivityOpen = Factory.getNavigationManager().getIntentForItem(this, pushId);
			if(startNewActivityOpen != null) {
				startNewActivityOpen.putExtra("c2dm", true);
				startActivity(startNewActivityOpen);
			}
			finish();
		}


	}

	/**
	 * Reads both message flags from PREFS_NAME into the fields, each defaulting to false.
	 */
	public void loadMessageSettings(){
		//read the persisted pro/delete message flags
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		dontShowPro = settings.getBoolean("dontShowPro", false);
		dontShowDelete = settings.getBoolean("dontShowDelete", false);

	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private TabHost getTabBar(Bundle savedInstanceState){

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Log.d(TAG, "android phone resolution: " + ( metrics.density * 160f) + "dpi");

		Log.d(TAG, "start getTabBar");
		// The false argument allows several tab activities to be alive at once instead of only
		// one.
		mLocalActivityManager = new LocalActivityManager(this, false);
		mLocalActivityManager.dispatchCreate(savedInstanceState);

		TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
		// Intent-based tab content needs the LocalActivityManager passed here.
		tabHost.setup(mLocalActivityManager);
		tabHost.setup();
		Log.d(TAG, "is tabHost null?" + (tabHost == null) );

		// Find the root item: the last child of parent 0
		int root = 0;
		DatabaseService database = Factory.getMainDatabase();
		// Every row overwrites root, so the last ChildId returned wins; with no rows root stays 0.
		// The lock is released in finally even if the query throws.
		try{
			database.lock();
			String[] columns = {"ChildId"};
			String where = "ParentId=?";
			String rootString = Integer.toString(0);
			Cursor cursor = database.query("ItemSubItem", columns, where, rootString);
			while (cursor.moveToNext()) {
				root = cursor.getInt(0); 
				Log.d(TAG, "resetting root to " + root);
			}
			cursor.close();
		} finally {
			database.unlock();
		}

		Log.d(TAG, "root is " + root);
		tabItems = ItemManager.getMenuItems(root);

		// A single tab makes onCreate hide the tab strip.
		if(tabItems.size() == 1) mHideTabs = true;

		TabWidget tabs = tabHost.getTabWidget();
		// From Honeycomb on, the dividers between tabs are removed.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			tabs.setDividerDrawable(null);
			tabs.setDividerPadding(0);
		}

		for (int i = 0; i < tabItems.size(); i++) {

			Item tabItem = tabItems.get(i);

			String imageName = tabItem.getImageFileName(); 
			Log.d(TAG, "image name is " + imageName);

			String itemType = tabItem.getItemType();

			//Map tabs use the map type in their tag.
			if(itemType.equalsIgnoreCase("Map")){
				itemType = Factory.getNavigationManager().getMapType(tabItem);
			}

			// Tag is itemId_type, e.g. 7_Page; for maps the type is the map type. onResume and the
			// tab change listener read the id back from the first part.
			String tabSpecTag = tabItem.getId() + "_" + itemType;

			TabHost.TabSpec tabSpec = tabHost.newTabSpec(tabSpecTag);

			Drawable image = null;
			BitmapDrawable bd = null;
			
			// Converts the dp height to pixels for this screen.
			int imageSize = (int)(TAB_IMAGE_HEIGHT * getResources().getDisplayMetrics().density);		
			
			Log.d(TAG,"requesting tab icon with image of size:"+imageSize);
			
			// A null result leaves the tab without an icon; otherwise the bitmap is tagged with
			// the screen density and scaled to an imageSize square.
			bd = (BitmapDrawable) ImageFinder.getDrawable(imageName, tabItem.getImageUrl(), imageSize);
			if(bd!=null){
				Bitmap originalImage=bd.getBitmap();
				if(originalImage!=null){
					originalImage.setDensity(getResources().getDisplayMetrics().densityDpi);
					Bitmap scaledImage=Bitmap.createScaledBitmap(originalImage, imageSize, imageSize, true);
					bd = new BitmapDrawable(getResources(), scaledImage);
				}
			} 

			image=bd;
			// Tab i uses the string resource tab(i+1), so the third tab looks for tab3;
			// getIdentifier returns 0 when it does not exist and the item name is used instead.
			String titleCode="tab"+(i+1);
			int titleCodeInt=getResources().getIdentifier(titleCode, "string", getPackageName());
			
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				setupHoneycombIndicator(titleCodeInt, image, tabItem, tabSpec);
			else
				setupStandardIndicator(titleCodeInt, image, tabItem, tabSpec);

			// Create an Intent to launch an Activity for the tab (to be reused)
			Intent intent = Factory.getNavigationManager().getIntentForItem(this, tabItem);
			// Tells the tab's activity it is running inside a tab.
			intent.putExtra("isTab", true);

			//On PBN builds the first tab shows the SOS option
			if( getResources().getBoolean(R.bool.is_pbn) ){
				// Only the first tab gets the SOS flag.
				if(i == 0){
					intent.putExtra("showSOS", true);
				}
			}

			// Initialize a TabSpec for each tab and add it to the TabHost
			tabSpec.setContent(intent);
			tabHost.addTab(tabSpec);
		}

		tabs.setStripEnabled(true);
		return tabHost;

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@SuppressWarnings("deprecation")
	private void setupHoneycombIndicator(int titleCodeInt, Drawable image, Item tabItem, TabHost.TabSpec tabSpec){
		View tabIndicator = getLayoutInflater().inflate(R.layout.tab_indicator, null);
		ImageView iv = (ImageView) tabIndicator.findViewById(R.id.icon);
		TextView textView = (TextView) tabIndicator.findViewById(R.id.title);
		
		iv.setImageDrawable(image);
		if(titleCodeInt!=0)
			textView.setText(getString(titleCodeInt));
		else
			textView.setText(tabItem.getName());
		
		tabSpec.setIndicator(tabIndicator);
	}
	
	@SuppressWarnings("deprecation")
	private void setupStandardIndicator(int titleCodeInt, Drawable image, Item tabItem, TabHost.TabSpec tabSpec){
		if(titleCodeInt!=0)
			tabSpec.setIndicator(getString(titleCodeInt), image);
		else
			tabSpec.setIndicator(tabItem.getName(), image);
	}
	
	
	/**
	 * Turns on fullscreen and drops the top padding of the tab host, which showStatusBar adds
	 * back.
	 */
	public void hideStatusBar(){
		WindowManager.LayoutParams attrs = getWindow().getAttributes();  
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;  
		getWindow().setAttributes(attrs);  

		if(tabHost !=null)
			tabHost.setPadding(0,0,0,0); 
	}

	/**
	 * Clears fullscreen and pads the tab host down by the medium density constant of 25 pixels.
	 */
	public void showStatusBar(){
		WindowManager.LayoutParams attrs = getWindow().getAttributes();  
		attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;   
		getWindow().setAttributes(attrs);  

		if(tabHost !=null)
			tabHost.setPadding(0,MEDIUM_DPI_STATUS_BAR_HEIGHT,0,0); 
	}

	/**
	 * Picks a height by the screen density bucket, e.g. DENSITY_HIGH gives 38; densities other
	 * than low, medium and high fall to the default of 25.
	 */
	public int getStatusBarHeight(){

		int height = MEDIUM_DPI_STATUS_BAR_HEIGHT;
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay(); 
		d.getMetrics(dm);

		switch(dm.densityDpi){

		case DisplayMetrics.DENSITY_LOW:
			height  = LOW_DPI_STATUS_BAR_HEIGHT;
			break;
		case DisplayMetrics.DENSITY_MEDIUM :
			height  = MEDIUM_DPI_STATUS_BAR_HEIGHT;
			break;
		case DisplayMetrics.DENSITY_HIGH :
			height  = HIGH_DPI_STATUS_BAR_HEIGHT;
			break;
		default:
			height  = MEDIUM_DPI_STATUS_BAR_HEIGHT;
		}

		return height;
	}
	
	/**
	 * Perform tasks that depend on images being downloaded first.
	 */
	private void postLoadingSetup(){
		//re-render friend finder markers
		ffManager.followStaticFriends(this);
	}

    /**
     * Reads the SponsorBarPath setting; returns the first row's value, or an empty string when no
     * row exists.
     */
    public String getSponsorBarPath() {
        String returnString = "";

        DatabaseService database = Factory.getMainDatabase();
        try {
            database.lock();
            String sqlQuery = "SELECT Value FROM AppDomainSettings WHERE Name = 'SponsorBarPath'";
            Cursor sqlCursor = database.rawQuery(sqlQuery);

            if (sqlCursor.moveToNext()) {
                returnString = sqlCursor.getString(sqlCursor.getColumnIndex("Value"));
            }
            sqlCursor.close();
        } finally {
            database.unlock();
        }

        return returnString;
    }
	
	/**
	 * Broadcast receiver that can receive alerts
	 */
	private final BroadcastReceiver mAlertsReceiver = new BroadcastReceiver() {

		// Shows the dialog only while weather alerts are enabled; other broadcasts are logged and
		// dropped.
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onReceive: "+intent);
			if(SevereWeatherActivity.isAlertsEnabled()){
				showWeatherAlert(context, intent);
			}
		}
		
	};
	
	/**
	 * IntentFilter to listen for weather alert broadcasts
	 */
	private final IntentFilter filter = new IntentFilter("com.zenvevia.amp.lib.weather.ALERT");
	{
		// require data scheme "alert"
		filter.addDataScheme("alert");
	}
	
	/**
	 * Builds the dialog text from the phenomena extra and the event id, which is the part of the
	 * data URI after the alert: scheme, so alert:123 gives 123.
	 */
	private void showWeatherAlert(Context context, Intent intent){
		Log.d(TAG, "SHOW ALERT");
		String phenom = intent.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_PHENOMENA");
		// getData is present here because the filter only matches intents carrying an alert: data
		// URI.
		String eventId = intent.getData().getEncodedSchemeSpecificPart();
		
		Log.d(TAG, "phenom:"+phenom);
		Log.d(TAG, "scheme:"+eventId);
		
		String text = context.getString(R.string.dialog_text_weatheralert, phenom, eventId);
		new AlertDialog.Builder(context)
			.setTitle(R.string.dialog_title_weatheralert)
			.setMessage(text)
			.setNegativeButton(R.string.dialog_button_dismiss, null)
			.setPositiveButton(R.string.dialog_button_view, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The positive button opens the severe weather screen; the negative one just
					// closes the dialog.
					startActivity(new Intent(MainLegacyTabsActivity.this, SevereWeatherActivity.class));
				}
			})
			.show();
		
		
	}
	
	/**
	 * Re-Cache pages we need offline (downloadable pages)
	 */
	private void doPagePreCache(){
		Log.d(TAG,"starting savePageInfo");
		// Ids are collected under the lock first and cached after it is released, since cacheData
		// takes the lock itself for each item.
		List<Integer> itemIds = new ArrayList<Integer>();
		DatabaseService database = Factory.getMainDatabase();
		try{
			database.lock();
			// LIKE without wildcards matches these type names ignoring ASCII case.
			Cursor cursor = database.rawQuery("Select _id from Item WHERE ItemType Like 'Page' OR ItemType LIKE 'Header' OR ItemType LIKE 'Event' OR ItemType LIKE 'Location' OR ItemType LIKE 'PointOfInterest' OR ItemType LIKE 'media'");
			while (cursor.moveToNext()) {

				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				itemIds.add(id);

			}
			cursor.close();
		} finally {
			database.unlock();
		}
		for(Integer id: itemIds){
			cacheData(id);
		}
	}
	
	/** A method to save off a pages HTML code into the page cache for offline/stale data ability 
	 * @param id int - The id of the item we want to cache the html code for
	 * 
	 */
	private void cacheData(int id){
		// Any failure for one item, including no matching row leaving itemType null, is logged by
		// the catch below instead of escaping.
		try{

			DatabaseService database = Factory.getMainDatabase();

			String contentString = null;
			String itemType=null;
			try {
				database.lock();
				//First we need to pull out the info of the item that we want to save.
				Cursor itemCursor = database.rawQuery("select Content,ItemType from Item where _id=?", Integer.toString(id));
				if (itemCursor.moveToNext()) {
					contentString = itemCursor.getString(itemCursor.getColumnIndex("Content"));
					itemType = itemCursor.getString(itemCursor.getColumnIndex("ItemType"));
				}

				itemCursor.close();
			} finally {
				database.unlock();
			}

			// For media items the content is a URL, and fetching the drawable caches the image.
			if(itemType.equalsIgnoreCase("media")){
				String url = contentString;
				ImageFinder.getDrawable(url);
			}
			// This is a separate check, so a media item also falls into the else branch and has
			// its content reformatted.
			if(itemType.equalsIgnoreCase("Map")){
				//Cache the static map image for this map item.
				String mapUrl;
				try{
					database.lock();
					mapUrl = database.getItemExtraProperty(id, "MapUrl");
				}finally{
					database.unlock();
				}
				Item sampleItem = new Item();
				sampleItem.setId(id);
				//Ignore the map if it is a tiled map.
				if(!Factory.getNavigationManager().getMapType(sampleItem).equalsIgnoreCase("tiled")){
					StaticMapFragment.getMap(this, mapUrl);
				}
			}else{
				WebViewManager wvManager = new WebViewManager(id);
				wvManager.reformatHtml(contentString, itemType);
			}

		}catch(Throwable tr){

			Log.e(TAG,"exception during page precache",tr);

		}

	}

	@Override
	public void reloadWebview(String string) {

	}
	
	/**
	 * Saves each image off the main thread and returns the total count; onPostExecute runs on the
	 * main thread, records only the saved ones in the database and logs the rest as failures, e.g.
	 * 10 in, 7 saved, 3 failed.
	 */
	private class DownloadImageTask extends AsyncTask<ArrayList<ImageManager.ImageUrl>, HashMap<String,Object>, Integer> {

		ImageService imageManager   = new ImageManager(MainLegacyTabsActivity.this);
		/**
		 * Filled in doInBackground and read only in onPostExecute after it completes.
		 */
		List<ImageManager.ImageUrl> imagesToSave;
		@Override
		protected Integer doInBackground(ArrayList<ImageManager.ImageUrl>... imageLists) {
			ArrayList<ImageManager.ImageUrl> images = imageLists[0];
			imagesToSave =new ArrayList<ImageManager.ImageUrl>();
			for(int i = 0; i<images.size();i++){
				ImageManager.ImageUrl image = images.get(i);
				if(!imageManager.saveImage(image)){
					Log.e(TAG, "Failed to save " +image.getImageName());
				}else{
					imagesToSave.add(image);
				}
			}
			return images.size();	
		}

		@Override
		protected void onPostExecute(Integer result) {
			imageManager.updateDbForSavedImages(imagesToSave);
			Log.d(TAG,"Downloaded " + imagesToSave.size() + " images. Failed to download:" + ( result - imagesToSave.size() ));
			postLoadingSetup();
		}

	}


}
