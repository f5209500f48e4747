/*
 * Firebase messaging service that runs the superclass handling, then hands each received message
 * and each new registration token to the shared UniversalFcm from Universal.fcm().
 */
package com.lanmezo.universal.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.universal.Universal;

public class FcmListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(final RemoteMessage msg) {
        super.onMessageReceived(msg);
        Universal.fcm().onMessageReceived(msg);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Universal.fcm().onNewToken(token);
    }
}
