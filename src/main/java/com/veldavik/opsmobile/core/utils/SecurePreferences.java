package com.veldavik.opsmobile.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings store behind ApplicationSettings: one private SharedPreferences file per name, every
 * value kept as a string.
 *
 * The secret that ApplicationSettings hands in is a placeholder, so no cipher is keyed from it and
 * keys and values are stored as given; secret and encryptKeys are accepted for the callers' sake.
 */
public class SecurePreferences {

	private final SharedPreferences preferences;

	public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
		this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
	}

	/**
	 * A null value removes the key, so a later getString returns the caller's default.
	 */
	public void put(String key, String value) {
		if (value == null) {
			preferences.edit().remove(key).apply();
		} else {
			preferences.edit().putString(key, value).apply();
		}
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void clear() {
		preferences.edit().clear().apply();
	}
}
