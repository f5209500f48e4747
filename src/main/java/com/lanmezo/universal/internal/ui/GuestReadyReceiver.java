/*
 * Receives the broadcast from the accept or deny action of a guest-ready notification and passes
 * the GuestReady message it carries to the agent.
 */
package com.lanmezo.universal.internal.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.fcm.messages.GuestReady;

/**
 * The accept and deny actions of the guest-ready notification: hands the message to the agent.
 */
public class GuestReadyReceiver extends BroadcastReceiver {
    static final String ACCEPT = "com.lanmezo.universal.GUEST_READY_ACCEPT";
    static final String DENY = "com.lanmezo.universal.GUEST_READY_DENY";

    @Override
    public void onReceive(Context context, Intent intent) {
        GuestReady message = intent.getParcelableExtra(GuestReady.KEY);
        // Any action other than ACCEPT is treated as a denial. The message is null if the intent
        // lacks the extra.
        if (ACCEPT.equals(intent.getAction())) Universal.agent().onGuestReadyAccepted(message);
        else Universal.agent().onGuestReadyDenied(message);
    }
}
