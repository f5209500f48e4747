/*
 * Builds the bodies of case-report requests. Each static factory picks a state, whose newReport
 * makes the report, then chains role setters and detail setters that write into the one Data
 * object and return the same report, so a chain such as callActive(call).asAttendee(invitation)
 * yields one body. Fields left unset stay null, and Moshi leaves null fields out of the JSON by
 * default. The same type is read back as the answer to createCaseReport, with id, showConsent and
 * reference filled in.
 */
package com.lanmezo.universal.internal.report;

import android.location.Location;

import com.lanmezo.universal.model.Session;
import com.squareup.moshi.Json;

import net.midanex.sdk.Call;
import net.midanex.sdk.User;

/**
 * One entry of a case report: a state of the case, who reports it and its details. The backend
 * answers a new case with its id, whether to ask consent and the reference to show.
 */
class CaseReport {

    /**
     * All reported fields sit in one object serialized under the data key. Numbers and flags are
     * boxed so that an unset one stays null rather than zero or false.
     */
    static class Data {

        /**
         * Each state is written as its Json name, for example CALL_ENDED as call-ended.
         */
        enum State {
            @Json(name = "guest-case") GUEST_CASE,
            @Json(name = "acd-guest-case") ACD_GUEST_CASE,
            @Json(name = "code-guest-case") CODE_GUEST_CASE,
            @Json(name = "host-started") HOST_STARTED,
            @Json(name = "attendee-case-started") ATTENDEE_CASE_STARTED,
            @Json(name = "call-active") CALL_ACTIVE,
            @Json(name = "call-ended") CALL_ENDED,
            @Json(name = "event") EVENT,
            @Json(name = "user") USER,
            @Json(name = "chat-message") CHAT_MESSAGE,
            @Json(name = "guest-ready") GUEST_READY,
            @Json(name = "guest-ready-alt") GUEST_READY_ALT,
            @Json(name = "guest-ready-primary") GUEST_READY_PRIMARY,
            @Json(name = "consent-accepted") CONSENT_ACCEPTED,
            @Json(name = "consent-denied") CONSENT_DENIED,
            @Json(name = "user-location") USER_LOCATION;

            /**
             * This is the only way to get a new report, since the constructor is private, and the
             * state is fixed at creation.
             */
            CaseReport newReport() {
                return new CaseReport(this);
            }
        }

        @Json(name = "id")
        String id;

        @Json(name = "state")
        State state;

        @Json(name = "role")
        String role;

        @Json(name = "usecase")
        String usecaseId;

        /**
         * Set only by asAttendee.
         */
        @Json(name = "invitation")
        Integer invitation;

        @Json(name = "call")
        Integer callId;

        /**
         * Filled by callEnded through String.valueOf, so a null reason is sent as the text null.
         */
        @Json(name = "end-reason")
        String endReason;

        @Json(name = "event")
        String event;

        @Json(name = "property")
        String property;

        @Json(name = "user")
        String user;

        @Json(name = "message")
        String message;

        @Json(name = "consent")
        Integer consent;

        /**
         * Latitude and longitude are set together, and only by withLocation.
         */
        @Json(name = "latitude")
        Double latitude;

        @Json(name = "longitude")
        Double longitude;

        @Json(name = "reference")
        String reference;

        @Json(name = "show-consent")
        Boolean showConsent;
    }

    @Json(name = "data")
    final Data data = new Data();

    private CaseReport(Data.State state) {
        data.state = state;
    }

    /**
     * Role setters overwrite only the role, so asHost or asGuest called after asAttendee keeps the
     * invitation already set.
     */
    CaseReport asHost() {
        data.role = "host";
        return this;
    }

    CaseReport asGuest() {
        data.role = "guest";
        return this;
    }

    CaseReport asAttendee(Integer invitation) {
        data.role = "attendee";
        data.invitation = invitation;
        return this;
    }

    /**
     * The consent value is sent as given, and no range is checked here.
     */
    CaseReport withConsent(int consent) {
        data.consent = consent;
        return this;
    }

    /**
     * Needs a non-null location. Its coordinates are copied in degrees, as Location gives them.
     */
    CaseReport withLocation(Location location) {
        data.latitude = location.getLatitude();
        data.longitude = location.getLongitude();
        return this;
    }

    /**
     * Guest case states also carry the session's usecase id and reference, so session.usecase must
     * be set.
     */
    private static CaseReport guestOf(Data.State state, Session session) {
        final CaseReport report = state.newReport().asGuest();
        report.data.usecaseId = session.usecase.id();
        report.data.reference = session.reference();
        return report;
    }

    static CaseReport guestCase(Session session) {
        return guestOf(Data.State.GUEST_CASE, session);
    }

    static CaseReport acdGuestCase(Session session) {
        return guestOf(Data.State.ACD_GUEST_CASE, session);
    }

    static CaseReport codeGuestCase(Session session) {
        return guestOf(Data.State.CODE_GUEST_CASE, session);
    }

    static CaseReport hostStarted() {
        return Data.State.HOST_STARTED.newReport().asHost();
    }

    static CaseReport attendeeCaseStarted(Session session) {
        return Data.State.ATTENDEE_CASE_STARTED.newReport().asAttendee(session.config.invitation());
    }

    /**
     * Sets no role. attendeeCallActive adds the attendee role and invitation to the same report.
     */
    static CaseReport callActive(Call call) {
        final CaseReport report = Data.State.CALL_ACTIVE.newReport();
        report.data.callId = call.id();
        return report;
    }

    static CaseReport attendeeCallActive(Session session, Call call) {
        return callActive(call).asAttendee(session.config.invitation());
    }

    private static CaseReport callEnded(Call.EndReason reason) {
        final CaseReport report = Data.State.CALL_ENDED.newReport();
        report.data.endReason = String.valueOf(reason);
        return report;
    }

    static CaseReport hostCallEnded(Call.EndReason reason) {
        return callEnded(reason).asHost();
    }

    static CaseReport guestCallEnded(Call.EndReason reason) {
        return callEnded(reason).asGuest();
    }

    static CaseReport attendeeCallEnded(Session session) {
        return Data.State.CALL_ENDED.newReport().asAttendee(session.config.invitation());
    }

    private static CaseReport event(String event, String property) {
        final CaseReport report = Data.State.EVENT.newReport();
        report.data.event = event;
        report.data.property = property;
        return report;
    }

    static CaseReport hostEvent(String event, String property) {
        return event(event, property).asHost();
    }

    static CaseReport guestEvent(String event, String property) {
        return event(event, property).asGuest();
    }

    static CaseReport attendeeEvent(String event, String property, int invitation) {
        return event(event, property).asAttendee(invitation);
    }

    /**
     * The user is sent in its string form from toString, or as the text null for a null user.
     */
    private static CaseReport user(User user) {
        final CaseReport report = Data.State.USER.newReport();
        report.data.user = String.valueOf(user);
        return report;
    }

    static CaseReport hostUser(User user) {
        return user(user).asHost();
    }

    static CaseReport guestUser(User user) {
        return user(user).asGuest();
    }

    static CaseReport attendeeUser(Session session, User user) {
        return user(user).asAttendee(session.config.invitation());
    }

    /** Null text: the chat's content is not reported, only that a message was sent. */
    static CaseReport chatMessage(String text) {
        // No role is set for a chat message.
        final CaseReport report = Data.State.CHAT_MESSAGE.newReport();
        report.data.message = text;
        return report;
    }

    /**
     * All three guest-ready states are reported with the host role.
     */
    static CaseReport guestReady() {
        return Data.State.GUEST_READY.newReport().asHost();
    }

    static CaseReport guestReadyAlt() {
        return Data.State.GUEST_READY_ALT.newReport().asHost();
    }

    static CaseReport guestReadyPrimary() {
        return Data.State.GUEST_READY_PRIMARY.newReport().asHost();
    }
}
