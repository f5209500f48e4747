/*
 * Builds the bodies for a recording's lifecycle: create fills the case report, usecase, product
 * and call id with status "created". started and completed carry only the id and the new status,
 * as bodies for the update by id. isStarted reads the status back from a response.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.model.Session;
import com.squareup.moshi.Json;

/**
 * JSON:API resource "recordings": the recording of a call, created for a case and then started
 * and completed.
 */
public class Recording {

    static class Attributes {
        @Json(name = "status")
        String status;

        @Json(name = "case-report")
        String caseReportId;

        @Json(name = "usecase")
        String usecaseId;

        @Json(name = "product")
        String productId;

        @Json(name = "call")
        String callId;
    }

    @Json(name = "id")
    String id;

    @Json(name = "type")
    final String type = "recordings";

    @Json(name = "attributes")
    Attributes attributes;

    public String id() {
        return id;
    }

    /**
     * False when attributes are missing or the status is anything but "started".
     */
    public boolean isStarted() {
        return attributes != null && "started".equals(attributes.status);
    }

    /**
     * Shared builder. A null id, as create passes, leaves the id for the server to assign.
     */
    private static Recording with(String id, String status) {
        final Recording recording = new Recording();
        recording.id = id;
        recording.attributes = new Attributes();
        recording.attributes.status = status;
        return recording;
    }

    static Recording create(Session session, String caseReportId, String usecaseId, String productId) {
        final Recording recording = with(null, "created");
        recording.attributes.caseReportId = caseReportId;
        recording.attributes.usecaseId = usecaseId;
        recording.attributes.productId = productId;
        // The call id comes from the session's config mpi, so session and its config must be
        // non-null.
        recording.attributes.callId = session.config.mpi();
        return recording;
    }

    /**
     * Needs a recording with an id, normally the one the create call returned.
     */
    static Recording started(Recording recording) {
        return with(recording.id, "started");
    }

    static Recording completed(Recording recording) {
        return with(recording.id, "completed");
    }
}
