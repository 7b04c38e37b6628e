package com.zenvevia.amp.lib.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.persistance.DatabaseService;

/**
 * Central authentication and authorization manager.
 *
 */
public class AuthManager {
	private static final String TAG="AuthManager";
	
	/**
	 * Returns true if access to the app's content is limited and requires a login.
	 * @param ctx
	 * @return
	 */
	public static boolean isLoginRequired(Context ctx) {
		boolean ret= ctx.getResources().getBoolean(R.bool.limit_access);
		return ret;
	}
	
	/**
	 * Returns true only when access may go ahead right now. A user who is logged out and
	 * unauthorized gets a login dialog on the UI thread and false; once that dialog is dismissed,
	 * the intent starts only if the role now suffices. A logged-in user whose role is too low gets
	 * the no-access dialog.
	 */
	private static boolean checkCredentials(final Activity ctx, final Intent intent, final Item item) {

		boolean canAccess= false;
		boolean isLoggedIn= Credentials.isLoggedIn(ctx);
		boolean isAuthorized= isAuthorized(ctx, item);
		Log.d(TAG, "am i logged in?"+ isLoggedIn);
		Log.d(TAG, "am i authorized?"+ isAuthorized);
		if (isLoggedIn==false && isAuthorized==false) {
			ctx.runOnUiThread(new Runnable() {
				public void run() {
					LoginDialog loginDialog= new LoginDialog(ctx);
					loginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							// Is authorized now?
							boolean authorized= isAuthorized(ctx, item);
							if (authorized) {
								ctx.startActivity(intent);
							} else {
								showNoAccessDialog(ctx);
							}
						}
					});
					loginDialog.show();
				}
			});
		} else if (isAuthorized==false) {
			
			showNoAccessDialog(ctx);
		} else {
			canAccess= true;
		}
			
		return canAccess;
	}
	

	/**
	 * Returns true if user is authorized or authorization is not required.
	 * @param ctx The context.
	 * @param item The item to check.
	 * @return
	 */
	public static boolean isAuthorized(Activity ctx, Item item) {
		// Roles are compared as integers. A required level of 0 or less needs no login. Otherwise
		// the user's role must be at least that level: required 2 passes roles 2 and 3 but fails
		// role 1.
		boolean authorized= true;
		int requiredRole= getAccessLevel(item);
		int loggedInRole= Credentials.getLoggedInRole(ctx);
		
		// Non-zero roles must be satisfied
		if (requiredRole > 0 && requiredRole > loggedInRole) {
			Log.w(TAG, "Unauthorized access for " + item.getName() + "; required level = " + requiredRole + " user level = " + loggedInRole);
			authorized= false;
		}
		return authorized;
	}
	
	public static void showNoAccessDialog(Activity ctx) {
		AlertDialog.Builder builder= new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.problem)
		.setMessage(R.string.error_unauthorized)
		.setPositiveButton(R.string.ok, null)
		.create().show();
	}

	
	/**
	 * Return the security role required to access the item.
	 * @param item
	 * @return
	 */
	private static int getAccessLevel(Item item) {
		int accessLevel;
		// The lock is released in finally, even if the read or parse throws. A missing AccessLevel
		// defaults to "0", meaning open access. A non-numeric value throws NumberFormatException.
		DatabaseService database= Factory.getMainDatabase();
		try {
			database.lock();
			accessLevel= Integer.parseInt(database.getItemExtraProperty(item.getId(), "AccessLevel", "0"));
		} finally {
			database.unlock();
		}
		return accessLevel;
	}


}
