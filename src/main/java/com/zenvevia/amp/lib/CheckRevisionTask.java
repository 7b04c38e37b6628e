package com.zenvevia.amp.lib;

import android.os.AsyncTask;
import android.util.Log;

import com.zenvevia.amp.lib.sync.LoadingService;
import com.google.inject.Inject;

import java.util.Map;

/**
 * Asks the data service for its revisions and compares them with MaxRevisionNumbers, as the
 * loading service does at startup, to tell whether a sync would bring new content.
 */
public class CheckRevisionTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = "CheckRevisionTask";

	public interface RevisionCheckListener {
		public void revisionCheckComplete(boolean updatesAvailable);
	}

	@Inject
	private LoadingService loadingService;
	private RevisionCheckListener listener;

	public void setRevisionCheckListener(RevisionCheckListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean updatesAvailable = false;
		try {
			loadingService.setDatabase(Factory.getMainDatabase());
			Map<String, TableRevision> tablesToUpdate = loadingService.getTablesToUpdate();
			updatesAvailable = tablesToUpdate != null && !tablesToUpdate.isEmpty();
		} catch (Exception e) {
			Log.e(TAG, "revision check failed", e);
		}
		Log.d(TAG, "updates available: " + updatesAvailable);
		return updatesAvailable;
	}

	@Override
	protected void onPostExecute(Boolean updatesAvailable) {
		if (listener != null) {
			listener.revisionCheckComplete(updatesAvailable);
		}
	}
}
