/*
 * Sends case report updates to a backend case report API. It covers call status changes, button
 * presses, users joining, chat messages, consent answers, location and guest-ready notices. Most
 * public entry points first check that the session has a case report id, then choose a report and
 * an auth scheme by session role. Hosts use the current agent's environment and bearer token, and
 * nothing is sent when no agent is available; guests and attendees use the session environment and
 * a token-reference header built from the config hash. Every update is enqueued with an
 * EmptyCallback, so the response is not used. The exception is the guest branch of
 * reportCaseOnRole: it creates a new report, copies consent and reference values from the response
 * into the session config, and relays the outcome through CaseReportCallback.
 */
package com.lanmezo.universal.internal.report;

import android.location.Location;
import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.api.Apis;
import com.lanmezo.universal.api.EmptyCallback;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.api.Headers;
import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.internal.messaging.Message;
import com.lanmezo.universal.internal.model.CallState;
import com.lanmezo.universal.internal.ui.ScreenShareProducer;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.internal.view.PausableProducer;
import com.lanmezo.universal.model.Session;

import net.midanex.sdk.Call;
import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.User;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.event.call.StatusEvent;

import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds only static helpers with no fields. Each request is enqueued asynchronously through
 * Retrofit, so callers return before the server answers.
 */
public class CaseReports {

    /**
     * Routes an ended call to the end report for the session role. A role outside these three
     * cases sends nothing. The attendee variant builds its report from the session alone and
     * ignores the call.
     */
    private static void reportCallEnded(Session session, Call call, String caseReportId) {
        switch (session.config.role()) {
            case HOST:
                reportHostCallEnded(call, caseReportId);
                break;
            case GUEST:
                reportGuestCallEnded(session, call, caseReportId);
                break;
            case ATTENDEE:
                reportAttendeeCallEnded(session, caseReportId);
                break;
        }
    }

    /**
     * The agent is read at send time rather than passed in. If no agent is present, the
     * active-call report is dropped silently instead of being sent without a bearer token.
     */
    private static void reportHostCall(Call call, String caseReportId) {
        Agent agent = Universal.agent().get();
        if (agent == null) {
            return;
        }
        CaseReport report = CaseReport.callActive(call);
        caseReportApi(agent.environment()).updateCaseReport(Headers.Authorization.Bearer.with(agent.token()), caseReportId, report).enqueue(new EmptyCallback<>());
    }

    private static void reportHostCallEnded(Call call, String caseReportId) {
        Agent agent = Universal.agent().get();
        if (agent == null) {
            return;
        }
        // The end report carries the call's own end reason, so this must run after the SDK has
        // marked the call as ended.
        CaseReport report = CaseReport.hostCallEnded(call.endReason());
        caseReportApi(agent.environment()).updateCaseReport(Headers.Authorization.Bearer.with(agent.token()), caseReportId, report).enqueue(new EmptyCallback<>());
    }

    /**
     * Guests need no agent: the request is authenticated by a token reference built from the
     * session config hash.
     */
    private static void reportGuestCall(Session session, Call call, String caseReportId) {
        CaseReport report = CaseReport.callActive(call);
        caseReportApi(session.environment()).updateCaseReport(Headers.Authorization.TokenReference.with(session.config.hash()), caseReportId, report).enqueue(new EmptyCallback<>());
    }

    private static void reportGuestCallEnded(Session session, Call call, String caseReportId) {
        CaseReport report = CaseReport.guestCallEnded(call.endReason());
        caseReportApi(session.environment()).updateCaseReport(Headers.Authorization.TokenReference.with(session.config.hash()), caseReportId, report).enqueue(new EmptyCallback<>());
    }

    private static void reportAttendeeCall(Session session, Call call, String caseReportId) {
        // Unlike the host and guest variants, the attendee active report is also built from the
        // session as well as the call.
        CaseReport report = CaseReport.attendeeCallActive(session, call);
        caseReportApi(session.environment()).updateCaseReport(Headers.Authorization.TokenReference.with(session.config.hash()), caseReportId, report).enqueue(new EmptyCallback<>());
    }

    // Maps the pressed button and its current state to a case report event and property.
    public static void reportButtonPress(Session session, CallButton button, boolean remote, Call call, CallState callState) {
        // Returns before any call module is touched, so sessions without a case report id never
        // report button presses.
        String caseReportId = session.caseReportId();
        if (TextUtils.isEmpty(caseReportId)) {
            return;
        }
        // Both start as null. A button left without an event for the current local or remote mode
        // is dropped by the emptiness check after the switch.
        String event = null;
        String property = null;

        // Read for every button, even those like HANGUP that do not use it, so call.video() must
        // be usable whenever this method runs.
        VideoModule videoModule = call.video();
        VideoProducer videoProducer = videoModule.producer();

        switch (button) {
            case VIDEO:
                event = remote ? "remote-video" : "pause";
                // The property is the opposite of the current state. For example, local video that
                // is sending gives "off", and remote video that is disabled in callState gives
                // "on".
                property = remote ? (callState.isVideoEnabled() ? "off" : "on") : (videoModule.isSending() ? "off" : "on");
                break;
            case VIDEO_SOURCE:
                event = "toggle-camera";
                // Remote presses read the camera source from callState. Local presses read it only
                // from a camera-view producer; with any other producer the property stays null,
                // but the event is still sent.
                if(remote) {
                    VideoModule.CameraSource cameraSource = callState.cameraSource();
                    property = cameraSource == VideoModule.CameraSource.FRONT ? "rear" : "front";
                } else if(videoProducer instanceof MyVideoProducerCameraView) {
                    VideoModule.CameraSource source = ((MyVideoProducerCameraView) videoProducer).getSource();
                    property = source == VideoModule.CameraSource.FRONT ? "rear" : "front";
                }
                break;
            case MICRO:
                event = remote ? "remote-sound" : "micro";
                // A muted microphone reports "on" and an unmuted one reports "off". Remote presses
                // use callState, and local presses use the audio recorder's mute flag.
                property = remote ? (callState.isMicroMuted() ? "on" : "off") : (call.audio().isRecorderMuted() ? "on" : "off");
                break;
            case AUDIO_SOURCE:
                // Speaker toggle and hangup send an event with a null property.
                event = "toggle-speaker";
                break;
            case HANGUP:
                event = "hangup";
                break;
            case SNAPSHOT:
                event = remote ? "remote-snapshot" : "snapshot";
                property = "on";
                break;
            case FLASH:
                event = "remote-light";
                // For local presses the ternary binds as remote ? X : (cond ? "on" : "off"). "off"
                // is chosen only when video is sending through a camera-view producer whose flash
                // is on; any other combination gives "on".
                property = remote ? (callState.isFlashEnabled() ? "off" : "on") : (!videoModule.isSending() || !(videoProducer instanceof MyVideoProducerCameraView) ||
                        !((MyVideoProducerCameraView) videoProducer).isFlashEnabled()) ? "on" : "off";
                break;
            case SCREENCAST:
                event = remote ? "remote-screencast" : "screencast";
                // Remote is "off" only when a screenshare is being received and callState says
                // screencasting. Local is "off" only when the current screenshare producer is a
                // ScreenShareProducer.
                property = remote ? (call.screenshare().isReceiving() && callState.isScreencasting() ? "off" : "on") : (call.screenshare().producer() instanceof ScreenShareProducer ? "off" : "on");
                break;
            case VIDEO_PAUSE_RESUME:
                event = remote ? "remote-pause" : "pause";
                // Local is "off" only when video is sending, the producer is pausable and it is
                // currently paused. Otherwise it gives "on".
                property = remote ? (callState.isVideoPaused() ? "off" : "on") : (videoModule.isSending() && videoProducer instanceof PausableProducer &&
                        ((PausableProducer) videoProducer).isPaused() ? "off" : "on" );
                break;
            case SHARE_PICTURE:
                // Local picture and photo shares get a null event, so only the remote variants are
                // reported.
                event = remote ? "remote-gallery-picture" : null;
                property = remote ? "on" : null;
                break;
            case SHARE_PHOTO:
                event = remote ? "remote-photo" : null;
                property = remote ? "on" : null;
                break;
            case SHARE_MEDIA:
                event = "remote-picker";
                // Parsed as remote ? (A || B ? "off" : "selecting") : (C || D ? "off" :
                // "selecting"). Either a screenshare already flowing or media already shown gives
                // "off"; otherwise the picker state is "selecting".
                property = remote ? (call.screenshare().isReceiving() || callState.isSharingMedia()) ? "off" : "selecting" : (call.screenshare().isSending() || videoProducer instanceof MyVideoProducerPlayerView) ? "off" : "selecting";
                break;
            case SHARE_STOP:
                event = "local-share";
                property = "off";
                break;
            case ERASE:
                // Erase always reports an event with a null property, in both modes.
                event = remote ? "remote-erase" : "erase";
                property = null;
                break;
            case GEOLOCATION:
                // Geolocation and save-media are reported only for remote presses; local presses
                // leave the event null.
                event = remote ? "mobile-geoloc" : null;
                property = null;
                break;
            case SAVE_MEDIA:
                event = remote ? "remote-save" : null;
                property = null;
                break;
            case RECORDING_PAUSE_RESUME:
                // A recording that is paused or not yet started reports "play", and a running one
                // reports "pause".
                RecordingModule recordingModule = call.conference().recording();
                event = "local-record";
                property = recordingModule.isPaused() || !recordingModule.isStarted() ? "play" : "pause" ;
                break;
        }
        // Catches both the null events set above and any button with no case in the switch, since
        // there is no default branch.
        if (TextUtils.isEmpty(event)) {
            return;
        }
        dispatchReport(session, event, property, caseReportId);
    }

    /**
     * Unlike the other end reports, this needs no Call, because the report is built only from the
     * session.
     */
    private static void reportAttendeeCallEnded(Session session, String caseReportId) {
        CaseReport report = CaseReport.attendeeCallEnded(session);
        caseReportApi(session.environment()).updateCaseReport(Headers.Authorization.TokenReference.with(session.config.hash()), caseReportId, report).enqueue(new EmptyCallback<>());
    }

    /**
     * Uses the same three-way role routing as the status and user reports. A role outside the
     * three cases drops the event.
     */
    private static void dispatchReport(Session session, String event, String property, String caseReportId) {
        switch (session.config.role()) {
            case HOST:
                reportHostEvent(event, property, caseReportId);
                break;
            case GUEST:
                reportGuestEvent(session, event, property, caseReportId);
                break;
            case ATTENDEE:
                reportAttendeeEvent(session, event, property, caseReportId);
                break;
        }
    }

    /**
     * The host event is dropped when no agent is available, matching the other host paths.
     */
    private static void reportHostEvent(String event, String property, String caseReportId) {
        Agent agent = Universal.agent().get();
        if (agent == null) {
            return;
        }
        CaseReport report = CaseReport.hostEvent(event, property);
        caseReportApi(agent.environment()).updateCaseReport(Headers.Authorization.Bearer.with(agent.token()), caseReportId, report).enqueue(new EmptyCallback<>());
    }

    private static void reportGuestEvent(Session session, String event, String property, String caseReportId) {
        CaseReport report = CaseReport.guestEvent(event, property);
        caseReportApi(session.environment()).updateCaseReport(Headers.Authorization.TokenReference.with(session.config.hash()), caseReportId, report).enqueue(new EmptyCallback<>());
    }

    private static void reportAttendeeEvent(Session session, String event, String property, String caseReportId) {
        // A null invitation is sent as 0, because attendeeEvent takes the int form.
        Integer invitation = session.config.invitation();
        CaseReport report = CaseReport.attendeeEvent(event, property, invitation != null ? invitation : 0);
        caseReportApi(session.environment()).updateCaseReport(Headers.Authorization.TokenReference.with(session.config.hash()), caseReportId, report).enqueue(new EmptyCallback<>());
    }

    /**
     * The host user report is also dropped when no agent is available.
     */
    private static void reportHostUser(User user, String caseReportId) {
        Agent agent = Universal.agent().get();
        if (agent == null) {
            return;
        }
        CaseReport report = CaseReport.hostUser(user);
        caseReportApi(agent.environment()).updateCaseReport(Headers.Authorization.Bearer.with(agent.token()), caseReportId, report).enqueue(new EmptyCallback<>());
    }

    /**
     * Only ENDED and ACTIVE produce reports; any other status is ignored. The case report id check
     * comes first, so the call is never read for sessions without one.
     */
    public static void reportStatus(StatusEvent event, Session session) {
        String caseReportId = session.caseReportId();
        if (TextUtils.isEmpty(caseReportId)) {
            return;
        }
        Call call = event.call();
        switch (event.status()) {
            case ENDED:
                reportCallEnded(session, call, caseReportId);
                break;
            case ACTIVE:
                reportCallStatus(session, call, caseReportId);
                break;
        }
    }

    private static void reportCallStatus(Session session, Call call, String caseReportId) {
        switch (session.config.role()) {
            case HOST:
                reportHostCall(call, caseReportId);
                break;
            case GUEST:
                reportGuestCall(session, call, caseReportId);
                break;
            case ATTENDEE:
                reportAttendeeCall(session, call, caseReportId);
                break;
        }
    }

    /**
     * Routes a user report by role. Each variant builds a different report: the attendee one also
     * gets the session, and the host one needs an agent.
     */
    public static void reportUser(Session session, User user) {
        String caseReportId = session.caseReportId();
        if (TextUtils.isEmpty(caseReportId)) {
            return;
        }
        switch (session.config.role()) {
            case HOST:
                reportHostUser(user, caseReportId);
                break;
            case GUEST:
                reportGuestUser(session, user, caseReportId);
                break;
            case ATTENDEE:
                reportAttendeeUser(session, user, caseReportId);
                break;
        }
    }

    /**
     * The attendee user report is built from the session as well as the user.
     */
    private static void reportAttendeeUser(Session session, User user, String caseReportId) {
        CaseReport report = CaseReport.attendeeUser(session, user);
        caseReportApi(session.environment()).updateCaseReport(Headers.Authorization.TokenReference.with(session.config.hash()), caseReportId, report).enqueue(new EmptyCallback<>());
    }

    private static void reportGuestUser(Session session, User user, String caseReportId) {
        CaseReport report = CaseReport.guestUser(user);
        caseReportApi(session.environment()).updateCaseReport(Headers.Authorization.TokenReference.with(session.config.hash()), caseReportId, report).enqueue(new EmptyCallback<>());
    }

    public static void reportMessage(Session session, Message.ChatContent content) {
        String caseReportId = session.caseReportId();
        if (TextUtils.isEmpty(caseReportId)) {
            return;
        }
        // The report is built before the role check. Chat text is included only when the session
        // allows chat content to be reported; otherwise the text is null, so the message is still
        // recorded without its content.
        CaseReport report = CaseReport.chatMessage(session.reportChatContent() ? content.text() : null);
        if (session.config.role() == Session.Role.HOST) {
            Agent agent = Universal.agent().get();
            if (agent == null) {
                return;
            }
            caseReportApi(agent.environment()).updateCaseReport(Headers.Authorization.Bearer.with(agent.token()), caseReportId, report).enqueue(new EmptyCallback<>());
        } else {
            caseReportApi(session.environment()).updateCaseReport(Headers.Authorization.TokenReference.with(session.config.hash()), caseReportId, report).enqueue(new EmptyCallback<>());
        }
    }

    public static void reportConsent(Session session, Consent consent) {
        String caseReportId = session.caseReportId();
        // A pending consent is skipped, so only a final accepted or denied answer is ever
        // reported.
        if (TextUtils.isEmpty(caseReportId) || consent.isPending()) {
            return;
        }
        CaseReport.Data.State state = consent.isAccepted() ? CaseReport.Data.State.CONSENT_ACCEPTED : CaseReport.Data.State.CONSENT_DENIED;
        // The result of state.newReport() is kept as a builder. asGuest and asAttendee are called
        // on it for effect, and withConsent yields the report that is sent.
        CaseReport builder = state.newReport();
        if (session.config.role() == Session.Role.GUEST) {
            builder.asGuest();
        } else if (session.config.role() == Session.Role.ATTENDEE) {
            builder.asAttendee(session.config.invitation());
        } else {
            // Hosts and any other role return here, so consent is reported only for guests and
            // attendees.
            return;
        }
        CaseReport report = builder.withConsent(consent.id());
        caseReportApi(session.environment()).updateCaseReport(Headers.Authorization.TokenReference.with(session.config.hash()), caseReportId, report).enqueue(new EmptyCallback<>());
    }

    public static void reportLocation(Session session, Location location) {
        String caseReportId = session.caseReportId();
        if (TextUtils.isEmpty(caseReportId)) {
            return;
        }
        // The location builder is created before the role check. For hosts, the result of asHost()
        // is used directly in the chain.
        CaseReport builder = CaseReport.Data.State.USER_LOCATION.newReport();
        if (session.config.role() == Session.Role.HOST) {
            Agent agent = Universal.agent().get();
            if (agent == null) {
                return;
            }
            CaseReport report = builder.asHost().withLocation(location);
            caseReportApi(agent.environment()).updateCaseReport(Headers.Authorization.Bearer.with(agent.token()), caseReportId, report).enqueue(new EmptyCallback<>());
        } else {
            if (session.config.role() == Session.Role.GUEST) {
                builder.asGuest();
            } else if (session.config.role() == Session.Role.ATTENDEE) {
                builder.asAttendee(session.config.invitation());
            } else {
                // Roles other than guest and attendee end here without sending a location.
                return;
            }
            CaseReport report = builder.withLocation(location);
            caseReportApi(session.environment()).updateCaseReport(Headers.Authorization.TokenReference.with(session.config.hash()), caseReportId, report).enqueue(new EmptyCallback<>());
        }
    }

    /**
     * Looks up the API client for the given environment through Apis on every call. The host paths
     * pass the agent's environment and the other paths pass the session's.
     */
    private static CaseReportApi caseReportApi(Environment environment) {
        return Apis.get(CaseReportApi.class, environment);
    }

    /**
     * Compares the usecase's call distribution with ACD; this decides which guest case report
     * reportCaseOnRole creates.
     */
    private static boolean isAcdDistribution(Session session) {
        return session.usecase.callDistribution() == Usecase.CallDistribution.ACD;
    }

    /**
     * Compares the usecase's call distribution with CODE, the second variant checked for guests.
     */
    private static boolean isCodeDistribution(Session session) {
        return session.usecase.callDistribution() == Usecase.CallDistribution.CODE;
    }

    /**
     * Guest-ready reports skip the session id check. They take the case report id from the message
     * and the agent from the caller, so the caller must supply a non-null agent.
     */
    public static void reportGuestReady(Agent agent, GuestReady message) {
        sendReport(agent, message, CaseReport.guestReady());
    }

    public static void reportGuestReadyAlt(Agent agent, GuestReady message) {
        // Sends the same request that sendReport would, just written inline.
        caseReportApi(agent.environment()).updateCaseReport(Headers.Authorization.Bearer.with(agent.token()), message.caseReportId(), CaseReport.guestReadyAlt()).enqueue(new EmptyCallback<>());
    }

    public static void reportGuestReadyPrimary(Agent agent, GuestReady message) {
        sendReport(agent, message, CaseReport.guestReadyPrimary());
    }

    /**
     * Shared by the guest-ready reports: an update authenticated with the given agent's bearer
     * token, targeting the case id carried by the message.
     */
    private static void sendReport(Agent agent, GuestReady message, CaseReport caseReport) {
        caseReportApi(agent.environment()).updateCaseReport(Headers.Authorization.Bearer.with(agent.token()), message.caseReportId(), caseReport).enqueue(new EmptyCallback<>());
    }

    /**
     * Returns true only for guests, where a new case report is created and the callback may fire
     * later. Hosts and attendees update an existing report, ignore the callback and get false.
     */
    public static boolean reportCaseOnRole(Session session, final CaseReportCallback callback) {
        switch (session.config.role()) {
            case HOST:
                reportHostStart(session);
                return false;
            case ATTENDEE:
                reportAttendeeCaseStart(session);
                return false;
            case GUEST:
                // ACD is checked before CODE; a guest whose usecase matches neither gets the plain
                // guest case report.
                if (isAcdDistribution(session)) {
                    CaseReport caseReport = CaseReport.acdGuestCase(session);
                    sendCaseReport(session, caseReport, callback);
                    return true;
                }
                if (isCodeDistribution(session)) {
                    CaseReport caseReport = CaseReport.codeGuestCase(session);
                    sendCaseReport(session, caseReport, callback);
                    return true;
                }

                CaseReport caseReport = CaseReport.guestCase(session);
                sendCaseReport(session, caseReport, callback);
                return true;
        }
        return false;
    }

    /**
     * The host start report is sent only when an agent is present and the session already has a
     * case report id.
     */
    private static void reportHostStart(Session session) {
        Agent agent = Universal.agent().get();
        if (agent == null || TextUtils.isEmpty(session.caseReportId())) {
            return;
        }
        CaseReport caseReport = CaseReport.hostStarted();
        caseReportApi(agent.environment()).updateCaseReport(Headers.Authorization.Bearer.with(agent.token()), session.caseReportId(), caseReport).enqueue(new EmptyCallback<>());
    }

    /**
     * The attendee start report updates an existing case and is skipped when the session has no
     * id.
     */
    private static void reportAttendeeCaseStart(Session session) {
        String caseReportId = session.caseReportId();
        if (TextUtils.isEmpty(caseReportId)) {
            return;
        }
        CaseReport caseReport = CaseReport.attendeeCaseStarted(session);
        caseReportApi(session.environment()).updateCaseReport(Headers.Authorization.TokenReference.with(session.config.hash()), caseReportId, caseReport).enqueue(new EmptyCallback<>());
    }

    /**
     * Creates a new report rather than updating one. With a null callback, the response is
     * discarded.
     */
    private static void sendCaseReport(Session session, CaseReport report, CaseReportCallback callback) {
        retrofit2.Call<CaseReport> call = caseReportApi(session.environment()).createCaseReport(Headers.Authorization.TokenReference.with(session.config.hash()), report);
        if (callback == null) {
            call.enqueue(new EmptyCallback<>());
        } else {
            call.enqueue(new Callback<CaseReport>() {
                @Override
                public void onResponse(retrofit2.Call<CaseReport> call, Response<CaseReport> response) {
                    // A successful response with a null body calls neither callback method.
                    if (response.isSuccessful()) {
                        CaseReport caseReport = response.body();
                        if (caseReport != null) {
                            Boolean showConsent = caseReport.data.showConsent;
                            // ignoreConsent becomes true only when the server explicitly returns
                            // showConsent false. A null or true value sets it to false.
                            session.config.ignoreConsent(showConsent != null && !showConsent);
                            // A reference is copied into the config only when the response
                            // supplies one; otherwise the existing value is left as it is.
                            if (caseReport.data.reference != null) {
                                session.config.reference(caseReport.data.reference);
                            }
                            // Passes the server-assigned id to the caller. The config updates
                            // above are applied before this call.
                            callback.onCaseReportSuccess(caseReport.data.id);
                        }
                    } else {
                        // Any non-2xx response is reported as an error, without logging.
                        callback.onCaseReportError();
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<CaseReport> call, Throwable t) {
                    // Network or conversion failures are logged before the caller is told of the
                    // error.
                    Universal.logger().e(t);
                    callback.onCaseReportError();
                }
            });
        }
    }

    /**
     * Receives the outcome of creating a guest case report: either the new id or an error signal.
     */
    public interface CaseReportCallback {
        void onCaseReportSuccess(String caseReportId);

        void onCaseReportError();
    }

}
