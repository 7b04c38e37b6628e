/*
 * Holds the screen behaviour shared by the app's activities. The host activity forwards its
 * lifecycle calls, options menu calls and layout setup here. Almost every decision reads the
 * argument Bundle from getArgs, which comes from MainActivity's fragment args or from the
 * launching intent's extras, together with boolean resources such as is_pbn, use_action_bar and
 * can_show_info_bar. onResume registers the weather alert receiver and binds the weather service,
 * and onPause undoes both, so the two must be called in pairs. The menu items built in
 * onCreateOptionsMenu carry the ID constants that onOptionsItemSelected switches on.
 */
package com.zenvevia.amp.lib.base;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.ServiceManager;
import com.zenvevia.amp.lib.billing.IabHelper;
import com.zenvevia.amp.lib.flurry.FlurryManager;
import com.zenvevia.amp.lib.image.ImageFinder;
import com.zenvevia.amp.lib.weather.SevereWeatherActivity;
import com.zenvevia.amp.lib.weather.WeatherAlertService;
import com.zenvevia.amp.lib.web.PageActivity;
import com.bugsense.trace.BugSenseHandler;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.inject.Inject;

public class BaseActivityHelper {
  /**
   * Menu item IDs that the menu builders add and onOptionsItemSelected dispatches on, so each must
   * stay distinct from the others and from android.R.id.home.
   */
  public static final int INFO_ID = 101;
  public static final int HOME_ID = 102;
  public static final int NEWS_ID = 103;
  public static final int EVENTS_ID = 104;
  public static final int MORE_ID = 105;
  public static final int GPS_ID = 106;
  public static final int CACHE_ID = 107;
  public static final int SCHEDULE_ID = 108;

  public static final int ALERT_ID = 110;

  /**
   * Added only for a non-map item type when the IncludeSearchButton setting is true.
   */
  public static final int SEARCH = 301;

  public static IabHelper mBillingService;
  boolean purchased;
  String productTitle;
  String productPrice;
  AlertDialog alert;
  @Inject
  ServiceManager serviceManager;
  /**
   * Matches the ALERT action only for intents whose data uses the "alert" scheme, and
   * showWeatherAlert reads the zone from that data URI.
   */
  private final IntentFilter filter;
  /**
   * Overwritten by every getArgs call, so any value stored through setArgs lasts only until the
   * next read.
   */
  private Bundle args;

  @Inject
  FlurryManager flurryManager;
  private static final String TAG = "BaseActivityHelper";
  private Activity activity;

  private String infoContent;
  private boolean hasInfoContent;
  private boolean canShowBar;
  private ProgressDialog pd;
  /**
   * Becomes true only after bindService is called, and stopWeatherAlerts does nothing while it is
   * false.
   */
  private boolean weatherStarted = false;
  /**
   * Taken from the "Id" argument in onResume and passed to the GPS map intent, so it stays 0 until
   * onResume has run.
   */
  private int rootId;
  /**
   * Static, so this intent and the connection below are shared by every helper instance and reused
   * for each bind and unbind.
   */
  private static Intent weatherIntent;
  private static ServiceConnection mConnection;
  private boolean mIsPurchased;

  /**
   * Checks whether alerts are enabled when each broadcast arrives, not when the receiver is
   * registered, so turning alerts off takes effect immediately.
   */
  private final BroadcastReceiver mAlertsReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (SevereWeatherActivity.isAlertsEnabled()) {
        showWeatherAlert(context, intent);
      }
    }
  };

  @Inject
  public BaseActivityHelper(Activity activity){
    // Activities other than MainActivity keep their intent extras here, but getArgs later reads
    // them again.
    this.activity = activity;
    if(activity.getClass() != MainActivity.class){
      setArgs(activity.getIntent().getExtras());
    }
    filter = new IntentFilter("com.zenvevia.amp.lib.weather.ALERT");
    filter.addDataScheme("alert");
  }

  /**
   * FLAG_ACTIVITY_CLEAR_TOP brings an existing home activity forward and finishes the activities
   * above it, instead of stacking another copy.
   */
  public Intent getMainIntent() {
    Intent newIntent = Factory.getHomeActivity();
    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return newIntent;
  }


  public void onStart(){
    FlurryAgent.onStartSession(activity, activity.getResources().getString(R.string.flurry_key));
    // A missing or blank "Name" falls back to TAG. For example, "  " trims to empty, so the page
    // view is logged as "BaseActivityHelper".
    String title = this.getArgs().getString("Name");
    if(title == null || title.trim().length() < 1){
      title = TAG;
    }
    flurryManager.logPageView(title);
    BugSenseHandler.leaveBreadcrumb(title);

  }
  public void onStop(){
    FlurryAgent.onEndSession(activity);
    // Dismissing the dialog here keeps it from outliving the activity's visible period.
    if (pd != null) {
      pd.dismiss();
    }
    if(weatherStarted){
      stopWeatherAlerts();
    }

  }
  public void onCreate(){
    // The info bar views are looked up with findViewById, so the content view should already be
    // set. If it is not, the lookups return null and the bar is left alone.
    handleInfoContent();
    checkGooglePlayServiceAvailability(ERROR_DIALOG_ON_CREATE_REQUEST_CODE);

  }
  public void onDestroy(){

  }
  public void registerAlertsReceiver() {
    // Tab children skip registration, and onPause checks the same flag before unregistering, so
    // registering and unregistering stay matched.
    if(!getArgs().getBoolean("isTab", false)){
      activity.registerReceiver(mAlertsReceiver, filter);
    }
  }
  public void onResume(){
    boolean isPbn = activity.getResources().getBoolean(R.bool.is_pbn);
    // Only builds that are not PBN resume the ServiceManager services, and onPause pauses and
    // unbinds them under the same check.
    if (!isPbn){
      serviceManager.resumeServices(activity);
    }
    registerAlertsReceiver();
    // rootId is refreshed on each resume, with 0 when no "Id" argument is present.
    rootId = getArgs().getInt("Id", 0);
    startWeatherAlerts();
  }

  public void onPause(){
    boolean isPbn = activity.getResources().getBoolean(R.bool.is_pbn);
    if (!isPbn){
      serviceManager.pauseServices(activity);
      serviceManager.unbindServices(activity);
    }
    if(!getArgs().getBoolean("isTab", false)){
      // unregisterReceiver throws IllegalArgumentException when the receiver was never registered.
      // The exception is caught and logged so that onPause still goes on to stop the weather
      // alerts.
      try{
        activity.unregisterReceiver(mAlertsReceiver);
      } catch (IllegalArgumentException e){
        Log.e(TAG, "Could not unregister alertsReceiver. No receivers registered.");
        e.printStackTrace();
      }
    }
    stopWeatherAlerts();
  }

  public Bundle getArgs() {
    // Re-reads the source on every call and never returns null: with no extras it returns an empty
    // Bundle, so getString gives null and getBoolean gives its default.
    if(activity.getClass() == MainActivity.class){
      args = ((MainActivity) activity).getFragmentArgs();
    } else {
      args = activity.getIntent().getExtras();
    }
    if (args == null) {
      args = new Bundle();
    }
    return args;
  }

  public void setArgs(Bundle args) {
    this.args = args;
  }
  /**
   * The SDK error dialog carries this request code, so its result reaches the activity's
   * onActivityResult under 4055.
   */
  private static final int ERROR_DIALOG_ON_CREATE_REQUEST_CODE = 4055;
  public void checkGooglePlayServiceAvailability(int reqCode) {
    int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity.getBaseContext());
    if( result != ConnectionResult.SUCCESS ) {
      // Google Play Services unavailable, present a dialog from the SDK to get the user to resolve the issue
      if( GooglePlayServicesUtil.isUserRecoverableError(result) ) {
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result, activity, reqCode);
        dialog.show();
      }
    }
  }

  /**
   * Returns true only when Info or My Schedule is added. Adding Search alone leaves the result
   * false. Info needs the info bar flag, the action bar flag and non-blank information all at
   * once.
   */
  public boolean addCommonOptions(Menu menu) {
    boolean added = false;
    boolean canShowInfoBar = activity.getResources().getBoolean(R.bool.can_show_info_bar);
    boolean showActionBar = activity.getResources().getBoolean(R.bool.use_action_bar);
    if(canShowInfoBar && showActionBar && hasInfoContent()){
      menu.add(Menu.NONE, INFO_ID, Menu.NONE, "Info").setIcon(R.drawable.action_about).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
      added = true;
    }

    boolean showMyScheduleButton = activity.getResources().getBoolean(R.bool.show_my_schedule_button);
    if(showMyScheduleButton){
      menu.add(Menu.NONE, SCHEDULE_ID, Menu.NONE, "My Schedule").setIcon(R.drawable.icon_schedule_2);
      added = true;
    }
    String itemType = getArgs().getString("ItemType");
    if(itemType != null && !itemType.equalsIgnoreCase("map") &&
        LibraryApplication.getAppDomainSettingBoolean("IncludeSearchButton", false)){
      menu.add(Menu.NONE, SEARCH, Menu.NONE, "Search")
          .setIcon(R.drawable.action_search)
          .setAlphabeticShortcut('s')
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    return added;
  }

  /**
   * Only PBN builds add navigation items, and then the result is always true. A home page gets
   * Alert, GPS Map and Cache. Other pages get Home, News, Events, More, Cache and, unless they
   * already show a map, GPS Map.
   */
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean added = addCommonOptions(menu);
    // Menu Buttons
    boolean isPbn = activity.getResources().getBoolean(R.bool.is_pbn);
    boolean isHomePage = getArgs().getBoolean("IsHomePage", false);
    if(isPbn){
      if(!isHomePage){
        // Add home button only if this isn't a home page
        menu.add(Menu.NONE, HOME_ID, Menu.NONE, "Home");
        menu.add(Menu.NONE, NEWS_ID, Menu.NONE, "News");
        menu.add(Menu.NONE, EVENTS_ID, Menu.NONE, "Events");
        menu.add(Menu.NONE, MORE_ID, Menu.NONE, "More");
        menu.add(Menu.NONE, CACHE_ID, Menu.NONE, "Cache a Map");
        boolean addGpsMapOption = true;
        String viewType = getArgs().getString("locationdisplayviewtype");
        String itemType = getArgs().getString("ItemType");
        // Example: ItemType "nearestlocationfinder" with locationdisplayviewtype "map" suppresses
        // GPS Map, while the same item type with "list" keeps it. ItemType "map" always suppresses
        // it.
        if(itemType != null &&
           (itemType.equalsIgnoreCase("map") ||
             (itemType.equalsIgnoreCase("nearestlocationfinder") &&
                viewType != null && viewType.equalsIgnoreCase("map")))){
          addGpsMapOption = false;
        }
        if(addGpsMapOption){
          menu.add(Menu.NONE, GPS_ID, Menu.NONE, "GPS Map")
            .setIcon(android.R.drawable.ic_dialog_map)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
      } else{
        // Add SOS button only on home screen
        menu.add(Menu.NONE, ALERT_ID, Menu.NONE, "Alert")
          .setIcon(R.drawable.gps_home_alert)
          .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, GPS_ID, Menu.NONE, "GPS Map");
        menu.add(Menu.NONE, CACHE_ID, Menu.NONE, "Cache a Map");
      }
      added = true;
    }
    return added;
  }

  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    return false;
  }

  /**
   * Returns true when the item is handled and false for unknown IDs, so the activity can handle
   * them itself. The TabSelected values sent are 0, 1, 2 and 4.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    switch (itemId) {
      case android.R.id.home:
        activity.startActivity(getMainIntent());
        break;
      case HOME_ID:
        Intent homeIntent = getMainIntent();
        homeIntent.putExtra("TabSelected", 0);
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(homeIntent);
        break;
      case NEWS_ID:
        Intent newsIntent = getMainIntent();
        newsIntent.putExtra("TabSelected", 1);
        newsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(newsIntent);
        break;
      case EVENTS_ID:
        Intent eventsIntent = getMainIntent();
        eventsIntent.putExtra("TabSelected", 2);
        eventsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(eventsIntent);
        break;
      case MORE_ID:
        Intent moreIntent = getMainIntent();
        moreIntent.putExtra("TabSelected", 4);
        moreIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(moreIntent);
        break;
      case SEARCH:
        activity.setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL);
        activity.onSearchRequested();
        break;
      case GPS_ID:
        showGps();
        break;
      case CACHE_ID:
        showCachedMaps();
        break;
      case INFO_ID:
        // The Info action that addCommonOptions adds shows the page's information.
        infoContent = getInfoContent();
        // showInfoContent reads the infoContent field, so the field is refreshed from the current
        // arguments first.
        showInfoContent();
        break;
      case SCHEDULE_ID:
        // Asks the navigation manager for the schedule item's intent and sets ShowMySchedule so
        // that the target opens the user's own schedule.
        Intent i = Factory.getNavigationManager().getIntentForItem(activity, Factory.getNavigationManager().getIdForSchedule());
        i.putExtra("ShowMySchedule", true);
        activity.startActivity(i);
        break;
      default:
        return false;
    }
    return true;
  }
  /**
   * Reads the arguments on every call rather than using the hasInfoContent field, and treats
   * whitespace-only text as no content.
   */
  public boolean hasInfoContent(){
    String information = getArgs().getString("information");
    boolean hasInfoContent = information != null && information.trim().length() > 0;
    return hasInfoContent;
  }

  public void showCachedMaps() {
    Intent i = Factory.getNavigationManager().getCachedMapsIntent(activity);
    i.putExtra("Name", "Cached Maps");
    activity.startActivity(i);
  }

  public void showGps() {
    // Passes rootId, which is 0 until onResume has stored the "Id" argument.
    Intent i = Factory.getNavigationManager().getIntentForGpsMapButton(activity, rootId);
    i.putExtra("Name", "GPS Map");
    i.putExtra("hidesponsor", true);
    activity.startActivity(i);
  }

  /**
   * The layout must have gps_button when the action bar is off and gps_bar when it is on, because
   * neither lookup is checked for null. With the action bar, the GPS menu item replaces the bar.
   */
  public void setupGpsButton() {
    boolean useActionBar = activity.getResources().getBoolean(R.bool.use_action_bar);
    LinearLayout gpsLayout = (LinearLayout) activity.findViewById(R.id.gps_bar);
    if (!useActionBar) {
      Button gpsButton = (Button) activity.findViewById(R.id.gps_button);
      gpsButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          showGps();
        }
      });
    } else {
      gpsLayout.setVisibility(View.GONE);
    }
  }

  protected void handleBackPressed() {
    // Sends ItemIdToLoad 0 with CLEAR_TOP and then finishes this activity, so Back returns to the
    // home screen instead of the previous activity.
    Intent newIntent = Factory.getHomeActivity();
    newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    newIntent.putExtra("ItemIdToLoad", 0);
    activity.startActivity(newIntent);
    activity.finish();
  }

  public int getRootId() {
    return rootId;
  }

  public void startWeatherAlerts() {
    boolean alertsEnabled = SevereWeatherActivity.isAlertsEnabled();
    boolean isPbn = activity.getResources().getBoolean(R.bool.is_pbn);
    // Binding happens only in a PBN build with the weather service resource set and alerts
    // enabled. In every other case weatherStarted is cleared, and stopWeatherAlerts then does
    // nothing.
    if ((isPbn && activity.getResources().getBoolean(R.bool.has_weather_service) && alertsEnabled)) {

      boolean parentBound = false;
      // An activity hosted in an ActivityGroup skips binding and leaves weatherStarted as it was.
      if (activity.getParent() instanceof ActivityGroup) {
        parentBound = true;
      }
      if (!parentBound) {
        if (mConnection == null) {
          mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
              Log.d(TAG, "service connected");
            }

            public void onServiceDisconnected(ComponentName className) {
              Log.d(TAG, "service disconnected");
            }
          };
        }
        if (weatherIntent == null) {
          weatherIntent = new Intent(activity, WeatherAlertService.class);
        }
        // BIND_AUTO_CREATE creates the service if it is not running. The connection callbacks only
        // log.
        activity.bindService(weatherIntent, mConnection, Activity.BIND_AUTO_CREATE);
        weatherStarted = true;
      }
    } else {
      weatherStarted = false;
    }
  }

  public void stopWeatherAlerts()
  {
    // weatherStarted is not cleared here, so onStop after onPause calls this again. The second
    // unbind throws IllegalArgumentException, which the catch below absorbs.
    if (weatherStarted) {
      boolean parentBound = false;
      if (activity.getParent() instanceof ActivityGroup) {
        parentBound = true;
      }
      if (!parentBound) {
        try {
          activity.stopService(weatherIntent);
          activity.unbindService(mConnection);
        } catch (IllegalArgumentException e) {
          Log.d(TAG, "nothing to unbind");
        }
      }
    }
  }

  private void showWeatherAlert(Context context, Intent intent) {
    // The zone is the data URI's encoded scheme-specific part, so data "alert:ABC123" gives
    // "ABC123". The zone and phenomena fill the dialog text resource.
    String phenom = intent.getStringExtra("com.zenvevia.amp.lib.weather.ALERT_PHENOMENA");
    String zone = intent.getData().getEncodedSchemeSpecificPart();
    String text = context.getString(R.string.dialog_text_weatheralert, phenom, zone);
    // Built on the receiver's context. The View button opens SevereWeatherActivity and Dismiss
    // only closes the dialog.
    new AlertDialog.Builder(context).setTitle(R.string.dialog_title_weatheralert).setMessage(text)
        .setNegativeButton(R.string.dialog_button_dismiss, null)
        .setPositiveButton(R.string.dialog_button_view,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                activity.startActivity(new Intent(activity, SevereWeatherActivity.class));
              }
            })
        .show();
  }

  /**
   * Precedence: an image path in the arguments, then a color in the arguments, then the app-domain
   * color (when usebackgroundcolor is set or no domain image exists), then the domain image, then
   * the "background" drawable, then white. The two key parameters are used both as argument keys
   * and as setting names.
   */
  public void setupBackground(View layout, String backgroundImageIep, String backgroundColorIep) {
    Drawable backgroundImage = null;
    // Is background image set on the intent?
    String backgroundImagePath = getArgs().getString(backgroundImageIep);

    if (backgroundImagePath != null) {
      backgroundImage = ImageFinder.getBackgroundImage(backgroundImagePath);
      if (backgroundImage != null) {
        setBackgroundDrawable(layout, backgroundImage);
        return;
      }
    }

    String backgroundColor = getArgs().getString(backgroundColorIep);
    if (backgroundColor != null) {
      try {
        setBackgroundColor(layout, backgroundColor);
        return;
      } catch (NumberFormatException e) {
        // A malformed argument color is logged and falls through to the app-domain settings.
        Log.e(TAG, "could not split as number:" + backgroundColor, e);
      }
    }

    backgroundColor = LibraryApplication.getAppDomainSetting(backgroundColorIep);
    backgroundImagePath = LibraryApplication.getAppDomainSetting(backgroundImageIep);
    boolean useBackgroundColor = LibraryApplication.getAppDomainSettingBoolean("usebackgroundcolor", false);

    // Is background color set in the DB and is it prefered?
    if (backgroundColor != null && backgroundColor.trim().length() > 0 && (useBackgroundColor || backgroundImagePath == null || backgroundImagePath.trim().length() == 0)) {
      setBackgroundColor(layout, backgroundColor);
    }
    // Is background image set in db?
    else if (backgroundImagePath != null && backgroundImagePath.trim().length() > 0
        && (backgroundImage = ImageFinder.getBackgroundImage(backgroundImagePath)) != null) {
      setBackgroundDrawable(layout, backgroundImage);
    }
    // Nothing configured or loadable: fall back to the default background resource or white
    else if (backgroundImage == null) {
      int res = AppDomain.getResID(LibraryApplication.context, "background", "drawable");
      // A resource ID of 0 means the app has no "background" drawable, so white is used.
      if (res != 0) {
        layout.setBackgroundResource(res);
      } else {
        layout.setBackgroundColor(Color.WHITE);
      }

    }
  }

  private void setBackgroundColor(View layout, String bgColor) throws NumberFormatException {
    // Expects decimal "R,G,B" with alpha fixed at 255. For example, "255,128,0" gives 0xFFFF8000.
    // Parts beyond the third are ignored, and spaces such as "255, 128" make parseInt throw
    // NumberFormatException.
    String[] colorArray = bgColor.split(",");
    int color = Color.argb(255, Integer.parseInt(colorArray[0]), Integer.parseInt(colorArray[1]),
        Integer.parseInt(colorArray[2]));
    layout.setBackgroundColor(color);
  }

  @SuppressWarnings("deprecation")
  private void setBackgroundDrawable(View layout, Drawable backgroundImage) {
    // setBackground exists only from API 16, so older devices use the deprecated
    // setBackgroundDrawable.
    if (Build.VERSION.SDK_INT < 16) {
      layout.setBackgroundDrawable(backgroundImage);
    } else {
      //setBackground only available in JellyBean+
      layout.setBackground(backgroundImage);
    }
  }

  /// INFO BAR
    public void handleInfoContent() {
      // Fills infoContent and sets the hasInfoContent field, which is never set back to false. The
      // bar is set up only when it is allowed and the action bar is off; otherwise it is hidden,
      // because the action bar's Info item takes its place.
      infoContent = getInfoContent();
      if (infoContent != null && infoContent.trim().length() > 0) {
        hasInfoContent = true;
      }
      canShowBar = activity.getResources().getBoolean(R.bool.can_show_info_bar);
      boolean showActionBar = (activity.getResources().getBoolean(R.bool.use_action_bar));
      if (canShowBar && !showActionBar) {
        setupInfoBar();
      } else {
          RelativeLayout bar = (RelativeLayout) activity.findViewById(R.id.info_bar);
        if (bar != null) {
          bar.setVisibility(View.GONE);
        }
      }
    }

    public String getInfoContent() {
      // Returns the raw "information" argument, which may be null or blank; callers do their own
      // trimming.
      String information = getArgs().getString("information");
      return information;
    }

    public void setupInfoBar() {
      // The bar is shown when either button is visible. INVISIBLE buttons keep their layout space,
      // while GONE removes the whole bar.
      boolean showInfoBar = false;
      RelativeLayout bar = (RelativeLayout) activity.findViewById(R.id.info_bar);
      boolean canShowBar = activity.getResources().getBoolean(R.bool.can_show_info_bar);
      if (bar != null) {
        // When info_bar exists, the layout must also contain alert_button and info_button, since
        // both are used without null checks.
        Button alertButton = (Button) activity.findViewById(R.id.alert_button);
        Button infoButton = (Button) activity.findViewById(R.id.info_button);

        if (canShowBar && infoContent != null && infoContent.trim().length() > 0) {
          showInfoBar = true;
          infoButton.setVisibility(View.VISIBLE);
        } else {
          infoButton.setVisibility(View.INVISIBLE);
        }
        boolean showSOS = getArgs().getBoolean("showSOS", false);
        if (showSOS) {
          alertButton.setVisibility(View.VISIBLE);
          showInfoBar = true;
        } else {
          alertButton.setVisibility(View.INVISIBLE);
        }

        if (showInfoBar) {
          bar.setVisibility(View.VISIBLE);
        } else {
          bar.setVisibility(View.GONE);
        }
        setupInfoButton(infoButton);
        setupAlertButton(alertButton);

      }
    }

    private void setupAlertButton(Button alertButton) {
      alertButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // The click does nothing outside PBN builds, even if the button is visible.
          boolean isPbn = activity.getResources().getBoolean(R.bool.is_pbn);
          if (isPbn) {
            Factory.showSosAlert(activity);
          }
        }
      });

    }

    private void showInfoContent() {
      // Uses the infoContent field, so handleInfoContent or the INFO_ID menu case must have filled
      // it first; otherwise null is sent as "Content".
      Intent i = new Intent().setClass(activity, PageActivity.class);
      i.putExtra("Content", infoContent);
      i.putExtra("Name", "Info");
      i.putExtra("ItemType", "Page");
      activity.startActivity(i);
    }

    public void setupInfoButton(Button infoButton) {

      // The listener reads infoContent when clicked, not when attached, so later updates to the
      // field are picked up.
      infoButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          showInfoContent();
        }
      });
    }
/// END INFO BAR

}
