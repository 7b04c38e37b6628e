/*
 * Sets up a contest's score button and decides what a tap on it does: it can open
 * ScorecardActivity, ask the user to register, or report that scoring is closed. setupGraphics
 * reads every setting from the fragment's arguments, styles the button through setScoreButtonUi,
 * and attaches the click listener. A click first checks the network. It then may collect a name
 * and email, and it always ends in a CheckWindowTask. That task asks the scoring server on a
 * background thread whether scores are accepted, then opens the scorecard or shows a closed
 * dialog. RegisterTask and the click listener share the name, email and registered flag kept in
 * the "ScoringPrefs" shared preferences.
 */
package com.zenvevia.amp.lib.score;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.color.ColorService;
import com.zenvevia.amp.lib.connect.ConnectivityService;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.http.conn.ConnectTimeoutException;

public class ScoreButtonManager {

	/**
	 * Static so the click listener and other callers can use it; the message joins two strings
	 * with a space, and the only button just closes the alert.
	 */
	public static void showConnectivityAlert(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setTitle(R.string.no_network_connection);
    	String message = activity.getString(R.string.scoring_feature) + " " + activity.getString(R.string.activity_requires_network_connection);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}});
        builder.show();
	}
	
	/**
	 * Both images are scaled to at most the screen width. The background is replaced only when the
	 * normal image loads, and the button text is kept from the layout when buttonText is null or
	 * blank.
	 */
	public static void setScoreButtonUi(Button scoreButton, String imagePath,
			String pressedImagePath, String textColor,
			String pressedTextColor, String buttonText) {
		WindowManager wm = (WindowManager) LibraryApplication.context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		Drawable drawable = ImageFinder
                .getDrawableMaxDimension(imagePath, width);
        Drawable pressedDrawable = ImageFinder
                .getDrawableMaxDimension(pressedImagePath, width);
		if (drawable != null) {
            StateListDrawable bkgStates = new StateListDrawable();
            if (drawable != null) {
                // A StateListDrawable uses the first entry whose states match, so the empty
                // catch-all array must be added last. Pressed and focused both use the pressed
                // image.
                bkgStates.addState(new int[] { android.R.attr.state_pressed },
                        pressedDrawable);
                bkgStates.addState(new int[] { android.R.attr.state_focused },
                        pressedDrawable);
                bkgStates.addState(new int[0], drawable);
            }
            scoreButton.setBackgroundDrawable(bkgStates);
        }
		if(buttonText!=null && buttonText.trim().length() > 0) {
			scoreButton.setText(buttonText);
		}
		
		// The color state list follows the same order as the background: pressed and focused share
		// pressedTextColor, and the empty set at the end is the default.
		int textColorInt = ColorService.getColorInt(textColor);
        int pressedTextColorInt = ColorService.getColorInt(pressedTextColor);
        ColorStateList textStates = new ColorStateList(
                new int[][] { new int[] { android.R.attr.state_pressed },
                        new int[] { android.R.attr.state_focused }, new int[0] },
                new int[] { pressedTextColorInt, pressedTextColorInt,
                        textColorInt });

		scoreButton.setTextColor(textStates);
		
	}
	
	public ScoreButtonManager() {
		
	}
	
	/**
	 * getArguments must be non-null, because every setting, including the contest id, is read from
	 * it.
	 */
	public void setupGraphics(View view, Fragment fragment) {
 	
		Log.d(TAG, "scorecardarguments:");
		for(String key : fragment.getArguments().keySet()) {
			Log.d(TAG, key + ":" + fragment.getArguments().getString(key));
		}
		Button scoreButton = (Button) view.findViewById(R.id.score_button);
		String imagePath = fragment.getArguments().getString("scorecardbuttonimage");
		String imagePathPressed = fragment.getArguments().getString("scorecardbuttonpressedimage");
		String buttonText = fragment.getArguments().getString("scorecardbuttontext");
		String scorecardPrompt = fragment.getArguments().getString("scorecardprompt");
		String textColor = fragment.getArguments().getString("scorecardbuttontextcolor");
		String textColorPressed = fragment.getArguments().getString("scorecardbuttontextpressedcolor");
		// Boolean.parseBoolean gives true only for "true" in any letter case; a missing key or any
		// other value gives false, and the dialog is never shown.
		boolean hasUserDataPrompt = Boolean.parseBoolean(fragment.getArguments().getString("displayscorecarduserdataprompt"));
		Log.d(TAG, "show user prompt:" + hasUserDataPrompt);
		String userDataPrompt = fragment.getArguments().getString("userdataprompttext");
		
		setScoreButtonUi(scoreButton, imagePath, imagePathPressed, textColor,
				textColorPressed, buttonText);
		// getInt returns 0 for a missing key, so a missing or non-positive "contestid" falls back
		// to "Id"; for example, no contestid and Id=42 gives 42.
		int contestId = fragment.getArguments().getInt("contestid");
		if(contestId <= 0) {
			contestId = fragment.getArguments().getInt("Id");
		}
		setScoreButtonListener(scoreButton, fragment.getActivity(), scorecardPrompt, contestId, hasUserDataPrompt, userDataPrompt);
	}
	
	private void setScoreButtonListener(Button scoreButton, final Activity activity, String scorecardPrompt, final int contestId, 
			final boolean hasUserDataPrompt, final String userDataPrompt) {
		
		scoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(ConnectivityService.networkAvailable()) {
					if(hasUserDataPrompt) {
						SharedPreferences settings = LibraryApplication.context.getSharedPreferences(SCORING_PREFS, 0);
						boolean registered = settings.getBoolean(IS_REG_PREF, false);
						String name = settings.getString(NAME_PREF, null);
						String email = settings.getString(EMAIL_PREF, null);
						// RegisterTask stores the name even when the server call fails, so a
						// stored name alone skips the dialog and the details are sent again on
						// each click.
						if(registered || name != null) {
							//user previously registered or entered a name;
							//resend the locally stored information to the
							//server in the background
							if(name != null) {
								RegisterTask task = new RegisterTask(email, name);
								task.execute();
							}
							CheckWindowTask task = new CheckWindowTask(activity, contestId);
							task.execute();
						} else {
							//pop up dialog
							showUserDataDialog(userDataPrompt, activity, contestId);
						}
					} else {
						CheckWindowTask task = new CheckWindowTask(activity, contestId);
						task.execute();
					}
				} else {
					
					showConnectivityAlert(activity);
				}
			}});
	}
	
	/**
	 * The positive button's listener is left empty on purpose. A DialogInterface listener closes
	 * the dialog, so the real handler is put on the button view after show(), which keeps the
	 * dialog open when input is invalid.
	 */
	private void showUserDataDialog(String userDataPrompt, 
			final Activity activity, final int contestId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		 // Get the layout inflater
	    LayoutInflater inflater = activity.getLayoutInflater();
	    
	    // Inflate and set the layout for the dialog
	    // Pass null as the parent view because its going in the dialog layout
	    final View view = inflater.inflate(R.layout.dialog_score_user_data, null);
	    TextView prompt = (TextView) view.findViewById(R.id.user_prompt);
	    prompt.setText(userDataPrompt);
	    builder.setView(view);
	    // Add action buttons
	    builder.setPositiveButton(R.string.register_button, new DialogInterface.OnClickListener() {
	               @Override
				public void onClick(DialogInterface dialog, int id) {
	        	   //do nothing since we set the click listener 
	        	   //below to prevent the dialog from closing unless
	        	   //there is a complete name/email
	        	
	               }
	           })
	           .setNegativeButton(R.string.dont_register_now_button, new DialogInterface.OnClickListener() {
	               @Override
				public void onClick(DialogInterface dialog, int id) {
	            	   //launch the checkWindow task
	            	   CheckWindowTask task = new CheckWindowTask(activity, contestId);
	            	   task.execute();
	               }
	           });
	    final AlertDialog dialog = builder.show();
	    
	    // getButton returns the button only once the dialog has been shown, so this must come
	    // after builder.show().
	    Button registerButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "clicked register");
				handleRegisterButton(view, dialog, activity, contestId);
				
			}
		});
	}
	
	/**
	 * The name must be at least two characters, and it is not trimmed, so two spaces pass. The
	 * email must match the pattern. A failed check shows a toast and leaves the dialog open. On
	 * success, registration and the window check run at the same time, and the check does not wait
	 * for registration.
	 */
	private void handleRegisterButton(View view, Dialog dialog, 
			Activity activity, int contestId) {
		EditText name = (EditText) view.findViewById(R.id.name);
		Log.d(TAG, "length of name:" + name.getText().toString().length());
		EditText email = (EditText) view.findViewById(R.id.email);
		
		if(name.getText().toString().length() < 2) {
			Log.d(TAG, "bad name");
			Toast.makeText(activity, R.string.invalid_name, Toast.LENGTH_LONG).show();
		} else if (!pattern.matcher(email.getText().toString()).matches()) {
			Log.d(TAG, "bad email");
			Toast.makeText(activity, R.string.invalid_email, Toast.LENGTH_LONG).show();
		} else {
			Log.d(TAG, "register");
			RegisterTask registerTask = new RegisterTask(email.getText().toString(), name.getText().toString());
			registerTask.execute();
			
			CheckWindowTask checkWindowTask = new CheckWindowTask(activity, contestId);
			checkWindowTask.execute();
			dialog.dismiss();
		}
	}
	
	/**
	 * The extras come from the intent that launched the current activity; the fixed "Name" extra
	 * is added after them.
	 */
	private static void showScoreActivity(Activity activity) {
		Intent scoreIntent = new Intent(activity, ScorecardActivity.class);
    	populateScoreExtras(scoreIntent, activity.getIntent());
		scoreIntent.putExtra("Name", activity.getString(R.string.score_now));
		activity.startActivity(scoreIntent);
	}
	
	/**
	 * Only string extras named in ScoringManager.scoreExtras are copied, and absent ones are
	 * skipped. "contestid" is always set, and contest info is copied only when either source key
	 * holds a value.
	 */
	public static void populateScoreExtras(Intent scorecardIntent, Intent callingIntent) {
		for(String scoreExtra : ScoringManager.scoreExtras) {
			String extra = callingIntent.getStringExtra(scoreExtra);
			if(extra != null) {
				Log.d(TAG, "setting scorecardIntent:" + scoreExtra + ":" + extra);
				scorecardIntent.putExtra(scoreExtra, extra);
			}
		}
		// With no contestid and Id=7 the result is 7; when both are missing, 0 is put.
		int contestId = callingIntent.getIntExtra("contestid", 0);
		if(contestId > 0) {
			scorecardIntent.putExtra("contestid", contestId);
		} else {
			scorecardIntent.putExtra("contestid", callingIntent.getIntExtra("Id", 0));
		}
		
		//note that we are getting a string, not an int
		String infoContent =  callingIntent.getStringExtra("contestinfo");
		if(infoContent == null) {
			infoContent = callingIntent.getStringExtra("Content");
		}
		if(infoContent != null) {
			scorecardIntent.putExtra("contestinfo", infoContent);
		}
	}
	
	/**
	 * Runs on the background thread of CheckWindowTask. windowOpen starts as true, so no
	 * connection, a null reader or a timeout all let scoring go ahead. Scoring is blocked only by
	 * a parsed reply whose acceptingScores is false.
	 */
	private static boolean checkWindow(int contestId) {
		Log.d(TAG, "check window");
		DatabaseService database = Factory.getMainDatabase();
		ScoreStatusTO response=null;
		boolean windowOpen = true;
		
		try {
			try {
				// The database lock covers both the setting read and the HTTP request, and the
				// outer finally releases it on every exit path.
				database.lock();

				String statusUrl = database.getAppDomainSetting("scoringserverurl");
				// A setting value S and contest 12 give "S/12/status".
				statusUrl+="/"+contestId + "/status";
				Log.d(TAG, "status url is " + statusUrl);
				HttpAmpService svc = new HttpAmpService(statusUrl);
				if(svc.getConnection() != null) {
					Log.d(TAG, "have connection");
					JsonReader reader = svc.getReader();
					if(reader!=null) {
						Log.d(TAG, "reader not null");
						GsonBuilder builder = new GsonBuilder();
						Gson parser = builder.create();
						try {
							response = parser.fromJson(reader, ScoreStatusTO.class);
						} finally {
							try {
								reader.close();
							} catch (IOException e) {
								Log.e(TAG, "could not close status", e);
							}
						}
						Log.d(TAG, String.valueOf(response));
						
					}
				}
			} catch(ConnectTimeoutException ce) {
				ce.printStackTrace();
			}
		}finally{
			database.unlock();
			Log.d(TAG, "unlocking database");
		}
		
		if(response != null) {
			windowOpen = response.isAcceptingScores();
			Log.d(TAG, "setting windowOpen to " + windowOpen);
		}
		Log.d(TAG, "return windowOpen = " + windowOpen);
		return windowOpen;
	}
	
	private static void showWindowClosedDialog(Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    	builder.setTitle(R.string.scoring_unavailable_title);
        builder.setMessage(R.string.scoring_unavailable);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
        });
        builder.show();
	}
	
	/**
	 * onPreExecute and onPostExecute run on the UI thread, around the background check. The
	 * progress dialog is created before the check and cancelled before the scorecard or the closed
	 * dialog is shown.
	 */
	public static class CheckWindowTask extends AsyncTask<Void, Void, Boolean> {
		Activity mActivity;
		int mContestId;
		Dialog progressDialog;
		
		
		public CheckWindowTask(Activity activity, int contestId) {
			this.mActivity = activity;
			this.mContestId = contestId;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(mActivity, "", mActivity.getString(R.string.checking_score_window));
		}
		@Override
		protected Boolean doInBackground(Void... arg0) {
			return checkWindow(mContestId);
		}
		@Override
		protected void onPostExecute(Boolean result) {
			
			super.onPostExecute(result);
			Log.d(TAG, "finished checking");
			progressDialog.cancel();
			// The result is never null, because checkWindow returns a primitive boolean that is
			// boxed.
			if(result) {
				showScoreActivity(mActivity);
			} else {
				showWindowClosedDialog(mActivity);
			}
		}
		
	}
	
	/**
	 * These keys are shared by the click listener, which reads them, and RegisterTask, which
	 * writes them.
	 */
	private static final String IS_REG_PREF = "IsRegistered";
	private static final String NAME_PREF = "Name";
	private static final String EMAIL_PREF = "Email";
	/**
	 * An inner, non-static class, because it reads the injected hostProvider of its
	 * ScoreButtonManager.
	 */
	private class RegisterTask extends AsyncTask<Void, Void, Boolean> {
		private String email;
		private String name;
		
		public RegisterTask(String email, String name) {
			this.email = email;
			this.name = name;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;
			TelephonyManager tm = (TelephonyManager)LibraryApplication.context.getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = tm.getDeviceId();
			String registerURl =  hostProvider.getDataServiceUrl()
	                + "UserDataService.svc/appId/" + AppDomain.getAppDomainID() + "/user/" + deviceId + "/userdata";
            Log.d(TAG, "scoring url is " + registerURl);
			HttpAmpService svc = new HttpAmpService(registerURl);
			UserRegisterTO to = new UserRegisterTO(email, name);
			svc.sendRequestOnly(to);
			// The name and email are saved whether or not the request succeeds. The registered
			// flag is set only on success, and all of it is written in one commit.
			SharedPreferences settings = LibraryApplication.context.getSharedPreferences(SCORING_PREFS, 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(NAME_PREF, name);
			editor.putString(EMAIL_PREF, email);
			if(svc.isSuccess()) {
				success = true;
				editor.putBoolean(IS_REG_PREF,true);
				Log.d(TAG, "registered user");
			} else {
				Log.d(TAG, "no success registering");
			}
			editor.commit();
			return success;
		}

	}
	/**
	 * Its public fields hold the email and full name that are passed to sendRequestOnly as the
	 * request body.
	 */
	@SuppressWarnings("unused")
	private static class UserRegisterTO {
		public String email;
		public String fullName;
		
		public UserRegisterTO(String email, String fullName) {
			this.email = email;
			this.fullName = fullName;
		}
	}
	
	private static final String SCORING_PREFS = "ScoringPrefs";
	
	private static final String TAG = "ScoreButtonManager";

	/**
	 * Filled in by injection; only RegisterTask reads it, to build the registration URL.
	 */
	@Inject
    private HostProvider hostProvider;
	
	/**
	 * Compiled once in the static block and shared by every instance.
	 */
	private static final Pattern pattern;
	 
	private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+"
			+ "(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";

    static {
		pattern = Pattern.compile(EMAIL_PATTERN);
    }
}
