/*
 * Shows one stop of a social tour as a list whose header holds the description, an icon, a strip
 * of images, a map image and photo and check-in buttons, with up to five upcoming events at the
 * stop listed below. Three AsyncTasks started in onActivityCreated fill the image pager, the map
 * and the event list, and each reveals its header section only when it found something. Check-in
 * opens or reuses the active Facebook session and asks for a message in a dialog. handleAnnounce
 * posts the message with the tour's location id once the session is open and holds the configured
 * permissions; until then it sets pendingAnnounce, and the session callback retries it.
 */
package com.zenvevia.amp.lib.tour;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.base.AmpListFragment;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.poi.MediaItem;
import com.zenvevia.amp.lib.postcard.PostcardActivity;
import com.zenvevia.amp.lib.schedule.AbstractScheduleAdapter;
import com.zenvevia.amp.lib.schedule.Event;
import com.zenvevia.amp.lib.schedule.EventService;
import com.zenvevia.amp.lib.sn.facebook.FacebookHelper;
import com.zenvevia.amp.lib.sn.facebook.FacebookPostListener;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.android.Facebook;
import com.google.inject.Inject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SocialTourStopFragment extends AmpListFragment implements AbstractScheduleAdapter.ScheduleToggleDelegate, FacebookPostListener {
	/**
	 * Key of the app-domain setting that getAppId reads before falling back to the string
	 * resource.
	 */
	public final static String ADS_FACEBOOK_APP_ID = "facebookAppId";
	
	private static final String TAG = "SocialTourStopFragment";
	/**
	 * Request code set on the publish-permission request built in requestPublishPermissions.
	 */
	private static final int REAUTH_ACTIVITY_CODE = 100;
	/**
	 * Gap between pager pages, passed to setPageMargin, which takes pixels.
	 */
	private static final int IMAGE_MARGIN = 10;
	/**
	 * Fraction of the pager width each image page takes, so three whole images fit across (3 ×
	 * 0.30 = 0.90 of the width).
	 */
	private static final float IMAGE_PAGE_WIDTH = 0.30f;
	/**
	 * Image side in dp; instantiateItem converts it to pixels for the current screen density.
	 */
	private static final int IMAGE_WIDTH = 80;
	
	private UiLifecycleHelper uiHelper;
	/**
	 * Session used by check-in, assigned on button click and in onActivityResult; onDestroy
	 * removes the callback from it.
	 */
	private Session session;
	private Fragment fragment;
	
	TextView eventsTitle; 
	SocialTourItem item;
	List<MediaItem> images;
	View headerView;
	ImageView mapImage;
	ProgressBar mapProgress;
	ProgressBar pixProgress;
	ViewPager pixPager;
	MyPagerAdapter adapter;
	/**
	 * Facebook place id from the tour's settings; a blank value hides the check-in button, and
	 * handleCheckIn posts it with the message.
	 */
	String facebookLocation;
	
	@Inject
	private EventService eventService;
	@Inject
	AbstractScheduleAdapter scheduleAdapter;
	FacebookHelper facebookHelper;
	
	private List<Event> events;
	/**
	 * Marks a check-in waiting for the session to open or for publish permission; tokenUpdated
	 * reruns handleAnnounce while it is set.
	 */
	private boolean pendingAnnounce = false;
	/**
	 * Text typed in the check-in dialog, kept so that a deferred announce posts the same message
	 * later.
	 */
	private String postMessage;
	private Fragment frag;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView:" + rootId);
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.listview_full);
		// Inflated without a parent, because onActivityCreated adds it to the list as a header
		// view.
		headerView = inflater.inflate(R.layout.social_tour_stop, null);
        return view;
	}
	
	/**
	 * Prefers the app id from the CMS app-domain setting and falls back to the bundled string
	 * resource when that setting is null.
	 */
	public String getAppId(){
		String id = LibraryApplication.getAppDomainSetting(ADS_FACEBOOK_APP_ID);
		if (id == null){
			Log.i(TAG, "Facebook app Id setting not found in CMS");
			id = getString(R.string.fb_app_id);
		}
		Log.d(TAG, "getAppId FB: " + id);
		return id;
	}
	
	/**
	 * Forwards every state change to onSessionStateChange; it is attached to open requests and
	 * permission requests, and is added to the session directly when publish permission is
	 * requested.
	 */
	protected Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session,
                SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragment = this;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		ListView listView = getListView();
		
		// Each tour can have its own background; the default drawable is used when ImageFinder
		// returns none.
		Drawable drawable = ImageFinder.getBackgroundImage(getArguments().getInt("TourId", 0));
		if (drawable != null){
			listView.setBackgroundDrawable(drawable);
		}else{
			listView.setBackgroundDrawable(getResources().getDrawable(R.drawable.background));
		}
		
		// The header is added here, before DownloadEventsTask later calls setListAdapter, because
		// older ListView versions reject header views added after an adapter is set.
		listView.addHeaderView(headerView);
		 // A cache color hint of 0 is transparent, so the background drawable stays visible while
		 // the list scrolls.
		 listView.setCacheColorHint(0);
		
		FragmentManager fm = getActivity().getSupportFragmentManager();
		frag = fm.findFragmentById(R.id.layout);
		
		int tourId = getArguments().getInt("TourId", 0);
		facebookLocation = SettingsManager.getStringSetting(tourId, "facebookLocationId", "");
		
		mapImage = (ImageView)headerView.findViewById(R.id.map_image);
		mapProgress = (ProgressBar)headerView.findViewById(R.id.map_progress);
     
		eventsTitle = (TextView)headerView.findViewById(R.id.events_title);
		
		TextView textView = (TextView)headerView.findViewById(R.id.description);
		textView.setText(getArguments().getString("Description"));

		facebookHelper = Factory.getFacebookHelper(getActivity());
		
		// rootId identifies this stop; the returned item supplies the icon file name and URL used
		// by setupIcon.
		item = SocialTourManager.getTourStop(rootId);
 	   setupIcon();
 	   
 	   pixPager = (ViewPager)headerView.findViewById(R.id.pager);
 	   pixProgress = (ProgressBar)headerView.findViewById(R.id.pix_progress);
 	   
 	   // The three tasks load in the background; each onPostExecute shows its own header section
 	   // or hides it, and hides its progress bar where it has one.
 	   GetImagesTask task1 = new GetImagesTask();
 	   task1.execute();
 	   
 	   SetupMapTask task2 = new SetupMapTask();
 	   task2.execute();
 	   
 	   DownloadEventsTask task3 = new DownloadEventsTask();
 	   task3.execute();
 	   
 	   setupTakePixButton();
 	   setupCheckinButton();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Events are reloaded on every resume so schedule changes made elsewhere show up; on first
		// start this runs alongside the task started in onActivityCreated.
		DownloadEventsTask task3 = new DownloadEventsTask();
 	    task3.execute();
 	   
 	    TextView textView = (TextView)headerView.findViewById(R.id.description);
 	    
 	    if (SocialTourMenuFragment.menuSettings != null){
 	    	// The menu's child text color is applied to the description unless it equals -124;
 	    	// when no menu settings exist, the layout's color stays.
 	    	if (SocialTourMenuFragment.menuSettings.getChildrenTextColor() != -124){
 	    		int color = SocialTourMenuFragment.menuSettings.getChildrenTextColor();
 	    		textView.setTextColor(color);
 	    	}
 	    }
 	    
 	    textView.setText(getArguments().getString("Description"));
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Only the session stored in this field loses the callback.
		if (session != null){
			session.removeCallback(callback);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	}
	
	private void setupCheckinButton(){
		Button checkinButton = (Button)getView().findViewById(R.id.check_in_button);
		
		// A blank or whitespace-only location id hides the button, so check-in is offered only for
		// tours with a place id.
		if (facebookLocation.trim().length() == 0){
			checkinButton.setVisibility(View.GONE);
		}
		
		checkinButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reuses the process-wide active session, or builds one with getAppId and makes it
				// active so onActivityResult finds it later.
				session = Session.getActiveSession();
				if (session == null){
					session = new Session.Builder(getActivity()).setApplicationId(getAppId()).build();
					Session.setActiveSession(session);
				}
				// Opening is asynchronous and the dialog is shown without waiting; if the session
				// is still opening when OK is tapped, handleAnnounce defers the post.
				if (!session.isOpened()){
					Session.OpenRequest openRequest = new Session.OpenRequest(SocialTourStopFragment.this).setCallback(callback).setPermissions((List<String>) null);
					session.openForRead(openRequest);
				}
				
				if (session != null){
				    SocialTourStopFragment.this.showCheckinDialog();		        
				}
			}
		});
	}
	
	private void handleCheckIn(String message, String locationId) {
	    // Posts only when Factory reports an active Facebook session; otherwise nothing is posted.
	    if (Factory.fbSessionActive()) {
	    	facebookHelper.postWithLocation(message, this, locationId);
	    }
	}
	
	private void showCheckinDialog(){
		final EditText input = new EditText(getActivity());
		// The dialog is prefilled with the stop's sharecontent setting, or left empty when that
		// setting is absent.
		String sharecontent = SettingsManager.getStringSetting(rootId, "sharecontent", "");
		input.setText(sharecontent);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.checkin_title);
		builder.setMessage(R.string.checkin_message);
		builder.setView(input);

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) { 
				// Stored in the field before handleAnnounce so a deferred retry posts this text.
				postMessage = input.getText().toString(); 
				handleAnnounce();
				dialog.dismiss();
			} 
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) { 
				Log.d(TAG, "cancel checkin");
				dialog.cancel(); 
			} 
		});

		builder.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results go to the active session, which completes login and permission requests started
		// with this fragment, and to the helper's Facebook object for its own authorize flow.
		session = Session.getActiveSession();
		if (session != null){
			session.onActivityResult(getActivity(), requestCode, resultCode, data);
		}
		if (facebookHelper != null){
			Facebook fb = facebookHelper.getFacebook();
			if (fb != null){
				fb.authorizeCallback(requestCode, resultCode, data);
				Log.d(TAG, "DONE FB AUTH");
			}
		}
	}
	
	private void handleAnnounce(){
		// Cleared first so that each path below decides anew whether a retry is needed.
		pendingAnnounce = false;

		// Opening the session is asynchronous, so if it is not open yet when OK is tapped, the
		// announce waits until the session reports OPENED.
		if (session == null || !session.isOpened()){
			// Example: a session still OPENING sets pendingAnnounce and waits for OPENED, while a
			// null or closed session, such as one whose login failed, drops the check-in.
			if (session != null && !session.isClosed()){
				pendingAnnounce = true;
			}
			return;
		}
		
		List<String> permissions = session.getPermissions();
		
		List<String> newPermissions = Arrays.asList(getResources().getStringArray(R.array.facebook_permissions));
		
		// Example: a session holding only read permissions fails containsAll, so publish
		// permission is requested with pendingAnnounce set; the OPENED_TOKEN_UPDATED callback then
		// reruns handleAnnounce, which finds the permissions and posts.
		if (!permissions.containsAll(newPermissions)){
			pendingAnnounce = true;
			session.addCallback(callback);
			requestPublishPermissions(getActivity(), session, newPermissions, REAUTH_ACTIVITY_CODE);
		}else{
			Log.d(TAG, "about to handle checkin");
			handleCheckIn(postMessage, facebookLocation);
		}
	}
	
	/**
	 * Builds a publish-permission request whose result comes back through this fragment's
	 * onActivityResult, trying single sign-on first and falling back to a login dialog.
	 */
	void requestPublishPermissions(Activity activity, Session session, List<String> permissions, int requestCode){
		if (session != null) {
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, permissions);

			newPermissionsRequest.setRequestCode(REAUTH_ACTIVITY_CODE);
			newPermissionsRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
			newPermissionsRequest.setCallback(callback);
		
			session.requestNewPublishPermissions(newPermissionsRequest);
	    }
	}
	
	protected void onSessionStateChange(Session session, SessionState state, Exception exception) {
	    // A token update or the session opening resumes a pending check-in.
	    if (session != null && session.isOpened() && (state.equals(SessionState.OPENED_TOKEN_UPDATED) || state.equals(SessionState.OPENED))) {
	    	Log.d(TAG, "token updated");
		    tokenUpdated();
	    }
	}
	
	private void tokenUpdated(){
		if (pendingAnnounce){
			handleAnnounce();
		}
	}
	
	private void setupTakePixButton(){
		Button takePixButton = (Button)getView().findViewById(R.id.take_pix_button);
		
		final int tourId = getArguments().getInt("TourId", 0);
		// Postcard frame URL from the tour's mediaurl setting; a blank value hides the button, so
		// the click handler only runs when a frame exists.
		final String postcardPath = SettingsManager.getStringSetting(tourId, "mediaurl", "");
		if (postcardPath.trim().length() == 0){
			takePixButton.setVisibility(View.GONE);
		}
		else{
			takePixButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (tourId > 0 && postcardPath != null && postcardPath.trim().length() > 0){
						Intent intent = new Intent(getActivity(), PostcardActivity.class);
						intent.putExtra("allowFacebook", true);
						intent.putExtra("allowEmail", false);
						intent.putExtra("frameurl", postcardPath);
						intent.putExtra("Name", "Postcard");
						startActivity(intent);
					}
				}
			});
		}
	}
	
	private void setupIcon(){
		final ImageView image = (ImageView)headerView.findViewById(R.id.image);
		// The layout width is passed as the decode size, so the icon view needs a fixed width;
		// MATCH_PARENT or WRAP_CONTENT would give a negative value.
		final int size = image.getLayoutParams().width;
		image.setImageDrawable(ImageFinder.getDrawable(item.getImageFileName(), item.getImageUrl(), size));
	}
	
	
	@Override
	public void finishedFacebookRequest(String message) {
		
	}

	@Override
	public void changeMyScheduleState(int postion, boolean showErrorMessages) {
		// locate the event and get it's current state
				Event event = events.get(postion);
				boolean originalCheckedState = event.getMySchedule();
				
				eventService.changeMyScheduleState(event);
				
				// set the state to be the opposite of the current value
				event.setMySchedule(!originalCheckedState);
				
				scheduleAdapter.notifyDataSetChanged();
	}
	
	private class DownloadEventsTask extends AsyncTask<Void, Void, Void> {
		
		/**
		 * Held in the task so the events field changes only on the UI thread, in onPostExecute.
		 */
		private List<Event> loaded;
		
		@Override
		protected Void doInBackground(Void... params) {
			// This runs off the UI thread. The list is built here and published to the events
			// field in onPostExecute.
			loaded = eventService.getEventsAtLocation(rootId, new Date(), 1);
			
			// Only the first five events are kept; subList returns a view over the loaded list.
			if (loaded.size() > 5){
				loaded = loaded.subList(0, 5);
			}
			
			// The result of SocialTourManager.eventsUpdated replaces the list that is shown.
			loaded = SocialTourManager.eventsUpdated(loaded);
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			events = loaded;
			
			// The events title is only ever made visible here, so it stays hidden while the list
			// is empty.
			if (events.size() > 0){
 				((TextView)headerView.findViewById(R.id.events_title)).setVisibility(View.VISIBLE);
 			}
			
			// A boolean resource chooses whether list rows get the social tour item bar drawable.
			if (getResources().getBoolean(R.bool.social_tour_item_bar)){
				scheduleAdapter.init(events, getActivity(), SocialTourStopFragment.this, 
						getResources().getDrawable(R.drawable.socialtouritembar));
			}else{
				scheduleAdapter.init(events, getActivity(), SocialTourStopFragment.this);
			}
			// Each run sets the adapter again, so the list shows whichever load finished last.
			setListAdapter(scheduleAdapter);
		}
	}
	
	private class GetImagesTask extends AsyncTask<Void, Void, MyPagerAdapter>{

		@Override
		protected MyPagerAdapter doInBackground(Void... params) {
			// Both fields are assigned off the UI thread; the adapter reads images through
			// getCount and instantiateItem once it is attached.
			images = SocialTourManager.getImagesAtLocation(rootId);
     	  adapter = new MyPagerAdapter();
			return adapter;
		}
		
		@Override
		protected void onPostExecute(MyPagerAdapter result) {
			super.onPostExecute(result);
			LinearLayout layoutLayout = (LinearLayout)headerView.findViewById(R.id.pix_layout);
			// The section is shown only when at least one image exists; otherwise the whole image
			// layout is hidden.
			if (result != null && images.size() > 0){
				TextView titleView = (TextView)headerView.findViewById(R.id.pix_title);
				titleView.setVisibility(View.VISIBLE);
				pixPager.setPageMargin(IMAGE_MARGIN);
				pixPager.setAdapter(result);
				pixPager.setVisibility(View.VISIBLE);
				layoutLayout.setVisibility(View.VISIBLE);
			}else{
				layoutLayout.setVisibility(View.GONE);
			}
			
			pixProgress.setVisibility(View.GONE);
		}
		
	}
	
	private class SetupMapTask extends AsyncTask<Void, Void, Drawable>{
		
		int tourId;
		String mapPinPath;
		
		@Override
		protected Drawable doInBackground(Void... params) {
			Drawable drawable = null;
			// The map comes from the stop's own MediaUrl setting, unlike the tour-level mediaurl
			// used for postcards.
			String mapImageUrl = SettingsManager.getStringSetting(rootId, "MediaUrl", "");
			tourId = getArguments().getInt("TourId", 0);
			
			mapPinPath = getMapPinPath(tourId); 
			
			if (mapImageUrl != null && mapImageUrl.trim().length() > 0){
				String mapImageFileName = null;
				int lastIndex = mapImageUrl.lastIndexOf("/");
				if (lastIndex >= 0){
					mapImageFileName = mapImageUrl.substring(lastIndex);
				}
				
				if (mapImageFileName != null && mapImageFileName.trim().length() > 0){
					// Decoded at full screen width so the map spans the header.
					int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
					drawable = ImageFinder.getDrawable(mapImageFileName, mapImageUrl, width);
				}
			}
			return drawable;
		}
		
		@Override
		protected void onPostExecute(Drawable result) {
			super.onPostExecute(result);
			LinearLayout mapLayout = (LinearLayout)headerView.findViewById(R.id.map_layout);
			if (result != null){
				mapImage.setImageDrawable(result);
				TextView mapTitle = (TextView)headerView.findViewById(R.id.map_title);
				mapTitle.setVisibility(View.VISIBLE);
				mapImage.setVisibility(View.VISIBLE);
	     	   
				mapImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A tap opens the tour's map item with tour id, pin path and stop id as
						// extras; nothing happens if the navigation manager returns no intent.
						Intent intent = Factory.getNavigationManager().getIntentForItem(getActivity(), LocationInfoManager.getTourMap(tourId));
				  		if (intent != null)
				  			{
				  			// pass the tour id into the intent
				  			intent.putExtra("TourId", tourId);
				  			intent.putExtra("SocialTour", true);
				  			intent.putExtra("MapPinPath", mapPinPath);
				  			intent.putExtra("SocialTourItemId", rootId);
				  			startActivity(intent);
				  			}
					}
				});
				
				mapLayout.setVisibility(View.VISIBLE);
			}else{
				mapLayout.setVisibility(View.GONE);
			}
			
			mapProgress.setVisibility(View.GONE);
		}		
	}
	
	private String getMapPinPath(int tourId) {
		String path = "";
				
		DatabaseService databaseService = Factory.getMainDatabase();
		try {
			// The lock is held only for this single read, and the finally block releases it even
			// when the read throws.
			databaseService.lock();
			path = databaseService.getItemExtraProperty(tourId, "MapPinPath", "");
		} finally {
			// Unlock the database
			databaseService.unlock();
		}
		
		return path;
	}
	
	private class MyPagerAdapter extends PagerAdapter {
	    
		
		@Override
		public float getPageWidth(int position) {
			super.getPageWidth(position);
		    // Every page gets the same fraction of the width, whatever its position.
		    return (IMAGE_PAGE_WIDTH);
		  }
		
	    @Override
	    public int getCount() {
	        return images.size();
	    }

	    @Override
	    public Object instantiateItem(View collection, int position) {
	    	Button imageButton = new Button(getActivity());
	        DisplayMetrics metrics = getResources().getDisplayMetrics();  
	        // Converts dp to pixels with rounding: 80 dp at density 1.5 gives 120.5, which
	        // truncates to 120 px.
	        int pxWidth = (int) (IMAGE_WIDTH * metrics.density + .5f);
	       
	        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
	        params.width = pxWidth;
	        params.height = pxWidth;
	        
	        final MediaItem row = images.get(position);
	    	String mediaUrl = row.getMediaUrl();
			String mediaFileName = mediaUrl.substring(mediaUrl.lastIndexOf("/"));
			Drawable drawable = ImageFinder.getDrawable(mediaFileName, mediaUrl, pxWidth);
			imageButton.setBackgroundDrawable(drawable);
	        ((ViewPager) collection).addView(imageButton, 0);
	        
	        imageButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A tap opens the item whose id matches the media item's id.
					Item item = ItemManager.getItemForId(row.getId());
					Factory.getNavigationManager().handleItemClickAndLoadActivity(getActivity(), 0, item);
				}
			});
	        
	        return imageButton;
	    }

	    @Override
	    public void destroyItem(View container, int position, Object view) {
	        ((ViewPager) container).removeView((View) view);
	    }

	    @Override
	    public boolean isViewFromObject(View arg0, Object arg1) {
	        // The page key is the button itself, because instantiateItem returns the view it
	        // added.
	        return arg0 == ((View) arg1);
	    }

	    @Override
	    public Parcelable saveState() {
	        // No state is saved; pages are rebuilt from the images list.
	        return null;
	    }
	}
}
