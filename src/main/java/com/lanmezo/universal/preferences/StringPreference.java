/*
 * Reads and writes one string under its key; writes go through apply(), so they reach disk
 * asynchronously but later get() calls see them at once.
 */
package com.lanmezo.universal.preferences;

import android.content.SharedPreferences;

public class StringPreference extends BasePreference {

    public StringPreference(SharedPreferences preferences, String key) {
        super(preferences, key);
    }

    @Override
    public void delete() {
        // After removal, isSet() is false and get() returns null.
        preferences.edit().remove(key).apply();
    }

    /** Null when unset. */
    public String get() {
        return preferences.getString(key, null);
    }

    @Override
    public boolean isSet() {
        return preferences.contains(key);
    }

    /** set(null) removes the key. */
    public void set(String value) {
        preferences.edit().putString(key, value).apply();
    }
}
