package com.zenvevia.amp.lib;

import com.zenvevia.amp.lib.persistance.DatabaseService;

/**
 * Reads settings. With an item id the item's extra property is read first, and the app-domain
 * setting of the same name is the fallback; with a null id only the app-domain setting is read.
 * Names match without regard to case. The overloads that take a DatabaseService run under the
 * caller's lock; the others take the lock themselves.
 */
public class SettingsManager {
	private static final String TAG = "SettingsManager";

	public static String getStringSetting(Integer itemId, String name, String defaultValue) {
		String value = null;
		if (itemId != null) {
			DatabaseService database = Factory.getMainDatabase();
			try {
				database.lock();
				value = database.getItemExtraProperty(itemId, name);
			} finally {
				database.unlock();
			}
		}
		if (value == null) {
			value = LibraryApplication.getAppDomainSetting(name);
		}
		if (value == null) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * The caller must already hold the lock of database.
	 */
	public static String getStringSetting(Integer itemId, String name, String defaultValue, DatabaseService database) {
		String value = null;
		if (itemId != null) {
			value = database.getItemExtraProperty(itemId, name);
		}
		if (value == null) {
			// an absent app-domain setting comes back as ""
			value = database.getAppDomainSetting(name);
			if (value != null && value.length() == 0) {
				value = null;
			}
		}
		if (value == null) {
			value = defaultValue;
		}
		return value;
	}

	public static boolean getBooleanSetting(String name, boolean defaultValue) {
		return getBooleanSetting(null, name, defaultValue);
	}

	public static boolean getBooleanSetting(Integer itemId, String name, boolean defaultValue) {
		return toBoolean(getStringSetting(itemId, name, null), defaultValue);
	}

	public static boolean getBooleanSetting(Integer itemId, String name, boolean defaultValue, DatabaseService database) {
		return toBoolean(getStringSetting(itemId, name, null, database), defaultValue);
	}

	public static int getIntegerSetting(Integer itemId, String name, int defaultValue) {
		return toInt(getStringSetting(itemId, name, null), defaultValue);
	}

	public static int getIntegerSetting(Integer itemId, String name, int defaultValue, DatabaseService database) {
		return toInt(getStringSetting(itemId, name, null, database), defaultValue);
	}

	private static boolean toBoolean(String value, boolean defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		return Boolean.parseBoolean(value.trim());
	}

	private static int toInt(String value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
