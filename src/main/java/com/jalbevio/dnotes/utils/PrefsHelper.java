/*
 * Wraps the app's default SharedPreferences in a lazily created singleton, so every caller shares
 * one preferences object and one editor. Each put, remove or clear goes through that shared editor
 * and is applied asynchronously at once. The getters return the stored value, or the given default
 * when the key is missing or the read throws.
 */
package com.jalbevio.dnotes.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsHelper {

    private static final String TAG = "n";

    // Preferences.
    private static SharedPreferences preferences;

    // Editor.
    private static SharedPreferences.Editor editor;

    // Instance
    private static PrefsHelper instance;

    /**
     * The editor is created once here and reused by every later write.
     */
    @SuppressLint("CommitPrefEdits")
    private PrefsHelper(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their context.
     */
    public static PrefsHelper getInstance(Context context) {
        if (null == instance) {
            Logger.debug(TAG, "Creating new PrefsHelper instance");
            instance = new PrefsHelper(context);
        }
        return instance;
    }

    public void clear() {
        editor.clear().apply();
    }

    public void remove(String key) {
        editor.remove(key).apply();
    }

    public void putInt(String key, int val) {
        editor.putInt(key, val).apply();
    }

    public void putLong(String key, long val) {
        editor.putLong(key, val).apply();
    }

    public void putString(String key, String val) {
        editor.putString(key, val).apply();
    }

    public void putBoolean(String key, boolean val) {
        editor.putBoolean(key, val).apply();
    }

    // The getters fall back to the default when the stored value has another type.

    public int getInt(String key, int def) {
        // When getInt throws, as it does if the key holds another type, def is staged in the
        // shared editor but not applied. It is written only when a later put, remove or clear
        // applies the editor.
        try {
            return preferences.getInt(key, def);
        } catch (Exception e) {
            Logger.error(TAG, "Exception int casting", e);
            editor.putInt(key, def);
            return def;
        }
    }

    public long getLong(String key, long def) {
        try {
            return preferences.getLong(key, def);
        } catch (Exception e) {
            Logger.error(TAG, "Exception long casting", e);
            editor.putLong(key, def);
            return def;
        }
    }

    public String getString(String key, String def) {
        try {
            return preferences.getString(key, def);
        } catch (Exception e) {
            Logger.error(TAG, "Exception string casting", e);
            editor.putString(key, def);
            return def;
        }
    }

    public boolean getBoolean(String key, boolean def) {
        try {
            return preferences.getBoolean(key, def);
        } catch (Exception e) {
            Logger.error(TAG, "Exception boolean casting", e);
            editor.putBoolean(key, def);
            return def;
        }
    }
}
