/*
 * Runs one sync pass against the app's web services. launchWebServices first has the subclass load
 * the database, set the files directory, set up the syncer, build the service URLs and compute
 * event date ranges. It then fetches the server's max revisions, keeps the tables whose server
 * revision is ahead of the local one, and queues a sync callable for each on the shared
 * SyncCallableService. Extra callables fetch future events and delete old ones, and
 * numServicesUpdating counts what was queued. The callable service reports back through
 * updateProgress, which forwards progress and completion to the LoadingDelegate, on the given
 * Handler's thread when one is supplied.
 */
package com.zenvevia.amp.lib.sync;

import android.os.Handler;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.ServiceToTableMap;
import com.zenvevia.amp.lib.SyncCallableService;
import com.zenvevia.amp.lib.TableRevision;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.schedule.EventService;
import com.zenvevia.amp.lib.transfer.MaxRevisionTO;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.inject.Inject;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Class to sync / load data from a web service.
 */
public abstract class AbstractLoadingService implements SyncCallableService.CallableDelegate {
	private final String TAG = "AbstractLoadingService";

	/**
	 * Count of queued callables, used by handleUpdate as the progress maximum and raised there
	 * when more callables remain than were counted. Only reset clears it, so a second launch
	 * without reset adds to the old total.
	 */
	private int numServicesUpdating = 0;
	@Inject
	private SyncCallableService callableSvc;
	@Inject
	private ServiceToTableMap serviceToTableMap;
	@Inject
	private HostProvider hostProvider;
	/**
	 * Set on each launch; handleUpdate calls it without a null check, so progress callbacks need a
	 * non-null delegate.
	 */
	private LoadingDelegate delegate;
	/**
	 * The four service base URLs are built by setContentStrings(String, String) and stay null
	 * until it runs.
	 */
	private String contentService;
	private String sponsorWebService;
	private String eventServiceName;
	private String surveyService;
	private String filesDirectory;

	/**
	 * Results of calculateEventValues; addServiceToSync and addFutureEventService read them, so
	 * they must be computed before any table is queued.
	 */
	protected int eventPastDaysToCache;
	protected int eventFutureDaysToCache;
	protected long eventDaysToSync;
	protected long numDaysServiceParameter;
	protected String startDateServiceParameter;
	protected String maxEventDate;
	protected String currentDateString;
	
	/**
	 * When non-null, progress callbacks are posted to this handler instead of running on the
	 * reporting thread.
	 */
	private Handler uiHandler;
	private DatabaseService database;
	private String appDomainString;

	/**
	 * 86,400,000 fits in an int, but multiplying it by another int overflows past about 24 days,
	 * so day counts are widened to long before multiplying.
	 */
	public static final int MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24;
	public static final int CACHE_NEXT_MONTH = -60;
	public static final int CACHE_REST_OF_MONTH = -30;

	public static final String ADS_NUM_DAYS_IN_PAST = "numDaysInPast";
	public static final String ADS_NUM_DAYS_IN_FUTURE = "numDaysInFuture";
	public static final String EVENT_CACHE_PREF = "NumDaysToCache";
	
	/**
	 * Call before relaunching so progress counts start from zero.
	 */
	public void reset() {
		numServicesUpdating = 0;
	}

	public void setServiceToTableMap(ServiceToTableMap serviceToTableMap) {
		this.serviceToTableMap = serviceToTableMap;
	}

	public void setAppDomainString(String appDomainString) {
		this.appDomainString = appDomainString;
	}

	public String getAppDomainString() {
		return appDomainString;
	}

	public SyncCallableService getCallableService() {
		return callableSvc;
	}

	public void setFilesDirectory(String _filesDirectory) {
		filesDirectory = _filesDirectory;
	}

	public String getFilesDirectory() {
		return filesDirectory;
	}

	public boolean launchWebServices(LoadingDelegate loadingDelegate) {
		return launchWebServices(null, null, loadingDelegate, null);
	}

	public boolean launchWebServices(LoadingDelegate loadingDelegate, Handler uih) {
		return launchWebServices(null, null, loadingDelegate, uih);
	}

	public abstract void setLocalFilesDirectory();

	public abstract void setupContentSyncer();

	public abstract void setContentStrings();

	public abstract void loadDatabase();

	public abstract void calculateEventValues();

	public void calculateEventValues(int pastDaysToCache, int nextDaysToCache) {
		eventFutureDaysToCache = nextDaysToCache; 
		eventPastDaysToCache = pastDaysToCache; 
		
		// Local offset from GMT in milliseconds, without daylight saving; adding it to epoch time
		// makes the GMT formatter below print the local calendar date.
		int gmtOffset = new GregorianCalendar().get(Calendar.ZONE_OFFSET);
		Log.d(TAG, "num days to cache:" + eventFutureDaysToCache);
			
		long eventCurrentDate = new java.util.Date().getTime() + gmtOffset;
		long currentMaxEventDate = this.getEventService().getMaxDate() ;
		// Example: stored events reaching two days past today give 2 - 0 + 1 = 3. With nothing
		// stored, eventDaysToSync keeps whatever the field already holds, and currentMaxEventDate
		// becomes a small number so maxEventDate falls back to today below.
		if(currentMaxEventDate > 0) {
			// days between today and the latest event stored on the phone
			eventDaysToSync =  (currentMaxEventDate / MILLISECONDS_IN_DAY) - (eventCurrentDate / MILLISECONDS_IN_DAY) + 1;
		} else { 
			currentMaxEventDate = eventFutureDaysToCache;
		}
		
		Log.d(TAG, "Existing event days:" + eventDaysToSync + "; PastDaysToCache:" + eventPastDaysToCache + "; FutureDaysToCache:" + eventFutureDaysToCache);
		// Midnight of the day before today in the shifted time, so the requested range always
		// starts one day back.
		long startDate = ((eventCurrentDate / MILLISECONDS_IN_DAY) - 1) * MILLISECONDS_IN_DAY;

		// Example: 3 stored days with 7 future days to cache requests 7 - 3 + 1 = 5 days; 7 or
		// more stored days requests none.
		if (eventDaysToSync >= eventFutureDaysToCache) {//if we have satisfied our day's worth of events 
			numDaysServiceParameter = 0;
		} else {
			//attempt to fill out the remaining future days with events
			numDaysServiceParameter = eventFutureDaysToCache - (eventDaysToSync > 0 ? eventDaysToSync : 0) + 1;
		}

		boolean getPastDays = (eventPastDaysToCache > 0);//get past days only if requested
		if (getPastDays) {
			//limit past days to the gap since the latest stored event, if that is shorter
			long pastEventDaysMillis;
			// Example: eventDaysToSync of -2 (latest stored event three days ago) with 5 past days
			// requested adds only 2 days, moving startDate back two days and adding 2 to numDays.
			// The long cast on the other branch avoids int overflow beyond 24 days.
			if(eventDaysToSync < 0 && -eventDaysToSync < eventPastDaysToCache) {
				pastEventDaysMillis = -eventDaysToSync * MILLISECONDS_IN_DAY;
			} else {
				pastEventDaysMillis = (long) eventPastDaysToCache * MILLISECONDS_IN_DAY;
			}
			startDate -= pastEventDaysMillis;
			numDaysServiceParameter += pastEventDaysMillis / MILLISECONDS_IN_DAY;
		}

		// The dates are already shifted to local time, so formatting in GMT keeps the local
		// calendar day; M/d/yyyy leaves month and day unpadded.
		SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		currentDateString = sdf.format(eventCurrentDate);
		startDateServiceParameter = sdf.format(startDate);
		
		// maxEventDate is where addFutureEventService starts: the latest stored event if it is
		// still ahead of now, otherwise today.
		if(currentMaxEventDate > eventCurrentDate) {
			maxEventDate = sdf.format(currentMaxEventDate);
		} else {
			maxEventDate = currentDateString;
		}
		Log.d(TAG, "startDate paramter: " + startDateServiceParameter + "; numDays parameter: " + numDaysServiceParameter);
	}

	public abstract void addGeoLocationServices();

	public boolean launchWebServices(String hostName, String appDomain, LoadingDelegate loadingDelegate) {
		return launchWebServices(hostName, appDomain, loadingDelegate, null);
	}

	/**
	 * This is the method that starts up the whole loading process.
	 * 
	 * @param hostName
	 * @param appDomain
	 * @return false if the tables to update could not be retrieved
	 */
	public boolean launchWebServices(String hostName, String appDomain, LoadingDelegate loadingDelegate, Handler uih) {
		// Stored before any work so getTablesToUpdate can report errors and updateProgress can
		// report progress.
		this.delegate = loadingDelegate;
		this.uiHandler = uih;

		Log.d(TAG, "LOAD DATABASE");
		// calculateEventValues must run before addServiceToSync, which reads startDateServiceParameter and
		// numDaysServiceParameter. setContentStrings must run before the service URLs are used.
		loadDatabase();
		setLocalFilesDirectory();
		setupContentSyncer();
		setContentStrings();
		calculateEventValues();
		// Blocks until the database is usable before revisions are compared. The field is only set
		// through setDatabase, so a subclass must have called it by this point.
		database.waitForDatabaseReady();

		Map<String, TableRevision> tablesToUpdate = null;

		try {
			// With neither host nor domain given, the configured data service host and AppDomain
			// id are used.
			if (appDomain == null && hostName == null)
				tablesToUpdate = getTablesToUpdate();
			else
				tablesToUpdate = getTablesToUpdate(hostName, appDomain);

		} catch (ConnectTimeoutException e) {
			// A timeout leaves tablesToUpdate null, so the launch returns false; handleError is
			// not called on this path.
			Log.d(TAG, "Catching timeout on getTablesToUpdate", e);
			Factory.getConnectionMode().handleTimeout();
		}

		if (tablesToUpdate == null) {
			Log.d(TAG, "tables to update is null. there was a problem");
			return false;
		} else {
			for (String tableName : tablesToUpdate.keySet()) {
				Log.d(TAG, "adding tableName:" + tableName);
				// Keys are local table names and each value carries the server revision to sync
				// from; only callables the service accepts are counted.
				boolean addedService = addServiceToSync(tableName, tablesToUpdate.get(tableName).getRevisionNumber());
				if (addedService) {
					incrementServiceCount();
				}

			}

			// Future events are requested only when caching is enabled and calculateEventValues
			// found days still missing.
			if (eventFutureDaysToCache > 0 && numDaysServiceParameter > 0) {
				Log.d(TAG, "need to cache future events");
				Log.d(TAG, "days of future events to cache: " + (eventFutureDaysToCache));
				addFutureEventService();
			}

			Log.d(TAG, "tables to update:" + tablesToUpdate.size());

			addGeoLocationServices();

			// The geolocation services are not counted in numServicesUpdating; handleUpdate raises
			// the total when more callables remain than were counted.
			callableSvc.addCallable(callableSvc.getDeleteEventsCallable(this, eventPastDaysToCache));
			// Counts the delete-events callable, which is queued whatever the table list holds.
			incrementServiceCount();
			callableSvc.setDatabase(database);
			// Must come last: callables and the database are registered first, and the service
			// reports back through this object's updateProgress.
			callableSvc.startSync(this);
		}

		return true;
	}

	/**
	 * Add a web service to the sync callable
	 * 
	 * @param tableName The table name
	 * @param revisionNumber The revision number to get data from
	 */
	public boolean addServiceToSync(String tableName, int revisionNumber) {
		// The order of checks decides routing. A name starting with "nonevent" goes to the event
		// service without a date range, even if it contains "sponsor". Only the exact name "event"
		// goes to the content service with the range; other names starting with "event" use the
		// event service with the range.
		if (tableName.startsWith("nonevent")) {
			return callableSvc.addServiceToSync(eventServiceName, tableName, revisionNumber);
		} else if (tableName.equals("event")) {
			return callableSvc.addServiceToSync(contentService, tableName, revisionNumber, startDateServiceParameter, numDaysServiceParameter);
		} else if (tableName.startsWith("event") && !tableName.equals("event")) {
			return callableSvc.addServiceToSync(eventServiceName, tableName, revisionNumber, startDateServiceParameter, numDaysServiceParameter);
		} else if (tableName.startsWith("survey")) {
			return callableSvc.addServiceToSync(surveyService, tableName, revisionNumber);
		} else if (tableName.contains("sponsor")) {
			return callableSvc.addServiceToSync(sponsorWebService, tableName, revisionNumber);
		} else {
			return callableSvc.addServiceToSync(contentService, tableName, revisionNumber);
		}
	}

	public Map<String, TableRevision> getTablesToUpdate() throws ConnectTimeoutException {
		return getTablesToUpdate(null, null);
	}

	/**
	 * Get a map of local table names to the server revisions that need syncing
	 * 
	 * @param hostName
	 * @param appDomain
	 * @return the tables to update, or null if the server revisions could not be retrieved
	 * @throws ConnectTimeoutException
	 */
	public Map<String, TableRevision> getTablesToUpdate(String hostName, String appDomain) throws ConnectTimeoutException {
		Map<String, TableRevision> tablesToUpdate = new HashMap<String, TableRevision>();

		List<TableRevision> serverRevisions = null;
		try {
			// A null appDomain alone selects the configured host and domain and ignores hostName.
			if (appDomain == null)
				serverRevisions = getRevisionNumbersFromServer();
			else
				serverRevisions = getRevisionNumbersFromServer(hostName, appDomain);
		} catch (RuntimeException re) {
			// we can be thrown if there is no connection while trying to start
			// a web service call
			serverRevisions = null;
			Log.e(TAG, "Error getting server revisions.", re);
		}
		// Connection or parse failures arrive as null. ConnectTimeoutException is not caught here
		// and propagates to the caller.
		if (serverRevisions == null) {
			// Bad return from parse of web service
			if (delegate != null) {
				Log.d(TAG, "there was a problem. server revisions is null");
				delegate.handleError();
			}
			return null;
		} else {// got back good return from parse of web service
			Log.d(TAG, "start serverRev:");
			for (TableRevision serverRev : serverRevisions) {// foreach serverRevisions (ie: Event,Content)
				// Server names are translated through the startup map. Server tables without a
				// mapping are never synced, and when two server names map to one local table only
				// the later entry is kept.
				if (serviceToTableMap.getStartupMap().get(serverRev.getTableName()) != null) { // if we have it in our map

					tablesToUpdate.put(serviceToTableMap.getStartupMap().get(serverRev.getTableName()), serverRev); // add table to list to update
					Log.d(TAG, "adding table to update:" + serviceToTableMap.getStartupMap().get(serverRev.getTableName()) + " at rev " + serverRev.getRevisionNumber());
				}
			}
			Log.d(TAG, "end serverRev");
			// Looked up below by server table name, the lowercase form the server list uses.
			Map<String, TableRevision> myRevisions = getMaxRevisionsFromDb();

			try {
				// The lock guards only the comparison; getMaxRevisionsFromDb above runs unlocked.
				database.lock();
				for (TableRevision serverRev : serverRevisions) {// foreach serverRevisions (ie: Event,Content)
					String tableName = serverRev.getTableName();
					Log.d(TAG, "Server: table " + serverRev.getTableName() + " is at rev " + serverRev.getRevisionNumber());
					TableRevision myRevValue = myRevisions.get(tableName);
					if (myRevValue != null) {
						// Equal revisions count as up to date. A table with no local revision
						// stays in the list and syncs from the server revision.
						if (myRevValue.getRevisionNumber() < serverRev.getRevisionNumber()) { 
							Log.d(TAG, "Local: table " + myRevValue.getTableName() + " is at rev " + myRevValue.getRevisionNumber() + " NEEDS Updating");
						} else {
							Log.d(TAG, "Local: table " + myRevValue.getTableName() + " is at rev " + myRevValue.getRevisionNumber() + " no need to update. removing:" + serviceToTableMap.getStartupMap().get(tableName));

							// we are up to date. Remove from tablesToUpdate
							tablesToUpdate.remove(serviceToTableMap.getStartupMap().get(tableName));
						}
					} else {
						Log.d(TAG, "don't have myRev for:" + serverRev.getTableName());
					}

				}
			} catch (Exception e) {
				// An exception mid-loop leaves the remaining tables in the list, so they are
				// synced rather than skipped.
				Log.e(TAG, "error retrieving maxRevisions from database");
				e.printStackTrace();
			} finally {
				database.unlock();
			}

			Log.d(TAG, "TABLES TO UPDATE:");
			for (String table : tablesToUpdate.keySet()) {
				Log.d(TAG, "table:" + table + " value table:" + tablesToUpdate.get(table).getTableName());
			}
		}
		return tablesToUpdate;
	}

	/**
	 * Get a list of revnumbers using the configured data service host and
	 * app domain
	 * 
	 * @return
	 * @throws ConnectTimeoutException
	 */
	public List<TableRevision> getRevisionNumbersFromServer() throws ConnectTimeoutException {
		String appDomain = AppDomain.getAppDomainID();
		String hostName = hostProvider.getDataServiceUrl();
		return getRevisionNumbersFromServer(hostName, appDomain);
	}

	/**
	 * Get a list of revnumbers from the webservice. default
	 * 
	 * @param hostName
	 *            The host for the datastore to sync with
	 * @param appDomain
	 *            The appdomain id for the app to sync with
	 * @return
	 * @throws ConnectTimeoutException
	 */
	public List<TableRevision> getRevisionNumbersFromServer(String hostName, String appDomain) throws ConnectTimeoutException {
		Log.d(TAG, "host name: " + hostName + " appDomain:" + appDomain);
		List<TableRevision> revisions = new ArrayList<TableRevision>();
		// hostName must end with a path separator because the path is appended directly.
		String url = hostName + "eventservice.svc/maxrevisions/app/" + appDomain;
		Log.d(TAG, "url is " + url);
		HttpAmpService connection = new HttpAmpService(url);
		JsonReader reader = connection.getReaderWithTimeout();
		Type jsonCollectionType = new TypeToken<Collection<MaxRevisionTO>>() {
		}.getType();
		GsonBuilder gs = new GsonBuilder();
		// UPPER_CAMEL_CASE maps Java field names to JSON members whose first letter is
		// capitalised.
		gs.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
		Collection<MaxRevisionTO> revisionCollection;
		try {
			// The finally closes the reader even when parsing throws; Gson's runtime exceptions
			// then reach getTablesToUpdate, which turns them into a null result.
			revisionCollection = gs.create().fromJson(reader, jsonCollectionType);
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				Log.e(TAG, "could not close maxrevisions", e);
			}
		}
		for (MaxRevisionTO maxRevision : revisionCollection) {
			// Keys are lowercased, the form ContentSyncer.updateMaxRevisionNumber stores, so
			// server and local names compare equal.
			revisions.add(new TableRevision(maxRevision.getKey().toLowerCase(), maxRevision.getValue()));
		}

		Log.d(TAG, "revisions has " + (revisions.size()) + " values");

		return revisions;
	}

	public abstract EventService getEventService();

	public abstract Map<String, TableRevision> getMaxRevisionsFromDb();
	
	/**
	 * Called once per accepted callable; the running total becomes the progress maximum.
	 */
	public void incrementServiceCount() {
		numServicesUpdating++;
		Log.d(TAG, "num servicesUpdating:" + numServicesUpdating);
	}

	/**
	 * Revision 0 requests these tables from maxEventDate over numDaysServiceParameter days. Each
	 * accepted one adds to numServicesUpdating.
	 */
	private void addFutureEventService() {
		String urlParams = "/since/%d?startDate=" + maxEventDate + "&numDays=" + numDaysServiceParameter;
		Log.d(TAG, "adding future events service callables");
		Log.d(TAG, "future event web service params:" +urlParams);
		// Starting at maxEventDate continues after the events already stored; table names are
		// passed with their mixed case as written.
		if (callableSvc.addServiceToSync(contentService, "Event", 0, maxEventDate, numDaysServiceParameter)) incrementServiceCount();
		if (callableSvc.addServiceToSync(eventServiceName, "EventItem", 0, maxEventDate, numDaysServiceParameter)) incrementServiceCount();
		if (callableSvc.addServiceToSync(eventServiceName, "EventItemKeywords", 0, maxEventDate, numDaysServiceParameter)) incrementServiceCount();
		if (callableSvc.addServiceToSync(eventServiceName, "EventItemlocation", 0, maxEventDate, numDaysServiceParameter)) incrementServiceCount();
		if (callableSvc.addServiceToSync(eventServiceName, "eventitemrelationships", 0, maxEventDate, numDaysServiceParameter)) incrementServiceCount();
		if (callableSvc.addServiceToSync(eventServiceName, "EventItemExtraProperties", 0, maxEventDate, numDaysServiceParameter)) incrementServiceCount();
	}

	public void setDatabase(DatabaseService database) {
		this.database = database;
	}

	/**
	 * Get the database instance for this app
	 * 
	 * @return
	 */
	public DatabaseService getDatabase() {
		return database;
	}

	public String getSurveyService() {
		return surveyService;
	}

	public String getContentService() {
		return contentService;
	}

	public String getSponsorWebService() {
		return sponsorWebService;
	}

	public String getEventServiceName() {
		return eventServiceName;
	}
	
	/**
	 * Each URL is webHost + "<Name>.svc/app/" + appID, so webHost must end with a separator.
	 */
	public void setContentStrings(String webHost, String appID) {
		surveyService = webHost + "Survey.svc" + "/app/" + appID;
		contentService = webHost + "Content.svc" + "/app/" + appID;
		sponsorWebService = webHost + "SponsorService.svc" + "/app/" + appID;
		eventServiceName = webHost + "EventService.svc" + "/app/" + appID;
	}

	/*
	 * (non-Javadoc)
	 * @see com.zenvevia.amp.lib.SyncCallableService.CallableDelegate#updateProgress(int)
	 */
	@Override
	public void updateProgress(final int callablesRemaining) {
		// Posting keeps delegate callbacks on the handler's thread; without a handler they run on
		// whichever thread the callable service reports from.
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					handleUpdate(callablesRemaining);

				}

			});
		} else {
			handleUpdate(callablesRemaining);
		}
	}

	private synchronized void handleUpdate(final int callablesRemaining) {
		// Uncounted callables such as the geolocation ones can make the remaining count exceed the
		// total, so the total is raised to keep progress from going negative. Example: 8 counted
		// with 3 remaining reports progress 5 of 8.
		if (callablesRemaining > numServicesUpdating) {
			numServicesUpdating = callablesRemaining;
		}
		int progress = numServicesUpdating - callablesRemaining;
		int max = numServicesUpdating;
		delegate.updateWebservice(progress, max);
		// finishedLoading fires on the report of zero remaining, right after the final progress
		// update.
		if (callablesRemaining == 0) {
			delegate.finishedLoading();
		}
	}
}
