/*
 * Syncer for the main database. It prunes old events, reads the highest stored revision of a table
 * and records new per-table maximum revisions, each under the database lock, which a finally block
 * releases. The constructor applies a configured items-per-page value, and setupDatabase binds the
 * syncer to Factory's main database.
 */
package com.zenvevia.amp.lib.sync;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.LibraryApplication;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.persistance.DatabaseService;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ContentSyncer extends AbstractContentSyncer {
	
	private static final String TAG = "ContentSyncer";
	
	@Override
	public void handleOldEvents(int numDaysToIntercept) {
		DatabaseService database = this.getDatabase();
		try {
			database.lock();
			int daysToIntercept = numDaysToIntercept; //get past events to keep
			// -1 keeps 730 days. The extra day below turns a request of 5 into a cutoff 6 days
			// before now.
			if (daysToIntercept == -1) { //keep all (up to 2 years in the past)
				daysToIntercept = 730;
			}
			
			Calendar startDate = new GregorianCalendar();
			
			daysToIntercept++; //keep one additional day
			startDate.add(Calendar.DAY_OF_YEAR, daysToIntercept * -1);
			
			long timeToDeleteAt = startDate.getTimeInMillis();

			// SQLite substr is 1-based, so this reads the 13 characters starting at the seventh,
			// casts them to an integer and compares that with the cutoff in epoch milliseconds.
			database.delete("Event", "CAST(substr(Event.StartTimeWithOffsetDateTime, 7, 13) as INTEGER) < ?", Long.toString(timeToDeleteAt));
		} catch(NoClassDefFoundError e) {
			Log.d(TAG, "Class not defined", e);
		} finally { 
			database.unlock();
		}
	}
	
	public ContentSyncer() throws SQLException {
		Log.d(TAG, "about to get db_name in contentsyncer");
		
		int numItemsPerPage = LibraryApplication.context.getResources().getInteger(R.integer.num_items_per_page);
		
		// Default "never configured" value "0"
		if(numItemsPerPage != 0) {
			this.setNumItems(numItemsPerPage);
		}
	}
	
	@Override
	public void setupDatabase() {

		DatabaseService db = Factory.getMainDatabase();
		this.setDatabase(db);
	}

	@Override
	public void syncUserData(String tableName) {
	}

	@Override
	public int getMaxRevNumber(String revField, String tableName, int sort) {
		int revNum = 0;
		
		// Null arguments or an SQLiteException leave the result at 0.
		if (revField != null && tableName != null) {
			DatabaseService database = this.getDatabase();
			try {
				database.lock();
				StringBuilder sbQuery = new StringBuilder("SELECT MAX(" + tableName + "." + revField + ") FROM " + tableName);
				
				StringBuilder sb = new StringBuilder(" INNER JOIN Item ON Item._id=").append(tableName);
				// ItemSubitem links to Item through ChildId; every other table links through
				// ItemID.
				if (!"ItemSubitem".equalsIgnoreCase(tableName)) {
					sb.append(".ItemID");
				} else {
					sb.append(".ChildId");
				}
				
				// match event items when sort is 2, otherwise non-event items
				StringBuilder whereClause = new StringBuilder(" WHERE Item.ItemType");
				if (sort != 2) {
					whereClause.append("!");
				}
				whereClause.append("='event'");// based on the type of sort
				
				StringBuilder sbRawQuery = new StringBuilder(sbQuery.toString());
				// Sort 0 takes the maximum over the whole table. Otherwise the Item join is added,
				// except for the Item table itself, along with the type filter. Example: sort 2 on
				// EventItem with field R gives SELECT MAX(EventItem.R) FROM EventItem INNER JOIN
				// Item ON Item._id=EventItem.ItemID WHERE Item.ItemType='event'.
				if (sort != 0) {
					if(!"Item".equalsIgnoreCase(tableName)) {
						sbRawQuery.append(sb.toString());
					}
					sbRawQuery.append(whereClause.toString());
				}
				
				Log.d(TAG, "Max revision query: " + sbRawQuery);
				
				Cursor cursor = database.rawQuery(sbRawQuery.toString());
				// MAX yields one row, so the loop keeps that single value.
				while (cursor.moveToNext()) {
					revNum = cursor.getInt(0);
				}
				cursor.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
			} finally {
				database.unlock();
			}
		}
		Log.d(TAG, "have revNum from Db:" + revNum);
		
		return revNum;
	}
	
	@Override
	public void updateMaxRevisionNumber(String tableName, int maxRevision) {
		Log.d(TAG, "updating max rev to " + maxRevision + " for " + tableName);
		ContentValues revisionContentValues = new ContentValues();
		// Lowercased to match the server names used by AbstractLoadingService; TableName is passed
		// to insertOrUpdate as the key column.
		revisionContentValues.put("[TableName]", tableName.toLowerCase());
		revisionContentValues.put("[MaxRevision]", maxRevision);
		DatabaseService db = getDatabase();
		
		try {
			db.lock();
			long rowId = db.insertOrUpdate("MaxRevisionNumbers", revisionContentValues, "TableName");
			Log.d(TAG, "Successfully updated rowId " + rowId + " in the max rev table");
		} catch(SQLiteException e) {
			e.printStackTrace();
		} finally { 
			db.unlock();
		}
	}
}
