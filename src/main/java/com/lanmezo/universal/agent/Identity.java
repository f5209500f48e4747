/*
 * Models an agent identity resource of type identities in JSON:API form. Moshi serializes it, and
 * it serves both as a request body and as the response that Agent.update reads. The private
 * constructors leave two ways to build one in code: the Builder, which fills the device fields for
 * registration, and acceptConsent, which fills a single attribute.
 */
package com.lanmezo.universal.agent;

import android.content.Context;
import android.os.Build;

import com.lanmezo.universal.R;
import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

import java.util.Date;

public class Identity {

    static class Relationships {

        @Json(name = "consent")
        JsonApi.Wrapper<JsonApi.Linkage> consent;

        @Json(name = "pincode")
        JsonApi.Wrapper<JsonApi.Linkage> pincode;

        @Json(name = "guest-language")
        JsonApi.Wrapper<JsonApi.Linkage> guestLanguage;

        @Json(name = "guest-location")
        JsonApi.Wrapper<JsonApi.Linkage> guestLocation;

        @Json(name = "guest-product")
        JsonApi.Wrapper<JsonApi.Linkage> guestProduct;

        @Json(name = "usecases")
        JsonApi.Wrapper<JsonApi.Linkage[]> usecases;
    }

    static class Attributes {

        @Json(name = "login")
        String login;

        @Json(name = "displayname")
        String displayName;

        @Json(name = "email-address")
        String email;

        @Json(name = "phone-number")
        String phoneNumber;

        @Json(name = "device")
        String device;

        @Json(name = "type")
        String type;

        @Json(name = "os-version")
        String osVersion;

        @Json(name = "fcm-token")
        String fcmToken;

        @Json(name = "language")
        String language;

        /**
         * Holds the Google app id, but it is sent under the JSON name reference.
         */
        @Json(name = "reference")
        String googleAppId;

        @Json(name = "registered-at")
        Date registeredAt;

        @Json(name = "connected-at")
        Date connectedAt;

        @Json(name = "test")
        Boolean isTest;

        @Json(name = "recording")
        Boolean recording;

        @Json(name = "require-consent")
        Boolean requireConsent;

        @Json(name = "accept-consent")
        String acceptConsent;
    }

    /**
     * Returns an identity with no id or relationships. Only acceptConsent is set, to the consent's
     * id, and every other attribute stays null.
     */
    public static Identity acceptConsent(Consent consent) {
        final Identity identity = new Identity();
        identity.attributes = new Attributes();
        identity.attributes.acceptConsent = consent.id;
        return identity;
    }

    @Json(name = "id")
    String id;

    @Json(name = "type")
    String type = "identities";

    @Json(name = "attributes")
    Attributes attributes;

    @Json(name = "relationships")
    Relationships relationships;

    private Identity() {
    }

    /**
     * osVersion is the Android API level as a string, for example "29" on API level 29. fcmToken
     * is null unless the builder set it.
     */
    private Identity(Builder builder) {
        this.attributes = new Attributes();
        this.attributes.osVersion = String.valueOf(Build.VERSION.SDK_INT);
        this.attributes.fcmToken = builder.fcmToken;
        this.attributes.googleAppId = builder.googleAppId;
    }

    public static class Builder {

        private String googleAppId;

        private String fcmToken;

        /**
         * googleAppId defaults to the google_app_id string resource; calling googleAppId(...)
         * before build replaces it.
         */
        public Builder(Context context) {
            this.googleAppId = context.getString(R.string.google_app_id);
        }

        public Identity build() {
            return new Identity(this);
        }

        public Builder fcmToken(String fcmToken) {
            this.fcmToken = fcmToken;
            return this;
        }

        public Builder googleAppId(String googleAppId) {
            this.googleAppId = googleAppId;
            return this;
        }
    }
}
