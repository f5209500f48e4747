package com.lanmezo.universal.fcm.messages;

import com.squareup.moshi.Json;

/**
 * Push message "ping": a text to show as a notification.
 */
public class Ping {

    @Json(name = "title")
    String title;

    @Json(name = "message")
    String message;

    public String title() {
        return title;
    }

    public String message() {
        return message;
    }
}
