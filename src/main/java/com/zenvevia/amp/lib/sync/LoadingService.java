/*
 * Supplies the app-specific loading steps. It opens the database and waits until it is ready,
 * reads table revision numbers from it, and works out how many past and future days of events to
 * cache. It also hands the data service host, app domain and files directory to inherited setters.
 * Its methods read the application context captured at construction and the Guice-injected host
 * provider and event service. getMaxRevisionsFromDb uses the database that loadDatabase stores, so
 * loadDatabase must have succeeded first.
 */
package com.zenvevia.amp.lib.sync;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.TableRevision;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.provider.ItemSearch;
import com.zenvevia.amp.lib.schedule.EventService;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class LoadingService extends AbstractLoadingService{
	@Inject private EventService eventSvc;
	@Inject private HostProvider hostProvider;
	private final String TAG = LoadingService.class.getSimpleName();
	private Context mCtx;

	/**
	 * Reads the application context once, so LibraryApplication.context must be assigned before
	 * this object is created.
	 */
	public LoadingService(){
		mCtx = LibraryApplication.context;
	}

	@Override
	public void loadDatabase() {
		try{
			Factory.getDatabase(true);
			Log.d(TAG,"LOADING SERVICE GET DATABASE");
			DatabaseService db = Factory.getDatabase(false);

			db.waitForDatabaseReady();

			// The database is stored only after waitForDatabaseReady returns; on IOException the
			// method returns early and stores nothing.
			this.setDatabase(db);
		}catch(IOException e){
			// This runs off the UI thread and holds no activity, so the message is a toast posted
			// to the main thread: a dialog needs an activity's window.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(mCtx, "It appears your device does not have enough disk space to support this application.  Please try deleting some content before attempting to launch this application again.", Toast.LENGTH_LONG).show();
				}
			});
			return;
		}
		Log.d(TAG,"finished loading database");
	}


	@Override
	public void addGeoLocationServices() {
	}

	@Override
	public void setupContentSyncer() {
		boolean hasMultipleDomains = mCtx.getResources().getBoolean(R.bool.has_multiple_domains);
		if(hasMultipleDomains)
			ItemSearch.getInstance().ensureLoaded(mCtx.getApplicationContext());
	}

	@Override
	public void setContentStrings() {
		String host = hostProvider.getDataServiceUrl();
		String appDom = AppDomain.getAppDomainID();
		setAppDomainString(appDom);
		setContentStrings(host, appDom);
	}


	@Override
	public void calculateEventValues() {
		int newEventsCached = getFutureDays();
		// -30 and -60 are replaced by counts to the end of this month or of next month, today
		// included; on day 10 of a 31-day month -30 gives 31 - 10 + 1 = 22.
		if(newEventsCached == -30){
			Calendar c = new GregorianCalendar();
			int maxDays = c.getActualMaximum(Calendar.DAY_OF_MONTH);
			newEventsCached = maxDays - c.get(Calendar.DAY_OF_MONTH) + 1;
		} else if(newEventsCached == -60){
			Calendar c = new GregorianCalendar();
			int maxDaysThisMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH) - c.get(Calendar.DAY_OF_MONTH);
			// Adding a month to the 31st lands on the next month's last day, so the next month's
			// length is still right; on 10 January with a 28-day February, -60 gives 21 + 28 + 1 =
			// 50.
			c.add(Calendar.MONTH, 1);
			int maxDaysNextMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
			newEventsCached = maxDaysThisMonth + maxDaysNextMonth + 1;
		}

		// -1 means unset, so a stored -1 also falls through to the resource default.
		int oldEventsCached = LibraryApplication.getAppDomainSettingInt("numDaysInPast", -1);
		if(oldEventsCached == -1)
			oldEventsCached = mCtx.getResources().getInteger(R.integer.old_events_cached);

		calculateEventValues(oldEventsCached, newEventsCached);
	}

	public int getFutureDays(){
		// Tries the saved preference, then the app domain setting, then the string resource,
		// stopping at the first value other than -1; a non-numeric resource string throws
		// NumberFormatException.
		int returnee = mCtx.getSharedPreferences("LaunchPrefs", 0).getInt("NumDaysToCache", -1);
		if(returnee == -1)
			returnee = LibraryApplication.getAppDomainSettingInt("numDaysInFuture", -1);		
		if(returnee == -1)
			returnee = Integer.parseInt(mCtx.getResources().getString(R.string.event_days_to_cache));
		return returnee;
	}

	@Override
	public void setLocalFilesDirectory() {
		setFilesDirectory(mCtx.getFilesDir().getAbsolutePath());
	}

	@Override
	public Map<String, TableRevision> getMaxRevisionsFromDb() {
		Map<String, TableRevision> dic = new HashMap<String, TableRevision>();
		DatabaseService db = getDatabase();
		Log.d(TAG, "is database null?" + (db == null));
		try{
			db.lock();
			Cursor c = db.rawQuery("SELECT TableName, MaxRevision FROM MaxRevisionNumbers");
			Log.d(TAG,"have rows: " + c.getCount());
			while(c.moveToNext()){
				// Keys are lower-cased, so table names differing only in case collapse and the
				// last row read wins.
				String table = c.getString(0).toLowerCase();
				TableRevision info = new TableRevision(table, c.getInt(1));
				dic.put(table, info);
			}
			c.close();
		}catch(SQLiteException e){
			// A query error is logged rather than thrown, so callers get whatever rows were read
			// before it, possibly an empty map.
			Log.e(TAG, "There was an error querying maxrevisionnumbers.");
			e.printStackTrace();
		}	finally{
			db.unlock();
		}
		return dic;
	}

	@Override
	public EventService getEventService() {
		return eventSvc;
	}
}
