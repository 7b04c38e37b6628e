/*
 * Inflates a caller-chosen layout and adds shared parts to it: an optional info bar with info and
 * SOS buttons, a one-time HTML header, list dividers, a GPS button and a progress dialog. Settings
 * come from three places: the fragment arguments ("information", "showSOS"), boolean resources
 * such as can_show_info_bar, use_action_bar and is_pbn, and database properties looked up by
 * rootId under the database lock. handleInfoContent stores the info text and then calls
 * setupInfoBar, whose info-button visibility and click action depend on that stored text.
 */
package com.zenvevia.amp.lib.map.gps_map;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.ServiceManager;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.web.PageActivity;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.inject.Inject;

public class AmpGpsMapFragment extends RoboSherlockFragment{ 

	private final String TAG = this.getClass().getSimpleName();

	/**
	 * Set by showLoadingDialog and dismissed by hideLoadingDialog, which onDestroyView also calls.
	 */
	private ProgressDialog pd;
	@Inject ServiceManager serviceManager;

    private LinearLayout headerLayout;
	private boolean hasInfoContent;
	private String infoContent;
	private boolean canShowBar;
	
	/**
	 * Item id used as the key for the database properties read by setupDivider and for the GPS
	 * intent; nothing here assigns it, so it stays 0 unless set from outside.
	 */
	public int rootId;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState, int layoutId) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.d(TAG,"onCreateView");
		// Inflates without attaching to the container, then sets up the info bar on the new view
		// before returning it.
		View view = inflater.inflate(layoutId, null);
		handleInfoContent(view);
		return view;
	}
	
	public void showLoadingDialog(String message){
		// Indeterminate and cancelable: the last two arguments let the user dismiss it with the
		// back key.
		pd = ProgressDialog.show(getActivity(), "Loading...", message, true, true);
	}
	
	public void hideLoadingDialog(){
		if(pd != null && pd.isShowing()){
			pd.dismiss();
		}
	}
	
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Dismissing here keeps the dialog from outliving its view, and clearing headerLayout lets
		// setupStaticHeader inflate a fresh header for the next view.
		hideLoadingDialog();
		headerLayout = null;
	}

	public void setupStaticHeader(LinearLayout parent, Item item){

		Log.d(TAG,"start setupStaticHeader");
        // The header is inflated and added once per fragment view. Later calls ignore the item
        // passed in.
        if ( headerLayout==null){
	         //Inflate the header once and add it at the top of the parent
	         LayoutInflater inflator = LayoutInflater.from(getActivity());
	         headerLayout = (LinearLayout)inflator.inflate(R.layout.cell_header, null);
	         WebView webview = (WebView) headerLayout.findViewById(R.id.webview);
	         webview.setHorizontalScrollBarEnabled(false);
	         webview.setBackgroundColor(0);
	         // Consuming every touch keeps the header's web view from scrolling or reacting to
	         // taps.
	         webview.setOnTouchListener(new View.OnTouchListener() {

	         	@Override
	         	public boolean onTouch(View v, MotionEvent event) {
	         		Log.d(TAG,"Touched header. don't move!");
	         		return true;
	         	}
	         });

	         String content = item.getContent();
	         WebViewManager wvMan = new WebViewManager(-1);
	         String data = wvMan.reformatHtml(content, item.getItemType());
	         // The base URL points at the app's drawable resources, so relative image references
	         // in the reformatted HTML resolve there.
	         webview.loadDataWithBaseURL("file:///android_res/drawable/", data, "text/html", "UTF8", null);
	         
	         Log.d(TAG,"adding header to view");
	         parent.addView(headerLayout, 0);
		}
	     
	}
	
	
	private String getTourInfo() {
		DatabaseService db = Factory.getMainDatabase();
		String info = "";
		
		try {
			db.lock();
			 info = db.getItemExtraProperty(rootId, "information", "");
		} finally {
			db.unlock();
		}
		
		return info;
	}
	
	public void setupDivider(ListView lv) {
		DatabaseService database = Factory.getMainDatabase();
		
		String div = "";
		
		try {
			database.lock();
			div = database.getItemExtraProperty(rootId, "separatorcolor", "");
		} finally {
			database.unlock();
		}
		
		Log.d("MenuActivity","div is " + div);
		
		// A null or blank item-level colour falls back to the app-wide setting; if that is also
		// blank, the resource colour and height are used.
		if (div==null || div.trim().length()==0) { 
			try {
				database.lock();
				div = database.getAppDomainSetting("separatorcolor");
			} finally {
				database.unlock();	
			}
		}
		
		if (div != null && div.trim().length()>0) {
			// A configured colour always gets a 1-pixel divider; only the resource fallback takes
			// its height from the divider_height string.
			ColorDrawable divcolor = new ColorDrawable(ColorService.getColorInt(div, null));
			lv.setDivider(divcolor);
			lv.setDividerHeight(1);
		} else {
			//setup our divider
			int dividerHeight = Integer.parseInt(getString(R.string.divider_height));
			ColorDrawable divcolor = new ColorDrawable(getResources().getColor(R.color.menu_divider_color));
			lv.setDivider(divcolor);
			lv.setDividerHeight(dividerHeight);	
		}
		
	}
	
	public void setupGpsButton() {
        // Needs the fragment's view to exist and contain gps_bar and gps_button; the bar is made
        // visible and the button wired to showGps.
        LinearLayout gpsLayout = (LinearLayout)getView().findViewById(R.id.gps_bar);
        gpsLayout.setVisibility(View.VISIBLE);
        
        Button gpsButton = (Button) getView().findViewById(R.id.gps_button);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        			showGps();
            }			            
        });
        
	}
	
	public void showGps() {
		Log.d(TAG, "LIST SHOWGPS");
		// Does nothing unless the is_pbn resource is true; then the navigation manager supplies
		// the intent for rootId.
		boolean isPbn = getResources().getBoolean(R.bool.is_pbn);
		if(isPbn){
			Intent intent = Factory.getNavigationManager().getIntentForGpsMapButton(getActivity(),rootId);
			startActivity(intent);
		}
	}
	
	public boolean hasInfoContent(){
		// Requires fragment arguments; if getArguments() returns null, the getString call throws a
		// NullPointerException.
		Bundle extras = getArguments();
		String content = extras.getString("information");
		return content != null && content.trim().length()>0;
	}
	
	public String getInfoContent(){
		Bundle extras = getArguments();
		return extras.getString("information");
	}
	
	public void handleInfoContent(View view) {
		Log.d(TAG,"handle info content");
		
		infoContent = getInfoContent();
		
		if(infoContent != null && infoContent.trim().length()>0){
			hasInfoContent = true;
		}
		else{
			hasInfoContent = false;
		}
		// The field is set from the resource here, but setupInfoBar reads the same resource again
		// on its own.
		canShowBar = getResources().getBoolean(R.bool.can_show_info_bar);
		
		if(canShowBar){
			setupInfoBar(view);
		}else{
			Log.d(TAG,"HIDE INFO BAR");
			
			//remove the bar
			View bar = view.findViewById(R.id.info_bar);
			
			// Layouts without an info_bar view are left unchanged.
			if(bar!=null){
				bar.setVisibility(View.GONE);
			}
			
		}
	}
	
	public void setupInfoBar(View view){
		Log.d(TAG,"setup info bar");
		boolean showInfoBar = false;
		
		RelativeLayout bar = (RelativeLayout)view.findViewById(R.id.info_bar);

		boolean canShowBar = getResources().getBoolean(R.bool.can_show_info_bar);
		boolean showActionBar = getResources().getBoolean(R.bool.use_action_bar);
	
		if(bar!=null){
			Log.d(TAG,"bar not null");
			Button alertButton = (Button) view.findViewById(R.id.alert_button);
			Button infoButton = (Button) view.findViewById(R.id.info_button);

			
			// The info button shows only when the bar is allowed, the action bar is off and the
			// text is non-blank; INVISIBLE keeps its layout space, unlike GONE.
			if( canShowBar && !showActionBar && infoContent != null && infoContent.trim().length()>0){
				showInfoBar = true;
				infoButton.setVisibility(View.VISIBLE);
			}else{
				infoButton.setVisibility(View.INVISIBLE);
			}
	
			Bundle extras = getArguments();
			boolean showSOS = extras.getBoolean("showSOS", false);
			Log.d(TAG,"show Sos?" + showSOS);
			if(showSOS){
				showInfoBar = true;
				alertButton.setVisibility(View.VISIBLE);
			}else{
				Log.d(TAG,"alert button is invisible.");
				alertButton.setVisibility(View.INVISIBLE);
			}
			
			// The bar is removed entirely only when neither button is shown, for example with no
			// info text and showSOS false.
			if(showInfoBar){
				Log.d(TAG,"show info bar");
				bar.setVisibility(View.VISIBLE);
			}else{
				Log.d(TAG,"DO NOT show info bar");
				bar.setVisibility(View.GONE);
			}
			
			// Listeners are set even on invisible buttons, which receive no taps while hidden.
			setupInfoButton(infoButton);
			
			setupAlertButton(alertButton);
		}else{
			Log.d(TAG,"bar IS null");
		}
	}
	
	private void setupAlertButton(Button alertButton) {
		alertButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// As in showGps, the SOS alert fires only when is_pbn is true.
				boolean isPbn = getResources().getBoolean(R.bool.is_pbn);
				if(isPbn){
					Factory.showSosAlert(getActivity());
				}
			}
		});
	}	
	
	private void showInfoContent() {
		Intent intent = new Intent().setClass(getActivity(), PageActivity.class);
		// PageActivity receives the raw info text as its page content, with the item type fixed to
		// "Page".
		intent.putExtra("Content", infoContent);
		intent.putExtra("ItemType", "Page");
		startActivity(intent);
	}	

	
	public void setupInfoButton(Button infoButton) {

		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					showInfoContent();
			}			            
		});
	}

}
