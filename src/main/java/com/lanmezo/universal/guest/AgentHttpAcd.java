/*
 * Groups the JSON bodies exchanged with the http ACD agent-request endpoint, each nested under an
 * "agent_request" key. Request sends a new "attendee_request" with the device, OS and client mode.
 * Cancel sends the request id with status "attendee_cancel". Result reads back the id, status,
 * partner and waiting time. UniversalGuest builds Request and Cancel and hands Result.Data to its
 * callbacks.
 */
package com.lanmezo.universal.guest;

import android.content.Context;

import com.squareup.moshi.Json;

/**
 * Request and result objects specific to an http acd agent request (and its associated status transfer).
 */
public final class AgentHttpAcd {
    /**
     * The shortcut accessors fall back to 0 or null when the response had no "agent_request"
     * object, so callers need not check data(), which itself can be null.
     */
    public static class Result {
        public Result.Data data() {
            return data;
        }
        public int estimatedTime() {
            return data != null ? data.estimatedTime : 0;
        }
        public String id() {
            return data != null ? data.id : null;
        }
        public String status() {
            return data != null ? data.status : null;
        }

        @Json(name = "agent_request")
        Result.Data data;
        /**
         * Only id, status, partner and estimatedTime are public. The other parsed fields are
         * package-private and so readable only from this package.
         */
        public static class Data {
            @Json(name = "id")
            public String id;

            @Json(name = "status")
            public String status;

            @Json(name = "partner")
            public String partner;

            @Json(name = "uid")
            String uid;

            @Json(name = "product")
            int productId;

            @Json(name = "case")
            String caseId;

            @Json(name = "reference")
            String reference;

            /**
             * Stays 0 when the response omits "waiting_time"; HttpAcdRequest keeps this value as
             * its estimated time.
             */
            @Json(name = "waiting_time")
            public int estimatedTime;
        }
    }

    public static class Request {
        public Request(
                Context context,
                String partner,
                String uid,
                int usecaseId,
                int productId,
                String reference,
                String caseId
        ) {
            // Request only wraps Data, so Moshi writes it as {"agent_request": {...}}.
            data = new Data(context, partner, uid, usecaseId, productId, reference, caseId);
        }

        @Json(name = "agent_request")
        Request.Data data;
        public static class Data {
            public Data(
                    Context context,
                    String partner,
                    String uid,
                    int usecaseId,
                    int productId,
                    String reference,
                    String caseId
            ) {
                this.partner = partner;
                this.uid = uid;
                this.usecaseId = usecaseId;
                this.productId = productId;
                this.reference = reference;
                this.caseId = caseId;

                // The device kind comes from the smallest screen width: 600dp or more gives
                // "tablet". For example, 720 gives "tablet" and 360 gives "mobile". The context is
                // used only here and is not stored.
                device = context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "mobile";
            }

            /**
             * Fixed values set at construction and sent with every request; callers cannot change
             * them.
             */
            @Json(name = "status")
            String status = "attendee_request";

            @Json(name = "clientMode")
            String clientMode = "mobileApp";
            @Json(name = "uid")
            String uid;

            @Json(name = "device")
            String device;

            @Json(name = "os")
            String os = "android";

            @Json(name = "partner")
            String partner;

            @Json(name = "usecase")
            int usecaseId;

            @Json(name = "product")
            int productId;

            @Json(name = "case")
            String caseId;

            @Json(name = "reference")
            String reference;
        }
    }

    /**
     * Package-private cancel body, written as {"agent_request": {"id": ..., "status":
     * "attendee_cancel"}}.
     */
    static class Cancel {

        Cancel(String id) {
            this.data = new Data(id);
        }

        @Json(name = "agent_request")
        private Cancel.Data data;

        public static class Data {

            Data(String id) {
                this.id = id;
            }

            @Json(name = "id")
            String id;

            @Json(name = "status")
            String status = "attendee_cancel";
        }
    }
}
