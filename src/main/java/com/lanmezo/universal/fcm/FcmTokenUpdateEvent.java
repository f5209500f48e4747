package com.lanmezo.universal.fcm;

/**
 * Posted when the stored push token changes (to null too).
 */
public final class FcmTokenUpdateEvent {
    private final String token;

    FcmTokenUpdateEvent(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "FcmTokenUpdateEvent{token=" + token + "}";
    }
}
