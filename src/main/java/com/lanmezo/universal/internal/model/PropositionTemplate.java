package com.lanmezo.universal.internal.model;

import com.squareup.moshi.Json;

/**
 * The text a usecase proposes to the guest before a call.
 */
public class PropositionTemplate {

    @Json(name = "title")
    public String title;

    @Json(name = "message")
    public String message;
}
