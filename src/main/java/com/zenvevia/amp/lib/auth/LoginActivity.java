/*
 * Shows the stored login state and lets one button either log out at once or open a LoginDialog.
 * After each change the label and status text are read again from Credentials.
 */
package com.zenvevia.amp.lib.auth;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.base.AMPActivity;

/**
 * Login screen of a "LoginScreen" item: tells who is logged in and logs in (through LoginDialog)
 * or out.
 */
public class LoginActivity extends AMPActivity {
	private static final String TAG = "LoginActivity";

	private TextView statusView;
	private Button loginButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.login);
		setTitle(getIntent().getStringExtra("Name"));
		setupBackground(findViewById(R.id.login_layout));

		statusView = (TextView) findViewById(R.id.login_status);
		loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button's action follows the stored state, not its current label.
				if (Credentials.isLoggedIn(LoginActivity.this)) {
					Credentials.logout(LoginActivity.this);
					showLoginState();
				} else {
					LoginDialog dialog = new LoginDialog(LoginActivity.this);
					// Dismiss fires after both a successful login and a cancel, so the screen
					// refreshes either way.
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							showLoginState();
						}
					});
					dialog.show();
				}
			}
		});
		showLoginState();
	}

	/**
	 * Reads SharedPreferences on each call. The status line gets the user name through the
	 * logged_in_as format string.
	 */
	private void showLoginState() {
		if (Credentials.isLoggedIn(this)) {
			statusView.setText(getString(R.string.logged_in_as, Credentials.getLoggedInUserName(this)));
			loginButton.setText(R.string.logout);
		} else {
			statusView.setText(R.string.not_logged_in);
			loginButton.setText(R.string.login);
		}
	}
}
