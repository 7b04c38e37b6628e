/*
 * Base fragment for the app's content screens: it reads its settings from the arguments bundle and
 * styles the views a subclass builds, falling back to app-domain settings, the main database and
 * resources. A subclass calls one of the onCreateView overloads, which reads rootId and sets up
 * the info bar; later helpers use rootId as the key for divider, text and button colors and for
 * the GPS map intent. Page-view logging to Flurry and BugSense depends on two flags kept in the
 * arguments bundle, IS_CREATED and IS_SHOWING. A fragment that is not a tab logs on every resume
 * and pause; a tab logs only while it is marked showing through setIsShowing and setIsHidden.
 */
package com.zenvevia.amp.lib.base;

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
import android.webkit.WebView;
import android.widget.AbsListView;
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
import com.zenvevia.amp.lib.billing.IabHelper;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.image.AnimateFirstDisplayListener;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.image.ImageParams;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.web.PageActivity;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.bugsense.trace.BugSenseHandler;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AmpFragment extends RoboSherlockFragment implements MainActivity.ShowedFragment, MainActivity.HideFragment{

    private static final String TAG = "AMPFragment";
    /**
     * Key stored in the arguments bundle rather than in a field, so setIsShowing can see whether
     * onCreate has already run.
     */
    private static final String IS_CREATED = "isCreated";
    /**
     * Static, so one billing helper is shared by every instance of this class and its subclasses.
     */
    public static IabHelper mBillingService;
    @Inject ServiceManager serviceManager;
    @Inject FlurryManager flurryManager;
    /**
     * A Provider, so an ImageLoader instance is fetched only when an image header is built.
     */
    @Inject protected Provider<ImageLoader> providerForImageLoader;
    
    /**
     * Item id taken from the "Id" argument; it stays 0 when that key is missing, and settings
     * lookups below use it as their key.
     */
    public int rootId;
    
    AlertDialog alert;
	private LinearLayout headerLayout;
	private String IS_SHOWING = "isShowing";
    /**
     * Holds only the most recently shown progress dialog; hideLoadingDialog dismisses through this
     * reference.
     */
    private ProgressDialog pd;
    protected boolean hideOptionsMenu = false;
    private boolean mIsPurchased;
    boolean purchased;
    String productPrice;
    String productTitle;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes the fragment was given an arguments bundle; a null bundle makes this line throw.
		getArguments().putBoolean(IS_CREATED, true);
		// A tab can be marked showing before it is created. setIsShowing could not log then,
		// because IS_CREATED was still false; onResume logs the page start once resumed.
	}
		
		/**
		 * Not a framework override: a subclass calls it from its own onCreateView with a layout
		 * id. The view is inflated with attachToRoot false because the fragment manager attaches
		 * it to the container.
		 */
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutID) {
			super.onCreateView(inflater, container, savedInstanceState);
			if (getArguments() != null) {
				rootId = getArguments().getInt("Id");
			}
			View view= inflater.inflate(layoutID, container, false);
			handleInfoContent(view);
			return view;
		}		
		
	/**
	 * Same setup as the layout-id overload, for a subclass that has already built its root view.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, View rootView){
		super.onCreateView(inflater, container, savedInstanceState);

		if(getArguments() != null){
			rootId = getArguments().getInt("Id");
		}
		
		handleInfoContent(rootView);
		
		return rootView;
    }
    
    
	 @Override
	 public void onActivityCreated(Bundle savedInstanceState)
	   {
		   super.onActivityCreated(savedInstanceState);
		   // In the fragment lifecycle this runs after onCreateView, so the rootId and info
		   // content read there see the arguments from before the merge below. onResume and the
		   // page logging do see the merged values.
		   Intent intent = getActivity().getIntent();
		   Bundle extras = intent.getExtras();
		   Bundle arguments = getArguments();

		   //Since intent may contain argument values for fragment
		   if (arguments != null && extras != null) {
			   // Intent extras overwrite arguments that have the same key, for example "Name",
			   // which is then used for page logging.
			   arguments.putAll(extras);
		   }
	   }
    
    public void showLoadingDialog(String text){
    	// Both flags are true, so the dialog is indeterminate and the user can cancel it; the
    	// title is always "Loading...".
    	pd = ProgressDialog.show(getActivity(), "Loading...", text, true,true);
    	
    }
    
    public void hideLoadingDialog(){
    	// The null check lets onResume and onDestroyView call this even when no dialog was ever
    	// shown.
    	if( pd!= null && pd.isShowing()){
        	pd.dismiss();
    	}
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onDestroyView() {
      super.onDestroyView();
      hideLoadingDialog();
     
    }
 
	@Override
	public void onResume() {
		super.onResume();
		// Paired with the pause and unbind calls in onPause, so services run only while this
		// fragment is resumed.
		serviceManager.resumeServices(getActivity());
		Boolean isTab = getArguments().getBoolean("isTab", false);
		// A fragment without "isTab" logs a page start on every resume. A tab logs only if
		// setIsShowing set IS_SHOWING, so a hidden tab that resumes with its activity is not
		// counted.
		if (!isTab || getArguments().getBoolean(IS_SHOWING, false)) {
	    	onShowedAndCreated();
		}
		// Clears any loading dialog still showing when the fragment comes back.
		hideLoadingDialog();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Services are paused before they are unbound from the host activity.
		serviceManager.pauseServices(getActivity());
        serviceManager.unbindServices(getActivity());
		Boolean isTab = getArguments().getBoolean("isTab", false);
		// Same condition as in onResume, so every page start logged there has a matching end here.
		if (!isTab || getArguments().getBoolean(IS_SHOWING, false)) {
			logPageEnd();
		}
	}
	
	/**
	 * An extra property "headertype" equal to "image", ignoring case, gives an image header; any
	 * other value gives a web view header. The property must be non-null because it is
	 * dereferenced, and the header is added only while headerLayout is null.
	 */
	public void setupStaticHeader( LinearLayout parent, Item item){
		if (headerLayout == null) {
			if (item.getItemExtraProperty("headertype").equalsIgnoreCase("image")) {
				setupImageHeader(parent, item);
			} else {
				setupWebviewHeader(parent, item);
			}
		}
	}

	private void setupImageHeader(LinearLayout parent, Item item) {
		LayoutInflater inflator = LayoutInflater.from(getActivity());
		ImageView imageView= (ImageView)inflator.inflate(R.layout.cell_image_header, null);
		// "headeritem" must hold a decimal String; a non-numeric value throws
		// NumberFormatException.
		int height=new Integer((String)item.getItemExtraProps().get("headeritem")).intValue();
		WindowManager wm = (WindowManager) LibraryApplication.context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		
		// you have to add 0.5 to any double if you're going to turn it into a int
		double heightPx = (double) height * width / 320.0 + 0.5;
		String imagePath=item.getContent();
		
		imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, (int) heightPx));
		
		ImageParams customParams = new ImageParams(width, AbsListView.LayoutParams.FILL_PARENT, false);
		 
		providerForImageLoader.get().displayImage(imagePath, imageView,customParams.createNewOptions(),new AnimateFirstDisplayListener());
		
		// Index 0 places the header above the parent's existing children.
		parent.addView(imageView, 0);
	}
	
	private void setupWebviewHeader(LinearLayout parent, Item item) {
		LayoutInflater inflator = LayoutInflater.from(getActivity());
		// Keeping the inflated header in headerLayout is what stops setupStaticHeader from adding
		// another web view header.
		headerLayout= (LinearLayout)inflator.inflate(R.layout.cell_header, null);
		WebView webview =(WebView)headerLayout.findViewById(R.id.webview);

		/* we don't want to mess with any of the parent scroll views */
		webview.setHorizontalScrollBarEnabled(false);
		// Transparent, so the background set by setupBackground shows through the HTML.
		webview.setBackgroundColor(0x00000000);
	
		webview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d(TAG,"Touched header. don't move!");
				// Returning true consumes every touch, so the web view never scrolls or follows a
				// link in response to a touch.
				return true;
			}
		});
	
		String content = item.getContent();
		WebViewManager wvMan = new WebViewManager(-1); // no page id here
		String data = wvMan.reformatHtml(content, item.getItemType());
		// The base URL lets relative references in the HTML resolve to the app's drawable
		// resources.
		webview.loadDataWithBaseURL("file:///android_res/drawable/", data, "text/html","UTF8",null);
		parent.addView(headerLayout, 0);	
	}
	
	/**
	 * Tries, in order: a local image from the argument path, an "r,g,b" color from the arguments,
	 * the app-domain color or image, the drawable resource named "background", and finally white.
	 * The first one that succeeds is applied.
	 */
	public void setupBackground(View layout, String backgroundImageIep, String backgroundColorIep){
		Drawable backgroundImage = null;
		//Checks for locally available background image first
		String backgroundImagePath = getArguments().getString(backgroundImageIep); // If available background image path is set
		if(backgroundImagePath != null){
			backgroundImage = ImageFinder.getBackgroundImage(backgroundImagePath);
			if(backgroundImage != null){                                              //locally available background image found
				setBackgroundDrawable(layout, backgroundImage);
				return;
			}
		 }
		
		String backgroundColor = getArguments().getString(backgroundColorIep);   //If background image is not set, check if background color is available
		
		/*  Checks for the background Color locally first if the color is available set up that color */
		if(backgroundColor != null){
			try{
				// A color that fails to parse only logs, and the code falls through to the
				// app-domain settings.
				setBackgroundColor(layout, backgroundColor);
				return;   //the background color set up from the arguments.
			} catch(NumberFormatException ex){
				Log.e(TAG,"could not split as number:" + backgroundColor, ex);
			}
		} 
		
		/* If the arguments do not have a usable color or background image, check the app domain settings */
	    backgroundColor = LibraryApplication.getAppDomainSetting(backgroundColorIep);  
		backgroundImagePath = LibraryApplication.getAppDomainSetting(backgroundImageIep);
			
		boolean useBackgroundColor = LibraryApplication.getAppDomainSettingBoolean("usebackgroundcolor",false);
		// The domain color wins when "usebackgroundcolor" is true or no image path is set. For
		// example, a color "0,0,0", a non-empty image path and the flag false go to the image
		// branch.
		if (backgroundColor != null && backgroundColor.trim().length() > 0 && (useBackgroundColor || backgroundImagePath == null || backgroundImagePath.trim().length() == 0)) {              // Check for background color 
			setBackgroundColor(layout,backgroundColor);
		} else if (backgroundImagePath != null && backgroundImagePath.trim().length() > 0
				&& (backgroundImage = ImageFinder.getBackgroundImage(backgroundImagePath)) != null) {        // Check for background image
			setBackgroundDrawable(layout, backgroundImage);
		} else if (backgroundImage == null) {
            // Looks up a drawable named "background" by name; a result of 0 means no such
            // resource, so the layout is made white.
            int res = AppDomain.getResID(LibraryApplication.context, "background", "drawable");
            if(res != 0){
				layout.setBackgroundResource(res);
            } else{
				layout.setBackgroundColor(Color.WHITE);
            }
		}
	}



    /**
     * Expects decimal "r,g,b" parts, always fully opaque; for example "255,128,0" gives
     * argb(255,255,128,0). Parts after the third are ignored, and fewer than three throw
     * ArrayIndexOutOfBoundsException.
     */
    private void setBackgroundColor(View layout, String backgroundColor) throws NumberFormatException {
        String[] colorArray = backgroundColor.split(",");
        int color = Color.argb(0xff,Integer.parseInt(colorArray[0]), Integer.parseInt(colorArray[1]), Integer.parseInt(colorArray[2]));
        layout.setBackgroundColor(color);
    }



    private void setBackgroundDrawable(View layout, Drawable backgroundImage) {
        Log.d(TAG, "Height is " + backgroundImage.getIntrinsicHeight() + " width is " + backgroundImage.getIntrinsicWidth());
        // View.setBackground exists only from API 16, so older devices use the older setter.
        if( Build.VERSION.SDK_INT < 16) {
            layout.setBackgroundDrawable(backgroundImage);
        } else {
            layout.setBackground(backgroundImage);
        }
    }



    /**
     * Uses the default argument and setting keys "bgimagepath" and "backgroundcolor".
     */
    public void setupBackground(View parent) {
		setupBackground(parent, "bgimagepath", "backgroundcolor");
	}
	
	/**
	 * The item's "separatorcolor" for rootId is read first, then the app-domain setting of the
	 * same name. Each read holds the database lock, released in finally even if the read throws.
	 */
	public void setupDivider(ListView lv) {
        DatabaseService database = Factory.getMainDatabase();
        String div;
        try {
            database.lock();
            div = database.getItemExtraProperty(rootId,
                    "separatorcolor", "");
        } finally {
            database.unlock();
        }
		
		Log.d("MenuActivity", "div is " + div);
		if (div == null || div.trim().length() == 0) {
            try {
                database.lock();
                div = database.getAppDomainSetting("separatorcolor");
            } finally {
                database.unlock();
            }
        }
		// A configured color gives a 1-pixel divider; otherwise both color and height come from
		// resources, with the height string parsed as an int.
		if (div != null && div.trim().length() > 0) {
			ColorDrawable divcolor = new ColorDrawable(ColorService.getColorInt(div, null));
			((ListView) lv).setDivider(divcolor);
			((ListView) lv).setDividerHeight(1);
		} else {
			int dividerHeight = Integer.parseInt(getString(R.string.divider_height));

			ColorDrawable divcolor = new ColorDrawable(getResources().getColor(R.color.menu_divider_color));
			((ListView) lv).setDivider(divcolor);
			((ListView) lv).setDividerHeight(dividerHeight);
		}
	}

	/**
	 * Needs the view to have been created, with gps_bar and gps_button in its layout; otherwise
	 * getView or findViewById returns null and this throws.
	 */
	public void setupGpsButton(){  // assume button is a gps button
		LinearLayout ll = (LinearLayout)getView().findViewById(R.id.gps_bar);
		ll.setVisibility(View.VISIBLE);
    	
    	Button gpsButton = (Button)getView().findViewById(R.id.gps_button);   
	
    	gpsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showGps(); 
			}
		});
	}
	
	private void showGps() {
       // The navigation manager builds the map intent for this rootId; the extras set the screen
       // name and ask for the sponsor to be hidden.
       Intent intent = Factory.getNavigationManager().getIntentForGpsMapButton(getActivity(), rootId);
       intent.putExtra("Name", "GPS Map");
       intent.putExtra("hidesponsor", true);
       startActivity(intent);
	}
	
	public boolean hasInfoContent(){
		String info = getArguments().getString("information");
		// Whitespace-only information counts as no content.
		return (info != null && info.trim().length() > 0);
	}
	
	public String getInfoContent(){
		String info = getArguments().getString("information");
		return info;
	}
	
	 private String infoContent;
	 private boolean canShowBar;
	 
	 public void handleInfoContent(View view){
		// Caches the info text and flag in fields so setupInfoBar and the info button's click
		// handler can use them later.
		infoContent = getInfoContent();
		canShowBar = getResources().getBoolean(R.bool.can_show_info_bar);
		boolean showActionBar = getResources().getBoolean(R.bool.use_action_bar);
		// The custom info bar is used only when can_show_info_bar is true and use_action_bar is
		// false; otherwise the bar is removed from layout with GONE.
		if(canShowBar && !showActionBar){
			setupInfoBar(view);
		} else {
			RelativeLayout bar = (RelativeLayout)view.findViewById(R.id.info_bar);
			if(bar != null){
				bar.setVisibility(View.GONE); // don't allow any showing
			}
		}
	} 

	 public void setupInfoBar(View bar){
    	RelativeLayout rl = (RelativeLayout)bar.findViewById(R.id.info_bar);  
    	// Shadows the cached field with a fresh read of the same resource.
    	boolean canShowBar = getResources().getBoolean(R.bool.can_show_info_bar);
    	boolean showActionBar = getResources().getBoolean(R.bool.use_action_bar);
    	// Layouts without an info_bar, or with the action bar in use, get no buttons wired up.
    	if( rl != null && !showActionBar){
    		Button alertButton = (Button)bar.findViewById(R.id.alert_button);
    		Button infoButton = (Button)bar.findViewById(R.id.info_button);
    		boolean showInfoBar = false;
    		if( canShowBar && infoContent != null && infoContent.trim().length() > 0){
    			showInfoBar = true;
    			infoButton.setVisibility(Button.VISIBLE);
    		} else {
    			// INVISIBLE keeps the button's space, so the other button does not shift position.
    			infoButton.setVisibility(Button.INVISIBLE);
    		}
    		boolean showSOS = getArguments().getBoolean("showSOS", false);   
    		if( showSOS ){
    			showInfoBar = true;
    			alertButton.setVisibility(Button.VISIBLE); 
    		} else {
    			Log.d(TAG, "alert button is invisible.");
    			alertButton.setVisibility(Button.INVISIBLE);
    		}
    		// The bar is shown if either button is visible; with neither, the whole bar takes no
    		// space.
    		if(showInfoBar){                                     // if either info or alert button is visible in an Item,
    			rl.setVisibility(View.VISIBLE);
    		}
    		else {                                              // Hide the info_bar if there are no items to show
    			rl.setVisibility(View.GONE);
    		}
    		// Listeners are attached even to invisible buttons.
    		setupInfoButton(infoButton);
    		setupAlertButton(alertButton);
    	}
    }
	 
	 private void setupAlertButton(Button alertButton) {
		alertButton.setOnClickListener(new View.OnClickListener(){
				 @Override
				 public void onClick(View v) 
				 {
					 // The click shows an SOS alert only when the is_pbn resource is true;
					 // otherwise it does nothing.
					 boolean isPbn = getResources().getBoolean(R.bool.is_pbn);
					 if(isPbn) {
						 Factory.showSosAlert(getActivity());
					 }
				 }
			 });		
	}

	private void showInfoContent(){
    	/* show the intent for the activity */
    	Intent intent = new Intent().setClass(getActivity(), PageActivity.class);
    	// Sends the text cached by handleInfoContent, which was read from the arguments during
    	// view creation.
    	intent.putExtra("Content",infoContent);
    	intent.putExtra("Name", "Info");
    	intent.putExtra("ItemType", "Page");
    	startActivity(intent);
	}  
	
	public void setupInfoButton(Button infoButton){
		infoButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showInfoContent(); 
			}
		});
	}
 
	public void setTextColor(TextView textView)	{
		if(textView != null) {
			// The item's "ItemTextColor" setting for rootId is used when it is non-blank;
			// otherwise the color comes from resources.
			String textColorString = SettingsManager.getStringSetting(new Integer(rootId), "ItemTextColor","");

			int textColor;
			if(textColorString.trim().length() > 0){
				textColor = ColorService.getColorInt(textColorString);
			}
			else{
				textColor = getResources().getColor(R.drawable.text_color);
			}
			textView.setTextColor(textColor);
		}
	}
	
	/**
	 * Reads the four color settings for rootId and builds state-dependent background and text
	 * colors, all while holding the database lock, which finally releases even if parsing throws.
	 */
	public void setupButtonColors(Button button){
		if( button != null){
			
			DatabaseService database = Factory.getMainDatabase();
			String buttonTextColorString, buttonColorString,buttonPressedTextColorString ,buttonPressedColorString;
			try {
		            database.lock();

					buttonColorString = SettingsManager.getStringSetting(
									new Integer(rootId), "ButtonColor", "", database);
					buttonPressedColorString = SettingsManager.getStringSetting(
							new Integer(rootId), "ButtonPressedColor", "", database);
					buttonTextColorString = SettingsManager.getStringSetting(
							new Integer(rootId), "ButtonTextColor", "", database);
					buttonPressedTextColorString = SettingsManager.getStringSetting(
							new Integer(rootId), "ButtonPressedTextColor", "", database);
								
					Log.d(	TAG, "button color:" + buttonColorString + " button pressed color:" + buttonPressedColorString);
					
					int buttonColor = ColorService.getColorInt(buttonColorString);
					int buttonPressedColor = ColorService.getColorInt(buttonPressedColorString);
					int buttonTextColor = ColorService.getColorInt(buttonTextColorString);
					int buttonPressedTextColor = ColorService.getColorInt(buttonPressedTextColorString);
					
					GradientDrawable buttonUnpressedDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] {buttonColor,buttonColor});
					// A 1-pixel black border and corner radius 6, the same as on the pressed
					// drawable.
					buttonUnpressedDrawable.setStroke(1, Color.BLACK);
					buttonUnpressedDrawable.setCornerRadius(6);

					GradientDrawable buttonPressedDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] {buttonPressedColor,buttonPressedColor});
					buttonPressedDrawable.setStroke(1, Color.BLACK);
					buttonPressedDrawable.setCornerRadius(6);
					
					
					StateListDrawable bkgStates = new StateListDrawable();

					if (buttonUnpressedDrawable != null && buttonPressedDrawable != null)
					{
					    // Pressed and focused share the pressed drawable. The empty state set is
					    // added last because StateListDrawable uses the first entry that matches,
					    // and an empty set matches every state.
					    bkgStates.addState(new int[] {android.R.attr.state_pressed}, buttonPressedDrawable);
					    bkgStates.addState(new int[] {android.R.attr.state_focused}, buttonPressedDrawable);
					    bkgStates.addState(new int[] { }, buttonUnpressedDrawable);
					}

					button.setBackgroundDrawable(bkgStates);	
					
					// Same order as the background: the first matching state wins, so the empty
					// default must come last.
					ColorStateList textColor = new ColorStateList(
					        new int[][] {
					        		
					            new int[] { android.R.attr.state_pressed }, // pressed
					            new int[] { android.R.attr.state_focused }, // focused
					            new int[] { }  								// default
					        }, new int[] {
					        		
					            buttonPressedTextColor,
					            buttonPressedTextColor,
					            buttonTextColor
					    }
					);
													
					button.setTextColor(textColor); 
			} finally {
				database.unlock();
			}
		}
	}
	
	@Override
	public void onHideFragment() {
	}

	@Override
	public void onShowedFragment(int id) {

	}
	
	/**
	 * If the fragment is not created yet, the page start is deferred to onResume, which checks
	 * IS_SHOWING.
	 */
	@Override
	public void setIsShowing() {
		// The flag is written before the check, so a tab shown before it is created still logs,
		// through onResume.
		getArguments().putBoolean(IS_SHOWING, true);
		if (getArguments().getBoolean(IS_CREATED, false)) {
			onShowedAndCreated();
		}
	}

	/**
	 * Called from both onResume and setIsShowing; a subclass can override it to react when the
	 * page becomes visible.
	 */
	public void onShowedAndCreated() {
		logPageStart();
	}
	
	@Override
	public void setIsHidden() {
		// Ends the page unconditionally, even if no start was logged for it.
		getArguments().putBoolean(IS_SHOWING, false);
		logPageEnd();
	}

	private void logPageStart() {
		// The "Name" value may come from the intent extras merged in onActivityCreated.
		String name = getArguments().getString("Name");

		// Log Page with Flurry manager
		flurryManager.logPageView(name);

		// Log page with BugSense manager
		BugSenseHandler.leaveBreadcrumb(name);

	}
	
	private void logPageEnd() {
		// Unlike logPageStart, this checks that flurryManager has been injected.
		if (flurryManager != null) {
			flurryManager.logEndPageView(getArguments().getString("Name"));
		}
	}
}
