/*
 * Binds a SharedPreferences store to one key; subclasses read and write the value there, and
 * delete() and isSet() act on that key.
 */
package com.lanmezo.universal.preferences;

import android.content.SharedPreferences;

/**
 * One value of shared preferences, under its key.
 */
public abstract class BasePreference {

    protected final SharedPreferences preferences;
    protected final String key;

    protected BasePreference(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
    }

    public abstract void delete();

    public abstract boolean isSet();
}
