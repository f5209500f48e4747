package com.lanmezo.universal.agent;

import com.squareup.moshi.Json;

/**
 * JSON:API resource "temporary-tokens": a one-time token the backend sends an agent (by e-mail)
 * to register a device with; it can be sent again once.
 */
public class TemporaryToken {

    static class Attributes {
        @Json(name = "email-address")
        String email;

        @Json(name = "resend")
        Boolean resend;
    }

    @Json(name = "id")
    String id;

    @Json(name = "type")
    final String type = "temporary-tokens";

    @Json(name = "attributes")
    Attributes attributes;

    transient boolean isResent;

    public TemporaryToken(String email) {
        this.attributes = new Attributes();
        this.attributes.email = email;
    }

    public String id() {
        return id;
    }

    static TemporaryToken resend(TemporaryToken temporaryToken) {
        final TemporaryToken resend = new TemporaryToken(temporaryToken.attributes.email);
        resend.id = temporaryToken.id;
        resend.attributes.resend = true;
        return resend;
    }
}
