/*
 * Stores and reads strings in the default shared preferences. If initialize was not called first,
 * the preferences are set up lazily from community2go_appDelegate's context.
 */
package com.elvotra;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps string values in the app's preferences.
 */
public class SharedPreferenceHelper {
	private static SharedPreferences preferences;

	public static void initialize(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static SharedPreferences preferences() {
		if (preferences == null) initialize(community2go_appDelegate.getContext());
		return preferences;
	}

	public static void save(String key, String value) {
		// apply writes to disk asynchronously, but get sees the new value at once.
		preferences().edit().putString(key, value).apply();
	}

	public static String get(String key) {
		// A missing key reads as an empty string, not null.
		return preferences().getString(key, "");
	}

	public static void removeKey(String key) {
		preferences().edit().remove(key).apply();
	}
}
