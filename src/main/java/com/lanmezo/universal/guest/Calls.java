/*
 * ready fills a resource from the session, GuestApi.calls posts it wrapped, and nextAction reads
 * the backend's reply from the resource that comes back.
 */
package com.lanmezo.universal.guest;

import com.lanmezo.universal.model.Session;
import com.squareup.moshi.Json;

/**
 * JSON:API resource "calls": a guest tells the agent it is ready; the answer says what to do next.
 */
public class Calls {

    public enum Action {
        @Json(name = "call") CALL,
        @Json(name = "wait") WAIT
    }

    static class Attributes {
        @Json(name = "status")
        String status;

        @Json(name = "reference")
        String reference;

        @Json(name = "case-report")
        String caseReportId;

        @Json(name = "next-action")
        Action nextAction;
    }

    @Json(name = "type")
    final String type = "calls";

    @Json(name = "attributes")
    Attributes attributes;

    static Calls ready(Session session) {
        final Calls calls = new Calls();
        calls.attributes = new Attributes();
        // The status is always "ready"; the reference and the case report come from the session.
        calls.attributes.status = "ready";
        calls.attributes.reference = session.reference();
        calls.attributes.caseReportId = session.caseReportId();
        return calls;
    }

    /**
     * Null when the answer carries no attributes or no next-action.
     */
    Action nextAction() {
        return attributes != null ? attributes.nextAction : null;
    }
}
