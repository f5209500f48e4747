package com.lanmezo.universal.internal.model;

import com.squareup.moshi.Json;

/**
 * A survey offered after the call: shown at once when immediate, else behind a button.
 */
public class Survey {

    @Json(name = "immediate")
    public boolean immediate;

    @Json(name = "button")
    public String button;

    @Json(name = "title")
    public String title;

    @Json(name = "url")
    public String raw;
}
