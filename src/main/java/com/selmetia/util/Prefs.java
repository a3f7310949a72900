package com.selmetia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selmetia.HowfarApplication;

/**
 * The app's settings in the default preferences file. The calls without a Context, and those given
 * a null Context, use HowfarApplication.appContext.
 */
public class Prefs {

	private static SharedPreferences prefs(Context context) {
		if (context == null)
			context = HowfarApplication.appContext;
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getString(Context context, String key, String defValue) {
		return prefs(context).getString(key, defValue);
	}

	public static String getString(String key, String defValue) {
		return getString(null, key, defValue);
	}

	public static String getPref(Context context, String key, String defValue) {
		return getString(context, key, defValue);
	}

	public static String getPref(String key, String defValue) {
		return getString(null, key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	public static void putString(String key, String value) {
		putString(null, key, value);
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return prefs(context).getBoolean(key, defValue);
	}

	public static boolean getBoolean(String key, boolean defValue) {
		return getBoolean(null, key, defValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).commit();
	}

	public static void putBoolean(String key, boolean value) {
		putBoolean(null, key, value);
	}

	public static void setBoolean(String key, boolean value) {
		putBoolean(null, key, value);
	}

	public static long getLong(String key, long defValue) {
		return prefs(null).getLong(key, defValue);
	}

	public static void setLong(String key, long value) {
		prefs(null).edit().putLong(key, value).commit();
	}

	/**
	 * Removes every key, the contact-copy and sync state included.
	 */
	public static void clear() {
		prefs(null).edit().clear().commit();
	}

	/**
	 * Ends the login: removes the session id and the logged-in flag; the number, pin and the
	 * contact state stay.
	 */
	public static void clearSession() {
		prefs(null).edit().remove("session-id").remove("user-logged-in").commit();
	}
}
