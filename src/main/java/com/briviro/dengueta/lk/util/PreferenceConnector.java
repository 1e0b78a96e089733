package com.briviro.dengueta.lk.util;

import android.content.Context;

/**
 * Reads and writes the app's shared preferences, such as the tempURL of a chosen download.
 */
public class PreferenceConnector {

	public static final String PREF_NAME = "com.briviro.dengueta.lk";

	public static void writeString(Context context, String key, String value) {
		context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
				.putString(key, value).commit();
	}

	public static String readString(Context context, String key, String defValue) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
				.getString(key, defValue);
	}
}
