/*
 * Provides a base list fragment that builds its layout from a layout id given by the subclass,
 * switches between a progress container and a list container, and styles backgrounds, dividers,
 * text and buttons. Styling reads each value from the fragment arguments first and falls back to
 * app domain settings, then to bundled resources. The arguments bundle is the shared state:
 * onActivityCreated merges the activity's intent extras into it, and the IS_CREATED and IS_SHOWING
 * flags stored there decide when a page view is logged. Tab fragments log only while marked
 * showing through setIsShowing and setIsHidden, while other fragments log on every resume and end
 * on every pause. Header views are cached so that only one header is ever inserted per fragment.
 */
package com.zenvevia.amp.lib.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.ServiceManager;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.billing.IabHelper;
import com.zenvevia.amp.lib.billing.Purchase;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.web.PageActivity;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.bugsense.trace.BugSenseHandler;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockListFragment;
import com.google.inject.Inject;

/**
 * 
 * This class is the basis for all other list fragments.
 * 
 * It handles the functions for displaying a list of choices
 * and dealing with loading dialogs and in-app billing.
 *
 */
public class AmpListFragment extends RoboSherlockListFragment implements MainActivity.ShowedFragment, MainActivity.HideFragment{

	private static final String TAG = "AMPListFragment";
	public static IabHelper mBillingService;
	AlertDialog alert;
	boolean purchased;
	private boolean mIsPurchased;
	String productPrice;
	String productTitle;
	/**
	 * Records which container was last made visible; onCreateView sets it to true, so a first
	 * setListShown(true) returns without touching either view.
	 */
	boolean mListShown;
	/**
	 * Either container can be null when the inflated layout lacks it, so setListShown checks each
	 * one before use.
	 */
	View mProgressContainer;
	View mListContainer;
	//standard nav IDs
	public int INFO_ID = 101;
	private int HOME_ID = 102;
	private int NEWS_ID = 103;
	private int EVENTS_ID = 104;
	private int MORE_ID = 105;
	private int GPS_ID = 106;
	private int CACHE_ID = 107;
	private final int SCHEDULE_ID = 108;
	private final int SEARCH = 301;
	private int TOUR_ID = 109;
	private boolean hasInfoContent;
	/**
	 * Filled by handleInfoContent during onCreateView; setupInfoBar reads it to decide the info
	 * button, and showInfoContent passes it on as the page content.
	 */
	private String infoContent;
	private boolean canShowBar;
	/**
	 * Caches the inserted header view; once it is non-null, both setupStaticHeader and
	 * setupStaticImageHeader do nothing, so a header is added at most once.
	 */
	private View headerLayout;
	/**
	 * These keys live in the arguments bundle, so setIsShowing, called from outside, and the
	 * lifecycle methods see the same flags.
	 */
	private static final String IS_SHOWING = "isShowing";
	private static final String IS_CREATED = "isCreated";
	public ListView mList;
	/**
	 * Holds only the most recent dialog; each showLoadingDialog call replaces it, and
	 * hideLoadingDialog can dismiss only the one held here.
	 */
	private ProgressDialog pd;
	
	@Inject
	FlurryManager flurryManager;
	@Inject
	ServiceManager serviceManager;
	@Inject
	BillingManager billingManager;
	/**
	 * The item id from the "Id" argument, defaulting to 0; it keys the GPS intent and the button
	 * colour settings lookup.
	 */
	public int rootId;
	/**
	 * Set when onCreate has already logged the page start for a showing tab, so the onResume that
	 * follows does not log it a second time.
	 */
	private boolean mPageLoggedInCreate;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		if(getArguments() != null){
			// Marks creation so that a later setIsShowing logs at once; before this point,
			// onCreate logs the page start itself if the flag is already set.
			getArguments().putBoolean(IS_CREATED, true);
			Boolean isTab = getArguments().getBoolean("isTab",false);
			if(isTab){
				if(getArguments().getBoolean(IS_SHOWING, false)){
					handlePageStartedAndShowing();
					mPageLoggedInCreate = true;
				}
			}
		}
	}
	
	/**
	 * Runs after onCreateView, so info content read there comes from the original arguments, while
	 * later readers see the merged intent extras.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if(getArguments() != null){
			// rootId is read before the merge below, so an "Id" extra on the activity intent
			// changes the arguments but not rootId.
			rootId = getArguments().getInt("Id", 0);
		}
		//copy over any arguments that might exist
		Bundle extras = getActivity().getIntent().getExtras();
		Bundle arguments = getArguments();
		if(arguments != null && extras != null){
			// Bundle.putAll overwrites keys that are already present, so intent extras take
			// precedence over the fragment's own arguments.
			arguments.putAll(extras);
		}
	}
	
	/**
	 * This is an overload with an extra layoutId parameter, not the framework callback, so
	 * subclasses must call it from their own onCreateView and return its view; the layout is
	 * expected to hold android.R.id.list.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, int layoutId) {
		super.onCreateView(inflater, container, savedInstanceState);
		final Bundle args = getArguments();
		if(args != null){
			rootId = args.getInt("Id", 0);
		}
		// id the list fragment uses internally for its empty view
		int INTERNAL_EMPTY_ID = 0x00ff0001;
		// Inflated with attachToRoot false because the fragment framework attaches the returned
		// view itself.
		View root = inflater.inflate(layoutId, container, false);
		if(root != null){
			if(root.findViewById(R.id.internalEmpty) != null){
				root.findViewById(R.id.internalEmpty).setId(INTERNAL_EMPTY_ID);
			}
		}
		mList = (ListView) root.findViewById(android.R.id.list);
		mListContainer = root.findViewById(R.id.list_container);
		mProgressContainer = root.findViewById(R.id.progressContainer);
		mListShown=true;
		// handleInfoContent reads getArguments directly, so it runs only when arguments exist.
		if(args != null){
			handleInfoContent(root);
		}

		return root;
	}
	
	/**
	 * Tab fragments log a page start only while flagged as showing and not already logged in
	 * onCreate; non-tab fragments log on every resume; with no arguments nothing is logged.
	 */
	public void onResume(){
		super.onResume();
		this.serviceManager.resumeServices(getActivity());
		if(getArguments() != null){
			Boolean isTab = getArguments().getBoolean("isTab",false);
			if(isTab){
				if(getArguments().getBoolean(IS_SHOWING, false) && !mPageLoggedInCreate){
					handlePageStartedAndShowing();
				}
				// Cleared here so that later resumes of a showing tab log normally again.
				mPageLoggedInCreate = false;
			}else{
				handlePageStartedAndShowing();
			}
		}
		
		// Closes any loading dialog left open from before the fragment was paused.
		hideLoadingDialog();
	}
	
	/**
	 * Mirrors onResume: a tab ends its page view only if flagged as showing, a non-tab fragment
	 * always ends it, and without arguments nothing is logged.
	 */
	public void onPause(){
		super.onPause();
		this.serviceManager.pauseServices(getActivity());
		this.serviceManager.unbindServices(getActivity());
		if(getArguments() != null){
			Boolean isTab = getArguments().getBoolean("isTab",false);
			if(isTab){
				if(getArguments().getBoolean(IS_SHOWING, false)){
					logFlurryEnd();
				}
			}else{
				logFlurryEnd();
			}
		}
	}
	
	/**
	 * Control whether a list is shown (displaying the list view) or hidden (empty view with content container spinning progress bar).
	 * @param shown
	 * @param animate
	 */
    public void setListShown(boolean shown, boolean animate) {
        // Repeating the current state returns here, so no animation replays and visibility is left
        // as it is.
        if (mListShown == shown) {
        	Log.d(TAG, "mListShown == shown. returning");
            return;
        }
        mListShown = shown;
        if (shown) {
            // When detached, getActivity is null, so animations are skipped but visibility is
            // still switched below.
            if (animate && getActivity() != null) {
            				if(mProgressContainer != null)
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
                if(mListContainer != null)
                mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
            }
            if(mProgressContainer != null)
            mProgressContainer.setVisibility(View.GONE);
            if(mListContainer != null)
            mListContainer.setVisibility(View.VISIBLE);
        } else {
            if (animate && getActivity() != null) {
            				if(mProgressContainer != null)
                mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
                if(mListContainer != null)
                mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_out));
            }
            if(mProgressContainer != null)
            mProgressContainer.setVisibility(View.VISIBLE);
            if(mListContainer != null)
            mListContainer.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Control whether a list is shown (displaying the list view) or hidden, with a transition.
     * @param shown
     */
    public void setListShown(boolean shown){
        setListShown(shown, true);
    }
    
    /**
     * Control whether a list is shown with no transition
     * @param shown
     */
    public void setListShownNoAnimation(boolean shown){
        setListShown(shown, false);
    }
	
	/**
	 * Show a loading dialog with a particular message string
	 * @param msg
	 */
	public void showLoadingDialog(String msg){
		// Arguments are context, title, message, indeterminate and cancelable, so the user can
		// dismiss the dialog with back.
		pd = ProgressDialog.show(getActivity(), "Loading...", msg, true, true);
	}
	
	/**
	 * Hide the loading dialog if it is showing
	 */
	public void hideLoadingDialog(){
		if(pd != null && pd.isShowing()){
			pd.dismiss();
		}
	}
	


	/**
	 * Needs getView to be non-null and the layout to contain gps_bar and gps_button, because the
	 * views are cast and used without null checks.
	 */
	public void setupGpsButton() {
		((LinearLayout)getView().findViewById(R.id.gps_bar)).setVisibility(View.VISIBLE);
		Button gpsButton = (Button)getView().findViewById(R.id.gps_button);

		gpsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGps();
			}
		});
		
		
	}
	
	/**
	 * Registers the listener only when the app domain setting "purchasesenabled" is true; it runs
	 * on every page start, from handlePageStartedAndShowing.
	 */
	private void setupInAppBilling() {
		//setup in app billing service
		if(LibraryApplication.getAppDomainSettingBoolean("purchasesenabled", false)){
			billingManager.setPurchaseListener(new BillingManager.OnPurchaseListener() {
				
				@Override
				public void onPurchaseComplete(Purchase purchase) {
					//for now just refresh the adapter
					if(getListAdapter() != null){
						((BaseAdapter)getListAdapter()).notifyDataSetChanged();
					}
				}

				

			});
		}
	}

	/**
	 * The navigation manager builds the map intent for rootId; the extras set the title and the
	 * hidesponsor flag for the started activity.
	 */
	private void showGps() {
		// find the gps map id from the settings
		Intent intent = Factory.getNavigationManager().getIntentForGpsMapButton(getActivity(),rootId);
		intent.putExtra("Name", "GPS Map");
		intent.putExtra("hidesponsor", true);
		startActivity(intent);
	}
	

	public static String getHeaderHtml(int itemId, 
			String headerText, 
			Activity act) {

	    WebViewManager man = new WebViewManager(itemId);
		// Formatting depends on the "ItemType" extra of the passed activity's intent, not on the
		// item itself.
		String header = man.reformatHtml(headerText, act.getIntent().getStringExtra("ItemType"));
			Log.d(TAG, "header:" + header);
			return header;
		
	}

	/**
	 * Normally the header item for a list view, but not when the content is an image
	 * 
	 */
	public void setupStaticHeader(ViewGroup parent, Item item) {
		// With an "image" headertype (any case) this delegates to setupStaticImageHeader;
		// otherwise it inflates a WebView header from the item content and inserts it first in the
		// parent.
		Log.d(TAG, "start setupStaticHeader");
		if(headerLayout == null){
		String headertype = (String)item.getItemExtraProps().get("headertype");
		Log.d(TAG, "headertype is " + headertype);
		if(headertype != null && headertype.equalsIgnoreCase("image")){
			Log.d(TAG, "have image header");
			setupStaticImageHeader(parent, item);
		}else{

		LayoutInflater inflator = LayoutInflater.from(this.getActivity());
		headerLayout = (LinearLayout) inflator.inflate(R.layout.cell_header, null);
        
		// just put the item description here
		WebView webview = (WebView)headerLayout.findViewById(R.id.webview);
		
		webview.setHorizontalScrollBarEnabled(false);
		// A transparent WebView lets the background set by setupBackground show through the
		// header.
		webview.setBackgroundColor(Color.TRANSPARENT);

		//here get the header html and handle it
		int height = 80;
		// "headeritem" must be a decimal integer, otherwise Integer.valueOf throws
		// NumberFormatException; without it the height stays 80.
		String headerHeight = (String)item.getItemExtraProps().get("headeritem");
				if(headerHeight != null){
					height = Integer.valueOf(headerHeight);
				}
		
		WindowManager wm = (WindowManager) LibraryApplication.context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int width = display.getWidth();
		// Scales the height as if the screen were 320 units wide and adds 0.5 so the int cast
		// rounds: 80 on a 720 px display gives 180.5, which becomes 180, and on 1080 px it gives
		// 270.
		double heightPx = (double)height*width/320.0 + 0.5;
		Log.d(TAG, "setting header height:" + heightPx);
		
		webview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)heightPx));
		
		// Returning true consumes every touch, so the header neither scrolls nor reacts to taps.
		webview.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d(TAG, "Touched header. don't move!");
				return true;
			}
		});
		String headerText = item.getContent();
	    WebViewManager wvMan = new WebViewManager(-1);
		String header = wvMan.reformatHtml(headerText, item.getItemType());
        // The android_res drawable base URL lets relative image references in the HTML load from
        // the app's drawable resources.
        webview.loadDataWithBaseURL("file:///android_res/drawable/", header, "text/html", "UTF8", null);

		Log.d(TAG, "adding header to view");
	    // Index 0 puts the header above any existing children of the parent.
	    parent.addView(headerLayout, 0);
		}// end if is not image header
		}//end if header is null
	
	}
	
	/**
	 * Shares the headerLayout guard with setupStaticHeader, so whichever runs first is the only
	 * header; the image comes from the path in the item content, loaded with the display width as
	 * its maximum dimension.
	 */
	public void setupStaticImageHeader(ViewGroup parent, Item item) {
		if(headerLayout == null){
		LayoutInflater inflator = LayoutInflater.from(this.getActivity());
		ImageView imageView= (ImageView)inflator.inflate(R.layout.cell_image_header, null);
        
		// As in the text header, the height stays 80 without "headeritem"; a non-numeric one
		// throws NumberFormatException.
		int height = 80;
		String headerHeight = (String)item.getItemExtraProps().get("headeritem");
		if(headerHeight != null) height = Integer.valueOf(headerHeight);
		
		WindowManager wm = (WindowManager) LibraryApplication.context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int width = display.getWidth();
		// Same rounding as the text header: 100 on a 640 px display gives 200.5, which becomes
		// 200.
		double heightPx = (double)height*width/320.0 + 0.5;
		String imagePath = item.getContent();

		imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, (int)heightPx));
		imageView.setImageDrawable(
				ImageFinder.getDrawableMaxDimension(imagePath, width));
		// Storing the view here makes later calls to either header method do nothing.
		headerLayout = imageView;

	    parent.addView(headerLayout, 0);
		}//end if header is null
	
	}
	
	
	
	/**
	 * Resolution order: argument image, argument colour, app domain colour (when
	 * "usebackgroundcolor" is true or no domain image is named), app domain image, the bundled
	 * "background" drawable, and finally white.
	 */
	public void setupBackground(View layout, String backgroundImageIEP,
			String backgroundColorIEP) {
		int id = this.rootId;
		if(id <= 0){
			id = getArguments().getInt("Id", 0);
		}
		
		
        // Stays null unless an image actually resolves; the last branch below relies on that.
        Drawable backgroundImage = null;
        //use any intent param first
        String imageName = getArguments().getString(backgroundImageIEP);
        // An argument image name that does not resolve to a drawable falls through to the colour
        // checks instead of returning.
        if (imageName != null){
        	backgroundImage = ImageFinder.getBackgroundImage(imageName);
        	if(backgroundImage != null){
				setBackgroundDrawable(layout, backgroundImage);
        		return;
        	}
        }
        String backgroundColor = getArguments().getString(backgroundColorIEP);
        if(backgroundColor != null){
        	// A colour that is not in "r,g,b" integer form is logged and skipped here, and the
        	// search continues with the app domain settings.
        	try {
        		setBackgroundColor(layout, backgroundColor);
        		return;
        	} catch (NumberFormatException nfe) {
        		Log.e(TAG, "could not split as number:" + backgroundColor, nfe);
        		//oh well... keep looking
        	}
        }

        //then fall back to app domain settings
        backgroundColor = LibraryApplication.getAppDomainSetting(backgroundColorIEP);
        imageName = LibraryApplication.getAppDomainSetting(backgroundImageIEP);
        boolean useBackgroundColor = LibraryApplication.getAppDomainSettingBoolean("usebackgroundcolor", false);
        // With domain colour "0,0,0" and a domain image name also set, the colour wins only when
        // "usebackgroundcolor" is true; otherwise the image branch is tried.
        if(backgroundColor != null && backgroundColor.trim().length()>0 && (useBackgroundColor || imageName == null || imageName.trim().length()==0)){
        setBackgroundColor(layout, backgroundColor);

        }else if(imageName != null && imageName.trim().length() > 0
        		&& (backgroundImage = ImageFinder.getBackgroundImage(imageName)) != null){
        	setBackgroundDrawable(layout, backgroundImage);
        }else if(backgroundImage == null){
            //fall back to the bundled background drawable
			int res = AppDomain.getResID(LibraryApplication.context, "background", "drawable");

        	// Android never hands out resource id 0, so 0 means no drawable named "background" and
        	// white is used instead.
        	if(res != 0){
        		layout.setBackgroundResource(res);
        	}else{
        		layout.setBackgroundColor(Color.WHITE);
        	}
        }
	}

	/**
	 * Expects at least three comma-separated decimal parts with no spaces, and alpha is forced to
	 * 255: "12,34,56" gives opaque argb(255,12,34,56), while "12, 34, 56" throws on " 34" because
	 * parseInt does not trim.
	 */
	private void setBackgroundColor(View layout, String backgroundColor)
			throws NumberFormatException {
		String[] colorArray = backgroundColor.split(",");
		int color = Color.argb(255, Integer.parseInt(colorArray[0]), Integer.parseInt(colorArray[1]),
				Integer.parseInt(colorArray[2]));
		layout.setBackgroundColor(color);
	}

	@SuppressWarnings("deprecation")
	private void setBackgroundDrawable(View layout, Drawable backgroundImage) {
		// View.setBackground exists only from API 16 (JELLY_BEAN), so older devices use the
		// deprecated setter.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
		layout.setBackgroundDrawable(backgroundImage);
		}else{
			layout.setBackground(backgroundImage);
		}
	}

	 public void setupBackground(View layout)
    {
	 // These two names serve as both argument keys and app domain setting names in the lookup.
	 this.setupBackground(layout, "bgimagepath", "backgroundcolor");
    }

	/**
	 * Reads the arguments directly rather than the field of the same name; text that is only
	 * whitespace counts as no content.
	 */
	public boolean hasInfoContent(){

        String information = getArguments().getString("information");
        return information != null && information.trim().length() > 0;

	}


	public String getInfoContent(){
        String information = getArguments().getString("information");
        return information;
	}
	
	/**
	 * The info bar is set up only when the resource can_show_info_bar is true and use_action_bar
	 * is false; in every other case any info_bar view is hidden.
	 */
	public void handleInfoContent(View view){
        infoContent = this.getInfoContent();
        if(infoContent != null && infoContent.trim().length() > 0)
        {
        	hasInfoContent = true;
        }
        else
        	hasInfoContent = false;
        this.canShowBar = getResources().getBoolean(R.bool.can_show_info_bar);
        boolean showActionBar = getResources().getBoolean(R.bool.use_action_bar); 

        if(this.canShowBar && !showActionBar){
        this.setupInfoBar(view);
        }else{
        	View bar = view.findViewById(R.id.info_bar);
      	  if(bar != null){
      		  bar.setVisibility(View.GONE);
      	  }
        }
	}

	 /**
	  * The bar becomes visible when either button is shown: the info button for non-blank
	  * infoContent, the alert button for a true "showSOS" argument. Hidden buttons are INVISIBLE,
	  * so the other keeps its place. infoContent must already be set by handleInfoContent, or the
	  * info button stays hidden.
	  */
	 public void setupInfoBar(View view)
	    {
	        boolean showInfoBar = false;
	        RelativeLayout bar = (RelativeLayout)view.findViewById(R.id.info_bar);
	        boolean canShowBar = getResources().getBoolean(R.bool.can_show_info_bar);
	        boolean showActionBar = getResources().getBoolean(R.bool.use_action_bar); 
	        if(canShowBar && !showActionBar && bar != null)
	        {
	        	//setup button
		        final Button alertButton = (Button)view.findViewById(R.id.alert_button);
		        final Button infoButton = (Button)view.findViewById(R.id.info_button);
		        if(infoButton != null){
			        if(canShowBar && infoContent != null && infoContent.trim().length() > 0)
			        {
			        	showInfoBar = true;
			        	infoButton.setVisibility(View.VISIBLE);
			        }
			        else
			        {
			        	infoButton.setVisibility(View.INVISIBLE);
			        }
			    }
		        if(alertButton != null){
		        	boolean showSOS = getArguments().getBoolean("showSOS", false);
		        	if(showSOS)
			        {
		        		showInfoBar = true;
		        		alertButton.setVisibility(View.VISIBLE);
			        }
		        	else
		        	{
		        		alertButton.setVisibility(View.INVISIBLE);
		        	}
		        }
		        
		        if(showInfoBar)
		        	bar.setVisibility(View.VISIBLE);
		        else
		        	bar.setVisibility(View.GONE);

		        // Click listeners are attached even to hidden buttons; both setup methods skip a
		        // null button.
		        setupInfoButton(infoButton);
		        setupAlertButton(alertButton);
	        }
	        else
	        {
	        	Log.d(TAG, "bar IS null");
	        }
	    }

	/**
	 * A click shows the SOS alert only when the resource is_pbn is true; otherwise the click does
	 * nothing.
	 */
	private void setupAlertButton(Button alertButton) {
		if(alertButton == null){
			return;
		}
		alertButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final boolean isPbn = getResources().getBoolean(R.bool.is_pbn);
				if(isPbn)
					Factory.showSosAlert(AmpListFragment.this.getActivity());

			}
		});
		
	}

	private void showInfoContent() {
		// Opens the info text as a "Page" item in PageActivity, titled "Info".
		final Intent intent = new Intent().setClass(getActivity(), PageActivity.class);
		
		intent.putExtra("Content", infoContent);
		intent.putExtra("Name", "Info");
		intent.putExtra("ItemType", "Page");
		
		this.startActivity(intent);
		
	}

	/**
	 * Get the information text for a tour.
	 */
	private String getTourInfo(){
		String information = "";
		DatabaseService db = Factory.getMainDatabase();
		try{
			db.lock();
			information = db.getItemExtraProperty(rootId, "information", "");
		}finally{
			db.unlock();
		}
		return information;
	    
	}

	public void setupInfoButton(Button infoButton) {
		final Button f_infoButton = infoButton;
		if(f_infoButton != null){
			f_infoButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					showInfoContent();
				}
			});
		}
		
	}

	/**
	 * The "separatorcolor" argument wins, then the app domain setting; a custom colour always gets
	 * a 1 px divider, while the default path parses divider_height from a string resource, which
	 * must hold an integer.
	 */
	public void setupDivider(ListView lv) {
		//do second attempt at static properties
		String div = getArguments().getString("separatorcolor");
		if(div == null || div.trim().length() == 0){
			div = LibraryApplication.getAppDomainSetting("separatorcolor");
		}
		if (div != null && div.trim().length() > 0){
		ColorDrawable divcolor = new ColorDrawable(ColorService.getColorInt(div, null));
		lv.setDivider(divcolor);
		lv.setDividerHeight(1);
		}else{
		//default divider
		int dividerHeight = Integer.parseInt(getString(R.string.divider_height));
		ColorDrawable divcolor = new ColorDrawable(this.getResources().getColor(R.color.menu_divider_color));
		lv.setDivider(divcolor);
		lv.setDividerHeight(dividerHeight);
		}
	}


	/**
	 * The "ItemTextColor" argument, then the app domain setting of the same name, then the
	 * resource colour; blank strings count as missing.
	 */
	public void setTextColor(TextView textView) {
		if(textView != null){
			String textColorIEP = "ItemTextColor";
			int textColor = 0;

			
			String textColorString = getArguments().getString(textColorIEP);
			//go to static params if IEP doesn't exist
			if(textColorString == null || textColorString.trim().length() == 0)
				textColorString = LibraryApplication.getAppDomainSetting(textColorIEP);

			if(textColorString != null && textColorString.trim().length() > 0)
				textColor = ColorService.getColorInt(textColorString);
			else
				textColor = this.getResources().getColor(R.drawable.text_color);

			textView.setTextColor(textColor);
		}
			
	}

	/**
	 * Take item settings like button background color, button pressed color, etc.
	 * and apply those to a button
	 * @param button
	 */
	public void setupButtonColors(Button button) {
		// All four colour settings for rootId are read while the main database is locked, with ""
		// as the default; the finally block unlocks it even if a parse or view call throws.
		if(button != null){
			DatabaseService database = Factory.getMainDatabase();
			try{
				database.lock();
				String buttonColorString = SettingsManager.getStringSetting(rootId,"ButtonColor", "", database);

				String buttonPressedColorString = SettingsManager.getStringSetting(rootId,"ButtonPressedColor", "", database);
				 
				String buttonTextColorString = SettingsManager.getStringSetting(rootId,"ButtonTextColor", "", database);

				String buttonPressedTextColorString = SettingsManager.getStringSetting(rootId,"ButtonPressedTextColor", "", database);
				
				Log.d(TAG, "button color:" + buttonColorString + " button pressed color:" + buttonPressedColorString);
				int buttonColor = ColorService.getColorInt(buttonColorString);
				int buttonPressedColor = ColorService.getColorInt(buttonPressedColorString);

				int buttonTextColor = ColorService.getColorInt(buttonTextColorString);

				int buttonPressedTextColor = ColorService.getColorInt(buttonPressedTextColorString);
				
				// Two identical gradient stops give a flat fill; each state gets a 1 px black
				// stroke and a 6 px corner radius.
				GradientDrawable buttonUnpressedDrawable = new GradientDrawable(
			    		   GradientDrawable.Orientation.TOP_BOTTOM,
			    		   new int[]{
			    		      buttonColor,
			    		      buttonColor
			    		   }
			    		);
		        buttonUnpressedDrawable.setStroke(1, Color.BLACK);
		        buttonUnpressedDrawable.setCornerRadius(6f);

			    GradientDrawable buttonPressedDrawable = new GradientDrawable(
			    		   GradientDrawable.Orientation.TOP_BOTTOM,
			    		   new int[]{
			    		      buttonPressedColor,
			    		      buttonPressedColor
			    		   }
			    		);
			    buttonPressedDrawable.setStroke(1, Color.BLACK);
			    buttonPressedDrawable.setCornerRadius(6f);
			    
			    
			    StateListDrawable bkgStates = new StateListDrawable();
			    if(buttonUnpressedDrawable != null && buttonPressedDrawable != null){
			    	//add state_pressed above state_focused.  order of declaration is important 
					bkgStates.addState(new int[] {android.R.attr.state_pressed}, buttonPressedDrawable);
					bkgStates.addState(new int[] {android.R.attr.state_focused}, buttonPressedDrawable);
			    	
					// The empty state set matches every state, and StateListDrawable uses the
					// first match, so the default must come last or pressed and focused would
					// never show.
					bkgStates.addState(new int[] {}, 	buttonUnpressedDrawable);
			    }
				button.setBackgroundDrawable(bkgStates);
			 
			    //text colors
					ColorStateList textColor = new ColorStateList(
							new int[][]{
						         new int[]{android.R.attr.state_pressed},
						         new int[]{android.R.attr.state_focused},
						         new int[]{}
						      }, 
						      new int[] { 
							         buttonPressedTextColor,
							         buttonPressedTextColor,
						    	  	 buttonTextColor
						      }
						   );
					// Rows are matched in order as with the drawable: pressed or focused use the
					// pressed text colour, any other state uses the normal one.
					button.setTextColor(textColor);
				
			}finally{
				database.unlock();
			}
		}
	}

	/**
	 * Empty hooks for MainActivity's show and hide callbacks; subclasses may override them.
	 */
	@Override
	public void onHideFragment() {
	}

	@Override
	public void onShowedFragment(int libPosition) {
	
	}

	/**
	 * If onCreate has not run yet, only the flag is stored, and onCreate then logs the page start
	 * itself; the arguments must not be null.
	 */
	public void setIsShowing() {
		getArguments().putBoolean(IS_SHOWING, true);
		if(getArguments().getBoolean(IS_CREATED, false)){
			Log.d(TAG, "setisShowing, log");
			handlePageStartedAndShowing();
		}
		
	}

	public void setIsHidden() {
		// Ends the page view on every call, whether or not a start was logged.
		getArguments().putBoolean(IS_SHOWING, false);
		logFlurryEnd();	
	}
	
	/**
	 * The "Name" argument serves as the page title for both the Flurry page view and the BugSense
	 * breadcrumb, and the purchase listener is then set up again.
	 */
	private void handlePageStartedAndShowing(){
		String title = getArguments().getString("Name");
		flurryManager.logPageView(title);
		BugSenseHandler.leaveBreadcrumb(title);
		setupInAppBilling();
	}
	
	private void logFlurryEnd(){
		// Must use the same "Name" title as the start so the page view is closed.
		flurryManager.logEndPageView(getArguments().getString("Name"));
	}

	
}
