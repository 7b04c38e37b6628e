package com.zenvevia.amp.lib.persistance;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvevia.amp.lib.Factory;
import com.zenvevia.amp.lib.FileService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Represents a database manager, used to handle concurrent access to the database. The db must be locked
 * before doing most operations on it; operating without the lock throws a RuntimeException.
 */
public class DatabaseServiceImpl implements DatabaseService {	
	// =====================================================================
	// CONSTANTS
	// =====================================================================
	public final static String TAG = "DatabaseManager";
	public static AtomicInteger lastDomainStarted = new AtomicInteger(0);
	// =====================================================================
	// FIELDS
	// =====================================================================
	private String dbName;
	private int versionNumber;
	private Context mCtx;
	private String dbPath;
	private boolean wipeOldVersions;
	
	private MySQLiteOpenHelper myHelper;
	private ReentrantLock myLock = new ReentrantLock();
	private CountDownLatch myDatabaseReady = new CountDownLatch(1);
	private boolean myHoldDbOpen = false;
	
	// =====================================================================
	// CONSTRUCTOR
	// =====================================================================
	/**
	 * Constructs a new instance of the DbManager and sets up the proper database's name, context and version number
	 * 
	 * @param context
	 *            The context of the application
	 * @param dbName
	 *            The filename for the database
	 * @param dbVersionNumber
	 *            The version integer for the database
	 * @param wipeOldVersion
	 *            A flag denoting whether or not to write over old database versions
	 * @throws IOException
	 */
	public DatabaseServiceImpl(Context context, String dbName, int dbVersionNumber, boolean wipeOldVersion) throws IOException {
		this.mCtx = context;
		this.dbName = dbName;
		this.versionNumber = dbVersionNumber;
		this.wipeOldVersions = wipeOldVersion;
		this.init();
	}

	/**
	 * Returns once init has finished its first open attempt, whether or not that succeeded. An
	 * interrupt is only logged and the method returns early.
	 */
	public void waitForDatabaseReady() {
		try {
			myDatabaseReady.await();
		} catch (InterruptedException e) {
			Log.e(TAG, "waiting for database was interrupted. expect errors.", e);
		}
	}

	// =========================================
	// INTERNAL METHODS
	// =========================================
	private void init() throws IOException {
		Log.d(TAG, "calling MySQLiteOpenHelper constructor");
		dbPath = mCtx.getDatabasePath(dbName).getParent() + "/";
		Log.d(TAG, "DbPath: " + dbPath);
		myHelper = new MySQLiteOpenHelper(this.mCtx, dbPath, this.dbName, null, versionNumber);
		// open and close the database to trigger the database copy if necessary.
		Log.d(TAG, "begin open database on init");
		try {
			// attempt to open the database
			getDatabase().close();
		} catch (Exception e) {
			Log.e(TAG, "exception while trying to open the database on init. expect more errors.", e);
		} finally {
			// In finally so waiting threads are released even when the first open failed.
			myDatabaseReady.countDown();
		}
		Log.d(TAG, "finish open database on init");
	}

	// =========================================
	// LOCKING METHODS
	// =========================================
	/**
	 * Locks the database. This method must be invoked before doing any operation on the database, like select,
	 * insert, transactions, and so on.<br/>
	 * <br/>
	 * Locking again from a thread that already holds the lock results in a RuntimeException.
	 */
	@Override
	public final void lock() {
		// Nested locking is refused because ReentrantLock counts holds: one unlock after two locks
		// would still hold the lock, and the inner unlock would run closeDatabase while the outer
		// code is still working.
		if (myLock.isHeldByCurrentThread()) {
			throw new RuntimeException(
					"lock already taken by this thread. unlock could result in unlocking too early.");
		}
		myLock.lock();
	}

	/**
	 * Unlocks the database. This method must be invoked after doing any operation, like select, insert,
	 * transactions, and so on in the current thread. Failure to unlock will end up with deadlock in other threads.<br/>
	 * <br/>
	 * 
	 * Attempting to unlock a database without locking it will result in a RuntimeException.
	 */
	@Override
	public final void unlock() {
		// Checked first so an unlock from a thread without the lock fails with this class's
		// message before myLock.unlock is reached.
		ensureLocked();
		// While holdOpen is in effect, unlocking skips closeDatabase; finishHoldOpen ends the
		// hold.
		if (!myHoldDbOpen) {
			this.closeDatabase();
		}
		myLock.unlock();
	}

	public final void holdOpen() {
		myHoldDbOpen = true;
	}

	/**
	 * Must be paired with an earlier holdOpen, otherwise it throws.
	 */
	public final void finishHoldOpen() {
		if (!myHoldDbOpen) {
			throw new RuntimeException(
					"finishHoldOpen was called when the db was not being held open. this should never happen.");
		}
		myHoldDbOpen = false;
		this.closeDatabase();
	}

	private final void closeDatabase() {
		// Intentionally leaves the database open.
	}

	private final void ensureLocked() {
		if (!myLock.isHeldByCurrentThread()) {
			throw new RuntimeException("Database lock is not held by this thread. Must try with lock() first.");
		}
	}

	private final SQLiteDatabase getDatabase() {
		return myHelper.getWritableDatabase();
	}

	@Override
	public final String getItemExtraProperty(int itemId, String propertyName, String defaultVal) {
		String val = this.getItemExtraProperty(itemId, propertyName);
		// The default also replaces a stored value that is null.
		if (val==null) {
			val = defaultVal;
		}
		return val;
	}

	@Override
	public final String getItemExtraProperty(int itemId, String propertyName) {
		// Lowercased to match the stored keys; LIKE in SQLite also compares ASCII letters
		// case-insensitively, and % or _ in the name act as wildcards.
		propertyName = propertyName.toLowerCase();
		String answer = null;
		Cursor cursor = this.query("ItemExtraProperties", new String[] {"ItemId", "PropertyName","Value"}, "PropertyName LIKE ? AND ItemId=" + itemId, new String[] {propertyName}, null, null, null);
		// When several rows match, the last one wins; with no match the result is null.
		while (cursor.moveToNext()) {
			answer = cursor.getString(cursor.getColumnIndex("Value"));	
		}
		cursor.close();
		return answer;
	}
	
	@Override
	public Map<String, String> getItemExtraProperties(int id) {
		return this.getItemExtraProperties(id, null);
	}

	/**
	 * Get a set of ItemExtraProperties and put them into a Map
	 * 
	 * @param id the id of the item
	 * @param obj an optional Intent that also receives each property as an extra
	 * @return the Map
	 */
	@Override
	public Map<String, String> getItemExtraProperties(int id, Object obj) {
		Map<String, String> iepMap = new HashMap<String, String>(); 
		Cursor cursor = this.query("ItemExtraProperties",new String[] {"PropertyName", "Value" }, "ItemId=?", Integer.toString(id));
		while (cursor.moveToNext()) {
			// Keys are lowercased, so names differing only in case collapse into one entry and the
			// last row wins.
			String propertyName = cursor.getString(0).toLowerCase();
			String value = cursor.getString(1);
			iepMap.put(propertyName, value);
			// Also copy the property into the given Intent
			if (obj != null) 
				((Intent)obj).putExtra(propertyName, value);	
		}
		cursor.close();
		return iepMap;	
	}
	
	@Override
	public final String getAppDomainSetting(String propertyName) {
		// Returns an empty string, not null, when no row matches; the last matching row wins
		// otherwise.
		String propValue = "";
		Cursor cursor = this.query("AppDomainSettings", new String[] {"Name","Value"}, "Name LIKE ?" , new String[] {propertyName}, null, null, null);
		while (cursor.moveToNext()) {
			propValue = cursor.getString(cursor.getColumnIndex("Value"));
		}
		cursor.close();
		return propValue;
	}
	@Override
	public final Map<String, String> getAppDomainSettings() {
		Map<String, String> settingMap = new HashMap<String, String>(); 
		Cursor cursor = this.query("AppDomainSettings", new String[] {"Name", "Value" });
		while (cursor.moveToNext()) {
			// Keys are lowercased here, while getAppDomainSetting passes the name to LIKE
			// unchanged.
			String propertyName = cursor.getString(0).toLowerCase();
			String value = cursor.getString(1);
			settingMap.put(propertyName, value);
		}
		cursor.close();
		return settingMap;	
	}
	@Override
	public final Cursor rawQuery(String sql)  {
		ensureLocked();
		Cursor cursor = this.rawQuery(sql,(String[]) null);
		return cursor;
	}
	@Override
	public final Cursor rawQuery(String sql, String... selectionArgs)  {
		ensureLocked();
		// The cursor is returned open and the caller must close it.
		Cursor cursor = getDatabase().rawQuery(sql,selectionArgs);
		return cursor;
	}
	public void attachUserDatabase() {
		// The alias cannot be bound as a parameter, so only the path is passed as an argument.
		String attachString = "attach database ? as "+ Factory.getUserDbName();
		final String path = dbPath+Factory.getUserDbName();
		Log.d(TAG, "attaching db with query:"+attachString+" using path "+path);
		try{
			getDatabase().execSQL(attachString,new String[]{path});
		} catch(SQLException se){
			Log.d(TAG, "Exception attaching user database");	
		}
	}
	public void dettachUserDatabase() {
		try {
			getDatabase().execSQL("detach database "+ Factory.getUserDbName());
		} catch (SQLException e) {
			e.printStackTrace();
		} 
	}
	@Override
	public int delete(String table, String whereClause, String... whereArgs){
		ensureLocked();
		int deleted = getDatabase().delete(table,whereClause,whereArgs);
		return deleted;
	}
	@Override
	public int delete(String table, String whereClause) {
		ensureLocked();
		int answer = delete(table, whereClause, (String[])null);
		return answer;
	}
		
	public int deleteAll(String table) {
		ensureLocked();
		// "1" is a where clause true for every row, so all rows are removed.
		int answer = delete(table, "1", (String[])null);
		return answer;
	}
	/**
	 * Updates the table to set the following values of the ContentValues to the rows defined by the where clause
	 * 
	 * @param tableName
	 * @param cValues
	 * @param where
	 * @return
	 */
	@Override
	public final int update(String tableName, ContentValues cValues, String where) {
		ensureLocked();
		// No arguments are bound, so the where clause must hold literal values.
		int val = getDatabase().update(tableName, cValues, where, null);
		return val;
	}
	
	@Override
	public final int update(String tableName, ContentValues cValues, String where, String... whereArgs) {
		ensureLocked();
		int val = getDatabase().update(tableName, cValues, where, whereArgs);
		return val;
	}

	@Override
	public long replace(String table, ContentValues values) {
		ensureLocked();
		return getDatabase().replace(table, null, values);
	}
	
	/**
	 * Inserts the ContentValues into the given tableName
	 * 
	 * @param tableName
	 * @param cValues
	 * @return
	 */
	@Override
	public final long insert(String table, ContentValues values) {
		ensureLocked();
		// Returns the new row id, or -1 on error.
		long val = getDatabase().insert(table, null, values);
		return val;
	}
	
	@Override
	public final void insert(String table, String key, String value) {
		ContentValues newValues = new ContentValues();
		newValues.put(key,value);
		// The row id or error result of insert is discarded.
		insert(table, newValues);
	}
	
	@Override
	public final void insert(String table, String key, int value) {
		ContentValues newValues = new ContentValues();
		newValues.put(key,value);
		insert(table, newValues);
	}
	
	@Override
	public final void insert(String table, String key, double value) {
		ContentValues cValues = new ContentValues();
		cValues.put(key,value);
		insert(table, cValues);
	}
	
	/**
	 * Same as insertOrUpdate with "_id" as the id column.
	 */
	@Override
	public final long insertOrUpdate(String table, ContentValues values) {
		return insertOrUpdate(table, values, "_id");
	}
	
	/**
	 * Replaces the row identified by the id column. The values must contain the
	 * bracketed id column, otherwise a RuntimeException is thrown.
	 */
	@Override
	public final long insertOrUpdate(String table, ContentValues values, String idColumnName) {
		ensureLocked();
		// The key is looked up with brackets, so values must have been put under "[id]" rather
		// than the bare column name.
		String contentValueId = values.getAsString("["+idColumnName+"]");
		if(contentValueId == null){
			throw new RuntimeException("["+idColumnName+"] is missing from the ContentValues.");
		}
		// REPLACE removes a conflicting row and inserts a new one, so columns absent from values
		// fall back to their defaults. Returns the row id, or -1 on error.
		long val = getDatabase().replace(table, null, values);
		return val;
	}
	// =========================================
	// QUERIES
	// =========================================	
	@Override
	public final Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		ensureLocked();
		return getDatabase().query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	@Override
	public final Cursor query(String tableName, String[] columns, String selection, String[] selArgs, String groupBy, String having, String orderBy, String limit) {
		ensureLocked();
		return getDatabase().query(tableName, columns, selection, selArgs, groupBy, having, orderBy, limit);
	}
	
	@Override
	public final Cursor query(String tableName, String[] columns, String selection, String[] selArgs, String groupBy, String having, String orderBy) {
		ensureLocked();
		return getDatabase().query(tableName, columns, selection, selArgs, groupBy, having, orderBy);
	}
	
	@Override
	public final Cursor query(String tableName, String[] columns) {
		return query(tableName, columns, null);
	}
		
	@Override
	public final Cursor query(String table, String[] columns, String selection, String... selectionArgs) {
		ensureLocked();
		return getDatabase().query(table, columns, selection, selectionArgs, null, null, null);
	}
	// =========================================
	// TRANSACTIONS
	// =========================================
	@Override
	public final void beginTransaction() {
		ensureLocked();
		Log.d(TAG, "beginTransaction(). thread="+Thread.currentThread().getName());
		getDatabase().beginTransaction();
	}

	@Override
	public final void endTransaction() {
		ensureLocked();
		Log.d(TAG, "endTransaction(). thread="+Thread.currentThread().getName());
		// Calls outside a transaction are ignored instead of throwing, so unbalanced end calls are
		// tolerated.
		if (getDatabase().inTransaction()) {
			getDatabase().endTransaction();
		}
	}

	@Override
	public final void setTransactionSuccessful() {
		ensureLocked();
		Log.d(TAG, "setTransactionSuccessful(). thread="+Thread.currentThread().getName());
		// Ignored when no transaction is open.
		if (getDatabase().inTransaction()) {
			getDatabase().setTransactionSuccessful();
		}
	}
	// =====================================================================
	// PRIVATE CLASS
	// =====================================================================
	private class MySQLiteOpenHelper extends SQLiteOpenHelper {
		private String dbPath;
		private String dbName;
		SQLiteDatabase db_Read = null;
		
		/* Constructor */
		public MySQLiteOpenHelper(Context context, String path, String name, SQLiteDatabase.CursorFactory factory, int version) throws IOException {
			super(context, name, factory, version);
			this.dbPath = path;
			this.dbName = name;
			Log.d(TAG, "constructing MySQLiteOpenHelper.");
            if (checkDatabase(version)){
                Log.d(TAG, "database already exists [MySQLiteOpenHelper]");
            }
            else{
            	// create an empty database in the default path, then overwrite it with the pre-populated one from the assets
            	db_Read = this.getReadableDatabase();
            	db_Read.close();
            	this.getWritableDatabase();
                copyDatabase();
                this.close();
        		Log.d(TAG, "finished initializing db:"+dbName);
            }
		}
		
		/* Events */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "MySQLiteOpenHelper onCreate. version:"+db.getVersion());
			// Applies only when the helper creates a new file.
			db.setPageSize(8192);
			// A new database has no tables yet: run the upgrade scripts from version 0.
			onUpgrade(db, 0, versionNumber);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
			if(!wipeOldVersions){
				Log.d(TAG, "Upgrading from "+oldVer+" to "+newVer);
				Resources res = mCtx.getResources();
				// Runs every step after the stored version up to the new one, e.g. 3 to 5 runs the
				// scripts for 4 and 5 in that order.
				for(int versionNum = oldVer+1; versionNum<=newVer; versionNum++){
					//First check if we've defined any differential scripts that we need to run
					String fileName;
					// Any database whose name contains "user" shares the "user_amp_N" scripts,
					// regardless of its full name.
					if(dbName.contains("user"))fileName = "user_amp_"+versionNum;
					else fileName = dbName+"_"+versionNum;
					Log.d(TAG, "looking for file named:"+fileName);
					try {
						//Check if the differential file exists
						InputStream is = res.openRawResource(res.getIdentifier(fileName, "raw", mCtx.getPackageName()));
						String str = FileService.getStringForInputStream(is);
						String[] statements = str.split(";");
						for(String statement : statements){
							// Blank pieces, such as any text after the last semicolon, are
							// skipped.
							if(statement.trim().length()>0){
								Log.d(TAG, "executing statement:"+statement);
								db.execSQL(statement);
							}
						}
					}catch(SQLException e){
						throw e;
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
        }
		
		
		// =========================================
		// INTERNAL METHODS
		// =========================================
        private void copyDatabase() throws IOException {
        	final String outFileName = dbPath+dbName; 	    
		    // Writes to dbPath+dbName, which must be the same file the helper opens by name, or
		    // the copied data is never read.
		    OutputStream myOutput = new FileOutputStream(outFileName);
		    try {
			    final int BUFFER_SIZE = 1024;
		        byte[] buffer = new byte[BUFFER_SIZE];
		        int bufferLength;
		        int assetIndex = 'a';
			    Log.d(TAG, "COPYING DATABASE!!!");
		    	//Open local db as inputstream, to be read in pieces until no further piece can be opened
		        while (true) {
		        	// Pieces are named from the database name plus two letters, e.g. "amp" gives
		        	// "ampaa", "ampab", "ampac" in order. The loop has no exit condition; it ends
		        	// only when opening the next piece throws FileNotFoundException, so every piece
		        	// must exist without gaps in the sequence. Any other IOException deletes the
		        	// partial file and is thrown.
		        	String dbPieceName = dbName+'a'+(char)assetIndex;
		        	Log.d(TAG, "dbPieceName: "+dbPieceName);
		        	InputStream myInput = mCtx.getAssets().open(dbPieceName);
	                Log.d(TAG, "successfully opened "+dbPieceName);
		        	
			        while ((bufferLength = myInput.read(buffer)) > 0) {
			            myOutput.write(buffer, 0, bufferLength);
			        }
	                Log.d(TAG, "successfully wrote "+dbPieceName+" to output stream");
			        assetIndex++;
		        	myInput.close();
		        }
		    } catch(FileNotFoundException ioe){
		    	Log.e(TAG, "IOException thrown when trying to open an asset", ioe);
		    } catch(IOException ioe){
		    	myOutput.close();
		    	new File(outFileName).delete();
		    	throw ioe;
		    }
	        myOutput.flush();
	        myOutput.close();
        }
	   /**
	   * Check if the database already exist to avoid re-copying the file each time you open the application.
	   * @param newVersion
	   * @return true if it exists, false if it doesn't
	   */
        private boolean checkDatabase(int newVersion) {
        	Log.d(TAG, "Start checkdatabase");
        	SQLiteDatabase checkDB = null;
        	boolean exist = false;
	    	try{
	    		String fullPath = dbPath+dbName;
	    		Log.d(TAG, "CHECKING DATABASE AT PATH:"+fullPath);
	    		checkDB = SQLiteDatabase.openDatabase(fullPath, null, SQLiteDatabase.OPEN_READONLY);
	    		onOpen(checkDB);
	    	}catch(SQLiteException e){
	    		Log.d(TAG, "database does't exist");
	    	}
	    	// Stays 0 when the file could not be opened.
	    	int oldVersion = 0;
	    	if(checkDB != null){
	    		Log.d(TAG, "database exists. checking version and quality");
	    		oldVersion = checkDB.getVersion();
	    		exist = true;
	    		checkDB.close();
	    	}
	    	Log.d(TAG, "old version: "+oldVersion);
	    	
	    	// an old database version needs to be replaced with the new database
	    	if(wipeOldVersions && newVersion!=oldVersion){
	    		exist=false;
	    	}
	    	return exist;
        }
	}

	@Override
	public ResultSet rawQueryWithResultSet(String sql) {
		return null;
	}

	@Override
	public String getDatabaseName() {
		return dbName;
	}

	public void deleteDatabase() {
		List<String> dirArray = new ArrayList<String>();
	    // Table names are collected and the cursor closed before deleting, so no cursor is left
	    // open over sqlite_master while rows are removed.
	    Cursor c = getDatabase().rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
	    while (c.moveToNext()) {
	       String s = c.getString(0);
	       // android_metadata is kept. Only rows are deleted; every table stays in place.
	       if (!s.equals("android_metadata")) 
	    	   dirArray.add(s);
	    }
	    c.close();
	    
	    for (String table : dirArray) {
    	   getDatabase().delete(table, null, null);
	    }
	}
}
