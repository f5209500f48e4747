/*
 * Each constant supplies the title, text and tag for its message type, and show builds one
 * notification from them on the SDK's channel, adding any actions the constant defines. The
 * message is passed as Object and cast by each constant, so PING needs a Ping and GUEST_READY a
 * GuestReady, or a ClassCastException follows. show and cancel both key the notification by tag
 * and ordinal, so cancel with an equal message removes what show posted.
 */
package com.lanmezo.universal.internal.ui;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lanmezo.universal.R;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.fcm.messages.Ping;

import net.midanex.sdk.util.Utils;

/**
 * The SDK's notifications of push messages: a ping's text, and a guest waiting for the agent's
 * code, which the agent accepts or denies. Each message has its own notification (by tag), which
 * cancel removes.
 */
public enum UniversalNotification {
    PING {
        @Override
        CharSequence title(Context context, Object message) {
            return ((Ping) message).title();
        }

        @Override
        CharSequence text(Context context, Object message) {
            return ((Ping) message).message();
        }

        @Override
        String tag(Object message) {
            // The tag is fixed, so a new ping replaces the one still shown.
            return "ping";
        }
    },
    GUEST_READY {
        @Override
        CharSequence title(Context context, Object message) {
            return context.getText(R.string.universal_acd_message_ready);
        }

        @Override
        CharSequence text(Context context, Object message) {
            return ((GuestReady) message).pincode();
        }

        @Override
        String tag(Object message) {
            // The pincode in the tag keeps two waiting guests apart, for example guest-ready-1234
            // and guest-ready-5678.
            return "guest-ready-" + ((GuestReady) message).pincode();
        }

        /** Accept and deny, which end in UniversalAgent.onGuestReadyAccepted / onGuestReadyDenied. */
        @Override
        void actions(Context context, NotificationCompat.Builder builder, Object message) {
            builder.addAction(0, context.getText(R.string.universal_guest_ready_accept), action(context, GuestReadyReceiver.ACCEPT, message))
                    .addAction(0, context.getText(R.string.universal_guest_ready_deny), action(context, GuestReadyReceiver.DENY, message));
        }

        private PendingIntent action(Context context, String action, Object message) {
            Intent intent = new Intent(action).setClass(context, GuestReadyReceiver.class).putExtra(GuestReady.KEY, (GuestReady) message);
            // Accept and deny get different request codes from their action's hashCode, so the
            // system keeps two PendingIntents rather than merging them. FLAG_IMMUTABLE is required
            // for PendingIntents on recent Android versions.
            return PendingIntent.getBroadcast(context, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
    };

    abstract CharSequence title(Context context, Object message);

    abstract CharSequence text(Context context, Object message);

    abstract String tag(Object message);

    /**
     * There are no actions by default, and only GUEST_READY adds some.
     */
    void actions(Context context, NotificationCompat.Builder builder, Object message) {
    }

    public void show(Context context, Object message) {
        final String channel = context.getString(R.string.universal_service_notification_channel_id);
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8, and creating one that already exists does not make a
        // duplicate.
        if (Utils.hasOreo()) {
            manager.createNotificationChannel(new NotificationChannel(channel,
                    context.getText(R.string.universal_service_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.universal_ic_voice_chat_24dp)
                .setColor(ContextCompat.getColor(context, R.color.universal_colorNotification))
                .setContentTitle(title(context, message))
                .setContentText(text(context, message))
                .setAutoCancel(true);
        actions(context, builder, message);
        // The ordinal serves as the id, so ping and guest-ready notifications never collide even
        // with equal tags.
        manager.notify(tag(message), ordinal(), builder.build());
    }

    public void cancel(Context context, Object message) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(tag(message), ordinal());
    }
}
