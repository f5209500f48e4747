/*
 * Request body that trades a temporary token for an agent token. Builder fills the temporary
 * token, the FCM token and the app's package name. value() reads the agent token from the server's
 * reply.
 */
package com.lanmezo.universal.agent;

import android.content.Context;

import com.squareup.moshi.Json;

/**
 * JSON:API resource "authorization-tokens": an agent's device trades a temporary token for an
 * agent token (the value).
 */
public class Registration {

    static class Attributes {
        @Json(name = "temporary-token")
        String temporaryToken;

        @Json(name = "fcm-token")
        String fcmToken;

        @Json(name = "application")
        String application;

        @Json(name = "value")
        String value;
    }

    @Json(name = "type")
    final String type = "authorization-tokens";

    @Json(name = "attributes")
    Attributes attributes;

    /**
     * Null when the reply has no attributes or no value. A body made by build() never sets value.
     */
    String value() {
        return attributes != null ? attributes.value : null;
    }

    public static class Builder {
        private String temporaryToken;
        private String fcmToken;
        /**
         * Taken once from the context, so the builder keeps no reference to the Context itself.
         */
        private final String packageName;

        /** The context is the app's, which the registration names. */
        public Builder(Context context) {
            // The context must be non-null. Its package name is sent as "application".
            this.packageName = context.getPackageName();
        }

        public Builder temporaryToken(String temporaryToken) {
            this.temporaryToken = temporaryToken;
            return this;
        }

        public Builder fcmToken(String fcmToken) {
            this.fcmToken = fcmToken;
            return this;
        }

        /**
         * Each call makes a new Registration from the current fields. A token never set is left
         * null.
         */
        public Registration build() {
            final Registration registration = new Registration();
            registration.attributes = new Attributes();
            registration.attributes.temporaryToken = temporaryToken;
            registration.attributes.fcmToken = fcmToken;
            registration.attributes.application = packageName;
            return registration;
        }
    }
}
