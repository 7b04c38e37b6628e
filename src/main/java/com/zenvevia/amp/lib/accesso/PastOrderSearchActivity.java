/*
 * Reads two search fields and hands the non-empty ones to the order list screen. Without a network
 * connection the whole form is hidden, so no search can start. Flurry analytics sessions bracket
 * each visible period of the screen.
 */
package com.zenvevia.amp.lib.accesso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.connect.ConnectivityService;
import com.flurry.android.FlurryAgent;

/**
 * Asks for the phone number given at checkout and/or the last digits of the card used, then
 * opens PastOrdersListActivity with them as the "phone" and "ccNumber" extras. An empty field is
 * left out of the search.
 */
public class PastOrderSearchActivity extends Activity {
	private final static String TAG = "PastOrderSearchActivity";

	@Override
	public void onStart() {
		super.onStart();
		// Each onStart opens a session that the matching onStop closes, keyed by the app's
		// flurry_key string.
		FlurryAgent.onStartSession(this,
				getResources().getString(R.string.flurry_key));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title is the name of the menu item that opened this screen.
		String activityName = getIntent().getStringExtra("Name");
		setTitle(activityName);

		setContentView(R.layout.past_order_search);
		LinearLayout backgroundLayout = (LinearLayout) this
				.findViewById(R.id.linearlayout);
		backgroundLayout.setBackgroundResource(AppDomain.getResID(
				getApplicationContext(), "background", "drawable"));

		// The network is checked once, at creation. The search button gets its listener only in
		// the connected branch.
		if (!ConnectivityService.networkAvailable()) {
			backgroundLayout.setVisibility(View.GONE);

			// A restored instance, e.g. after rotation, skips the alert, so it is shown once per
			// visit.
			if (savedInstanceState == null) {
				AlertService.presentAlert(this,
						getResources().getText(R.string.no_network_connection),
						activityName + " " + getResources().getText(
								R.string.activity_requires_network_connection));
			}
		} else {
			Button searchBtn = (Button) findViewById(R.id.searchBtn);
			searchBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "clicked Search button");
					search();
				}
			});
		}
	}

	private void search() {
		// Both values are trimmed, so a field of only spaces counts as empty.
		String phone = ((EditText) findViewById(R.id.searchPhone)).getText()
				.toString().trim();
		String ccNumber = ((EditText) findViewById(R.id.searchCardDigits))
				.getText().toString().trim();

		// At least one criterion is required; with both fields blank no screen opens.
		if (phone.length() == 0 && ccNumber.length() == 0) {
			AlertService.presentAlert(this, "Invalid field",
					"Please enter a phone number or the last digits of your card");
			return;
		}

		Intent nextIntent = new Intent().setClass(this,
				PastOrdersListActivity.class);
		// An unused field is left out rather than sent empty, e.g. phone "555" with no card digits
		// sends only "phone".
		if (phone.length() > 0)
			nextIntent.putExtra("phone", phone);
		if (ccNumber.length() > 0)
			nextIntent.putExtra("ccNumber", ccNumber);
		startActivity(nextIntent);
	}
}
