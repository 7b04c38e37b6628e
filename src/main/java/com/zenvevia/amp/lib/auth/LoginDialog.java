/*
 * Each tap of the login button starts one LoginTask, whose network call runs off the UI thread.
 * The button stays disabled until the task's result comes back on the UI thread. Success ends in
 * dismiss() and giving up ends in cancel(), so a listener tells the two apart through
 * getLoginCanceled().
 */
package com.zenvevia.amp.lib.auth;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.google.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.RoboGuice;

/**
 * Asks for user name and password and checks them with the login service of the data service:
 * POST {host}Content.svc/app/{appDomainId}/login with {"UserName":…,"Password":…}. A 2xx answer
 * {"Role":<int>,"MemberId":"…"} logs the user in (Credentials) and closes the dialog; anything
 * else shows the failure text and keeps the dialog open. Cancel or Back closes it with
 * getLoginCanceled() true.
 */
public class LoginDialog extends Dialog {
	private static final String TAG = "LoginDialog";
	private static final String LOGIN_URL = "Content.svc/app/%s/login";

	/**
	 * Filled by the injectMembers call in the constructor, which must run before any LoginTask
	 * reads it.
	 */
	@Inject HostProvider hostProvider;

	/**
	 * Context for Credentials.login, which runs on the background thread.
	 */
	private final Activity activity;
	private boolean loginCanceled;
	private EditText userNameView;
	private EditText passwordView;
	private TextView errorView;
	private Button loginButton;

	public LoginDialog(Activity activity) {
		super(activity);
		this.activity = activity;
		RoboGuice.getInjector(activity).injectMembers(this);

		setTitle(R.string.login_title);
		setContentView(R.layout.login_dialog);
		userNameView = (EditText) findViewById(R.id.login_user_name);
		passwordView = (EditText) findViewById(R.id.login_password);
		errorView = (TextView) findViewById(R.id.login_error);
		loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String userName = userNameView.getText().toString().trim();
				String password = passwordView.getText().toString();
				// A blank user name does nothing, but an empty password is still sent.
				if (userName.length() > 0) {
					// Disabling the button stops a second task from starting while one is running.
					// onPostExecute enables it again on either outcome.
					loginButton.setEnabled(false);
					// Hides the failure text from an earlier try.
					errorView.setVisibility(View.GONE);
					new LoginTask(userName, password).execute();
				}
			}
		});
		Button cancelButton = (Button) findViewById(R.id.login_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
	}

	/**
	 * True when the user closed the dialog without logging in.
	 */
	public boolean getLoginCanceled() {
		return loginCanceled;
	}

	@Override
	public void cancel() {
		loginCanceled = true;
		super.cancel();
	}

	private class LoginTask extends AsyncTask<Void, Void, Boolean> {
		private final String userName;
		private final String password;

		LoginTask(String userName, String password) {
			this.userName = userName;
			this.password = password;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// With app domain id 7 the path part becomes Content.svc/app/7/login, which is
			// appended to the data service URL.
			String url = hostProvider.getDataServiceUrl() + String.format(LOGIN_URL, AppDomain.getAppDomainID());
			Log.d(TAG, "logging in at " + url);
			JSONObject body = new JSONObject();
			try {
				body.put("UserName", userName);
				body.put("Password", password);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONObject response = new HttpAmpService(url).getJsonForPost(body.toString());
			// A null result from getJsonForPost is the only failure case, and no reason is passed
			// on to the dialog.
			if (response == null) {
				Log.d(TAG, "login failed for " + userName);
				return false;
			}
			// A missing Role gives 0, the same value Credentials reports when nobody is logged in.
			// A missing MemberId is stored as null.
			Credentials.login(activity, userName, response.optInt("Role", 0), response.optString("MemberId", null));
			return true;
		}

		@Override
		protected void onPostExecute(Boolean loggedIn) {
			loginButton.setEnabled(true);
			if (loggedIn) {
				// Calling dismiss() rather than cancel() keeps loginCanceled false.
				dismiss();
			} else {
				errorView.setVisibility(View.VISIBLE);
			}
		}
	}
}
