/*
 * Drives the friend finder screen. The sharing PIN stored by FriendFinderManager decides whether
 * the share button starts or stops sharing. Each network call runs in an AsyncTask whose
 * onPostExecute redraws the screen on the UI thread. Sharing starts FriendFinderService only after
 * a PIN is granted, and stopping ends the service before the PIN is given back. Following a PIN
 * stores the friend and reloads the list of names.
 */
package com.zenvevia.amp.lib.ff;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

/**
 * Friend finder screen of a "FriendFinder" item: shares this device's position under a PIN
 * (FriendFinderService runs while it is shared) and follows friends by the PINs they share. The
 * followed friends are listed by name; the maps show them.
 */
public class FriendFinderActivity extends AMPActivity {
	private static final String TAG = "FriendFinderActivity";

	@Inject FriendFinderManager ffManager;

	private TextView shareStatusView;
	private EditText nameView;
	private Button shareButton;
	private EditText friendPinView;
	private Button followButton;
	private ArrayAdapter<String> friendsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.friend_finder);
		setTitle(getIntent().getStringExtra("Name"));
		setupBackground(findViewById(R.id.ff_layout));

		shareStatusView = (TextView) findViewById(R.id.ff_share_status);
		nameView = (EditText) findViewById(R.id.ff_name);
		shareButton = (Button) findViewById(R.id.ff_share_button);
		friendPinView = (EditText) findViewById(R.id.ff_friend_pin);
		followButton = (Button) findViewById(R.id.ff_follow_button);
		friendsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		((ListView) findViewById(R.id.ff_friend_list)).setAdapter(friendsAdapter);

		nameView.setText(ffManager.getSharingName());
		shareButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A nonzero stored PIN means this device is sharing, so the same button stops it.
				// An empty trimmed name does nothing.
				if (ffManager.getSharingPin() != 0) {
					new StopSharingTask().execute();
				} else {
					String name = nameView.getText().toString().trim();
					if (name.length() > 0) {
						new StartSharingTask().execute(name);
					}
				}
			}
		});
		followButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String pin = friendPinView.getText().toString().trim();
				if (pin.length() > 0) {
					// The PIN is parsed on the UI thread and handed to the task as its only
					// argument.
					new FollowTask().execute(Integer.parseInt(pin));
				}
			}
		});

		// Sharing goes on until the user stops it, also after the service was ended.
		if (ffManager.getSharingPin() != 0 && !FriendFinderService.isRunning) {
			// The service sets isRunning in onCreate and clears it in onDestroy, so only a service
			// that is not alive is started here.
			startService(new Intent(this, FriendFinderService.class));
		}
		showSharingState();
		showFriends();
	}

	private void showSharingState() {
		int pin = ffManager.getSharingPin();
		if (pin != 0) {
			shareStatusView.setText(getString(R.string.ff_sharing, pin));
			shareButton.setText(R.string.ff_stop_sharing);
		} else {
			shareStatusView.setText(R.string.ff_not_sharing);
			shareButton.setText(R.string.ff_share);
		}
		// The name is locked while sharing because the PIN was granted under it.
		nameView.setEnabled(pin == 0);
		// Re-enables the button that both sharing tasks disable in onPreExecute.
		shareButton.setEnabled(true);
	}

	private void showFriends() {
		List<Friend> friends = ffManager.getFriends();
		// The list is rebuilt from the database each time, so friends dropped by updateFriends
		// disappear from it.
		friendsAdapter.clear();
		for (Friend friend : friends) {
			friendsAdapter.add(friend.getName());
		}
		friendsAdapter.notifyDataSetChanged();
	}

	private class StartSharingTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			// Keeps a second tap from sending another request before this one ends;
			// showSharingState enables the button again.
			shareButton.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(String... names) {
			// Blocks on the network, so it runs in the background. It returns true only when a
			// nonzero PIN was stored.
			return ffManager.startSharing(names[0]);
		}

		@Override
		protected void onPostExecute(Boolean shared) {
			if (shared) {
				// The service starts only once the PIN is stored, because it sends each location
				// under that PIN.
				startService(new Intent(FriendFinderActivity.this, FriendFinderService.class));
			} else {
				Toast.makeText(FriendFinderActivity.this, R.string.ff_share_failed, Toast.LENGTH_LONG).show();
			}
			showSharingState();
		}
	}

	private class StopSharingTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			shareButton.setEnabled(false);
			// Stopping the service first ends its location updates before the PIN is given back
			// and removed.
			stopService(new Intent(FriendFinderActivity.this, FriendFinderService.class));
		}

		@Override
		protected Void doInBackground(Void... params) {
			ffManager.stopSharing();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showSharingState();
		}
	}

	private class FollowTask extends AsyncTask<Integer, Void, Boolean> {
		private int pin;

		@Override
		protected void onPreExecute() {
			followButton.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(Integer... pins) {
			// The PIN is kept in a field so onPostExecute can name it in the failure message.
			pin = pins[0];
			return ffManager.followFriend(pin);
		}

		@Override
		protected void onPostExecute(Boolean followed) {
			// The button is re-enabled on both outcomes. On success the PIN field is cleared and
			// the list is reloaded.
			followButton.setEnabled(true);
			if (followed) {
				friendPinView.setText("");
				showFriends();
			} else {
				Toast.makeText(FriendFinderActivity.this, getString(R.string.ff_follow_failed, pin), Toast.LENGTH_LONG).show();
			}
		}
	}
}
