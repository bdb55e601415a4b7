/*
 * One shared instance reads and writes boolean flags in the private app_prefs preferences file.
 */
package com.zalralor.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

	private static final PreferenceManager INSTANCE = new PreferenceManager();

	public static PreferenceManager get() {
		return INSTANCE;
	}

	private SharedPreferences prefs() {
		return App.get().getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
	}

	public boolean getBoolean(String key) {
		// A key that was never set reads as false.
		return prefs().getBoolean(key, false);
	}

	public void setBoolean(String key, boolean value) {
		// apply() updates the value in memory at once and writes it to disk in the background.
		prefs().edit().putBoolean(key, value).apply();
	}
}
