/*
 * Turns Firebase push data and token changes into events on the Rtcc bus. Each message is first
 * posted raw. Then every data key found in a lookup table has its JSON value parsed by Moshi into
 * the mapped class, and the result is posted. The token is stored in a private shared-preferences
 * entry, and storing a different value posts an FcmTokenUpdateEvent. invalidate() clears the token
 * and deletes the Firebase instance id off the calling thread.
 */
package com.lanmezo.universal.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.universal.R;
import com.lanmezo.universal.fcm.messages.AgentUnregistered;
import com.lanmezo.universal.fcm.messages.Code;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.fcm.messages.Ping;
import com.lanmezo.universal.fcm.messages.Test;
import com.lanmezo.universal.model.Moshi;
import com.lanmezo.universal.preferences.StringPreference;
import com.lanmezo.universal.util.Lazy;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.EventBus;
import net.midanex.sdk.util.Logger;

public class UniversalFcm {
    private static final Logger logger = Logger.get("FCM");

    /**
     * Maps a data key to the class its JSON value is parsed into. For example, a "pincode-created"
     * entry becomes a Code.Created. Keys not listed here are only logged.
     */
    private Lazy<Map<String, Class<?>>> LUT = new Lazy<Map<String, Class<?>>>() {
        @Override
        protected Map<String, Class<?>> init() {
            Map<String, Class<?>> lut = new HashMap<>();
            lut.put("ping", Ping.class);
            lut.put("test", Test.class);
            lut.put(GuestReady.KEY, GuestReady.class);
            lut.put(AgentUnregistered.KEY, AgentUnregistered.class);

            lut.put("pincode-created", Code.Created.class);
            lut.put("pincode-resent", Code.Resent.class);
            lut.put("pincode-destroyed", Code.Destroyed.class);
            return lut;
        }
    };

    /**
     * Lazy so that init() runs on first get(), after the constructor has assigned context; a plain
     * field initializer would run before that assignment and see a null context.
     */
    private final Lazy<StringPreference> token = new Lazy<StringPreference>() {
        private static final String SHARED_PREFERENCES_NAME = "universal_fcm";
        private static final String KEY_TOKEN = "token";

        @Override
        protected StringPreference init() {
            final SharedPreferences preferences = context.getApplicationContext()
                    .getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            return new StringPreference(preferences, KEY_TOKEN) {
                @Override
                public void set(String value) {
                    // The old value is read before storing so the comparison uses it.
                    // TextUtils.equals treats two nulls as equal, so clearing an already empty
                    // token posts nothing.
                    final String previous = get();
                    super.set(value);
                    if (!TextUtils.equals(previous, value)) Rtcc.instance().bus().post(new FcmTokenUpdateEvent(value));
                }
            };
        }
    };

    private final Context context;

    public UniversalFcm(Context context) {
        this.context = context;
    }

    public void invalidate() {
        logger.d("invalidate()");
        // Clearing goes through the overriding set(), so an FcmTokenUpdateEvent with a null token
        // is posted if one was stored.
        token.get().set(null);
        // deleteInstanceId() blocks on I/O, so it runs on AsyncTask's executor; an IOException is
        // only logged.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    logger.e(e);
                }
            }
        });
    }

    void onMessageReceived(RemoteMessage msg) {
        logger.i("onMessageReceived(%s) @ %d", msg, msg.getSentTime());

        final EventBus bus = Rtcc.instance().bus();

        // Posts the raw message
        bus.post(msg);

        // Iterates over Firebase message keys and tries to deserialize
        // associated value by loading corresponding type from
        // the lookup table.
        final Map<String, String> data = msg.getData();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            logger.d("[%s] -> %s", entry.getKey(), entry.getValue());

            final Class<?> type = LUT.get().get(entry.getKey());
            if (type == null) continue;

            try {
                // A malformed value throws, is logged, and the loop goes on with the other keys,
                // so one message can produce several events or none.
                final Object event = Moshi.adapter(type).fromJson(entry.getValue());
                // Posts result object if not null
                if (event != null) bus.post(event);
            } catch (Exception exception) {
                logger.e(exception);
            }
        }
    }

    void onNewToken(String token) {
        final String current = token();
        // "fetched" when nothing was stored yet (null or empty), otherwise "refreshed"; this only
        // affects the log line.
        final String action = TextUtils.isEmpty(current) ? "fetched" : "refreshed";

        logger.d("Token has been automatically %s:\n[%s] -> [%s]", action, current, token);

        // Stored through the overriding set(), so an update event is posted only when the token
        // actually changed.
        this.token.get().set(token);
    }

    public String senderId() {
        return context.getString(R.string.universal_feature_fcm_sender_id);
    }

    public String token() {
        return token.get().get();
    }
}
