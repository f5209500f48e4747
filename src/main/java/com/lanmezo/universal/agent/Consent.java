/*
 * Models a consent resource of type agent-consents, included in JSON:API responses and
 * deserialized with Moshi. Its getters expose the attributes under UI-facing names: the accept and
 * decline labels become the positive and negative buttons, and the EULA link and version become
 * linkUrl and version. Identity.acceptConsent sends its id back to accept it.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

import java.util.Date;

public class Consent implements JsonApi.Included {

    public static final String TYPE="agent-consents";

    static class Attributes {

        @Json(name = "language")
        String language;

        @Json(name = "title")
        String title;

        @Json(name = "link-label")
        String linkLabel;

        @Json(name = "accept-label")
        String acceptLabel;

        @Json(name = "description")
        String description;

        @Json(name = "decline-label")
        String declineLabel;

        @Json(name = "eula-link")
        String eulaLink;

        @Json(name = "eula-version")
        String eulaVersion;

        @Json(name = "copyright")
        String copyright;

        @Json(name = "created-at")
        Date createdAt;

        @Json(name = "updated-at")
        Date updatedAt;
    }

    @Json(name = "type")
    final String type;

    @Json(name = "id")
    final String id;

    @Json(name = "attributes")
    final Attributes attributes;

    /**
     * type is always set to TYPE here. attributes is not checked, and every attribute getter
     * dereferences it.
     */
    public Consent(String id, Consent.Attributes attributes) {
        this.type = TYPE;
        this.id = id;
        this.attributes = attributes;
    }

    public String copyright() {
        return attributes.copyright;
    }

    public String description() {
        return attributes.description;
    }

    @Override
    public String id() {
        return this.id;
    }

    public String language() {
        return attributes.language;
    }

    public String linkLabel() {
        return attributes.linkLabel;
    }

    public String linkUrl() {
        return attributes.eulaLink;
    }

    public String negativeButton() {
        return attributes.declineLabel;
    }

    public String positiveButton() {
        return attributes.acceptLabel;
    }

    public String title() {
        return attributes.title;
    }

    public String version() {
        return attributes.eulaVersion;
    }

    /**
     * Returns the constant rather than the type field, so a deserialized type value has no effect
     * here.
     */
    @Override
    public String type() {
        return TYPE;
    }
}
