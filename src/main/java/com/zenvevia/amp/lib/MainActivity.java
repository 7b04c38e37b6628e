/*
 * Runs the tabbed home screen. onCreate reads settings, sets up an optional navigation drawer and
 * builds one action bar tab per item, either the root items or the children of the "Id" extra.
 * TabsAdapter backs each tab with a fragment in a non-swipeable ViewPager. Selecting a tab moves
 * the pager, records visibleFragment, refreshes the sponsor bar and options menu, and notifies
 * fragments that implement ShowedFragment or HideFragment. onResume resumes and binds services and
 * acts on the "TabSelected" and "ItemIdToLoad" extras, and onPause releases them again.
 */
package com.zenvevia.amp.lib;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.base.BaseActivityHelper;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.eula.Eula;
import com.zenvevia.amp.lib.image.ImageManager;
import com.zenvevia.amp.lib.image.ImageService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.slider.DrawerHandledListener;
import com.zenvevia.amp.lib.slider.SlideMenuFragment;
import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.zenvevia.amp.lib.sync.SyncNowHelper;
import com.zenvevia.amp.lib.uielements.NonSwipeableViewPager;
import com.zenvevia.amp.lib.web.PageActivity;
import com.flurry.android.FlurryAgent;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends RoboSherlockFragmentActivity implements DrawerHandledListener, PostLaunchTask.PostLaunchCompletedListener 
{
	
	private static final String TAG = "MainActivity";
	/**
	 * Result code checked in onActivityResult; when neither billing nor the helper claims the
	 * result, it restarts LoadingActivity with "ResetDatabase" and finishes this activity.
	 */
	public static final int RESULT_CLEAR_DATA = 100;
	public static final int REQUEST_SYNC_SETTINGS = 200;
	/**
	 * Menu item ids compared in onOptionsItemSelected; of these, only REFRESH_ID is added to the
	 * menu by this class.
	 */
	private int INFO_ID = 101;
	private int HOME_ID = 102;
	private int NEWS_ID = 103;
	private int EVENTS_ID = 104;
	private int MORE_ID = 105;
	private int GPS_ID = 106;
	private int CACHE_ID = 107;
	private final int SCHEDULE_ID = 108;
	private final int SEARCH = 301;
	private int TOUR_ID = 109;
	private int ALERT_ID = 110;
	/**
	 * Id of the sync item added in onCreateOptionsMenu; selecting it shows the sync alert.
	 */
	public static int REFRESH_ID = 111;
	private DrawerLayout drawerLayout; //android layout for the drawer
	private ActionBarDrawerToggle drawerToggle; //the actual sliding drawer
	boolean dontShowPro;
	boolean dontShowDelete;
	TabsAdapter mTabsAdapter;
	/**
	 * Set on each tab selection to the pager's fragment at that position; null until a tab is
	 * first selected.
	 */
	private Fragment visibleFragment;
	/**
	 * Items the tab bar was built from, in order; loadPushPage searches it by item id.
	 */
	private List<Item> tabItems;
	/**
	 * Written on both page changes and tab selections.
	 */
	private int selectedTabPosition;
	/**
	 * 0 means the tabs are the root items; otherwise they are the children of this item, and home
	 * then opens the main intent when the drawer is disabled.
	 */
	private int rootId;
	private SlideMenuFragment sliderFragment;
	public Button sponsorButton;
	/**
	 * Set by the revision check; switches the refresh icon to its alert variant.
	 */
	private boolean updatesAvailable = false;
	/**
	 * Read from the "AppSettingsScreenEnabled" setting in onCreate, default false; it gates every
	 * use of drawerToggle, which is only created when this is true.
	 */
	private boolean showSettingsScreen = true;

	/**flurry*/
	@Override
	public void onStart() {
		super.onStart();
		// The session key comes from resources; the session ends in onStop.
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
		
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later onResume calls then read the extras of the newest intent rather than the one that
		// first launched the activity.
		setIntent(intent);
	}
	/**
	 * Fields marked Inject are filled by Guice through the RoboGuice base activity.
	 */
	@Inject
	private BillingManager billingManager;
	@Inject
	private ServiceManager serviceManager;
	@Inject
	private BaseActivityHelper helper;
	@Inject private SponsorService sponsorService;
	/**
	 * Run only when the drawer is enabled, from setupSlidingMenu.
	 */
	@Inject CheckRevisionTask checkRevisionTask;
	@Inject PostLaunchTask postTask;
	
	DatabaseService database;
	

	private int getCurrentTabId(){
		// The tag has the form "<itemId>_<itemType>", built in setupTabBar, so the part before the
		// first underscore is the item id. For example, "42_Map" gives 42. The result is 0 when
		// the tag is null or its first part is not a number, and when there is no tab at all (an
		// empty database).
		if(getSupportActionBar().getSelectedTab() == null) return 0;
		// Every tab carries a TabInfo tag set in TabsAdapter.addTab.
		TabsAdapter.TabInfo currentTabInfo = (TabsAdapter.TabInfo) getSupportActionBar().getSelectedTab().getTag();
		
		int tab = 0;
		
		if(currentTabInfo.tag != null){
			String[] tabInfo = currentTabInfo.tag.split("_");
			try{
				tab = Integer.parseInt(tabInfo[0]);
			}catch(NumberFormatException nfe){
				Log.e(TAG, tabInfo[0] + " is not a number");
			}			
		}	
		return tab;
	}
	
	@Override
	public void onResume(){
		super.onResume();
				
		serviceManager.resumeServices(this);
		
		// -1 means no tab was requested; it is written back after use so later resumes with the
		// same intent do not select it again.
		int tabSelected = getIntent().getIntExtra("TabSelected", -1);
		if(tabSelected != -1){
			getSupportActionBar().selectTab(getSupportActionBar().getTabAt(tabSelected));
			getIntent().putExtra("TabSelected", -1);
		} 

		// Read after any requested selection, so the sponsor bar matches the tab now shown.
		int tab = getCurrentTabId();

		sponsorService.checkSponsorBarAndShow(sponsorButton, this, tab); //show the sponsor bar for the current tab
		
		helper.registerAlertsReceiver();
		
		//bind to the services now
		serviceManager.bindServices(this);
		
		// The extra is removed before loading so the push target is handled once; loadPushPage may
		// finish this activity.
		int itemId = getIntent().getIntExtra("ItemIdToLoad", 0);
		if(itemId > 0){
			getIntent().removeExtra("ItemIdToLoad");
			loadPushPage(itemId);
		}

	
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		sponsorService.pauseSponsorBar();
		serviceManager.unbindServices(this);
		serviceManager.pauseServices(this);
		helper.onPause();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        // Boolean.parseBoolean gives true only for "true" in any case, so any other resource text
        // disables the EULA.
        boolean showEULA = Boolean.parseBoolean(getResources().getString(R.string.show_eula));
        
    	if (showEULA){
            Eula.show(this);	
        }
    	
    	
        // Must be read before the drawer setup below and before onPostCreate and
        // onConfigurationChanged, which check it.
        showSettingsScreen = LibraryApplication.getAppDomainSettingBoolean("AppSettingsScreenEnabled", false);
        
        setContentView(R.layout.main);
      
        
        this.drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout); //DrawerLayout
        if(showSettingsScreen){
        	this.sliderFragment = (SlideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.drawer);
        	// Gives the slide menu this activity as its listener so it can call closeDrawer.
        	this.sliderFragment.setDrawerListener(this);
        	setupSlidingMenu(savedInstanceState);
        } else {
        	// Locked closed, so the drawer cannot be swiped open while it is disabled.
        	drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        
		if (Build.VERSION.SDK_INT > 9) {
			// permitAll lifts every StrictMode thread check, so work such as network access is not
			// flagged on the main thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
        
        sponsorService.setReinitialize();
 
        // Found before setupTabBar, whose tab listeners pass this button to the sponsor service.
        sponsorButton = (Button) this.findViewById(R.id.sponsor_bar); 

        //navigation handles how to switch between the tabs
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        setupTabBar();
        
        //download updated images when the connection mode is 1
        if(Factory.getConnectionMode().getCurrentMode() == 1){
	        // The download runs on an AsyncTask; saved images are recorded in the database when it
	        // finishes.
	        ImageManager imageManager = new ImageManager(this);	
	        ArrayList<ImageManager.ImageUrl> imagesToDownload = imageManager.getUpdatedImageList();
	        this.new DownloadImageTask().execute(imagesToDownload);
        }
       
        // Started last, after the tabs exist.
        postTask.execute(this);
    }
 
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
       if(showSettingsScreen){
        // drawerToggle exists only when the drawer is enabled; syncing after restore makes the
        // indicator match the drawer state.
        drawerToggle.syncState();
       } 
    }
 
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(showSettingsScreen){	
        drawerToggle.onConfigurationChanged(newConfig);
        }
    }
     
    private void setupSlidingMenu(Bundle savedInstanceState){
        //set up the drawer toggle
        drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, R.drawable.ic_drawer, R.string.open_drawer, R.string.close_drawer) {
            public void onDrawerClosed(View view) {
                // The menu is rebuilt because onCreateOptionsMenu shows nothing while the drawer
                // is open.
                invalidateOptionsMenu();
            }
             
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }
        };
        
        drawerLayout.setDrawerListener(drawerToggle); 
         
        // Home clicks then reach onOptionsItemSelected, which toggles the drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
        
        // The listener is set before execute so the result is not missed; storing it and
        // rebuilding the menu swaps the refresh icon.
        checkRevisionTask.setRevisionCheckListener(new CheckRevisionTask.RevisionCheckListener(){
        	
        	@Override
        	public void revisionCheckComplete(boolean updatesAvailable){
        		MainActivity.this.updatesAvailable = updatesAvailable;
        		invalidateOptionsMenu();
        	}
        });
        checkRevisionTask.execute();

       
    }
    
    /**
     * Finds the tab whose item id matches, with the last match winning on duplicates, and selects
     * it. If no tab matches, it starts the screen for the item with a "c2dm" extra and finishes
     * this activity, even when no intent is found. For example, id 42 with no tab for 42 opens
     * item 42's screen and closes the home screen.
     */
    private void loadPushPage(int itemId){
    	Log.d(TAG, "start activity at id " + itemId);
    	int tabPosition = -1;
    	for(int i = 0; i<tabItems.size();i++){
    		Item item = tabItems.get(i);
    		if (item.getId() == itemId)
    			tabPosition = i;
    	}
    	 if (tabPosition != -1){
    		 getSupportActionBar().selectTab(getSupportActionBar().getTabAt(tabPosition));
    	 } else {
	         Intent intent = Factory.getNavigationManager().getIntentForItem(this, itemId);
	         if(intent != null) {
	        	 intent.putExtra("c2dm", true);
	        	 startActivity(intent);
	         }
	         finish();
    	 }
    }


	private void setupTabBar() {
		DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// "Id" missing or 0 means root level; the consumed extras are removed from the launching
		// intent.
		rootId = getIntent().getIntExtra("Id",0);
		getIntent().removeExtra("Id");
		getIntent().removeExtra("Content");
		getIntent().removeExtra("ItemType");
		getIntent().removeExtra("Name");

		if(rootId == 0){
			tabItems = ItemManager.getRootItems();
		}else{
			tabItems = ItemManager.getMenuItemsNoHeaders(rootId);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		if (tabItems.size() == 1) {
		}

		//ViewPager keeps track of the current fragment and has it stored in memory
        NonSwipeableViewPager mViewPager = (NonSwipeableViewPager)findViewById(R.id.pager);
        int offScreenLimit = 0;
        // ViewPager raises limits below 1 to 1, so one neighbouring page is still kept.
        mViewPager.setOffscreenPageLimit(offScreenLimit);        
        // The constructor installs the adapter on the pager and listens for page changes.
        mTabsAdapter = new TabsAdapter(this, mViewPager);

        for(int i = 0; i < tabItems.size(); i++){
        	Item currentItem = tabItems.get(i);
        	String itemType = currentItem.getItemType();
        	
        	if(itemType.equalsIgnoreCase("Map")){
        		// Map items take their tab type from the navigation manager, so the tag's second
        		// part is that type.
        		itemType = Factory.getNavigationManager().getMapType(currentItem);
        	} 

        	// Parsed back to the item id by getCurrentTabId, e.g. "42_Page" gives 42.
        	String tabName = currentItem.getId() + "_" +  itemType;
            ActionBar.Tab tab = getSupportActionBar().newTab();
            String tabx = "tab" + (i+1);
            // A string resource named by position overrides the item name: the third item looks up
            // "tab3", and getIdentifier returns 0 when it is missing.
            int resid = getResources().getIdentifier(tabx, "string", getPackageName());
            if(resid != 0){
            	tab.setText(getString(resid));  
            }else{
            	tab.setText(currentItem.getName());
            }
            
            Intent intent = Factory.getNavigationManager().getIntentForItem(this, currentItem);
            // A tab is added only when the navigation manager returns an intent naming a screen for
            // the item.
            if(intent != null && intent.getComponent() != null){
            	
            	intent.putExtra("isTab", true);
            	// Extras must be added before getFragment, because the fragment is built from the
            	// intent; only the first item (i == 0) gets them, and only when is_pbn is true.
            	boolean shouldBeHidden = getResources().getBoolean(R.bool.is_pbn) && i == 0;
            	if (shouldBeHidden){
                	intent.putExtra("showSOS", true);
                    intent.putExtra("IsHomePage", true);
            	}	
            	
	        	Fragment fragment = Factory.getNavigationManager().getFragment(intent);
	            intent.putExtra("isTab", true);
	            fragment.setHasOptionsMenu(true); // shows options for tabs in the menu
	            // This fragment instance is discarded: the adapter keeps only its class and
	            // arguments and creates a new fragment in getItem.
	            mTabsAdapter.addTab(tab, fragment.getClass(), fragment.getArguments(), tabName, currentItem.getId());
	        }
        }		
	}
    
    /**
     * Connects the action bar tabs with a ViewPager. Each tab holds a TabInfo
     * describing the fragment to create, and selecting a tab switches the
     * ViewPager to the matching page.
     */
    public class TabsAdapter extends FragmentPagerAdapter
            implements ActionBar.TabListener {
            		
        private final Context mContext;
        private final ActionBar mActionBar;
        private final ViewPager mViewPager;
 
        /**
         * Tag object of each tab: the fragment class and arguments for getItem, the "id_type" tag
         * and the item id used for sponsor lookups.
         */
        final class TabInfo {
            private final Class<?> clss;
            private final Bundle args;
            public final String tag;
            public final int itemId;
 
            TabInfo(Class<?> c, Bundle args, String tag, int id) {
                this.clss = c;
                this.args = args;
                this.tag = tag;
                this.itemId = id;
            }

			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result
						+ ((this.args == null) ? 0 : this.args.hashCode());
				result = prime * result
						+ ((this.clss == null) ? 0 : this.clss.hashCode());
				result = prime * result
						+ ((this.tag != null) ? this.tag.hashCode() : 0);
				return result;
			}

			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				TabInfo other = (TabInfo) obj;
				if (this.args != null) {
					for (String key : this.args.keySet()) {
						if (!other.args.containsKey(key))
							return false;

						if ((!this.args.get(key).equals(other.args.get(key))))
							return false;
					}
				} else if (other.args != null)
					return false;

				if (this.clss == null) {
					if (other.clss != null)
						return false;
				} else if (!this.clss.equals(other.clss))
					return false;
				if (this.tag == null) {
					if (other.tag != null)
						return false;
				} else if (!this.tag.equals(other.tag))
					return false;
				return true;
			}
        
        }
 
        /**
         * Registers as the pager's adapter and page listener, so a page change moves the action
         * bar selection to match.
         */
        public TabsAdapter(SherlockFragmentActivity activity, ViewPager pager) {
            super (activity.getSupportFragmentManager());
            mContext = activity;
            mActionBar = activity.getSupportActionBar();
            mViewPager = pager;
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

				@Override
				public void onPageScrollStateChanged(int state) {
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}

				@Override
				public void onPageSelected(int position) {
					// listens to when pages change and updates the action bar 
					// selected navigation item to match the current tab.
					pageSelected(position);
				}
            	
            });
        }
        
        /**
         * Selecting the navigation item fires the tab listener, which moves the pager only when it
         * is on another page, so the two do not trigger each other endlessly.
         */
        public void pageSelected(int position){
        	mActionBar.setSelectedNavigationItem(position);
        	selectedTabPosition = position;
        }
 
        /**
         * Each tab gets its own listener that closes over its TabInfo, so the item id for sponsors
         * and fragment callbacks comes from the tab itself.
         */
        public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args, String tag, int id) {
            final TabInfo info = new TabInfo(clss, args, tag, id);
            tab.setTag(info);
            tab.setTabListener(new ActionBar.TabListener(){

				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) 
				{
					Log.d(TAG, "tab selected");
					
					selectedTabPosition = tab.getPosition();
	                Object tag = tab.getTag();
	                
	                //this goes through all the tabs and makes sure that the one we selected is the one that is active
	                for (int i = 0; i < mActionBar.getTabCount(); i++) {
	                	ActionBar.Tab currentTab = mActionBar.getTabAt(i);
		                TabsAdapter.TabInfo currentInfo = (TabsAdapter.TabInfo) currentTab.getTag();

		                // Identity comparison: it matches the very TabInfo stored on the selected
		                // tab.
		                if (currentInfo == tag){
	                        if (mViewPager.getCurrentItem() != i)
	                        	mViewPager.setCurrentItem(i);
	                    }
	                }
	                
	                Log.d(TAG, "setting visible fragment");
	                //instantiateItem returns the fragment for the selected position
	                visibleFragment = (Fragment) instantiateItem(mViewPager, tab.getPosition());
	                Log.d(TAG, "set visibleFragment, is it null?" + (visibleFragment == null));
					// Uses the tab's own item id, the same value getCurrentTabId parses from the
					// tag.
					sponsorService.checkSponsorBarAndShow(sponsorButton, MainActivity.this, info.itemId);
					// Rebuilds the menu so the new fragment's options appear, since each tab
					// fragment has options enabled.
					invalidateOptionsMenu();
	                
	        		if(visibleFragment instanceof ShowedFragment){
	        			((ShowedFragment) visibleFragment).onShowedFragment(info.itemId);
	        			((ShowedFragment) visibleFragment).setIsShowing();
	        		} 
				}

				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
					Log.d(TAG, "UNSELECTING FRAGMENT");

		        	// Looks up the fragment of the tab being left the same way, so it can be told
		        	// it is hidden.
		        	Fragment hidingFragment = (Fragment) instantiateItem(mViewPager, tab.getPosition());
		        	
		        	if(hidingFragment instanceof HideFragment){
		        		((HideFragment) hidingFragment).onHideFragment();
		        		((HideFragment) hidingFragment).setIsHidden();
		        	}
					
				}

				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}
           	
            });
            
            mActionBar.addTab(tab);
            // getCount reads the action bar's tab count, which has just grown by one, so the pager
            // must be told.
            notifyDataSetChanged();
        }
 
        @Override
        public int getCount() {
            // Pager pages and tabs stay in step because the count comes from the tabs.
            return mActionBar.getTabCount();
        }
 
        @Override
        public Fragment getItem(int position) {
        	Log.d(TAG, "get item:" + position);
            ActionBar.Tab tab = mActionBar.getTabAt(position);
            TabInfo info = (TabInfo) tab.getTag();
            // Each call creates a new fragment from the stored class name and arguments;
            // Fragment.instantiate needs a public no-argument constructor.
            Fragment f = Fragment.instantiate(mContext, info.clss.getName(), info.args);
            Log.d(TAG, "finish getItem:" + position);
            return f;
        }
 
        /**
         * Empty, because addTab gives each tab its own listener.
         */
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) { }
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
    }
    
    //gets whatever fragment is currently active
	public Fragment getVisibleFragment(){
		return visibleFragment;
	}
	
	public Bundle getFragmentArgs(){
		// Null until a tab has been selected.
		return visibleFragment != null ? visibleFragment.getArguments() : null;
	}
  
	@Override
	public void closeDrawer() {
		// drawerLayout exists whether or not the drawer is enabled; a disabled drawer stays locked
		// closed.
		this.drawerLayout.closeDrawers();
		
	}
	
    /**
     * Returns false, so no menu is shown while the drawer is open. Otherwise the helper builds the
     * menu, and when "IncludeSyncNow" is true a refresh item is added and the menu is always
     * shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
    	Log.d(TAG,"onCreateOptionsMenu");
    	boolean showMenu = false;
    		View view = findViewById(R.id.drawer);
    		if(this.drawerLayout.isDrawerOpen(view)){
    	    	return showMenu;
    	    }
    	
        showMenu = helper.onCreateOptionsMenu(menu); 
        boolean showSyncNow = LibraryApplication.getAppDomainSettingBoolean("IncludeSyncNow", false);
        Log.d(TAG, "show sync now:" + showSyncNow);
		
      //show the sync now button, if we allow sync now.
		if (showSyncNow) {
			showMenu = true;
			int id = R.drawable.navigation_refresh;
			if (updatesAvailable){
				id = R.drawable.navigation_refresh_alert;
			}
            // SHOW_AS_ACTION_ALWAYS keeps the refresh item in the bar instead of the overflow.
            menu.add(0, REFRESH_ID, 0, "Refresh").setIcon(id).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		}

    	
	    return showMenu;
    }
     
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        
        // The helper gets the first chance to handle the item, except home while the drawer is
        // enabled (the helper would restart the home screen). Every path still returns true.
        boolean result = !(itemId == android.R.id.home && showSettingsScreen) && helper.onOptionsItemSelected(item);
        if(!result){
            // With the drawer enabled, home toggles the drawer open or closed.
            if(itemId == android.R.id.home && showSettingsScreen){
            		
            	View view = findViewById(R.id.drawer);
    		    if(this.drawerLayout.isDrawerOpen(view)){
    		    	this.drawerLayout.closeDrawer(view);
            	}
            	else{
    	    		this.drawerLayout.openDrawer(view);	
            	}
    	        return true;
            } else if (itemId == android.R.id.home && rootId != 0){
    	        Intent intent = helper.getMainIntent();
    	        this.startActivity(intent);
    	    } else if (itemId == INFO_ID) {
    	    	// The info text is the "Info" argument of the fragment on screen.
    	    	String infoContent = (String)visibleFragment.getArguments().getString("Info");
    	    	showInfoContent(infoContent);
            } else if(itemId == SEARCH){
    			setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
    			onSearchRequested();    		
            } else if(itemId == GPS_ID){
            	helper.showGps();
            } else if (itemId == CACHE_ID){
            	helper.showCachedMaps();
            } else if (itemId == ALERT_ID){
            	Factory.showSosAlert(this);
            } else if (itemId == SCHEDULE_ID){

        		// Opens the schedule item with "ShowMySchedule" set.
        		Intent intent = Factory.getNavigationManager().getIntentForItem(this, Factory.getNavigationManager().getIdForSchedule());
        		intent.putExtra("ShowMySchedule", true);
            	startActivity(intent);
				
            } else if (itemId == REFRESH_ID) {
            	SyncNowHelper.showSyncAlert(this);
    			
    		}
    		
        }	
        return true;
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Releases billing after the base class is destroyed.
    	billingManager.destroyBilling();
	}
      
    /**
     * Shows the text in a PageActivity as a "Page" item.
     */
    private void showInfoContent(String infoContent){
    	Intent intent = new Intent().setClass(this, PageActivity.class);
    	intent.putExtra("Content", infoContent);
    	intent.putExtra("ItemType", "Page");
    	startActivity(intent);
    }
       
    //activity result is needed for the billing
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		 // Handlers are tried in order: billing first, then the helper, and only then the base
		 // class and the clear-data check, so RESULT_CLEAR_DATA is acted on only when neither
		 // handler claims the result.
		 if (!billingManager.getBillingHelper().handleActivityResult(requestCode, resultCode, data)){
			if(!helper.handleActivityResult(requestCode, resultCode, data)){
				super.onActivityResult(requestCode, resultCode, data);
				
	 			if (resultCode == RESULT_CLEAR_DATA) //data was cleared, reload the database
	 			{
	 				Intent intent = new Intent(this, LoadingActivity.class);
	 				intent.putExtra("ResetDatabase", true);
	 				startActivity(intent);
	 				finish();
	 			}
			}
		} 
	}
	 

	public void handleItemSelected(Item item)
	{
		// Delegates the click to the navigation manager, which loads the item's activity.
		Factory.getNavigationManager().handleItemClickAndLoadActivity(this, 0, item);
	}

	@Override
	public void onPostLaunchCompleted() {
		
		
	}

	@Override
	public void onSponsorsLoaded() {
		int tab = getCurrentTabId();
		
        sponsorService.checkSponsorBarAndShow(sponsorButton, this, tab);
		
		
	}
	
    /**
     * Saves each listed image in the background and keeps the ones that saved; onPostExecute, on
     * the UI thread, records only those in the database. For example, 5 images with 3 saved logs 3
     * downloaded and 2 failed.
     */
    private class DownloadImageTask extends AsyncTask<ArrayList<ImageManager.ImageUrl>, HashMap<String, Object>, Integer> 

	{
    	ImageService imageManager;
	    List<ImageManager.ImageUrl> imagesToSave;
	    	
	    public DownloadImageTask(){
	    	this.imageManager = new ImageManager(MainActivity.this);
	    }
	    
	    @Override
	    protected Integer doInBackground(ArrayList<ImageManager.ImageUrl>... imageList) 	
	    {	
			// Only the first list argument is used.
			ArrayList<ImageManager.ImageUrl> images = imageList[0];
			imagesToSave = new ArrayList<ImageManager.ImageUrl>();

	        for(int i = 0; i < images.size(); i ++){
	        	ImageManager.ImageUrl image = images.get(i);
				boolean imageSaved = false;
				
				imageSaved = imageManager.saveImage(image);
				if (!imageSaved) 
				{					
					Log.e(TAG, "Failed to save " + image.getImageName());

				}else{
					imagesToSave.add(image);
				}
	        }
			
	        // Returns the total attempted, not the number saved; onPostExecute subtracts the saved
	        // count to get the failures.
	        return images.size();
	    } 	 
	 
	
	    @Override
	    protected void onPostExecute(Integer result) 	
	    {
	    	imageManager.updateDbForSavedImages(imagesToSave);
			Log.d(TAG, "Downloaded " + imagesToSave.size() + " images. Failed to download:" + (result - imagesToSave.size()));
	    }

	}

	/**
	 * For tab fragments that want to know when their tab is selected: onShowedFragment receives
	 * the tab's item id, then setIsShowing is called.
	 */
	public interface ShowedFragment {
		void setIsShowing();
		void onShowedFragment(int itemId);
	}

	/**
	 * For tab fragments that want to know when their tab is left: onHideFragment is called, then
	 * setIsHidden.
	 */
	public interface HideFragment {
		void setIsHidden();
		void onHideFragment();
	}
	
}
