package com.zenvevia.amp.lib.sponsor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.connect.ConnectionModeService;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SponsorService {
	private static final String TAG = "SponsorService";

	private static final String PREFS_NAME = "AMP_Prefz";
	private static final String SUBMIT_URL = "SponsorService.svc/submit";
	private static final String VIEW_ACTION = "Viewed";
	private static final String CLICK_ACTION = "Clicked";
	private static final String SPONSOR_PLATFORM = "AndroidDevice";
	private static final int INTERVAL_BETWEEN_FULL_ADS = 9; // a full screen ad is shown once every this many views
	private static final int MAX_POST_ATTEMPTS = 3;
	
	@Inject private HostProvider hostProvider;
		
	private Handler mHandler; //update the sponsor
	private ArrayList<AdItem> bannerList; //banner data structure	
	private int imageIndex; //current banner displayed
	private Map<Integer, FullScreenAdInfo> fullScreenAds;

	private SharedPreferences settings;
	private boolean showSponsorBar;
	private boolean staticBar;

	private Activity currSponsorActivity;
	private Button currSponsorButton;
	private boolean adsSupported = false;
	private boolean initialized = false;
	private String gmtOffset;
	
	int currentDuration;
	
	//run through ads
	private Runnable mUpdateSponsorTask = new Runnable() {
		public void run() {
			// Clearing pending posts first keeps a single rotation chain alive, even if the task
			// was also posted from elsewhere.
			mHandler.removeCallbacksAndMessages(null);
			AdItem item = getCurBanner();
			setupCurrentSponsor(item);
			if (item != null && mHandler != null) {
				// Display time is stored in seconds. A null item ends the rotation until
				// resumeSponsorBar is called again.
				mHandler.postDelayed(this, item.getDisplayTime() * 1000);	
			}
		}
	};
		
	/**
	 * This runs on a background thread from SponsorInitializeTask. It sets initialized even when
	 * ads are off, so it is not run again until setReinitialize is called.
	 */
	private void init() {
		showSponsorBar = LibraryApplication.getAppDomainSettingBoolean("sponsorshipEnabled", false);
		staticBar = LibraryApplication.context.getResources().getBoolean(R.bool.static_ads);
		if (!staticBar && showSponsorBar) {
			if (showSponsorBar) {
				adsSupported = true;
				settings = LibraryApplication.context.getSharedPreferences(PREFS_NAME, 0);
				
				//sponsor stuff
				bannerList = new ArrayList<AdItem>();
				fullScreenAds = null;
				getBannerAds();
				// The banner position is kept across launches so the rotation continues where it
				// stopped.
				imageIndex = settings.getInt("imageIndex", 0); //start with first image	
						
				if(bannerList.size() != 0) {
					// If the banner list has shrunk since the index was saved, the rotation
					// restarts at the first banner.
					if (imageIndex >= bannerList.size()) {
						imageIndex = 0;
					}
					saveToSharedPreferences("imageIndex", imageIndex);
				}
				
				//set GMT offset to current time zone
				TimeZone local = TimeZone.getTimeZone(Time.getCurrentTimezone());
				// getOffset is in milliseconds and includes daylight saving. It is turned into
				// minutes and then into hours times 100 plus minutes. For example, UTC+2 becomes
				// 200 and is sent as "+0200", UTC+5:30 becomes 530 and is sent as "+0530", and
				// UTC-5 becomes -500 and is sent as "-0500".
				int offsetMinutes = local.getOffset(System.currentTimeMillis())/1000/60;
				int offset = (offsetMinutes / 60) * 100 + offsetMinutes % 60;
				DecimalFormat nf = new DecimalFormat("0000"); //specify target string size
				
				// Only a plus sign is added here, because DecimalFormat already writes the minus
				// sign for negative offsets.
				gmtOffset = (offset >= 0 ? "+" : "") + nf.format(offset);
			} else {
				adsSupported = false;
			}
		}
		else {
			adsSupported = false;
		}
		initialized = true;
	}
	
	/**
	 * Notify the sponsor service that it needs to reinitialize itself next time it tries to show the sponsor bar
	 */
	public void setReinitialize() {
		initialized = false;
	}
	
	
	public void handleSponsorBar(Button sponsorButton, Activity activity, int itemId) {
		UpdateSponsorImageTask task = new UpdateSponsorImageTask(sponsorButton, activity, itemId);
		task.execute();
	}
	
	
	/**
	 * Will determine if the sponsor bar should be shown/visible based on the applications configuration/ settings and the current view settings
	 * If the services have not been initialized, this method will perform a background initialization of the sponsor services.
	 */
	public void checkSponsorBarAndShow(Button sponsorButton, Activity activity, int itemId) {
		
		// The first call only schedules init. When init finishes, SponsorInitializeTask calls this
		// method again with initialized set.
		if (!initialized) {
			// setup the sponsor shared preferences and other items only
			// when running if/when it is really needed
			SponsorInitializeTask task = new SponsorInitializeTask(sponsorButton, activity, itemId);
			task.execute();
		} else {
			Intent data = activity.getIntent();
			data.getBooleanExtra("isTab", false);
			boolean alreadyDisplayed = false;
			if (staticBar && adsSupported && !alreadyDisplayed) {
				sponsorButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.static_sponsor));
				sponsorButton.setVisibility(View.VISIBLE);
			} else if (adsSupported) {
				//dynamic display
				handleSponsorBar(sponsorButton, activity, itemId);
				
			}
		}
	}
	
	public void pauseSponsorBar() {
		// stop the runnable from updating the bar
		if (mHandler != null && mUpdateSponsorTask != null) {
			mHandler.removeCallbacksAndMessages(null);
		}
	}
	
	private void getBannerAds() {
		final String query = "SELECT * FROM SponsorOrder INNER JOIN Sponsor ON SponsorOrder.BannerId = Sponsor._id WHERE AdType='banner' ORDER BY [Order]";
		DatabaseService database = Factory.getMainDatabase();
		try {
			database.lock();
			Cursor cursor = database.rawQuery(query);
					
			WindowManager wm = (WindowManager) LibraryApplication.context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int sponsorBarWidth = display.getWidth();
			
			while (cursor.moveToNext()) {
				int idColumn = cursor.getColumnIndex("_id");
				int imgColumn = cursor.getColumnIndex("ImageUrl");
				int navColumn = cursor.getColumnIndex("NavigateUrl");
				int orderColumn = cursor.getColumnIndex("Order");
				int timeColumn = cursor.getColumnIndex("DisplayTime");
					
				int id = cursor.getInt(idColumn);
				String imgUrl = cursor.getString(imgColumn);
				String navUrl = cursor.getString(navColumn);
				int order = cursor.getInt(orderColumn);
				int displayTime = cursor.getInt(timeColumn);
				
				// The image name comes from the URL before backslashes are normalized. The
				// normalized URL is the key for the stored view and click counts.
				String[] imageNameSplit = imgUrl.split("/");
				String imageName = imageNameSplit[imageNameSplit.length - 1];
				imgUrl = imgUrl.replace("\\", "/");
				
				Drawable img = ImageFinder.getDrawable(imageName, imgUrl, sponsorBarWidth);
				AdItem curr = new AdItem(id, 0, img, imgUrl, imageName, navUrl);
				curr.setDisplayOrder(order);
				curr.setDisplayTime(displayTime);
				
				//Restore stored counts from local storage
				int views = settings.getInt(imgUrl + "_views", 0);				
				int clicks = settings.getInt(imgUrl + "_clicks", 0);
				
				curr.setViewCount(views);
				curr.setClickCount(clicks);
				
				bannerList.add(curr);
				
				//Update local storage
				saveToSharedPreferences(imgUrl + "_views", views);
				saveToSharedPreferences(imgUrl + "_clicks", clicks);
			}
			cursor.close();
		} finally {
			// The unlock is in finally so the database lock is released even if the query or image
			// loading throws.
			database.unlock();
		}
	}
	
	private void saveToSharedPreferences(String key, int val) {
		// commit writes synchronously, and it is called from both the UI thread and background
		// tasks.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, val);
		editor.commit();
	}	
	
	private AdItem checkStaticFullScreenAd(int itemId) {
		
		// check for an existing full screen ad
		// and only query the db if we need to
		if (fullScreenAds != null) {
			FullScreenAdInfo curr = fullScreenAds.get(itemId);
			if (curr != null) {
				// An item already looked up goes through the interval counter. The first lookup
				// falls through to getStaticAd, which returns the last loaded ad straight away.
				return curr.getNextAd();
			}
		}
		return getStaticAd(itemId, AdItem.AdType.FULL_SCREEN);
	}
	
	private AdItem checkStaticBannerAd(int itemId) {
		return getStaticAd(itemId, AdItem.AdType.BANNER);
	}
	
	private AdItem getStaticAd(int itemId, AdItem.AdType adType) {
		String adTypeString;
		if (adType == AdItem.AdType.FULL_SCREEN) {
			adTypeString = "fullscreen";
		} else {
			adTypeString = "banner";
		}
		AdItem retval = null;
		
		List<Integer> id = ItemManager.getItemSubItemIdsForItem(itemId); 
		
		// An item with no sub-items skips the query and returns null.
		if (id.size() > 0) {
			String subItemIdStr = "(";
			for (int i : id) {
				subItemIdStr += i + ",";
			}
			// The loop leaves a trailing comma, and the list is non-empty here. For example, ids 4
			// and 7 give "(4,7)".
			subItemIdStr = subItemIdStr.substring(0, subItemIdStr.length() - 1); // "-1" removes last comma
			subItemIdStr += ")";
			
			final String query = "SELECT Sponsor._id, Sponsor.ImageUrl, Sponsor.NavigateUrl, Sponsor.AdType, Sponsor.ImageSizingMode, Sponsor.Timer " +
					"FROM StaticSponsor JOIN Sponsor ON StaticSponsor.AdId = Sponsor._id " +
					"WHERE AdType = '" + adTypeString + "' " + 
					"AND ItemSubItemId IN " + subItemIdStr + " " +
					"AND Deleted = '0'";
			
			DatabaseService database = Factory.getMainDatabase();
			try {
				database.lock();
				Cursor cursor = database.rawQuery(query);
				
				FullScreenAdInfo fullScreenInfo = null;
				if (adType.equals(AdItem.AdType.FULL_SCREEN)) {
					fullScreenInfo = new FullScreenAdInfo();
					if (fullScreenAds == null) {
						fullScreenAds = new HashMap<Integer, FullScreenAdInfo>();
					}
					// The info is registered even when no rows match, so later lookups for this
					// item skip the database and get null from the empty list.
					fullScreenAds.put(itemId, fullScreenInfo);
				}
				
				while (cursor.moveToNext()) {
					int idColumn = cursor.getColumnIndex("_id");
					int imgColumn = cursor.getColumnIndex("ImageUrl");
					int navColumn = cursor.getColumnIndex("NavigateUrl");
										
					int ad_id = cursor.getInt(idColumn);
					String imgUrl = cursor.getString(imgColumn);
					String navUrl = cursor.getString(navColumn);
					
					String[] imageNameSplit = imgUrl.split("/");
					String imageName = imageNameSplit[imageNameSplit.length - 1];
					imgUrl = imgUrl.replace("\\", "/");
					
					Drawable img;
					String sizeMode = cursor.getString(cursor.getColumnIndex("ImageSizingMode"));
					if (adType == AdItem.AdType.FULL_SCREEN) {
						img = getFullScreenDrawable(imageName, imgUrl, sizeMode);
					} else {
						img = ImageFinder.getDrawable(imageName, imgUrl);
					}
					
					retval = new AdItem(ad_id, itemId, img, imgUrl, imageName, navUrl);
					retval.setAdType(cursor.getString(cursor.getColumnIndex("AdType")));
					retval.setSizingMode(sizeMode);
					retval.setDisplayTime(cursor.getInt(cursor.getColumnIndex("Timer")));
					
					if (adType.equals(AdItem.AdType.FULL_SCREEN)) {
						Log.d(TAG, "adding item for full screen ad");
						fullScreenInfo.addAd(retval);
					}

				}
				cursor.close();
			} finally {
				database.unlock();
			}
		}
		
		// When several rows match, only the last one is returned. For full-screen ads every row
		// has already been added to fullScreenInfo.
		return retval;
	}

	private Drawable getFullScreenDrawable(String imageName, String imgUrl, String sizeMode) {
		// scale the image according to this app's screen size
		int screenWidth = LibraryApplication.getScreenWidth();
		int screenHeight = LibraryApplication.getScreenHeight();
		
		boolean cropToFit = false;
		// Any other sizing mode scales the image to the screen without cropping.
		if (sizeMode.equals("scaleandcrop")) {
			cropToFit = true;
		}
		
		Drawable img = ImageFinder.getDrawable(imageName, imgUrl, screenWidth, screenHeight, cropToFit);
		return img;		
	}

	//Start sponsor display	and make sure its not running twice
	public void resumeSponsorBar() {
		if (mHandler != null) {
			// Pending posts are removed before the immediate post, so repeated resumes do not
			// start parallel rotations.
			mHandler.removeCallbacksAndMessages(null);
			mHandler.postDelayed(mUpdateSponsorTask, 0);	
		}
	}
	
	//Retrieve current banner
	private AdItem getCurBanner() {
		if(bannerList == null || bannerList.size() == 0 || imageIndex >= bannerList.size()) {
			return null;
		}
		else {
			// The view is credited to the banner shown, then the index advances to the next one.
			AdItem banner = bannerList.get(imageIndex);
			cycleImage();
			return banner;
		}
	}
	
	//Increment the image index
	private void cycleImage() {
		if(bannerList.size() != 0) { 
			incrementViewCount();
			
			try {
				// The index wraps to 0 after the last banner. The size check above keeps the
				// divisor non-zero.
				imageIndex = (imageIndex+1) % bannerList.size();
				saveToSharedPreferences("imageIndex", imageIndex);
			} catch (ArithmeticException e) {
				e.printStackTrace();
			}
		}		
	}
	
	private synchronized void incrementViewCount() {
		if(imageIndex < bannerList.size()) {
			AdItem curAd = bannerList.get(imageIndex);
			String url = curAd.getImageUrl();			

			//Increment View count in both object and shared preferences
			curAd.incrementViewCount();			
			saveToSharedPreferences(url + "_views", curAd.getViewCount());
			
		}
	}
	
	private synchronized void incrementClickCount(AdItem adItem) {
		String url = adItem.getImageUrl();

		//Increment Click count in both object and shared preferences
		adItem.incrementClickCount();
		saveToSharedPreferences(url + "_clicks", adItem.getClickCount());
	}
	
	private void showFullScreenAd(AdItem adItem) {
		if (currSponsorActivity != null) {
			Log.d(TAG, "show sponsor!!!");
			Intent intent = new Intent(currSponsorActivity, FullScreenSponsorActivity.class);
			intent.putExtra("AdItemId", adItem.getItemId());
			intent.putExtra("AdNavUrl", adItem.getNavigateUrl());
			intent.putExtra("AdTimeout", adItem.getDisplayTime());
			
			currSponsorActivity.startActivity(intent);
			currSponsorActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	
	public Drawable getFullScreenAdDrawable(int itemId) {
		if (fullScreenAds != null) {
			FullScreenAdInfo curr = fullScreenAds.get(itemId);
			if (curr != null) {
				return curr.getCurrentDrawable();
			}
		}
		
		return null;
	}
	
	public void logClick(int itemId) {
		fullScreenAds.get(itemId).logClick();
	}
	
	//Sets up the sponsor button and click listener for the current sponsor  
	private void setupCurrentSponsor(final AdItem adItem) {
		if(currSponsorButton != null && currSponsorActivity != null && adItem != null) {
			Drawable curImg = adItem.getBannerImage();				
			currSponsorButton.setBackgroundDrawable(curImg);
			currSponsorButton.setVisibility(View.VISIBLE);
			
			
			currSponsorButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//Trigger analytic when click all data					
					incrementClickCount(adItem);
					postAnalytics();
					
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(adItem.getNavigateUrl()));
					currSponsorActivity.startActivity(i);
					
				}
			});	
			
			// Every banner display uploads the pending counts for all banners, not only this one.
			postAnalytics();
		}
	}
	
	//Upload analytics if connected mode
	private void postAnalytics() {
		ConnectionModeService connSvc = Factory.getConnectionMode();
		// When offline, counts stay in memory and preferences and are sent on a later upload.
		if(connSvc.isConnectedMode()) {				
			AdItem[] adItemsArray = new AdItem[bannerList.size()];
			postAnalytic(bannerList.toArray(adItemsArray));
		}
	}
	
	//Set up for Async task
	private void postAnalytic(AdItem... params) {
		try {
			// Analytics are sent only against the production host. Otherwise the counts just
			// accumulate.
			if (hostProvider.isProduction()) {
				UploadSponsorDataTask task = new UploadSponsorDataTask();
				task.execute(params);
			}
		} catch (RejectedExecutionException e) {
			Log.e(TAG, "Rejected execution", e);
		}
	}
	
	
	//Upload analytic data
	private class UploadSponsorDataTask extends AsyncTask<AdItem, JSONObject, Boolean> {
				
		// Construct the json body to post
		private String getJsonBody(AdItem adItem, String action) {
			
			//Create JSON wrapper
			JSONObject adData = new JSONObject();
			String body;
			
			try {
				adData.put("PlatformName", SPONSOR_PLATFORM);
				adData.put("SponsorActionName", action);
				adData.put("SponsorId", adItem.getId());				
				//Current time in milliseconds followed by the GMT offset
				String date = "/Date(" + System.currentTimeMillis() + gmtOffset + ")/";  
				adData.put("Submitted", date);				
				String appDomain = AppDomain.getAppDomainID();
				adData.put("AppDomainId", appDomain);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
			//Convert the JSON wrapper to a string
			body = adData.toString();
			//Surround the JSON string with brackets for the web service
			body = "[" + body + "]";
			
			return body;
		}
				
		//Do http post call to the web service
		private boolean sendAnalytic(AdItem adItem, String action) {

			boolean isSuccess = false;
			String url = hostProvider.getDataServiceUrl() + SUBMIT_URL;
									
			String body = getJsonBody(adItem, action);
					
			HttpPost httpPost = new HttpPost(url);
			httpPost.addHeader("Content-Type", "application/json");
			// Expect-continue is turned off so the body goes out in one request instead of waiting
			// for a 100 Continue reply.
			httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
			
			HttpResponse response;
			HttpClient httpClient = null;
			
			try {
				
				httpPost.setEntity(new StringEntity(body, "UTF-8"));	
				httpClient = new DefaultHttpClient();				
				response = httpClient.execute(httpPost);				//Invoke http post call
				
				InputStream in = response.getEntity().getContent();	//Get content from response
				
				// With no response body, isSuccess stays false and the post is retried.
				if (in != null) {
					StringBuilder theString = new StringBuilder();
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8192);
					String line = null;

					while ((line = bufferedReader.readLine()) != null) {
						theString.append(line).append("\n");
					}

					in.close();															//Close connection	
						
					//Convert string to JSON class
					JSONObject json = null;
					try {
						json = new JSONObject(theString.toString());
					}
					catch (JSONException e) {
						String errMsg = "Error: Unable to convert downloaded data to JSON"; 
						Log.e(TAG, errMsg, e);
						return false;
					}
									
					try {		
						// Success is taken only from the "Success" field of the JSON reply. A
						// missing field counts as a failure.
						isSuccess = json.getBoolean("Success");            	
					} catch (JSONException e) {
						String errMsg = "Error: Unable to convert downloaded data to JSON"; 
						Log.e(TAG, errMsg, e);

						return false;
					}										
				}
																
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}
			
			return isSuccess;
		}		
		
		@Override
		protected Boolean doInBackground(AdItem... params) {
			AdItem curAd;
			boolean postSuccess = true;
					
			for(int i = 0; i < params.length; i++) {
				boolean postClickSuccess = true;
				boolean postViewSuccess = true;
				
				curAd = params[i];				
				String url = curAd.getImageUrl();
				
				//Try uploading each click max three times before stopping
				int clickCount = curAd.getClickCount();				
				// Each pending click gets up to MAX_POST_ATTEMPTS tries. A success decrements the
				// count, and a slot that fails three times is skipped. For example, with 2 clicks
				// and one slot failing three times, 1 click is left and saved for the next upload.
				for(int j = 0; j < clickCount; j++) {
					
					postClickSuccess = false;	//                  Set success true/false based on result
					int postAttemptCount = MAX_POST_ATTEMPTS; 	// 	Number of times to attempt to post
					
					//Attempt to post, break if success
					while(!postClickSuccess && postAttemptCount > 0) {
						postClickSuccess = sendAnalytic(curAd, CLICK_ACTION);
						
						if(postClickSuccess) synchronized (SponsorService.this) { curAd.decrementClickCount(); }
						else postAttemptCount--;
					}
					
				}
				
				//All click posts must be successful to perform overall success
				if(curAd.getClickCount() > 0) postSuccess = false;
				
				// Whatever remains unsent is persisted, so a later upload retries it.
				synchronized (SponsorService.this) { saveToSharedPreferences(url + "_clicks", curAd.getClickCount()); }
						
				//Try uploading each view max three times before stopping
				int viewCount = curAd.getViewCount();					
					
				for(int j = 0; j < viewCount; j++) {
					
					postViewSuccess = false;	//                  Set success true/false based on result
					int postAttemptCount = MAX_POST_ATTEMPTS; 	// 	Number of times to attempt to post
				
					//Attempt to post, break if success
					while(!postViewSuccess && postAttemptCount > 0) {
						postViewSuccess = sendAnalytic(curAd, VIEW_ACTION);
						
						if(postViewSuccess) synchronized (SponsorService.this) { curAd.decrementViewCount(); }
						else postAttemptCount--;
					}
										
				}
				
				//All view posts must be successful to perform overall success
				if(curAd.getViewCount() > 0) postSuccess = false;
				
				synchronized (SponsorService.this) { saveToSharedPreferences(url + "_views", curAd.getViewCount()); }
			}
								
			return postSuccess;
		}
		
		@Override
		protected void onProgressUpdate(JSONObject... object) {
					
		}
		
		@Override
		protected void onPostExecute(Boolean result) {		
				
		}		
	}
	
	private class SponsorInitializeTask extends AsyncTask<Void, Void, Void> {
		
		private Button sponsorButton;
		private Activity activity;
		private int itemId;
		
		public SponsorInitializeTask(Button sponsorButton, Activity activity, int itemId) {
			this.sponsorButton = sponsorButton;
			this.activity = activity;
			this.itemId = itemId;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The Handler is created here rather than in doInBackground so it is bound to the
			// thread that called execute. The rotation runnable then runs on that thread.
			mHandler = new Handler();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			init();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			checkSponsorBarAndShow(sponsorButton, activity, itemId);
		}
	}
	
	// AsyncTask for hooking up sponsor image.
	// We do all network stuff in the background
	// to prevent the UI from hanging
	private class UpdateSponsorImageTask extends AsyncTask<Void, AdItem, Boolean> {

		private Button sponsorButton;
		private Activity activity;
		private Handler handler;
		private int itemId;

		public UpdateSponsorImageTask(Button sponsorButton, Activity activity, int itemId) {
			this.sponsorButton = sponsorButton;
			this.activity = activity;
			this.itemId = itemId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			handler = new Handler();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (adsSupported) {
				currSponsorButton = this.sponsorButton;
				currSponsorActivity = this.activity;

				AdItem staticAd = null;
				// An itemId of 0 skips the static banner lookup and leaves the rotating banners in
				// place.
				if (itemId != 0) {
					staticAd = checkStaticBannerAd(itemId);
					if (staticAd != null) {
						publishProgress(staticAd);
					}
				}

				// Without a static banner the rotation resumes. The resume is handed to the
				// handler because this method runs off the UI thread.
				if (staticAd == null) {
					// This runs in a background task, so hand the resume off
					// to the handler created on the UI thread.
					handler.post(new Runnable() {
	
						@Override
						public void run() {
							resumeSponsorBar();
						}
						
					});
				} else {
					// A static banner replaces the rotation, so rotation updates are stopped while
					// it is shown.
					pauseSponsorBar();
				}

				staticAd = checkStaticFullScreenAd(itemId);
				if (staticAd != null) {
					publishProgress(staticAd);
				}

				return true;
			}
			return false;
		}
		
		@Override
		protected void onProgressUpdate(AdItem... values) {
			super.onProgressUpdate(values);
			
			AdItem item = values[0];
			// A full-screen ad opens its own activity and is counted and uploaded immediately. A
			// banner only replaces the button image.
			if (item.getAdType() == AdItem.AdType.FULL_SCREEN) {
				showFullScreenAd(item);		
				synchronized (SponsorService.this) { item.incrementViewCount(); }
				postAnalytic(item);
			}
			else {
				setupCurrentSponsor(item);
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// When ads are not supported, the button is hidden instead of being left showing stale
			// content.
			if (result == false) {
				sponsorButton.setVisibility(View.GONE);
			}

		}
	}
	
	private class FullScreenAdInfo {
		
		private int currentPosition;
		private int viewCount;
		private List<AdItem> ads;
		
		public FullScreenAdInfo() {
			currentPosition = 0;
			viewCount = 1; // don't start on zero because we check for a viewCount
						   // that is divisible by INTERVAL_BETWEEN_FULL_ADS
			ads = new ArrayList<AdItem>();
		}
		
		public void addAd(AdItem item) {
			ads.add(item);
			// The position is left on the last ad, so the first advance in getNextAd wraps to
			// index 0 and the rotation starts with the first ad loaded.
			currentPosition = ads.size() - 1;
		}
		
		public AdItem getNextAd() {
			if (ads.size() > 0) {
				// viewCount starts at 1, so the first eight calls return null and the ninth
				// returns an ad. After that, an ad comes back on every ninth call.
				if (viewCount % INTERVAL_BETWEEN_FULL_ADS == 0) {
					currentPosition = (currentPosition + 1) % ads.size();
					viewCount++;				
					
					AdItem item = ads.get(currentPosition);
					
					return item;
				}
				viewCount++;
			}
			
			return null;
		}
		
		public Drawable getCurrentDrawable() {
			// This requires at least one ad, since currentPosition indexes the list directly.
			return ads.get(currentPosition).getBannerImage();
		}
		
		public void logClick() {
			// The click is credited to the ad shown last, at currentPosition.
			AdItem item = ads.get(currentPosition);
			synchronized (SponsorService.this) { item.incrementClickCount(); }
			
			// This will attempt to upload when the app is connected
			postAnalytic(item);
		}
	}
	
}
