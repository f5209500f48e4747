package com.lanmezo.universal.fcm.messages;

import com.squareup.moshi.Json;

/**
 * Push messages about an agent's code: created, sent again or destroyed on another device.
 */
public abstract class Code {

    @Json(name = "id")
    String id;

    public String id() {
        return id;
    }

    public static class Created extends Code {
    }

    public static class Resent extends Code {
    }

    public static class Destroyed extends Code {
    }
}
