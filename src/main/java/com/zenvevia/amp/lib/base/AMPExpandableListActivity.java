/*
 * Expandable-list base activity that does its own lifecycle work instead of using a helper. It
 * opens and closes a Flurry session in onStart and onStop, binds to WeatherAlertService when the
 * alert flags allow it, and listens for weather alert broadcasts between onResume and onPause. The
 * options menu depends on the is_pbn resource: it holds either fixed navigation items that
 * relaunch the home activity on a given tab, or optional search and schedule items. It also builds
 * styled page HTML from the stylesheet stored in AppDomainSettings, and inserts a web view header
 * that does not scroll at the top of a list.
 */
package com.zenvevia.amp.lib.base;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockExpandableListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.AlertService;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.debug.MyLog;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.weather.SevereWeatherActivity;
import com.zenvevia.amp.lib.weather.WeatherAlertService;
import com.zenvevia.amp.lib.web.WebViewManager;
import com.flurry.android.FlurryAgent;

public class AMPExpandableListActivity extends SherlockExpandableListActivity {
	private static final String TAG = "AMPListActivity";
	/**
	 * Passed to the navigation manager when the GPS map intent is built; this class reads it but
	 * never assigns it.
	 */
	public int rootId;

	/**
	 * True only after this activity has bound the weather service itself; stopWeatherAlerts
	 * unbinds only while it is set.
	 */
	private boolean weatherStarted = false;
	private ProgressDialog pd;

	/**
	 * Menu item ids matched in onOptionsItemSelected: HOME through CACHE are added only in the
	 * is_pbn menu, and SEARCH and SCHEDULE only in the other branch.
	 */
	private int HOME_ID = 102;
	private int NEWS_ID = 103;
	private int EVENTS_ID = 104;
	private int MORE_ID = 105;
	private int GPS_ID = 106;
	private int CACHE_ID = 107;
	private final int SCHEDULE_ID = 108;
	private final int SEARCH = 301;

	@Override
	public void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));

		// The "Name" extra is logged as a Flurry event, and a blank name falls back to TAG so no
		// empty event name is sent.
		String name = getIntent().getStringExtra("Name");
		if (name != null) {
			if (name.trim().length() < 1) {
				name = TAG;
			}
			FlurryAgent.onEvent(name);
		}

		startWeatherAlerts();
	}

	private ServiceConnection mConnection;

	private void startWeatherAlerts() {
		boolean alertsEnabled = SevereWeatherActivity.isAlertsEnabled();
		boolean isPbn = getResources().getBoolean(R.bool.is_pbn);
		boolean hasWeatherService = getResources().getBoolean(R.bool.has_weather_service);
		// All three flags must hold; otherwise nothing is bound and weatherStarted is cleared so
		// onStop does not try to unbind.
		if (isPbn && hasWeatherService && alertsEnabled) {
			MyLog.d(TAG, "Starting AlertService");
			// The callbacks only log; the binding with BIND_AUTO_CREATE keeps the service running
			// while this activity holds it.
			mConnection = new ServiceConnection() {

				@Override
				public void onServiceDisconnected(ComponentName name) {
					MyLog.d(TAG, "service disconnected");
				}

				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					MyLog.d(TAG, "service connected");
				}
			};

			boolean alreadyBound = false;
			Activity parent = getParent();
			// A child of an ActivityGroup skips binding and treats the parent as holding the
			// connection; stopWeatherAlerts repeats the same check so bind and unbind stay paired.
			if (parent instanceof ActivityGroup) {
				alreadyBound = true;
				MyLog.d(TAG, "already bound to parent");
			}

			if (!alreadyBound) {

				Intent serviceIntent = new Intent(this, WeatherAlertService.class);
				bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
				weatherStarted = true;
			}
		} else {
			MyLog.d(TAG, "not starting AlertService");
			weatherStarted = false;
		}
	}

	public void setupGpsButton() {
		boolean useActionBar = getResources().getBoolean(R.bool.use_action_bar);
		LinearLayout gpsBar = (LinearLayout) findViewById(R.id.gps_bar);
		// Without the action bar, the layout's gps_button opens the map; with it, the whole
		// gps_bar is hidden.
		if (!useActionBar) {

			Button gpsButton = (Button) this.findViewById(R.id.gps_button);
			gpsButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showGps();
				}
			});
		} else {
			gpsBar.setVisibility(View.GONE);
		}
	}

	private void showGps() {
		Intent intent = Factory.getNavigationManager().getIntentForGpsMapButton(this, rootId);
		intent.putExtra("Name", "GPS Map");
		intent.putExtra("hidesponsor", true);
		startActivity(intent);
	}

	@Override
	public void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);

		// A loading dialog still showing when the activity stops is dismissed here.
		if (pd != null) {
			pd.dismiss();
		}

		stopWeatherAlerts();
	}

	private void stopWeatherAlerts() {
		MyLog.d(TAG, "unbinding weather alerts");
		if (weatherStarted) {

			boolean alreadyBound = false;
			Activity parent = getParent();
			if (parent instanceof ActivityGroup) {
				alreadyBound = true;
				MyLog.d(TAG, "alreadyBound to parent");
			}
			if (!alreadyBound) {
				unbindService(mConnection);
			}
		}
	}

	@Override
	public void onBackPressed() {

		// With a "Name" extra, back uses the normal stack; without one, back opens the home
		// activity with ItemIdToLoad 0 and finishes this activity.
		boolean hasName = getIntent().hasExtra("Name");
		if (hasName) {
			super.onBackPressed();
		} else {
			Intent intent = Factory.getHomeActivity();
			intent.putExtra("ItemIdToLoad", 0);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public boolean onSearchRequested() {
		AlertService.presentAlert(this, getString(R.string.search_unavailable_title), getString(R.string.search_unavailable_text));
		return false;
	}

	public void showLoadingDialog(String message) {
		pd = ProgressDialog.show(this, "Loading...", message, true, true);
	}

	/**
	 * Because a data scheme is added, only broadcasts whose data URI uses the "alert" scheme
	 * match, so showAlert can read intent.getData() for every delivered alert.
	 */
	private final IntentFilter filter = new IntentFilter("com.zenvevia.amp.lib.weather.ALERT");
	{
		filter.addDataScheme("alert");
	}

	private final BroadcastReceiver mAlertsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MyLog.d(TAG, "onReceive: " + intent);

			// The setting is checked again at delivery time, so turning alerts off stops the
			// dialogs even while the receiver is still registered.
			if (SevereWeatherActivity.isAlertsEnabled()) {
				showAlert(context, intent);
			}
		}
	};

	/**
	 * Wraps content in a full HTML page linked to the DefaultStyleSheet value from
	 * AppDomainSettings; the database lock is released in finally even if the query throws.
	 */
	public static String getHeaderHtml(String content) {
		String css = "";
		DatabaseService db = Factory.getMainDatabase();
		try {
			db.lock();
			Cursor cursor = db.query("AppDomainSettings", new String[] { "Value" }, "Name=\"DefaultStyleSheet\"", null, null, null, null);
			// If several rows match, the last one wins; if none match, css stays empty and the
			// link gets an empty href.
			while (cursor.moveToNext()) {
				css = cursor.getString(cursor.getColumnIndex("Value"));
			}
			cursor.close();
		} finally {
			db.unlock();
		}

		// 6 and 7 are the lengths of "<body>" and "</body>", so "<body>Hi</body>" becomes "Hi" and
		// is rewrapped in a body with zero margins; content without those tags is wrapped
		// unchanged.
		int headerStart = 6;
		if (content.startsWith("<body>")) {
			content = content.substring(headerStart);
		}
		String header = "<html>" + "<head>" + "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + css + "\" />" + "</head>" + "<body style=\"margin-top:0px;margin-left:0px;margin-right:0px;margin-bottom:0px;\">";
		int footerEnd = 7;
		if (content.endsWith("</body>")) {
			content = content.substring(0, content.length() - footerEnd);
		}
		header = header + content + "</body>" + "</html>";
		return header;
	}

	/**
	 * Inflates cell_header, fills its web view with the item content reformatted by
	 * WebViewManager, and inserts it at index 0 of headerPseudoList so it sits above the existing
	 * children.
	 */
	public void setupStaticHeader(LinearLayout headerPseudoList, Item item) {
		MyLog.d(TAG, "start setupStaticHeader");

		LayoutInflater inflator = LayoutInflater.from(this);
		LinearLayout headerLayout = (LinearLayout) inflator.inflate(R.layout.cell_header, null);

		WebView webview = (WebView) headerLayout.findViewById(R.id.webview);

		webview.setHorizontalScrollBarEnabled(false);
		// Fully transparent, so whatever lies behind the header shows through.
		webview.setBackgroundColor(0x00000000);
		// consume touches so the header does not scroll
		webview.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				MyLog.d(TAG, "Touched header. don't move!");
				return true;
			}
		});

		String content = item.getContent();
		WebViewManager wvMan = new WebViewManager(-1);
		String contentNew = wvMan.reformatHtml(content, item.getItemType());

		// Relative references in the HTML resolve against the app's drawable resources.
		webview.loadDataWithBaseURL("file:///android_res/drawable/", contentNew, "text/html", "UTF8", null);

		MyLog.d(TAG, "adding header to view");
		headerPseudoList.addView(headerLayout, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean pbn = getResources().getBoolean(R.bool.is_pbn);
		Log.d(TAG, "adding pbn menu options");
		// The is_pbn menu has fixed navigation items, with only GPS Map shown as an action, and it
		// always returns true so the menu is displayed.
		if (pbn) {
			menu.add(Menu.NONE, HOME_ID, Menu.NONE, "Home");
			menu.add(Menu.NONE, NEWS_ID, Menu.NONE, "News");
			menu.add(Menu.NONE, EVENTS_ID, Menu.NONE, "Events");
			menu.add(Menu.NONE, MORE_ID, Menu.NONE, "More");
			menu.add(Menu.NONE, GPS_ID, Menu.NONE, "GPS Map").setIcon(android.R.drawable.ic_dialog_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(Menu.NONE, CACHE_ID, Menu.NONE, "Cache a Map");

			return true;
		} else {
			boolean shouldSearch = LibraryApplication.getAppDomainSettingBoolean("IncludeSearchButton", false);
			if (shouldSearch) {
				menu.add(Menu.NONE, SEARCH, Menu.NONE, "Search").setIcon(R.drawable.action_search).setAlphabeticShortcut('s').setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			boolean showScheduleButton = getResources().getBoolean(R.bool.show_my_schedule_button);

			// Outside the is_pbn menu, true is returned only when the schedule item is added.
			if (showScheduleButton) {
				menu.add(Menu.NONE, SCHEDULE_ID, Menu.NONE, "My Schedule").setIcon(R.drawable.icon_schedule_2);
				return true;
			}

			return false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		final int itemId = item.getItemId();
		// Each tab item relaunches the home activity with a TabSelected index (0, 1, 2 or 4) and
		// CLEAR_TOP, so an existing home instance is brought forward and the activities above it
		// are closed.
		if (itemId == HOME_ID) {
			Intent intent = Factory.getHomeActivity();
			intent.putExtra("TabSelected", 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (itemId == NEWS_ID) {
			Intent intent = Factory.getHomeActivity();
			intent.putExtra("TabSelected", 1);
			Log.d(TAG, "just cleared");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (itemId == EVENTS_ID) {
			Intent intent = Factory.getHomeActivity();
			intent.putExtra("TabSelected", 2);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (itemId == MORE_ID) {
			Intent intent = Factory.getHomeActivity();
			intent.putExtra("TabSelected", 4);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (itemId == GPS_ID) {
			showGps();
		} else if (itemId == CACHE_ID) {
			showCachedMaps();
		} else if (itemId == SEARCH) {
			// Sets typed keys to start a local search, then calls onSearchRequested, which in this
			// class only shows the unavailable alert.
			setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
			onSearchRequested();
		} else if (itemId == SCHEDULE_ID) {
			Intent intent = Factory.getNavigationManager().getIntentForItem(this, Factory.getNavigationManager().getIdForSchedule());
			intent.putExtra("ShowMySchedule", true);
			startActivity(intent);
		}

		// Every item, whether matched or not, is reported as handled.
		return true;
	}

	private void showCachedMaps() {
		Intent intent = Factory.getNavigationManager().getCachedMapsIntent(this);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Activities launched as tabs skip the receiver, and onPause checks the same extra so
		// register and unregister stay paired.
		boolean launchedFromTab = getIntent().getBooleanExtra("isTab", false);
		if (!launchedFromTab) {
			registerReceiver(mAlertsReceiver, filter);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		boolean launchedFromTab = getIntent().getBooleanExtra("isTab", false);
		if (!launchedFromTab) {
			unregisterReceiver(mAlertsReceiver);
		}
	}

	private void showAlert(Context context, Intent intent) {
		Log.d(TAG, "SHOW ALERT");

		String phen = intent.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_PHENOMENA");
		// The scheme-specific part of the alert URI is shown in the message next to the phenomena
		// extra.
		String scheme = intent.getData().getEncodedSchemeSpecificPart();

		MyLog.d(TAG, "phenom:" + phen);
		MyLog.d(TAG, "scheme:" + scheme);

		String message = context.getString(R.string.dialog_text_weatheralert, phen, scheme);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Dismiss only closes the dialog; View opens SevereWeatherActivity.
		builder.setTitle(R.string.dialog_title_weatheralert).setMessage(message).setNegativeButton(R.string.dialog_button_dismiss, (DialogInterface.OnClickListener) null).setPositiveButton(R.string.dialog_button_view, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(AMPExpandableListActivity.this, SevereWeatherActivity.class));
			}
		}).show();
	}

}
