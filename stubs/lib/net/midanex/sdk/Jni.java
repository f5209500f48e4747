/*
 * Stand-in for the SDK's native media engine and the call cloud behind it, a native library that
 * can't be had here. Each method answers as the engine does, on the main looper: a connect ends
 * connected with the user registered, a disconnect ends idle; a created call started goes
 * proceeding, then active with a WebRTC remote that answers and sends video, and a stop ends it
 * (status codes of Call.updateStatus); a call to a meeting point hosted here is its conference,
 * with this user as host. No media flows, so nothing is measured, and no other user is on this
 * cloud: messages to others go nowhere and only meeting points hosted here exist.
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
            // A call to a meeting point hosted here is its conference, with this user as host.
            if (call != null && hosted.contains(key)) call.type = Call.Type.CONFERENCE_HOST;
            if (call != null) call.created(id, 0, key);
        });
    }

    /** Runs on the call's executor, as Call.Native.JNI queues it. */
    static void nSendCallControl(int control, int id) {
        if (control == START || control == STARTNOVIDEO) {
            status(id, CallStatus.PROCEEDING);
            call(id, call -> call.video().update(control == START, true));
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

    /** The request waits alone in the queue: no agent is on this cloud. */
    static void nAcdRequest(long mask, long value) {
        post(() -> rtcc().acd().updateQueue(1, 1));
    }

    static void nAcdCancel() {
    }

    static void nDataChannelSend(byte[] data, int flags, String uid) {
    }

    static void nDataChannelAck(int id) {
    }

    static void nSetPresence(int state) {
    }

    static void nMeetingPointHost(MeetingPointModule.MeetingPoint meetingPoint) {
        hosted.add(meetingPoint.id);
        post(() -> meetingPoint.updateStatus(MeetingPointModule.MeetingPoint.Status.HOSTED));
    }

    static void nMeetingPointJoin(MeetingPointModule.MeetingPoint meetingPoint) {
        if (!hosted.contains(meetingPoint.id)) {
            post(() -> meetingPoint.error("meeting point " + meetingPoint.id + " is not hosted"));
        }
    }

    static void nMeetingPointList(MeetingPointModule.MeetingPoint meetingPoint) {
    }

    static void nMeetingPointAccept(MeetingPointModule.MeetingPoint meetingPoint, String uid) {
    }
}
