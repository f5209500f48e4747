/*
 * Stand-in for the SDK's native media engine and the call cloud behind it, a native library that
 * can't be had here. Each method answers as the engine does, on the main looper: a connect ends
 * connected with the user registered, a disconnect ends idle; a created call started goes
 * proceeding, then active with a WebRTC remote that answers and sends video, and a stop ends it
 * (status codes of Call.updateStatus); a conference (a call to a meeting point, as host or
 * attendee) once joined tells the call its local participant's id: 1 for the host, 2 for an
 * attendee. No media flows, so nothing is measured. One other user is
 * on this cloud, the agent ann (AGENT): she answers a direct request by calling back, takes an ACD
 * request whose mask and value her attributes match, lets attendees into the meeting point she
 * hosts, and calls a guest whose agent request the backend stand-in handed to her (the system
 * property standin.acd.<guest uid>, set by standin.BackendServer); a guest on another device may
 * wait to join a meeting point hosted here (see nMeetingPointList); messages to any other user go
 * nowhere.
 */
package net.midanex.sdk;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.midanex.sdk.internal.Constants.CallStatus;

public final class Jni {
    /** Codes of Call.Control */
    private static final int START = 0x4100, STARTNOVIDEO = 0x41F0, STOP = 0x4200, STOPVIDEO = 0x4400, STARTSHARE = 0x4C00;
    private static int lastCallId;
    private static final Set<String> hosted = new HashSet<>();
    /** The agent present on this cloud, its ACD attributes and the meeting point it hosts. */
    static final String AGENT = "ann", AGENT_MEETING_POINT = "mp-ann";
    private static final long AGENT_ACD_ATTRIBUTES = 1;
    private static int presence;

    private Jni() {
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static Rtcc rtcc() {
        return Rtcc.instance();
    }

    static void nConnect(User user) {
        post(() -> {
            if (rtcc().status() != Rtcc.Status.CONNECTING) return;
            rtcc().updateStatus(Rtcc.Status.CONNECTED);
            rtcc().updateRegistration(User.Status.REGISTERED);
        });
    }

    static void nDisconnect() {
        post(() -> {
            Call call = rtcc().call().get();
            if (call != null) call.updateStatus(CallStatus.ENDED_LOCAL.code);
            rtcc().updateRegistration(User.Status.NOT_REGISTERED);
            rtcc().updateStatus(Rtcc.Status.IDLE);
        });
    }

    static void nCreateCall(String key) {
        final int id = ++lastCallId;
        post(() -> {
            Call call = rtcc().call().get();
            if (call != null) call.created(id, 0, key);
        });
    }

    /** Runs on the call's executor, as Call.Native.JNI queues it. */
    static void nSendCallControl(int control, int id) {
        if (control == START || control == STARTNOVIDEO) {
            status(id, CallStatus.PROCEEDING);
            call(id, call -> call.video().update(control == START, true));
            call(id, call -> {
                if (call.isConference()) call.conference().joined(call.type() == Call.Type.CONFERENCE_HOST ? 1 : 2);
            });
            status(id, CallStatus.ACTIVE_WEBRTC);
        } else if (control == STOP) {
            status(id, CallStatus.ENDED_LOCAL);
        } else if (control == STOPVIDEO) {
            call(id, call -> call.video().update(false, call.video().isReceiving()));
        } else if (control == STARTSHARE) {
            call(id, call -> call.screenshare().update(true, false));
        }
    }

    /** Runs the task on the main looper if the call of this id is still the current one. */
    private static void call(int id, Consumer<Call> task) {
        post(() -> {
            Call call = rtcc().call().get();
            if (call != null && call.id() == id) task.accept(call);
        });
    }

    private static void status(int id, CallStatus status) {
        call(id, call -> call.updateStatus(status.code));
    }

    static void nGetCallStats(Call.Stats stats) {
    }

    static Call.QualityIndicator nGetCallQualityIndicator() {
        return Call.QualityIndicator.create(0, 0);
    }

    static void nSetNetworkInfo(String type, String carrier) {
    }

    /** The remote here never goes silent, so the timeout never runs out. */
    public static void nSetDeadPartyTimeout(int seconds) {
    }

    static boolean nIsRecorderMuted(int callId) {
        return false;
    }

    static boolean nPushScreenshareFrame(int callId, Bitmap frame) {
        return true;
    }

    static void nStartRecording(int callId, String uri, int mode) {
        call(callId, call -> call.conference().recording().update(true, false));
    }

    /** The request waits alone in the queue; the agent takes it when its attributes match. */
    static void nAcdRequest(long mask, long value) {
        post(() -> rtcc().acd().updateQueue(1, 1));
        if ((AGENT_ACD_ATTRIBUTES & mask) != (value & mask)) return;
        post(() -> {
            AcdModule.Request request = rtcc().acd().get();
            if (request == null || request.isCancelled()) return;
            rtcc().acd().ready();
            ring(AGENT);
        });
    }

    static void nAcdCancel() {
    }

    /** The agent answers a direct request by accepting it and calling back. */
    static void nDataChannelSend(byte[] data, int flags, String uid) {
        if (AGENT.equals(uid) && new String(data).startsWith("@DIRECT_REQUEST@")) {
            post(() -> rtcc().dataChannel().received(0, AGENT, "@DIRECT_ACCEPT@".getBytes()));
            ring(AGENT);
        }
    }

    /** The user of uid calls the connected user: the call rings until accepted. */
    private static void ring(String uid) {
        final int id = ++lastCallId;
        post(() -> {
            if (rtcc().status() != Rtcc.Status.CONNECTED) return;
            Call call = rtcc().call().incoming(id, uid);
            if (call == null) return;
            call.created(id, 0, uid);
            call.updateStatus(CallStatus.RINGING.code);
        });
    }

    static void nDataChannelAck(int id) {
    }

    /** While online (PresenceState.ONLINE), the user is called by the agent the backend stand-in handed its request to. */
    static void nSetPresence(int state) {
        final int poll = ++presence;
        if (state == 1) post(() -> pollHandedRequests(poll));
    }

    /** Polls until this presence is replaced or the user gone; a found request rings once. */
    private static void pollHandedRequests(int poll) {
        User user = rtcc().user();
        if (poll != presence || !(user instanceof User.External)) return;
        // The cloud knows an external user as _<uid>_<suffix>.
        User.External external = (User.External) user;
        String agent = System.clearProperty("standin.acd._" + external.uid + "_" + external.suffix());
        if (agent != null) ring(agent);
        else new Handler(Looper.getMainLooper()).postDelayed(() -> pollHandedRequests(poll), 100);
    }

    static void nMeetingPointHost(MeetingPointModule.MeetingPoint meetingPoint) {
        hosted.add(meetingPoint.id);
        post(() -> meetingPoint.updateStatus(MeetingPointModule.MeetingPoint.Status.HOSTED));
    }

    static void nMeetingPointJoin(MeetingPointModule.MeetingPoint meetingPoint) {
        if (AGENT_MEETING_POINT.equals(meetingPoint.id)) {
            post(() -> meetingPoint.request(net.midanex.sdk.event.meetingpoint.RequestEvent.Type.ACCEPT, AGENT));
        } else if (!hosted.contains(meetingPoint.id)) {
            post(() -> meetingPoint.error("meeting point " + meetingPoint.id + " is not hosted"));
        }
    }

    /**
     * The user waiting to join this meeting point asks in: a guest on another device, named by the
     * system property standin.join.<meeting point id> (the test that plays that guest sets it).
     */
    static void nMeetingPointList(MeetingPointModule.MeetingPoint meetingPoint) {
        String uid = System.getProperty("standin.join." + meetingPoint.id);
        if (uid != null) {
            post(() -> meetingPoint.request(net.midanex.sdk.event.meetingpoint.RequestEvent.Type.JOIN, uid));
        }
    }

    static void nMeetingPointAccept(MeetingPointModule.MeetingPoint meetingPoint, String uid) {
    }
}
