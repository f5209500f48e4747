/*
 * Request body for posting a prospect, holding only an e-mail address under the fixed type
 * "prospects".
 */
package com.lanmezo.universal.agent;

import com.squareup.moshi.Json;

/**
 * JSON:API resource "prospects": someone who asked to be contacted.
 */
public class Lead {

    static class Attributes {
        @Json(name = "email-address")
        String email;
    }

    /**
     * Final and initialised, so it is always serialised as "prospects".
     */
    @Json(name = "type")
    final String type = "prospects";

    @Json(name = "attributes")
    Attributes attributes;

    public Lead(String email) {
        this.attributes = new Attributes();
        this.attributes.email = email;
    }
}
