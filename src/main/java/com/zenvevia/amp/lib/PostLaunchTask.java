package com.zenvevia.amp.lib;

import android.os.AsyncTask;
import android.util.Log;

import com.zenvevia.amp.lib.sponsor.SponsorService;
import com.google.inject.Inject;

/**
 * Work for the home screen once it is up: with sponsorship enabled, the sponsor service is told to
 * load the synced sponsors again, and the listener hears that sponsors are loaded; at the end it
 * hears that the post-launch work is done.
 */
public class PostLaunchTask extends AsyncTask<PostLaunchTask.PostLaunchCompletedListener, Void, Boolean> {
	private static final String TAG = "PostLaunchTask";

	public interface PostLaunchCompletedListener {
		public void onPostLaunchCompleted();

		public void onSponsorsLoaded();
	}

	@Inject
	private SponsorService sponsorService;
	private PostLaunchCompletedListener listener;

	@Override
	protected Boolean doInBackground(PostLaunchCompletedListener... listeners) {
		listener = listeners[0];
		boolean sponsorsEnabled = LibraryApplication.getAppDomainSettingBoolean("sponsorshipEnabled", false);
		if (sponsorsEnabled) {
			sponsorService.setReinitialize();
		}
		Log.d(TAG, "sponsors enabled: " + sponsorsEnabled);
		return sponsorsEnabled;
	}

	@Override
	protected void onPostExecute(Boolean sponsorsLoaded) {
		if (sponsorsLoaded) {
			listener.onSponsorsLoaded();
		}
		listener.onPostLaunchCompleted();
	}
}
