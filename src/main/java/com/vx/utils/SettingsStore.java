/*
 * Reads string settings from the app's default SharedPreferences; a key that was never stored
 * gives "" rather than null.
 */
package com.vx.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SettingsStore {

	private SharedPreferences prefs;

	public SettingsStore(Context actx) {
		prefs = PreferenceManager.getDefaultSharedPreferences(actx);
	}

	public String getString(String akey) {
		return prefs.getString(akey, "");
	}
}
