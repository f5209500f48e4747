/*
 * Keeps the agent's state as JSON strings in the private preferences file "universal_agent", one
 * key per value. Each typed pair goes through the generic load and save, with a Moshi adapter for
 * the declared type. Saving null removes the key. A value that is missing, or that no longer
 * parses, loads as null.
 */
package com.lanmezo.universal.agent;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmezo.universal.util.Lazy;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Keeps the agent's state (agent, code, usecases, consent) as JSON in private shared preferences.
 * Saving null removes it; a value that can't be read any more loads as null.
 */
class Repository {

    private final SharedPreferences preferences;
    private final Lazy<Moshi> moshi;

    Repository(Context context, Lazy<Moshi> moshi) {
        // Uses the application context, so the repository holds no reference to the caller's
        // context.
        this.preferences = context.getApplicationContext().getSharedPreferences("universal_agent", Context.MODE_PRIVATE);
        this.moshi = moshi;
    }

    /**
     * Missing key returns null before Moshi is touched. A parse failure (IOException or any
     * RuntimeException) also returns null but leaves the stored string in place.
     */
    private <T> T load(String key, Type type) {
        final String json = preferences.getString(key, null);
        if (json == null) return null;
        try {
            final JsonAdapter<T> adapter = moshi.get().adapter(type);
            return adapter.fromJson(json);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Both branches use apply(), which updates memory at once and writes to disk in the
     * background. A null value removes the key, so a later load returns null.
     */
    private <T> void save(String key, Type type, T value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            final JsonAdapter<T> adapter = moshi.get().adapter(type);
            preferences.edit().putString(key, adapter.toJson(value)).apply();
        }
    }

    Agent loadAgent() {
        return load("agent", Agent.class);
    }

    void saveAgent(Agent agent) {
        save("agent", Agent.class, agent);
    }

    Code loadCode() {
        return load("code", Code.class);
    }

    void saveCode(Code code) {
        save("code", Code.class, code);
    }

    List<Usecase> loadUsecases() {
        // The parameterized type lets Moshi read each element as a Usecase, not as a generic map.
        // saveUsecases builds the same type.
        return load("usecases", Types.newParameterizedType(List.class, Usecase.class));
    }

    void saveUsecases(List<Usecase> usecases) {
        save("usecases", Types.newParameterizedType(List.class, Usecase.class), usecases);
    }

    Consent loadConsent() {
        return load("consent", Consent.class);
    }

    void saveConsent(Consent consent) {
        save("consent", Consent.class, consent);
    }
}
