/*
 * Stores an enum preference by its constant name in SharedPreferences and reads it back with a
 * fallback. get returns the default when the key is missing or the stored text is not a constant
 * name; the default is null when the three-argument constructor is used. set and delete write
 * through apply.
 */
package com.lanmezo.universal.preferences;

import android.content.SharedPreferences;

public class EnumPreference<T extends Enum<T>> extends BasePreference {

    private final Class<T> enumType;
    private final T defaultValue;

    public EnumPreference(SharedPreferences sharedPreferences,
                          Class<T> enumType,
                          String key) {
        this(sharedPreferences, enumType, key, null);
    }

    public EnumPreference(SharedPreferences sharedPreferences,
                          Class<T> enumType,
                          String key,
                          T defaultValue) {
        super(sharedPreferences, key);

        this.defaultValue = defaultValue;
        this.enumType = enumType;
    }

    @Override
    public void delete() {
        preferences.edit().remove(key).apply();
    }

    public T get() {
        //noinspection ConstantConditions
        String enumString = preferences.getString(key, "");

        T enumConstant = null;

        try {
            // When the key is missing, or the stored text is not among the constant names of
            // enumType, valueOf throws. The catch leaves enumConstant null, so the default is
            // returned.
            enumConstant = Enum.valueOf(enumType, enumString);
        } catch (Exception e) {
            // IllegalArgumentException
        }
        return enumConstant != null ? enumConstant : defaultValue;
    }

    @Override
    public boolean isSet() {
        return preferences.contains(key);
    }

    public void set(T value) {
        // SharedPreferences treats a null string as a removal, so after set(null) isSet is false
        // and get returns the default.
        preferences.edit().putString(key, value != null ? value.name() : null).apply();
    }
}
