/*
 * Activity that, while in the foreground, listens for weather-alert broadcasts and pops up a
 * dialog describing each one, with a button that opens SevereWeatherActivity. The receiver is
 * registered in onResume and removed in onPause, and both steps are skipped when the launching
 * intent carries isTab set to true. Alerts are ignored while the shared alertsEnabled preference
 * is off.
 */
package com.zenvevia.amp.lib.weather;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zenvevia.amp.lib.R;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;

public class AlertReceiverActivity extends RoboSherlockActivity {
	private static final String TAG = "AlertReceiver";

    private final BroadcastReceiver mAlertsReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: " + intent);
            if (SevereWeatherActivity.isAlertsEnabled()) {
                showAlert(context, intent);
            }
        }
    };
    /**
     * Matches only broadcasts with this action whose data URI uses the alert scheme; the
     * initializer block adds the scheme, because a filter with no data scheme rejects every intent
     * that carries a data URI.
     */
    private final IntentFilter filter = new IntentFilter("com.zenvevia.amp.lib.weather.ALERT");

    {
    	filter.addDataScheme("alert");
    }
	
    @Override
	protected void onResume() {
		super.onResume();
		if (!getIntent().getBooleanExtra("isTab", false)) {
			registerReceiver(mAlertsReceiver, filter);			
		}
	}
    
    @Override
	protected void onPause() {
		super.onPause();
		// Must use the same isTab test as onResume, because unregistering a receiver that was
		// never registered throws IllegalArgumentException.
		if (!getIntent().getBooleanExtra("isTab", false)) {
			unregisterReceiver(mAlertsReceiver);			
		}
	}
    
    private void showAlert(Context context, Intent intent) {
        Log.d(TAG, "SHOW ALERT");

        String phenom = intent.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_PHENOMENA");
        // The text after the alert scheme becomes the second format argument of the message;
        // getData() is non-null because the filter only matches intents with an alert URI.
        String scheme = intent.getData().getEncodedSchemeSpecificPart();

        Log.d(TAG, "phenom:" + phenom);
        Log.d(TAG, "scheme:" + scheme);
        String message = context.getString(R.string.dialog_text_weatheralert, phenom, scheme);

        new AlertDialog.Builder(context)
            .setTitle(R.string.dialog_title_weatheralert)
            .setMessage(message)
            .setNegativeButton(R.string.dialog_button_dismiss, null) // default behavior is cancel
            .setPositiveButton(R.string.dialog_button_view, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Go to alerts page
                	startActivity(new Intent(AlertReceiverActivity.this, SevereWeatherActivity.class));
                }
            })
                .show();
    }
}
