package com.lanmezo.universal.agent;

import com.squareup.moshi.Json;

/**
 * How an agent picks up a guest's call: by hand or at once.
 */
public enum PickupMode {
    @Json(name = "manual") MANUAL,
    @Json(name = "auto") AUTO
}
