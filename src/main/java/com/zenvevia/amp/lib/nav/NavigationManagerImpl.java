package com.zenvevia.amp.lib.nav;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.MainActivity;
import com.zenvevia.amp.lib.NavigationManager;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.SettingsActivity;
import com.zenvevia.amp.lib.SettingsManager;
import com.zenvevia.amp.lib.accesso.BuyTicketsActivity;
import com.zenvevia.amp.lib.accesso.PastOrderSearchActivity;
import com.zenvevia.amp.lib.auth.AuthManager;
import com.zenvevia.amp.lib.auth.Credentials;
import com.zenvevia.amp.lib.auth.LoginActivity;
import com.zenvevia.amp.lib.auth.LoginDialog;
import com.zenvevia.amp.lib.auth.MemberCardActivity;
import com.zenvevia.amp.lib.billing.BillingManager;
import com.zenvevia.amp.lib.debug.MyLog;
import com.zenvevia.amp.lib.ff.FriendFinderActivity;
import com.zenvevia.amp.lib.gallery.GalleryActivity;
import com.zenvevia.amp.lib.item.Item;
import com.zenvevia.amp.lib.item.ItemManager;
import com.zenvevia.amp.lib.locations.LocationInfoManager;
import com.zenvevia.amp.lib.locations.NearestLocationActivity;
import com.zenvevia.amp.lib.map.AmpMapActivity;
import com.zenvevia.amp.lib.map.StaticMapActivity;
import com.zenvevia.amp.lib.map.ar.ArMapActivity;
import com.zenvevia.amp.lib.map.gps_map.GoogleMapActivity;
import com.zenvevia.amp.lib.map.gps_map.parking.AdvancedParkingMapActivity;
import com.zenvevia.amp.lib.map.gps_map.tile.AbstractTileMapActivity;
import com.zenvevia.amp.lib.map.parking.ExpressParkingMapActivity;
import com.zenvevia.amp.lib.map.parking.GpsParkingMapActivity;
import com.zenvevia.amp.lib.map.tiled.TileMapActivity;
import com.zenvevia.amp.lib.media.ImageViewActivity;
import com.zenvevia.amp.lib.menu.FavoritableMenuActivity;
import com.zenvevia.amp.lib.menu.GridMenuActivity;
import com.zenvevia.amp.lib.menu.ImageMenuActivity;
import com.zenvevia.amp.lib.menu.KeywordGroupActivity;
import com.zenvevia.amp.lib.menu.MenuActivity;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.photoshare.PhotoShareActivity;
import com.zenvevia.amp.lib.poi.PoiGroup;
import com.zenvevia.amp.lib.poi.StandardPoiActivity;
import com.zenvevia.amp.lib.postcard.PostcardActivity;
import com.zenvevia.amp.lib.qrcode.QrCaptureActivity;
import com.zenvevia.amp.lib.radio.AudioPlayerActivity;
import com.zenvevia.amp.lib.rss.LocalRssMenuActivity;
import com.zenvevia.amp.lib.schedule.CalendarActivity;
import com.zenvevia.amp.lib.schedule.CategoriesActivity;
import com.zenvevia.amp.lib.schedule.DayEventActivity;
import com.zenvevia.amp.lib.schedule.Event;
import com.zenvevia.amp.lib.schedule.EventLocationActivity;
import com.zenvevia.amp.lib.schedule.EventService;
import com.zenvevia.amp.lib.schedule.MultipleDaysActivity;
import com.zenvevia.amp.lib.schedule.MyScheduleActivity;
import com.zenvevia.amp.lib.schedule.ScheduleActivity;
import com.zenvevia.amp.lib.schedule.ShiftedCalendarActivity;
import com.zenvevia.amp.lib.score.ScoreButtonManager;
import com.zenvevia.amp.lib.score.ScoringMenuActivity;
import com.zenvevia.amp.lib.score.ScoringPageActivity;
import com.zenvevia.amp.lib.search.SearchActivity;
import com.zenvevia.amp.lib.sn.PbnProfileActivity;
import com.zenvevia.amp.lib.sn.ProfilePostModActivity;
import com.zenvevia.amp.lib.sn.twitter.TwitterActivity;
import com.zenvevia.amp.lib.sn.twitter.TwitterHashTagActivity;
import com.zenvevia.amp.lib.survey.SurveyActivity;
import com.zenvevia.amp.lib.tour.CustomTourActivity;
import com.zenvevia.amp.lib.tour.SocialTourIntroActivity;
import com.zenvevia.amp.lib.tour.TourActivity;
import com.zenvevia.amp.lib.tour.TourMenuActivity;
import com.zenvevia.amp.lib.video.VideoViewActivity;
import com.zenvevia.amp.lib.weather.WeatherActivity;
import com.zenvevia.amp.lib.web.PageActivity;
import com.zenvevia.amp.lib.web.UrlActivity;
import com.google.inject.Inject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates what activity to go to when someone clicks on an item.
 */

public class NavigationManagerImpl implements NavigationManager {
    private static final String TAG = "NavigationManagerImpl";
    /**
     * Static, so it is shared by all instances: each showLoadingDialog call replaces it, and
     * hideLoadingDialog can dismiss only the dialog shown most recently.
     */
    private static ProgressDialog progressDialog;

    /**
     * Lower-case type names handed out by getItemTypes as this same array, so a caller that writes
     * into it changes what later callers get; getIntentForItem compares types ignoring case and
     * also handles NoItems, which is not listed.
     */
    private String[] itemTypes = { "map", "nearestlocationfinder", "tour", "menu", "rssfeed", "scorecard",
            "keywordgroup", "postcard", "myschedule", "schedule", "scheduleview", "location", "page", "event", "form",
            "twitter", "url", "media", "header", "footer", "profile", "friendfinder", "survey", "weather", "accessopurchasemenu",
            "accessopurchaselookup", "pointofinterest", "loginscreen", "membercard", "search", "qrcodescanner",
            "settings", "applaunch", "customcontentpointer" };

    /**
     * Extra-property key for augmented reality maps; the same name is reused as the Intent extra
     * that carries the parsed float distance.
     */
    public static final String IEP_AR_MAXIMUM_DISTANCE = "armaximumdistance";
    /**
     * Property key for NearestLocationFinder items, copied to the intent under the same name when
     * present.
     */
    public static final String IEP_KEYWORD_FILTER = "keywordfilter";
    /**
     * Property key for MemberCard items; the extra is always set, with an empty string when the
     * property is missing.
     */
    public static final String IEP_MEMBER_CARD_YEAR_TEXT = "memberyeartext";
    /**
     * Per-item setting read in loadActivityHelper for Location items; when present it overrides
     * the app-wide bypass_location_page resource.
     */
    public static final String IEP_BYPASS_LOCATION_PAGE = "BypassLocationPage";
    public static final int UPGRADE_RESULT = 1;

    @Override
    public String[] getItemTypes() {
        return itemTypes;
    }

    /**
     * Set by getIntentForItem when no handler or subclass accepts an item type; read and reset to
     * false in PushActivityTask.onPostExecute, so it is shared by all tasks of this instance.
     */
    private boolean updateRequired = false;

    /**
     * Injected through Guice; consulted only when the purchasesenabled app domain setting is true.
     */
    @Inject
    private BillingManager billingManager;

    @Inject
    EventService eventSvc;

    /**
     * Builds a GoogleMapActivity intent for the location that rootId belongs to. For a positive
     * location id it adds center, span and radius extras parsed from the location's latsetting,
     * lonsetting, spansetting and radiussetting properties, plus the advanced map id. Otherwise it
     * only adds CLEAR_TOP and SINGLE_TOP, so an existing map instance on the back stack is brought
     * forward instead of a new one being stacked.
     */
    @Override
    public Intent getIntentForGpsMapButton(Context ctx, int rootId) {
        Intent intent = new Intent();
        intent = setGpsMapClass(intent, ctx);

        // Read before the branch, but put into the intent only when a location is found.
        int id = LocationInfoManager.getAdvancedMapId();
        MyLog.d(TAG, "root id:" + rootId);
        int locId = LocationInfoManager.getLocationIdForId(rootId);
        MyLog.d(TAG, "location id: " + locId);
        // Added in both branches, so parkId carries 0 or a negative value when no location matches
        // rootId.
        intent.putExtra("parkId", locId);
        if (locId > 0) {
            DatabaseService database = Factory.getMainDatabase();
            try{
                // The lock is released in finally, so a NumberFormatException from a malformed
                // property value below still unlocks before it leaves the method.
                database.lock();
                String latString = database.getItemExtraProperty(locId, "latsetting");
                String lonString = database.getItemExtraProperty(locId, "lonsetting");
                MyLog.d(TAG, "setting center:" + latString + "," + lonString);
                String spanString = database.getItemExtraProperty(locId, "spansetting");
                String radiusString = database.getItemExtraProperty(locId, "radiussetting");
                // The center is set only when both coordinates exist; a latitude without a
                // longitude, or the reverse, is ignored.
                if (latString != null && lonString != null) {
                    intent.putExtra("centerLat", Double.parseDouble(latString));
                    intent.putExtra("centerLon", Double.parseDouble(lonString));
                }

                // One span value feeds three extras: for example, spansetting "0.02" sets
                // latitudeRange, longitudeRange and span all to 0.02.
                if (spanString != null) {
                    intent.putExtra("latitudeRange", Double.parseDouble(spanString));
                    intent.putExtra("longitudeRange", Double.parseDouble(spanString));
                    intent.putExtra("span", Double.parseDouble(spanString));
                }
                if (radiusString != null) {
                    intent.putExtra("radius", Double.parseDouble(radiusString));
                }
                intent.putExtra("mapId", id);
            } finally {
                database.unlock();
            }
        } else {
            // Without a location there are no center extras, and the flags reuse a
            // GoogleMapActivity already on the stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        return intent;
    }

    /**
     * The three shorter overloads all lead to the five-argument version, with loadMainActivity
     * defaulting to false and extras to null.
     */
    @Override
    public void handleItemClickAndLoadActivity(Activity ctx, int mapId, Item item) {
        handleItemClickAndLoadActivity(ctx, mapId, item, false);
    }

    @Override
    public void handleItemClickAndLoadActivity(Activity ctx, int mapId, Item item, boolean loadMainActivity) {
        handleItemClickAndLoadActivity(ctx, mapId, item, loadMainActivity, null);
    }

    @Override
    public void handleItemClickAndLoadActivity(Activity ctx, int mapId, Item item, Bundle extras) {
        handleItemClickAndLoadActivity(ctx, mapId, item, false, extras);
    }

    /**
     * Decides whether a click may navigate. With purchasesenabled on and the billing manager
     * requiring a purchase, the purchase flow takes over and nothing is pushed. If login is
     * required, a user who is neither logged in nor authorized gets a LoginDialog, and a logged-in
     * but unauthorized user gets the no-access dialog. Every other case runs PushActivityTask.
     */
    @Override
    public void handleItemClickAndLoadActivity(final Activity ctx,
                                               final int idMapFinal,
                                               final Item item,
                                               final boolean loadMainActivity,
                                               final Bundle extrasFinal) {
        Log.d(TAG, "onItemClick. id is " + item.getId());

            // The setting defaults to false, and the && short-circuit means requirePurchase is
            // never called unless purchases are enabled.
            if (LibraryApplication
                    .getAppDomainSettingBoolean("purchasesenabled", false)
                    && billingManager.requirePurchase(item)) {
                Log.d(TAG, "require purchase");
                billingManager.handlePurchaseRequired(ctx, idMapFinal, item);
            } else {
                if (AuthManager.isLoginRequired(ctx)) {
                    // Both flags are read once here; the dismiss listener below re-checks only
                    // authorization, since a login in the dialog can change it.
                    boolean loggedIn = Credentials.isLoggedIn(ctx);
                    boolean isAuthorized = AuthManager.isAuthorized(ctx, item);
                    if (!loggedIn && !isAuthorized) {
                        final int mapIdFinal = idMapFinal;
                        // runOnUiThread lets this method be called from any thread; when already
                        // on the UI thread, Android runs the Runnable at once.
                        ctx.runOnUiThread(new Runnable (){
                            @Override
                            public void run() {
                                LoginDialog dialog = new LoginDialog(ctx);
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                // The cast holds because this listener is attached
                                                // only to the LoginDialog created just above.
                                                LoginDialog loginDialog = (LoginDialog) dialog;
                                                boolean newAuth = AuthManager.isAuthorized(ctx, item);
                                                if (newAuth) {
                                                    PushActivityTask task = new PushActivityTask(
                                                            ctx, mapIdFinal, item,
                                                            loadMainActivity, extrasFinal);
                                                    task.execute();
                                                } else if (!loginDialog.getLoginCanceled()) {
                                                    AuthManager.showNoAccessDialog(ctx);
                                                }
                                            }
                                        });
                                dialog.show();
                            }
                        });
                        // Returns at once; any navigation happens later, from the dismiss
                        // listener.
                        return;
                    } else {
                        if (!isAuthorized) {
                            AuthManager.showNoAccessDialog(ctx);
                            return;
                        }
                    }
                }
                // Reached when login is not required, or when the item is authorized for the
                // current user.
                PushActivityTask task = new PushActivityTask(ctx, idMapFinal, item, loadMainActivity, extrasFinal);
                task.execute();
            }
    }

    @Override
    public Intent loadActivityHelper(Activity ctx, int mapId, Item item) {
        Log.d(TAG, "Load Activity Helper");
        Intent intent = new Intent();

        // Records screen size from this activity if it has not been recorded yet.
        resetScreenInfoIfNecessary(ctx);

        // determines whether items that map to locations should be shown on the normal page,
        // or if the user should be brought directly to the map.
        // the setting local to the item should trump the setting global to the app.
        Boolean bypassPage = ctx.getResources().getBoolean(R.bool.bypass_location_page);
        Log.d(TAG, "bypass location page setting:" + bypassPage);

        Log.d(TAG, "item type: " + item.getItemType() + " content: " + item.getContent());
        if (item.getItemType().equalsIgnoreCase("Location")) {
            // The resource value is passed as the default, so it stays in force unless this item
            // has its own setting.
            bypassPage = SettingsManager.getBooleanSetting(Integer.valueOf(item.getId()), IEP_BYPASS_LOCATION_PAGE, bypassPage);
        }
        if (item.getItemType().equalsIgnoreCase("Location") && bypassPage) {
            if (mapId == 0) {
                // mapId 0 means the caller gave no map, so the parent map of the item is looked
                // up; if none is found, the blank Intent created above is returned unchanged.
                Item mapItem = ItemManager.getParentMapForChild(item.getId());
                if (mapItem != null) {
                    mapId = mapItem.getId();
                } else {
                    Log.d(TAG, "still don't know what map to use");
                }
            }

            if (mapId != 0) {
                intent = getIntentForItem(ctx, mapId);
                if (intent != null) {
                    Log.d(TAG, "show map:" + mapId);
                    Log.d(TAG, "Setting flag clear top");
                    // setFlags replaces whatever flags getIntentForItem set with CLEAR_TOP alone,
                    // so an open map screen is reused for the landmark.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("LandmarkId", item.getId());
                    intent.putExtra("LandmarkName", item.getName());
                }
            }
        } else {
            if (item.getItemType().equalsIgnoreCase("Url") && item.getContent().startsWith("internal")) {
                int itemId;
                String rowId = item.getContent().replaceFirst("internal://", "");
                if (rowId.endsWith("/")) {
                    rowId = rowId.substring(0, rowId.length() - 1);
                }
                itemId = ItemManager.getItemIdForItemSubItem(Integer.parseInt(rowId));
                Log.d(TAG, "sub item id is " + itemId);
                intent = getIntentForItem(ctx, itemId);
            } else {
                Log.d(TAG, "getting intent for normal item");
                intent = getIntentForItem(ctx, item);
                // Applies only when the launching activity is a scoring menu: PageActivity becomes
                // ScoringPageActivity, MenuActivity becomes ScoringMenuActivity, other targets
                // keep their class, and score extras from the launching intent are copied in for
                // all of them.
                if (ctx instanceof ScoringMenuActivity && intent != null) {
                    if (new ComponentName(ctx, PageActivity.class).equals(intent.getComponent())) {
                        intent.setClass(ctx, ScoringPageActivity.class);
                    } else if (new ComponentName(ctx, MenuActivity.class).equals(intent.getComponent())) {
                        intent.setClass(ctx, ScoringMenuActivity.class);
                    }
                    ScoreButtonManager.populateScoreExtras(intent, ctx.getIntent());
                }
            }

            // if a normal item
            if (intent != null) {
                Log.d(TAG, "show item:" + item.getId());
                // mapId 0 stands for no map context, so no MapId extra is added.
                if (mapId != 0) {
                    intent.putExtra("MapId", mapId);
                }
            } else {
                Log.d(TAG, "intent is null");
            }
        }

        return intent;
    }

    /**
     * Called before each intent is built, so the app domain settings are loaded when they are
     * missing.
     */
    private void repopulateADSIfNecessary() {
        if (LibraryApplication.getAppDomainSettings() == null) {
            LibraryApplication.populateAppDomainSettings();
        }
    }

    /**
     * A width of zero or less is taken to mean the screen info was never recorded.
     */
    private void resetScreenInfoIfNecessary(Activity activity) {
        if (LibraryApplication.getScreenWidth() <= 0) {
            LibraryApplication.setScreenInfo(activity);
        }
    }

    /**
     * Inner, non-static task, so it can call loadActivityHelper and read and clear the enclosing
     * updateRequired flag. Building the intent, including the database reads, runs in
     * doInBackground. Merging extras, the update alert and startActivity run in onPostExecute on
     * the main thread, as AsyncTask provides.
     */
    public class PushActivityTask extends AsyncTask<Void, Void, Intent> {
        boolean loadMainActivity = false;
        Bundle extras;
        Activity activity;
        int mapId;
        Item item;

        public PushActivityTask(Activity activity, int mapId, Item item) {
            this(activity, mapId, item, false, null);
        }

        public PushActivityTask(Activity activity, int mapId, Item item, boolean loadMainActivity, Bundle extras) {
            this.activity = activity;
            this.mapId = mapId;
            this.item = item;
            this.extras = extras;
            this.loadMainActivity = loadMainActivity;
        }

        @Override
        protected Intent doInBackground(Void... params) {
            // Runs off the main thread, which is why getIntentForItem's camera alert has to be
            // posted to the main looper.
            return loadActivityHelper(activity, mapId, item);
        }

        @Override
        protected void onPostExecute(Intent intent) {
            super.onPostExecute(intent);

            // Caller extras are merged over the item's extras; when a key appears in both, the
            // caller's value replaces the item's.
            if (extras != null && intent != null) {
                intent.putExtras(extras);
            }
            // An unknown item type shows the update alert instead of starting the filler intent,
            // and clearing the flag keeps the next task from showing the alert again.
            if (updateRequired) {
                showUpdateAlert(activity);
                updateRequired = false;
            } else if (intent != null) {
                // setClass changes only the target component, so all item extras still travel to
                // MainActivity.
                if (loadMainActivity) {
                    intent.setClass(activity, MainActivity.class);
                }
                
                if (extras != null) {
                    intent.putExtras(extras);
                }
                
                activity.startActivity(intent);
            }
        }

    }

    /**
     * The dialog is indeterminate and cancelable, with the fixed title Loading...; the reference
     * is kept statically so hideLoadingDialog can reach it.
     */
    @Override
    public void showLoadingDialog(String text, Activity ctx) {
        NavigationManagerImpl.progressDialog = ProgressDialog.show(ctx, "Loading...", text, true, true);
    }

    @Override
    public void hideLoadingDialog() {
        // Does nothing when no dialog was shown or the last one is already gone.
        if (NavigationManagerImpl.progressDialog != null && NavigationManagerImpl.progressDialog.isShowing()) {
            NavigationManagerImpl.progressDialog.dismiss();
        }
    }

    /**
     * Finds an item by name and returns its intent. When several rows match, the loop leaves the
     * last row's values in item; when none match, the blank Item is passed on to getIntentForItem.
     */
    @Override
    public Intent getIntentForItemName(Activity ctx, String name) {
        Item item = new Item();
        DatabaseService database = Factory.getMainDatabase();
        Cursor cursor;
        try{
            database.lock();
            // % and _ in the name still act as LIKE wildcards: a name of Park% matches any name
            // that begins with Park.
            String query = "SELECT * FROM Item WHERE Name Like '" + escapeSqlLiteral(name) + "'";
    
            cursor = database.rawQuery(query);
    
            while (cursor.moveToNext()) {
                item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                item.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
                item.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
                item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
                item.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));
                item.setItemType(cursor.getString(cursor.getColumnIndex("ItemType")));
                item.setName(cursor.getString(cursor.getColumnIndex("Name")));
                item.setContent(cursor.getString(cursor.getColumnIndex("Content")));
    
            }
            cursor.close();
        } finally {
            database.unlock();
        }

        Log.d(TAG, "Have item named " + item.getName() + " geting intent");

        return getIntentForItem(ctx, item);
    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal.
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Reads all extra properties of the item under the database lock; the intent is passed on to
     * DatabaseService, and the empty HashMap is replaced by whatever that call returns.
     */
    private Map<String, String> getItemExtraProperties(Intent intent, int id) {
        DatabaseService database = Factory.getMainDatabase();
        Map<String, String> iepMap;
        try{
            database.lock();
            iepMap = new HashMap<String, String>();
    
            iepMap = database.getItemExtraProperties(id, intent);
        } finally {
            database.unlock();
        }

        return iepMap;
    }

    /**
     * Builds the intent from the row with this _id; an id with no row leaves a blank Item.
     */
    @Override
    public Intent getIntentForItem(Context ctx, int id) {
        String query = "SELECT * FROM Item WHERE _id=" + id;
        return getIntentForQuery(ctx, query);
    }

    /**
     * Shared by the id and item-type lookups. It runs the query, copies the listed columns of the
     * last returned row into a new Item, and hands that Item to getIntentForItem. A query that
     * returns no rows passes on a blank Item.
     */
    private Intent getIntentForQuery(Context ctx, String query) {
        DatabaseService database = Factory.getMainDatabase();
        Item item = new Item();
        Cursor cursor;
        try{
            database.lock();
            cursor = database.rawQuery(query);
    
            while (cursor.moveToNext()) {
                item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                item.setImageFileName(cursor.getString(cursor.getColumnIndex("ImageFileName")));
                item.setImageFolderName(cursor.getString(cursor.getColumnIndex("ImageFolderName")));
                item.setImageId(cursor.getInt(cursor.getColumnIndex("ImageId")));
                item.setImageUrl(cursor.getString(cursor.getColumnIndex("ImageUrl")));
                item.setItemType(cursor.getString(cursor.getColumnIndex("ItemType")));
                item.setName(cursor.getString(cursor.getColumnIndex("Name")));
                item.setContent(cursor.getString(cursor.getColumnIndex("Content")));
    
            }
            cursor.close();
        } finally {
            database.unlock();
        }

        Log.d(TAG, "Have item named " + item.getName() + " geting intent");

        return getIntentForItem(ctx, item);

    }

    /**
     * Scans the item's keywords and stops at the first that equals "NPS Site" ignoring case; an
     * empty keyword list gives false.
     */
    public boolean isNps(Context ctx, int id) {
        List<String> keywords;
        boolean isNps = false;
        keywords = ItemManager.getKeywordsForItem(ctx, id);
        for (String s : keywords) {
            if (s.equalsIgnoreCase("NPS Site")) {
                isNps = true;
                break;
            }
        }
        return isNps;
    }

    /**
     * Reads the schedule's groupby property, passing "" as the default, for the keyword check in
     * getScheduleForCategory.
     */
    private String getScheduleGroupBy(int scheduleId) {
        String val;

        DatabaseService database = Factory.getMainDatabase();
        try {
            database.lock();
            Log.d(TAG, "checking iep on scheduleId:" + scheduleId);
            val = database.getItemExtraProperty(scheduleId, "groupby", "");
        } finally{
            database.unlock();    
        }
        
        Log.d(TAG, "group by val:" + val);
        return val;
    }

    /**
     * Reads the schedule's calendarbuttontype property, passing "" as the default;
     * getScheduleForCategory compares it with allevents.
     */
    private String getScheduleButtonType(int scheduleId) {
        String val;
        DatabaseService database = Factory.getMainDatabase();
        try{
            database.lock();    
            Log.d(TAG, "checking iep on buttonId:" + scheduleId);
            val = database.getItemExtraProperty(scheduleId, "calendarbuttontype","");  
        } finally {
            database.unlock();
        }
        
        Log.d(TAG, "the button is:" + val);
        return val;
    }

    /**
     * Picks a schedule screen. categoryId -1 means no category is chosen: if the schedule groups
     * by keywords, or the categorized_schedule resource is true, CategoriesActivity opens.
     * Otherwise CategoryId is added and the class is DayEventActivity for a one-day view,
     * ScheduleActivity when the button type is allevents, and MyScheduleActivity otherwise.
     * Example: schedule 7 with isOneDay false, category 3 and button type allevents gives
     * ScheduleActivity with CategoryId 3.
     */
    @Override
    public Intent getScheduleForCategory(Context ctx,
                                         int scheduleId,
                                         boolean isOneDay,
                                         Date date,
                                         int categoryId) {
        Intent intent = new Intent();
        intent.putExtra("Id", scheduleId);
        intent.putExtra("Name", "Schedule");
        // Date is Serializable, so it travels as a serializable extra; a null date simply leaves
        // the extra out.
        if (date != null) {
            intent.putExtra("Date", date);
        }
        intent.putExtra("isOneDay", isOneDay);

        boolean categorized = ctx.getResources().getBoolean(R.bool.categorized_schedule);

        // add categoryid
        Log.d(TAG, "category id is " + categoryId);
        // When neither grouping condition holds, -1 itself is passed on as CategoryId.
        if ((getScheduleGroupBy(scheduleId).equalsIgnoreCase("keywords") || categorized)
                && (categoryId == -1)) {
            intent.setClass(ctx, CategoriesActivity.class);
        } else {
            intent.putExtra("CategoryId", categoryId);
            // set activity class based off isOneday and dropdown option
            if (isOneDay) {
                intent.setClass(ctx, DayEventActivity.class);
            } else if (getScheduleButtonType(scheduleId).equalsIgnoreCase("allevents")) {
                intent.setClass(ctx, ScheduleActivity.class);
            } else {
                intent.setClass(ctx, MyScheduleActivity.class);
            }
        }
        return intent;
    }

  /**
   * Same as {@link #getScheduleForCategory} with no category selected.
   */
    @Override
    public Intent getSubScheduleIntentForId(Context context, int scheduleId, boolean isOnedDay, Date date) {
      return getScheduleForCategory(context, scheduleId, isOnedDay, date, -1);
    }

    /**
     * Returns the _id of the first row whose ItemType matches Schedule, or 0 when no such row
     * exists.
     */
    @Override
    public int getIdForSchedule() {
        int id = 0;
        String query;
        
        DatabaseService database = Factory.getMainDatabase();
        try{
            database.lock();
            query = "Select _id from Item WHERE ItemType LIKE 'Schedule'";
            Cursor cursor = database.rawQuery(query);
            if (cursor.moveToNext()) {
                id = cursor.getInt(0);
            }
            cursor.close();
        } finally{
            database.unlock();
        }
        return id;
    }

    /**
     * Same lookup as getIdForSchedule for the Profile type, returning 0 when no such row exists.
     */
    @Override
    public int getIdForSN() {
        int id = 0;
        String query;
        DatabaseService database = Factory.getMainDatabase();
        try{
            database.lock();
            query = "Select _id from Item WHERE ItemType LIKE 'Profile'";
            Cursor cursor = database.rawQuery(query);
            if (cursor.moveToNext()) {
                id = cursor.getInt(0);
            }
            cursor.close();
        } finally{
            database.unlock();
        }
        return id;
    }

    /**
     * The property name is lower-cased before lookup, so a caller passing neLat matches the key
     * nelat. Blank or non-numeric values keep the default: "abc" logs an error and returns the
     * default given.
     */
    private double getDoubleForValue(Map<String, String> iepMap, String propertyName, double defaultValue) {
        double val = defaultValue;
        String valString = iepMap.get(propertyName.toLowerCase());
        if (valString != null && valString.trim().length() > 0) {
            try {
                val = Double.parseDouble(valString);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Not a number:" + valString);
            }
        }
        return val;
    }

    /**
     * Public hook for the default GPS map class, used by getIntentForGpsMapButton and by the last
     * fallback in setupAdvancedGpsMapIntent.
     */
    public Intent setGpsMapClass(Intent intent, Context ctx) {
        intent.setClass(ctx, GoogleMapActivity.class);
        return intent;
    }

    /**
     * The class is chosen in order: the tiled_gps_map resource first, then the AdvancedParking
     * parking map type, then the default GPS map. Bounds extras are added in every case, with 0
     * for any corner value that is missing or malformed.
     */
    private Intent setupAdvancedGpsMapIntent(Intent intent, Context ctx, Map<String, String> ieps) {
        Log.d(TAG, "show advanced gps");
        if (ctx.getResources().getBoolean(R.bool.tiled_gps_map)) {
            intent.setClass(ctx, AbstractTileMapActivity.class);
        } else if (new IepChecker(ieps).getParkingMapType().equalsIgnoreCase("AdvancedParking")) {
            intent.setClass(ctx, AdvancedParkingMapActivity.class);
            Log.d(TAG, "show advanced parking");
        } else {
            intent = setGpsMapClass(intent, ctx);
        }
        double neLat = getDoubleForValue(ieps, "neLat", 0);
        double neLon = getDoubleForValue(ieps, "neLon", 0);
        double swLat = getDoubleForValue(ieps, "swLat", 0);
        double swLon = getDoubleForValue(ieps, "swLon", 0);
        intent.putExtra("neLat", neLat);
        intent.putExtra("neLon", neLon);
        intent.putExtra("swLat", swLat);
        intent.putExtra("swLon", swLon);
        return intent;
    }

    /**
     * Returns null for a null item. Otherwise the item's extra properties are copied in as string
     * extras, then Name, Content, ItemType and Id are set over them. A customcontentid property
     * wins over the item type; otherwise the type, compared ignoring case, picks the class and any
     * extras that type needs. Unhandled types go to setupCustomIntentForItem, and if that
     * declines, a PageActivity intent flagged unknown is returned and updateRequired is set.
     */
    @Override
    public Intent getIntentForItem(Context ctx, Item item) {
        Intent intent;
        Log.d(TAG, "STANDARD GetIntent");
        if (item == null) intent = null;
        else {
            String itemType = item.getItemType();
            intent = new Intent();
            repopulateADSIfNecessary();
            // The intent is handed to getItemExtraProperties before any extras are placed on it.
            Map<String, String> ieps = getItemExtraProperties(intent, item.getId());

            // Properties are copied first, so the fixed extras below replace any property that has
            // the same name, such as Name or Id.
            for (String key : ieps.keySet()) {
                intent.putExtra(key, ieps.get(key));
            }
            // The checker wraps the same property map and supplies the typed lookups used by the
            // branches below.
            IepChecker checker = new IepChecker(ieps);

            intent.putExtra("Name", item.getName());
            intent.putExtra("Content", item.getContent());
            intent.putExtra("ItemType", itemType);
            intent.putExtra("Id", item.getId());

            // Info is added only when it has text other than whitespace.
            String info = checker.getInfoContent();
            if (info != null && info.trim().length() > 0) {
                intent.putExtra("Info", info);
            }

            Log.d(TAG, "item is " + item.getName() + " item type is " + itemType);

            // A null type gives no intent, even though the extras were already collected.
            if (itemType == null) intent = null;
            else if (ieps.get("customcontentid") != null) {
                intent = setupCustomContentPointer(intent, ieps.get("customcontentid"));
            } else if (itemType.equalsIgnoreCase("Map")) {
                // Every map intent hides the sponsor and carries the locationaware property as a
                // boolean, defaulting to false.
                boolean locAware = checker.getBooleanForValue("locationaware", false);
                intent.putExtra("hidesponsor", true);
                intent.putExtra("isLocationAware", locAware);

                String mapType = checker.getMapType();
                // showLocationsForMap wins over every map type and opens a MenuActivity instead of
                // a map.
                if (checker.showLocationsForMap()) {
                    intent.setClass(ctx, MenuActivity.class);
                } else if (mapType.equalsIgnoreCase("Gps")
                        || mapType.equalsIgnoreCase("Cartesian")) {
                    boolean useLookupTable = checker.getBooleanForValue("uselookuptable", false);
                    boolean showMySpot = checker.getBooleanForValue("showcarspot", false);
                    intent.putExtra("useLookupTable", useLookupTable);
                    intent.putExtra("showMySpot", showMySpot);

                    // The parking check below always sets the class again. For example, a
                    // Cartesian map whose parking type is not OnSiteParkingMap ends as
                    // AmpMapActivity with both CartesianMap and GPSMap set to true.
                    if (mapType.equalsIgnoreCase("Cartesian")) {
                        intent.putExtra("CartesianMap", true);
                        intent.setClass(ctx, AmpMapActivity.class);
                    }
                    if (checker.getParkingMapType().equalsIgnoreCase("OnSiteParkingMap")) {
                        intent.setClass(ctx, GpsParkingMapActivity.class);
                    } else {
                        intent.putExtra("GPSMap", true);
                        intent.setClass(ctx, AmpMapActivity.class);
                    }

                } else if (mapType.equalsIgnoreCase("AugmentedReality")) {
                    intent.setClass(ctx, ArMapActivity.class);
                    // A missing, malformed or zero distance leaves the extra unset: "250" adds
                    // 250.0f, while "far" is caught and adds nothing.
                    String strMaxDistance = ieps.get(IEP_AR_MAXIMUM_DISTANCE);
                    float maxDistance = 0f;
                    if (strMaxDistance != null) {
                        try {
                            maxDistance = Float.parseFloat(strMaxDistance);
                        } catch (NumberFormatException e) {
                        }
                    }
                    if (maxDistance != 0f) {
                        intent.putExtra(IEP_AR_MAXIMUM_DISTANCE, maxDistance);
                    }

                } else if (mapType.equalsIgnoreCase("advancedgps")) {
                    intent = setupAdvancedGpsMapIntent(intent, ctx, ieps);
                } else if (mapType.equalsIgnoreCase("Tiled")) {

                    // GPS-tiled maps get lower-case bound extras such as swlat, while
                    // setupAdvancedGpsMapIntent writes neLat-style names; both look up the
                    // property lower-cased.
                    if (checker.getTiledMapType().equalsIgnoreCase("Gps")) {
                        intent.setClass(ctx, AbstractTileMapActivity.class);
                        double swlat = getDoubleForValue(ieps, "swlat", 0);
                        double swlon = getDoubleForValue(ieps, "swlon", 0);
                        double nelat = getDoubleForValue(ieps, "nelat", 0);
                        double nelon = getDoubleForValue(ieps, "nelon", 0);

                        intent.putExtra("swlat", swlat);
                        intent.putExtra("swlon", swlon);
                        intent.putExtra("nelat", nelat);
                        intent.putExtra("nelon", nelon);
                    } else {
                        intent.setClass(ctx, TileMapActivity.class);
                    }
                } else if (checker.getParkingMapType().equalsIgnoreCase("RodeoExpressParkingMap")) {
                    intent.setClass(ctx, ExpressParkingMapActivity.class);
                } else {
                    intent.setClass(ctx, StaticMapActivity.class);
                }
            }

            else if (itemType.equalsIgnoreCase("NearestLocationFinder")) {
                // The map view is used only when locationdisplayviewtype is present and is not
                // list; a missing value or list opens NearestLocationActivity.
                String viewType = checker.getValue("locationdisplayviewtype");
                if (viewType != null
                        && (viewType == null || !viewType.equalsIgnoreCase("list"))) {
                	// set map activity class and necessary extras
                	int mapId = checker.getIntForValue("mapId", 0);
                	// Only a positive mapId property replaces the Id extra, so the map screen gets
                	// the map's id instead of the item's own id.
                	if (mapId > 0) {
                	    intent.putExtra("Id", mapId);
                	}

                    intent.putExtra("hidesponsor", true);
                    String keywordFilter = ieps.get(IEP_KEYWORD_FILTER);
                    if (keywordFilter != null) {
                        intent.putExtra(IEP_KEYWORD_FILTER, keywordFilter);
                    }
                    intent.putExtra("isLocationAware", true);

                    // Overridable hook; the base class targets GoogleMapActivity.
                    setNearestLocationFinderClass(ctx, intent);

                    intent.putExtra("showNearMe", true);
                    // The near-me radius comes from the app's integer resource, not from the
                    // item's properties.
                    intent.putExtra("nearMeRadius",
                            ctx.getResources().getInteger(R.integer.near_me_radius));
                    intent.putExtra("expandSideTab", false);
                } else {
                    intent.setClass(ctx, NearestLocationActivity.class);
                }
            } else if (itemType.equalsIgnoreCase("Tour")) {
                // A custom tour wins over a social tour type; any other tour opens TourActivity.
                if (checker.isCustomTour()) {
                    intent.setClass(ctx, CustomTourActivity.class);
                } else if (checker.getTourType().equalsIgnoreCase("social")) {
                    intent.setClass(ctx, SocialTourIntroActivity.class);
                } else {
                    intent.setClass(ctx, TourActivity.class);
                }
            } else if (itemType.equalsIgnoreCase("Menu") || itemType.equalsIgnoreCase("RssFeed")) {
                // The checks run in a fixed order, so an item that matches several flags gets the
                // first: image map, photo share, image menu, favoritable, POI, tour, local RSS or
                // RssFeed type, then grid and gallery menu types, and MenuActivity last.
                String menuType = checker.getMenuType();
                if (checker.isImageMap()) {
                    intent.setClass(ctx, PageActivity.class);
                } else if (checker.isPhotoShare()) {
                    intent.setClass(ctx, PhotoShareActivity.class);
                } else if (checker.isImageMenu()) {
                    intent.setClass(ctx, ImageMenuActivity.class);
                } else if (checker.isFavoritableMenu()) {
                    intent.setClass(ctx, FavoritableMenuActivity.class);
                } else if (checker.isPoiMenu()) {
                    // POI menus get no activity class here
                } else if (checker.isTour()) {
                    Log.d(TAG, "is tour");
                    intent.setClass(ctx, TourMenuActivity.class);
                } else if (checker.isLocalRss() || itemType.equalsIgnoreCase("RssFeed")) {
                    intent.setClass(ctx, LocalRssMenuActivity.class);
                    intent.putExtra("Content", item.getContent());
                } else if (menuType != null && menuType.equalsIgnoreCase("grid")) {
                    intent.setClass(ctx, GridMenuActivity.class);
                } else if (menuType != null && menuType.equalsIgnoreCase("gallery")) {
                    intent.setClass(ctx, GalleryActivity.class);
                } else {
                    Log.d(TAG, "is regular menu");
                    intent.setClass(ctx, MenuActivity.class);
                }
            } else if (itemType.equalsIgnoreCase("ScoreCard")) {
                intent.setClass(ctx, ScoringMenuActivity.class);
            } else if (itemType.equalsIgnoreCase("KeywordGroup")) {
                intent.setClass(ctx, KeywordGroupActivity.class);
            } else if (itemType.equalsIgnoreCase("Postcard")) {
                // Without a camera an alert is shown and no activity is started.
                if (checkCamera(ctx, item.getName())) {
                    intent.setClass(ctx, PostcardActivity.class);
                } else {
                    intent = null;
                }
            } else if (itemType.equalsIgnoreCase("MySchedule")) {
                intent.setClass(ctx, MyScheduleActivity.class);
            } else if (itemType.equalsIgnoreCase("Schedule") || itemType.equalsIgnoreCase("ScheduleView")) {
                    
                // A ScheduleView points at another schedule, and its source id goes into both
                // schedulesource and ScheduleId.
                if (itemType.equalsIgnoreCase("ScheduleView")) {
                    int scheduleSource = checker.getScheduleSourceId();
                    intent.putExtra("schedulesource", scheduleSource);
                    intent.putExtra("ScheduleId", scheduleSource);
                }
                
                // daily opens DayEventActivity for the current date, calendar picks a shifted or
                // normal calendar, multipledays and locations have their own screens, and any
                // other value falls back to ScheduleActivity.
                String scheduleType = checker.getScheduleType();
                if (scheduleType.equalsIgnoreCase("daily")) {
                    intent.setClass(ctx, DayEventActivity.class);
                    intent.putExtra("Date", new Date());
                } else if (scheduleType.equalsIgnoreCase("calendar")) {
                    String calendarType = checker.getCalendarType();
                    if (calendarType.equalsIgnoreCase("shifted")) {
                        intent.setClass(ctx, ShiftedCalendarActivity.class);
                    } else {
                        intent.setClass(ctx, CalendarActivity.class);
                    }
                } else if (scheduleType.equalsIgnoreCase("multipledays")) {
                	intent.setClass(ctx, MultipleDaysActivity.class);
                } else if (scheduleType.equalsIgnoreCase("locations")) {
                    intent.setClass(ctx, EventLocationActivity.class);
                } else {
                    intent.setClass(ctx, ScheduleActivity.class);
                }
            } else if (itemType.equalsIgnoreCase("Location")) {
                intent.setClass(ctx, PageActivity.class);
            } else if (itemType.equalsIgnoreCase("Page") || itemType.equalsIgnoreCase("Event")
                    || itemType.equalsIgnoreCase("form")) {
                // Items built by getIntentForQuery are plain Item objects, so only a caller that
                // passes an Event gets EventId.
                if (item instanceof Event) {
                    intent.putExtra("EventId", ((Event) item).getEventId());
                }
                intent.setClass(ctx, PageActivity.class);
            } else if (itemType.equalsIgnoreCase("Twitter")) {
                if (checker.isTwitterType()) {
                    intent.setClass(ctx, TwitterHashTagActivity.class);
                } else {
                    intent.setClass(ctx, TwitterActivity.class);
                }
            } else if (itemType.equalsIgnoreCase("Url") || itemType.equalsIgnoreCase("media")) {
                // Content is matched by substring for both Url and media types, so .pls is tested
                // before .mp3; content ending in a.mp3 goes to VideoViewActivity with VideoUrl
                // set.
                if (item.getContent().contains(".pls")) {
                    intent.setClass(ctx, AudioPlayerActivity.class);
                } else if (item.getContent().contains(".mp3")) {
                    intent.putExtra("VideoUrl", item.getContent());
                    intent.setClass(ctx, VideoViewActivity.class);
                } else if (itemType.equalsIgnoreCase("media")) {
                    // mediatype image opens ImageViewActivity; any other value loads the mediaurl
                    // property in UrlActivity, replacing the Content extra.
                    String mediaType = SettingsManager.getStringSetting(Integer.valueOf(item.getId()), "mediatype", "");
                    if (mediaType.equalsIgnoreCase("image")) {

                        intent.setClass(ctx, ImageViewActivity.class);
                    } else {
                        String content = ieps.get("mediaurl");
                        intent.putExtra("Content", content);
                        intent.setClass(ctx, UrlActivity.class);
                    }
                } else {
                    // externalurl true replaces the intent with a plain VIEW intent on the content
                    // URI, dropping every extra collected above so the system chooses the handler.
                    if (checker.getBooleanForValue("externalurl", false)) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(item.getContent()));
                    } else {
                        intent.setClass(ctx, UrlActivity.class);
                    }
                }
            } else if (itemType.equalsIgnoreCase("Header") || itemType.equalsIgnoreCase("NoItems")) {
                intent = null; // headers don't do anything.
            } else if (itemType.equalsIgnoreCase("Profile")) {
                if (ctx.getResources().getBoolean(R.bool.is_pbn)) {
                    intent.setClass(ctx, ProfilePostModActivity.class);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.setClass(ctx, PbnProfileActivity.class);
                }
            } else if (itemType.equalsIgnoreCase("FriendFinder")) {
                intent.setClass(ctx, FriendFinderActivity.class);
            } else if (itemType.equalsIgnoreCase("Survey")) {
                intent.setClass(ctx, SurveyActivity.class);
            } else if (itemType.equalsIgnoreCase("Weather")) {
                intent.setClass(ctx, WeatherActivity.class);
            } else if (itemType.equalsIgnoreCase("AccessoPurchaseMenu")) {
                // CLEAR_TOP reuses a BuyTicketsActivity already on the back stack and finishes the
                // activities above it, instead of stacking another.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(ctx, BuyTicketsActivity.class);
            } else if (itemType.equalsIgnoreCase("AccessoPurchaseLookup")) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setClass(ctx, PastOrderSearchActivity.class);
            } else if (itemType.equalsIgnoreCase("PointOfInterest")) {

                // The keyword check in isNps picks PoiGroup; all other points of interest open
                // StandardPoiActivity.
                if (isNps(ctx, item.getId())) {
                    intent.setClass(ctx, PoiGroup.class);
                } else {
                    intent.setClass(ctx, StandardPoiActivity.class);
                }

            } else if (itemType.equalsIgnoreCase("LoginScreen")) {
                intent.setClass(ctx, LoginActivity.class);
            }

            else if (itemType.equalsIgnoreCase("MemberCard")) {
                intent.setClass(ctx, MemberCardActivity.class);
                // A missing year text becomes an empty string, so the extra is always present for
                // MemberCardActivity.
                String memberCardYearText = ieps.get(IEP_MEMBER_CARD_YEAR_TEXT);
                if (memberCardYearText == null) {
                    memberCardYearText = "";
                }
                intent.putExtra(IEP_MEMBER_CARD_YEAR_TEXT, memberCardYearText);
            } else if (itemType.equalsIgnoreCase("search")) {
                intent.setClass(ctx, SearchActivity.class);
            } else if (itemType.equalsIgnoreCase("qrcodescanner")) {
                intent.setClass(ctx, QrCaptureActivity.class);
            } else if (itemType.equalsIgnoreCase("settings")) {
                intent.setClass(ctx, SettingsActivity.class);
            } else if (itemType.equalsIgnoreCase("applaunch")) {
                // Opens the installed app named by playstorepackagename. When the package manager
                // has no launch intent for it, a VIEW intent for the store details page is used
                // instead; either way, the extras collected above are dropped.
                String packageName = ieps.get("playstorepackagename");

                Log.d(TAG, "packageName:" + packageName);

                PackageManager pm = ctx.getPackageManager();
                Intent appStartIntent = pm.getLaunchIntentForPackage(packageName);
                if (appStartIntent == null) {
                    String data = "http://play.google.com/store/apps/details?id=" + packageName;
                    appStartIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
                }

                intent = appStartIntent;
            } else if (itemType.equalsIgnoreCase("CustomContentPointer")) {
                intent = setupCustomContentPointer(intent, ieps.get("customcontentid"));
            } else {
                Log.d(TAG, "setupCustom");
                // Subclasses accept extra types by configuring the intent and returning true;
                // false leads to the unknown-item path.
                if (setupCustomIntentForItem(ctx, intent, item)) {
                    Log.d(TAG, "have Custom");
                } else {
                    // PushActivityTask.onPostExecute sees this flag and shows the update alert
                    // instead of starting fillerIntent.
                    updateRequired = true;
                    Intent fillerIntent = new Intent();
                    fillerIntent.setClass(ctx, PageActivity.class);
                    fillerIntent.putExtra("unknown", true);
                    fillerIntent.putExtra("ItemType", "None");
                    Log.d(TAG, "Hmm, itemType is \"" + itemType + ".\"  What am I supposed to do with that?");
                    intent = fillerIntent;
                }
            }

        }
        return intent;
    }

    /**
     * Overridable so other builds can send NearestLocationFinder map views to a different class.
     */
    protected void setNearestLocationFinderClass(Context ctx, Intent intent) {
        intent.setClass(ctx, GoogleMapActivity.class);
    }

    /**
     * The type is lower-cased and compared with = rather than LIKE; the last matching row decides
     * the intent.
     */
    @Override
    public Intent getIntentForItemType(Context ctx, String itemType) {

        String query = "Select * FROM Item WHERE ItemType='" + escapeSqlLiteral(itemType.toLowerCase()) + "'";

        Log.d(TAG, "query is " + query);
        return getIntentForQuery(ctx, query);
    }

    public static void showUpdateAlert(final Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        String title = LibraryApplication.getAppDomainSetting("UnknownItemAlertTitle");
        if (title == null || title.trim().length() == 0) {
            title = ctx.getResources().getString(R.string.unknown_item_title);
        }

        String message = LibraryApplication.getAppDomainSetting("UnknownItemAlertText");
        if (message == null || message.trim().length() == 0) {
            message = ctx.getResources().getString(R.string.unknown_item_message);
        }

        builder.setTitle(title);
        builder.setMessage(message);
        // Started from the ctx passed in, so the dialog and the market intent share the caller's
        // context.
        builder.setPositiveButton(R.string.update_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "package is:" + LibraryApplication.context.getPackageName());
                ctx.startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + LibraryApplication.context.getPackageName())));
            }

        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();

    }

    /**
     * Override this method to set up intents for item types not handled here.
     **/
    public boolean setupCustomIntentForItem(Context ctx, Intent intent, Item item) {
        // The base version handles no custom types, so every unhandled type reaches the
        // unknown-item path.
        return false;
    }

    /**
     * Turns an intent into a fragment argument Bundle: the data URI goes under _uri, the action
     * under _action, then all extras are added. A null intent gives an empty Bundle.
     */
    public static Bundle intentToFragmentArguments(Intent intent) {
      Bundle arguments = new Bundle();
      if (intent == null) {
        return arguments;
      }
      final Uri data = intent.getData();
      if (data != null) {
        arguments.putParcelable("_uri", data);
      }

      final String action = intent.getAction();
      if (action != null) {
        arguments.putString("_action", action);
      }

      final Bundle extras = intent.getExtras();
      if (extras != null) {
        // putAll runs last, so an extra named _uri or _action replaces the entries added above.
        arguments.putAll(intent.getExtras());
      }

      return arguments;
    }

     @Override
    public Fragment getFragment(Intent intent) {
        // The fragment class name replaces every "Activity" in the fully qualified name with
        // "Fragment": com.zenvevia.amp.lib.web.PageActivity becomes
        // com.zenvevia.amp.lib.web.PageFragment. The intent must have an explicit component, and
        // the derived class must exist for Fragment.instantiate.
        String className = intent.getComponent().getClassName();
        className = className.replace("Activity", "Fragment");
        Fragment fragment = Fragment.instantiate(LibraryApplication.context, className, intentToFragmentArguments(intent));
        return fragment;
    }
     
     
     /**
      * Returns true when the device reports FEATURE_CAMERA. Otherwise it queues a No Camera
      * Detected alert naming the item and returns false, which makes getIntentForItem return null
      * for the postcard.
      */
     private boolean checkCamera(Context ctx, String itemName) {
         boolean rval = false;
         if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
             String alertMessage = "Your device doesn't have a camera, which " + itemName + " requires.";

             final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
             builder.setTitle("No Camera Detected");
             builder.setMessage(alertMessage);
             // Called from PushActivityTask's worker thread: the alert is shown on the main thread.
             new Handler(Looper.getMainLooper()).post(new Runnable() {
                 public void run() {
                     builder.show();
                 }
             });
             rval = false;
         } else {
             rval = true;
         }
         return rval;
     }

    /**
     * Reads the MapType property directly under the database lock, passing "" as the default and
     * starting from "" as well.
     */
    @Override
    public String getMapType(Item item) {
        DatabaseService database = Factory.getMainDatabase();
        String mapType = "";
        try{
            database.lock();
            int id = item.getId();
            mapType = database.getItemExtraProperty(id, "MapType", "");
            
        } finally {
            database.unlock();
        }
        return mapType;
    };

    /**
     * Custom content pointers need to be custom implemented by projects. Projects should check for their own custom
     * content pointers, then fall back to this method for any that aren't custom.
     * @param intent - intent to be loaded/set
     * @param customContentId - customContentId to determine which activity we want to point to 
     */
    public Intent setupCustomContentPointer(Intent intent, String customContentId) {
      // The base version returns the intent untouched, whatever the id.
      return intent;
    }

    /**
     * The base version always throws a RuntimeException, so only an overriding class can supply a
     * cached maps intent.
     */
    @Override
    public Intent getCachedMapsIntent(Context ctx) {
        throw new RuntimeException("Default Cached Maps button not supported in non-PBN Projects");
    }
}
