/*
 * Stand-in for firebase-iid's FirebaseInstanceId: the real one gets its token from Google Play
 * services' instance-id service and Firebase's servers, which can't be had here (it answers
 * MISSING_INSTANCEID_SERVICE). Only the members the SDK calls. As that service does, it makes for
 * the default FirebaseApp an instance id and a push token for the app's sender on first use, keeps
 * them in the app's private storage until deleteInstanceId(), and tells the app's messaging
 * service of a new token (action com.google.firebase.messaging.NEW_TOKEN, extra "token").
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final SecureRandom random = new SecureRandom();
    private final FirebaseApp app;

    private FirebaseInstanceId(FirebaseApp app) {
        this.app = app;
    }

    /** The default FirebaseApp's; throws IllegalStateException if none is initialized, as the real one. */
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance());
    }

    private SharedPreferences store() {
        return app.getApplicationContext().getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
    }

    private static String randomText(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** The kept id and token, made on first use. */
    public Task<InstanceIdResult> getInstanceId() {
        String sender = app.getOptions().getGcmSenderId();
        String key = app.getPersistenceKey() + "|T|" + (sender != null ? sender : app.getOptions().getApplicationId());
        final String id, token;
        boolean made = false;
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences store = store();
            String kept = store.getString(app.getPersistenceKey() + "|S|id", null);
            if (kept == null) {
                kept = randomText(8).substring(0, 11);
                store.edit().putString(app.getPersistenceKey() + "|S|id", kept).apply();
            }
            id = kept;
            String keptToken = store.getString(key, null);
            if (keptToken == null) {
                keptToken = id + ":APA91b" + randomText(102);
                store.edit().putString(key, keptToken).apply();
                made = true;
            }
            token = keptToken;
        }
        if (made) {
            Context context = app.getApplicationContext();
            context.startService(new Intent("com.google.firebase.messaging.NEW_TOKEN")
                    .setPackage(context.getPackageName()).putExtra("token", token));
        }
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }

    /** Drops the id and its tokens; the next getInstanceId() makes new ones. Not on the main thread. */
    public void deleteInstanceId() throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IOException("MAIN_THREAD");
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences.Editor editor = store().edit();
            for (String key : store().getAll().keySet()) {
                if (key.startsWith(app.getPersistenceKey() + "|")) editor.remove(key);
            }
            editor.apply();
        }
    }
}
