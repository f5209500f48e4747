/*
 * Immutable snapshot of an http ACD agent request: id, partner URL, estimated time and status. The
 * raw status string is parsed once into Status in the constructor. Both forms are kept, so a
 * server value with no matching constant stays visible through rawStatus() and toString() while
 * status() reports UNKNOWN.
 */
package com.lanmezo.universal.guest;

public class HttpAcdRequest {

    private final String id;
    private final String partner;
    private final int estimatedTime;
    private final String rawStatus;
    private final Status status;

    public HttpAcdRequest(
            String id,
            String partner,
            int estimatedTime,
            String rawStatus
    ) {
        this.id = id;
        this.partner = partner;
        this.estimatedTime = estimatedTime;
        this.rawStatus = rawStatus;
        this.status = Status.parse(rawStatus);
    }

    public int estimatedTime() {
        return estimatedTime;
    }

    public String id() {
        return id;
    }

    /**
     * Pending covers the two still-requesting states and UNKNOWN, so an unrecognised server status
     * keeps the request waiting. SERVICE_CLOSED, SERVICE_UNAVAILABLE and AGENT_UNAVAILABLE return
     * false.
     */
    public boolean isPending() {
        switch (status) {
            case ATTENDEE_REQUEST:
            case WAITING_TIME:
            case UNKNOWN: return true;
            default: return false;
        }
    }

    public String partner() {
        return partner;
    }

    public String rawStatus() {
        return rawStatus;
    }

    public Status status() {
        return status;
    }

    @Override
    public String toString() {
        // The partner is not included in this text.
        return "HttpAcdRequest{" +
                "id='" + id + '\'' +
                ", estimatedTime=" + estimatedTime +
                ", rawStatus='" + rawStatus + '\'' +
                ", status=" + status +
                '}';
    }

    /**
     * Lists all known http acd request statuses.
     */
    public enum Status {
        /**
         * Unknown status, treated as pending like {@link Status#ATTENDEE_REQUEST}.
         */
        UNKNOWN(""),
        /**
         * Agent is still being requested.
         */
        ATTENDEE_REQUEST("attendee_request"),
        /**
         * The service is closed.
         */
        SERVICE_CLOSED("service_closed"),
        /**
         * The service is unavailable.
         */
        SERVICE_UNAVAILABLE("service_unavailable"),
        /**
         * No agent is available.
         */
        AGENT_UNAVAILABLE("agent_unavailable"),
        /**
         * Agent is still being requested.
         * Use {@link HttpAcdRequest#estimatedTime()} to get current estimated time.
         */
        WAITING_TIME("waiting_time");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        /**
         * Exact, case-sensitive match against each wire value. For example, "waiting_time" gives
         * WAITING_TIME, while "Waiting_Time" or null gives UNKNOWN. An empty string also ends at
         * UNKNOWN, whose value is "".
         */
        public static Status parse(String rawValue) {
            for (Status status : values()) {
                if (status.value.equals(rawValue)) return status;
            }
            return UNKNOWN;
        }
    }
}
