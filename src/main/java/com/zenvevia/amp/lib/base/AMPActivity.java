/*
 * Base activity that forwards each lifecycle callback, menu event, background setup and GPS setup
 * to an injected BaseActivityHelper, always after the superclass call. Subclasses call
 * onCreate(Bundle, int) so the layout is set before the helper's own onCreate runs. The back key
 * goes either to the normal back stack or to the helper, depending on how the activity was
 * launched. The search key starts a local search carrying the current map id when the app setting
 * allows it.
 */
package com.zenvevia.amp.lib.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.weather.AlertReceiverActivity;
import com.google.inject.Inject;

public abstract class AMPActivity extends AlertReceiverActivity
{
	public static final String TAG = "AMPActivity";
	@Inject BaseActivityHelper helper;

	@Override
	public void onStart() {
		super.onStart();
		
		helper.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		helper.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		helper.onStop();
	}
	
	/**
	 * Not an override: subclasses call it from their own onCreate with a layout resource id, and
	 * setContentView runs first so the layout is already inflated when the helper's onCreate runs.
	 */
	protected void onCreate(Bundle savedInstanceState, int layoutId) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		helper.onCreate();
	}	
	
    @Override
	protected void onResume() {
		super.onResume();
		
		helper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		helper.onPause();
	}

	@Override
    public void onBackPressed() {
		
		// "app_data" is the key under which platform search delivers the bundle passed to
		// startSearch, so an activity opened from search takes the helper's back path, as one
		// started with a "c2dm" extra does.
		Bundle bundle = getIntent().getBundleExtra("app_data");
		if (bundle != null) {
			handleBackPressed(true);
		}
		else {
			handleBackPressed(getIntent().hasExtra("c2dm"));
		}
	}

	protected void handleBackPressed(boolean launchedC2dm) {
		if (!launchedC2dm) {
			super.onBackPressed();
		} else {
			helper.handleBackPressed();
		}
	}
	
    private void handleSearch() {
        Bundle appData = new Bundle();
        appData.putBoolean("nearMe", false);
        int mapId = LocationInfoManager.getMapId();
        Log.d(TAG,"have mapId:" + mapId);
        appData.putInt("mapId",mapId);
        // No initial query, no text selection and no global search, so the app's own searchable
        // activity receives the query with appData attached.
        startSearch(null, false, appData, false);
    }	
	
    @Override
    public boolean onSearchRequested() {
    	
        boolean shouldSearch = LibraryApplication.getAppDomainSettingBoolean("IncludeSearchButton", false);
        if (shouldSearch) {
                handleSearch();
                return true;
        }
        
        AlertService.presentAlert(this, getString(R.string.search_unavailable_title), getString(R.string.search_unavailable_text));
        return false;
    }
    
	public void setupBackground(View layout) {
		helper.setupBackground(layout, "bgimagepath", "backgroundcolor");
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return helper.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// The helper's return value is ignored; the superclass call decides what is returned.
		helper.onOptionsItemSelected(item);
		return super.onOptionsItemSelected(item);

	}

	public Intent getMainIntent() {
		return helper.getMainIntent();
	}	

	public int getRootId() {
		return helper.getRootId();
	}

	public void setupGpsButton() {
		helper.setupGpsButton();
	}
}
