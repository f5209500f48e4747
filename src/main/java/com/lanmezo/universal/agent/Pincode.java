/*
 * Builds request bodies for creating a code by SMS, e-mail or URL, and for resending one. Apis
 * also maps its type so that it is decoded when included with an identity. The three media
 * factories share create, which links the code to a usecase. The URL factory sets no recipient,
 * and the SMS factory adds a country code. resend sends only the id and the resend flag, with no
 * relationships.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

/**
 * JSON:API resource "pincodes": a code an agent sends a guest (by SMS, e-mail or as a URL) to
 * start a call of a usecase. Its id is the code's value.
 */
public class Pincode implements JsonApi.Included {

    /**
     * Key under which Apis registers this class, so included resources of this type decode as
     * Pincode.
     */
    public static final String TYPE = "pincodes";

    enum Media {
        @Json(name = "sms") SMS,
        @Json(name = "email") EMAIL,
        @Json(name = "url") URL
    }

    static class Attributes {
        @Json(name = "mpi")
        String mpi;

        @Json(name = "reference")
        String reference;

        @Json(name = "recipient")
        String recipient;

        @Json(name = "country-code")
        String countryCode;

        @Json(name = "url")
        String url;

        @Json(name = "media")
        Media media;

        @Json(name = "resend")
        Boolean resend;
    }

    static class Relationships {
        @Json(name = "usecase")
        JsonApi.Wrapper<JsonApi.Linkage> usecase;

        @Json(name = "case-report")
        JsonApi.Wrapper<JsonApi.Linkage> caseReport;

        /**
         * Links the code to its usecase by id and type. The usecase must not be null, or
         * usecase.id() throws.
         */
        Relationships(Usecase usecase) {
            this.usecase = JsonApi.wrap(JsonApi.Linkage.of(usecase.id(), Usecase.TYPE));
        }
    }

    @Json(name = "id")
    String id;

    @Json(name = "type")
    final String type = TYPE;

    @Json(name = "attributes")
    Attributes attributes;

    @Json(name = "relationships")
    Relationships relationships;

    /**
     * Media-independent part of every new code. It leaves id null for the server to assign, and
     * url, mpi and countryCode unset.
     */
    private static Pincode create(Media media, Usecase usecase, String reference, String recipient) {
        final Pincode pincode = new Pincode();
        pincode.attributes = new Attributes();
        pincode.attributes.media = media;
        pincode.attributes.reference = reference;
        pincode.attributes.recipient = recipient;
        pincode.relationships = new Relationships(usecase);
        return pincode;
    }

    /**
     * The only factory that sets a country code. email and url leave it null.
     */
    static Pincode sms(Usecase usecase, String reference, String recipient, String countryCode) {
        final Pincode pincode = create(Media.SMS, usecase, reference, recipient);
        pincode.attributes.countryCode = countryCode;
        return pincode;
    }

    static Pincode email(Usecase usecase, String reference, String recipient) {
        return create(Media.EMAIL, usecase, reference, recipient);
    }

    /**
     * A URL code has no recipient, so recipient stays null.
     */
    static Pincode url(Usecase usecase, String reference) {
        return create(Media.URL, usecase, reference, null);
    }

    /**
     * Carries no relationships or media, only the code's value as id plus resend = true, for the
     * PATCH on that id.
     */
    static Pincode resend(String value) {
        final Pincode pincode = new Pincode();
        pincode.id = value;
        pincode.attributes = new Attributes();
        pincode.attributes.resend = true;
        return pincode;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String type() {
        return TYPE;
    }
}
