/*
 * Included resource carrying an agent's call-service settings. Apis registers its TYPE so it
 * decodes from an identity document. Attributes are read as they come, and the class builds no
 * requests.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

/**
 * JSON:API resource "providers", included with an agent's identity: the call service it uses.
 */
public class Provider implements JsonApi.Included {

    /**
     * Key under which Apis maps included resources to this class.
     */
    public static final String TYPE = "providers";

    static class Attributes {
        @Json(name = "app-id")
        String appId;

        @Json(name = "rtcc-env")
        String rtccEnv;

        @Json(name = "hap-path")
        String hapPath;

        /**
         * A primitive, so a missing key leaves false.
         */
        @Json(name = "chat-transcript")
        boolean chatTranscript;

        /**
         * A primitive, so a missing key leaves 0.
         */
        @Json(name = "deadparty-timeout")
        int deadpartyTimeout;
    }

    @Json(name = "id")
    String id;

    @Json(name = "attributes")
    Attributes attributes;

    @Override
    public String id() {
        return id;
    }

    @Override
    public String type() {
        return TYPE;
    }
}
