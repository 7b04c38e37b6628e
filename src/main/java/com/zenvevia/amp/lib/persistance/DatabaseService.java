/*
 * Declares what a database offers its callers: waiting until it is ready, locking and holding it
 * open, item extra properties and app domain settings read as strings or string maps, raw SQL and
 * structured queries, inserts, replaces, updates and deletes on a named table, attaching a user
 * database, transactions, and the database's name and deletion. Queries answer with Android
 * Cursors, except one raw form, which answers with a java.sql ResultSet.
 */
package com.zenvevia.amp.lib.persistance;

import android.content.ContentValues;
import android.database.Cursor;

import java.sql.ResultSet;
import java.util.Map;

/**
 * Access to one SQLite database. Every operation must run between lock() and unlock() on the same
 * thread; locking twice from one thread throws.
 */
public interface DatabaseService {

	public void waitForDatabaseReady();

	// Locking
	public void lock();

	public void unlock();

	public void holdOpen();

	public void finishHoldOpen();

	// Settings and extra properties
	public String getItemExtraProperty(int itemId, String propertyName, String defaultVal);

	public String getItemExtraProperty(int itemId, String propertyName);

	public Map<String, String> getItemExtraProperties(int id);

	/**
	 * The intent parameter is typed Object, so any reference, or null, compiles here.
	 */
	public Map<String, String> getItemExtraProperties(int id, Object intent);

	public String getAppDomainSetting(String propertyName);

	public Map<String, String> getAppDomainSettings();

	// Raw SQL
	public Cursor rawQuery(String sql);

	/**
	 * selectionArgs is varargs, so a call may pass none, several or an array.
	 */
	public Cursor rawQuery(String sql, String... selectionArgs);

	public ResultSet rawQueryWithResultSet(String sql);

	// User database
	public void attachUserDatabase();

	public void dettachUserDatabase();

	// Writes
	public int delete(String table, String whereClause, String... whereArgs);

	public int delete(String table, String whereClause);

	public int deleteAll(String table);

	public int update(String tableName, ContentValues cValues, String where);

	public int update(String tableName, ContentValues cValues, String where, String... whereArgs);

	public long replace(String table, ContentValues values);

	public long insert(String table, ContentValues values);

	/**
	 * These three key/value inserts return nothing, unlike insert(table, values), which returns a
	 * long.
	 */
	public void insert(String table, String key, String value);

	public void insert(String table, String key, int value);

	public void insert(String table, String key, double value);

	public long insertOrUpdate(String table, ContentValues values);

	public long insertOrUpdate(String table, ContentValues values, String idColumnName);

	// Queries
	public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit);

	/**
	 * Takes the parameters of the form above minus its distinct flag; the next overload also drops
	 * limit.
	 */
	public Cursor query(String tableName, String[] columns, String selection, String[] selArgs, String groupBy, String having, String orderBy, String limit);

	public Cursor query(String tableName, String[] columns, String selection, String[] selArgs, String groupBy, String having, String orderBy);

	public Cursor query(String tableName, String[] columns);

	public Cursor query(String table, String[] columns, String selection, String... selectionArgs);

	// Transactions
	public void beginTransaction();

	public void endTransaction();

	public void setTransactionSuccessful();

	// Misc
	public String getDatabaseName();

	public void deleteDatabase();
}
