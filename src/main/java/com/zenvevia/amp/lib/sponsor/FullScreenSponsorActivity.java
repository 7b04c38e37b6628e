/*
 * Displays a full-screen sponsor image and then closes itself. onCreate reads the ad item id, link
 * and timeout from the intent, gets the image from SponsorService, and finishes at once when there
 * is none. A tap cancels the pending close, logs a click, opens a non-empty link and finishes.
 * Otherwise closeTask, posted on the shared handler, finishes the activity when the timeout runs
 * out.
 */
package com.zenvevia.amp.lib.sponsor;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.zenvevia.amp.lib.R;
import com.google.inject.Inject;

import roboguice.activity.RoboActivity;

/**
 * Shows the full-screen ad of the item named by "AdItemId" and closes after "AdTimeout" seconds.
 * A tap logs a click and opens "AdNavUrl".
 */
public class FullScreenSponsorActivity extends RoboActivity {
	private static final String TAG = "FullScreenSponsorActivity";

	@Inject private SponsorService sponsorService;

	private final Handler handler = new Handler();

	private final Runnable closeTask = new Runnable() {
		public void run() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.full_screen_sponsor);

		final int itemId = getIntent().getIntExtra("AdItemId", 0);
		final String navUrl = getIntent().getStringExtra("AdNavUrl");
		int timeout = getIntent().getIntExtra("AdTimeout", 0);

		Drawable ad = sponsorService.getFullScreenAdDrawable(itemId);
		if (ad == null) {
			Log.d(TAG, "no full screen ad for item " + itemId);
			finish();
			return;
		}

		ImageView adView = (ImageView) findViewById(R.id.full_screen_ad);
		adView.setImageDrawable(ad);
		adView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelled first so the delayed close cannot fire after the tap has already
				// finished the activity.
				handler.removeCallbacks(closeTask);
				sponsorService.logClick(itemId);
				if (navUrl != null && navUrl.length() > 0) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(navUrl)));
				}
				finish();
			}
		});

		// A timeout of 0 leaves the ad up until it is tapped or Back is pressed.
		if (timeout > 0) {
			// Seconds become milliseconds here: a timeout of 5 posts the close 5000 ms later.
			handler.postDelayed(closeTask, timeout * 1000);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a close still pending when the activity is left early, so it cannot run after
		// destruction.
		handler.removeCallbacks(closeTask);
	}
}
