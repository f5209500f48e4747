package com.lanmezo.universal.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.preferences.EnumPreference;

/**
 * The SDK's settings, kept in private shared preferences: the environment used when no agent or
 * link names one, and the debug options. A setting reads the preferences once, on its first get.
 */
public class UniversalSettings {

    private static final String SHARED_PREFERENCES_NAME = "universal_settings";

    private final SharedPreferences preferences;

    private final Lazy<Environment> defaultEnvironment;

    public UniversalSettings(Context context) {
        preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        final EnumPreference<Environment> environment = new EnumPreference<>(preferences, Environment.class, "default_environment");
        defaultEnvironment = new Lazy<Environment>() {
            @Override
            protected Environment init() {
                return environment.get();
            }

            @Override
            public void set(Environment value) {
                super.set(value);
                environment.set(value);
            }
        };
    }

    private final Lazy<Boolean> apiInterceptor = flag("api_interceptor");

    private final Lazy<Boolean> networkTraffic = flag("network_traffic");

    private final Lazy<Integer> loggerVerbosity = new Lazy<Integer>() {
        @Override
        protected Integer init() {
            return preferences.contains("logger_verbosity") ? preferences.getInt("logger_verbosity", 0) : null;
        }

        @Override
        public void set(Integer value) {
            super.set(value);
            if (value == null) preferences.edit().remove("logger_verbosity").apply();
            else preferences.edit().putInt("logger_verbosity", value).apply();
        }
    };

    /** Logs the REST calls with their bodies when true. */
    public Lazy<Boolean> apiInterceptor() {
        return apiInterceptor;
    }

    /** Null when unset: then PROD. */
    public Lazy<Environment> defaultEnvironment() {
        return defaultEnvironment;
    }

    /** The lowest android.util.Log level to log. */
    public Lazy<Integer> loggerVerbosity() {
        return loggerVerbosity;
    }

    /** Shows the call's network traffic in the notification when true. */
    public Lazy<Boolean> networkTraffic() {
        return networkTraffic;
    }

    private Lazy<Boolean> flag(final String key) {
        return new Lazy<Boolean>() {
            @Override
            protected Boolean init() {
                return preferences.getBoolean(key, false);
            }

            @Override
            public void set(Boolean value) {
                super.set(value);
                preferences.edit().putBoolean(key, Boolean.TRUE.equals(value)).apply();
            }
        };
    }
}
