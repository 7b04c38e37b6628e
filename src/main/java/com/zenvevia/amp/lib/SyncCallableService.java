package com.zenvevia.amp.lib;

import android.util.Log;

import com.zenvevia.amp.lib.persistance.DatabaseService;
import com.zenvevia.amp.lib.sync.AbstractContentSyncer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Collects the table syncs of one loading run and runs them on a thread pool. Each table is
 * fetched from "<service base>/<service name>/since/<revision>", paged as "/<page>/<size>", or,
 * for a date window, with "?startDate=M/d/yyyy&numDays=N" and no paging. After each job the
 * delegate hears how many jobs are left.
 */
public class SyncCallableService {
	private static final String TAG = "SyncCallableService";
	private static final String SERVICE_ID_NAME = "Id";
	private static final String SERVICE_REVISION_NAME = "Revision";
	private static final int NUM_THREADS = 4;

	/**
	 * Sync table names (lower case, as the loading service passes them) to local tables.
	 */
	private static final Map<String, String> localTables = new HashMap<String, String>();
	static {
		localTables.put("item", "Item");
		localTables.put("itemextraproperties", "ItemExtraProperties");
		localTables.put("itemkeywords", "ItemKeywords");
		localTables.put("itemlocation", "ItemLocation");
		localTables.put("itemsubitem", "ItemSubItem");
		localTables.put("appdomainsettings", "AppDomainSettings");
		localTables.put("image", "Image");
		localTables.put("keywords", "Keywords");
		localTables.put("location", "Location");
		localTables.put("lookup", "Lookup");
		localTables.put("surveyquestion", "SurveyQuestion");
		localTables.put("surveyanswer", "SurveyAnswer");
		localTables.put("sponsor", "Sponsor");
		localTables.put("sponsororder", "SponsorOrder");
		localTables.put("staticsponsor", "StaticSponsor");
		localTables.put("event", "Event");
		for (String prefix : new String[] { "event", "nonevent" }) {
			localTables.put(prefix + "item", "Item");
			localTables.put(prefix + "itemextraproperties", "ItemExtraProperties");
			localTables.put(prefix + "itemkeywords", "ItemKeywords");
			localTables.put(prefix + "itemlocation", "ItemLocation");
			localTables.put(prefix + "itemrelationships", "ItemSubItem");
		}
	}

	/**
	 * Told after every finished job how many jobs are still running or waiting.
	 */
	public interface CallableDelegate {
		public void updateProgress(int callablesRemaining);
	}

	private List<SyncCallable> callables = new ArrayList<SyncCallable>();
	private DatabaseService database;
	private AbstractContentSyncer contentSyncer;
	private ExecutorService executorSvc;
	private AtomicInteger callablesRemaining = new AtomicInteger(0);

	public boolean addServiceToSync(String serviceBase, String tableName, int revisionNumber) {
		return addServiceToSync(serviceBase, tableName, revisionNumber, null, 0);
	}

	/**
	 * @param startDate first day of the window as M/d/yyyy, or null for no window
	 * @return false if the table is not known
	 */
	public boolean addServiceToSync(String serviceBase, String tableName, int revisionNumber, String startDate, long numDays) {
		String syncName = tableName.toLowerCase();
		String localTable = localTables.get(syncName);
		if (localTable == null) {
			Log.d(TAG, "no local table for " + tableName);
			return false;
		}
		int serviceType = AbstractContentSyncer.SERVICE_TYPE_NORMAL;
		if (syncName.startsWith("nonevent")) {
			serviceType = AbstractContentSyncer.SERVICE_TYPE_NONEVENT;
		} else if (syncName.startsWith("event")) {
			serviceType = AbstractContentSyncer.SERVICE_TYPE_EVENT;
		}
		String service = serviceBase + "/" + TableToServiceNameMap.getServiceName(localTable, serviceType) + "/since/%d";
		boolean paged = true;
		if (startDate != null) {
			service += "?startDate=" + startDate + "&numDays=" + numDays;
			paged = false;
		}
		Log.d(TAG, "adding " + localTable + " from " + service + " at rev " + revisionNumber);
		callables.add(new TableSyncCallable(localTable, service, revisionNumber, paged));
		return true;
	}

	/**
	 * A job that deletes events older than pastDays days (-1 keeps two years).
	 */
	public SyncCallable getDeleteEventsCallable(CallableDelegate delegate, final int pastDays) {
		SyncCallable callable = new SyncCallable() {
			@Override
			protected void sync() {
				contentSyncer.handleOldEvents(pastDays);
			}
		};
		callable.delegate = delegate;
		return callable;
	}

	public void addCallable(SyncCallable callable) {
		callables.add(callable);
	}

	public void setDatabase(DatabaseService database) {
		this.database = database;
	}

	/**
	 * Runs every job added so far; later jobs belong to the next run.
	 */
	public void startSync(CallableDelegate delegate) {
		contentSyncer = Factory.getContentSyncer();
		contentSyncer.setDatabase(database);
		List<SyncCallable> jobs = callables;
		callables = new ArrayList<SyncCallable>();
		callablesRemaining.set(jobs.size());
		executorSvc = Executors.newFixedThreadPool(NUM_THREADS);
		Log.d(TAG, "starting " + jobs.size() + " sync jobs");
		for (SyncCallable job : jobs) {
			if (job.delegate == null) {
				job.delegate = delegate;
			}
			executorSvc.submit(job);
		}
		executorSvc.shutdown();
	}

	/**
	 * One job. Whatever happens in it, the delegate hears of its end.
	 */
	public abstract class SyncCallable implements Callable<Void> {
		private CallableDelegate delegate;

		protected abstract void sync();

		@Override
		public Void call() {
			try {
				sync();
			} catch (Throwable tr) {
				Log.e(TAG, "sync job failed", tr);
			}
			int remaining = callablesRemaining.decrementAndGet();
			Log.d(TAG, "sync jobs remaining: " + remaining);
			delegate.updateProgress(remaining);
			return null;
		}
	}

	private class TableSyncCallable extends SyncCallable {
		private String tableName;
		private String service;
		private int serverRevisionNumber;
		private boolean paged;

		public TableSyncCallable(String tableName, String service, int serverRevisionNumber, boolean paged) {
			this.tableName = tableName;
			this.service = service;
			this.serverRevisionNumber = serverRevisionNumber;
			this.paged = paged;
		}

		@Override
		protected void sync() {
			Log.d(TAG, "syncing " + tableName + " from " + service);
			contentSyncer.syncWebService(tableName, service, SERVICE_ID_NAME, SERVICE_REVISION_NAME, serverRevisionNumber, paged);
		}
	}
}
