/*
 * Wraps the application's private SharedPreferences file in static getters and setters for strings
 * and flags, fetching the file from MyApplication on each call. Writes use apply, which updates
 * memory at once and disk later, so a read right after a put sees the new value.
 */
package com.qualaro.robin.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.qualaro.utils.MyApplication;

/**
 * The app's saved settings (selected language and currency, app id, saved login), kept in the
 * application's SharedPreferences. A missing string reads as "" and a missing flag as false.
 */
public class PreferenceStore {
    private static final String PREFS_NAME = "AppPreferences";

    private static SharedPreferences prefs() {
        return MyApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return getString(key, "");
    }

    /**
     * Lets a caller choose its own fallback instead of "".
     */
    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return prefs().getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }
}
