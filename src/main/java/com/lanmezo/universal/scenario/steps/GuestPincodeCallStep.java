/*
 * Guest side of a code (pin) call. execute sends a SIPOK@@ message carrying the encoded AcdInfo
 * over the data channel, then notifies the agent; a CALL answer dials the pin. Ringing calls are
 * accepted automatically. Meeting point events for attendee-side meeting points start the call on
 * ACCEPT or interrupt the step on error.
 */
package com.lanmezo.universal.scenario.steps;

import android.text.TextUtils;
import android.util.Log;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.guest.Calls;
import com.lanmezo.universal.guest.UniversalGuest;
import com.lanmezo.universal.internal.model.AcdInfo;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;

public class GuestPincodeCallStep extends CallStep {

    private static final String TAG = "GuestPincodeCallStep";

    private final String pincode;

    private GuestPincodeCallStep(Session session, String pincode) {
        super(session);
        this.pincode = pincode;
    }

    public static GuestPincodeCallStep with(Session session) {
        // Without a pin there is nothing to dial, so the factory returns null and ConnectionStep
        // interrupts instead.
        final String pincode = session.config.pin();
        if (TextUtils.isEmpty(pincode)) {
            return null;
        }
        return new GuestPincodeCallStep(session, pincode);
    }

    @Override
    protected void execute() {
        Log.d(TAG, "execute() called");
        String uid = session().config.calleeId();
        if (TextUtils.isEmpty(uid)) {
            // With no callee id configured, the data channel message goes to the fixed id
            // recipient.
            uid = "recipient";
        }
        sendDataChannel(uid, "SIPOK@@" + new AcdInfo(Universal.context(), session()).encode());
        Universal.guest().notifyAgent(session(), new UniversalGuest.NotifyAgentCallback() {
            @Override
            public void onNotifyAgentError() {
                // Both callbacks check ACTIVE because the notification answer can come back after
                // the step has ended. An error interrupts, and any action other than CALL leaves
                // the step waiting.
                if (!is(State.ACTIVE)) return;
                interrupt();
            }

            @Override
            public void onNotifyAgentSuccess(Calls.Action action) {
                if (!is(State.ACTIVE)) return;
                switch (action) {
                    case CALL:
                        call(pincode);
                        break;
                }
            }
        });
    }

    @Override
    @Event
    public void onCallStatusEvent(StatusEvent event) {
        super.onCallStatusEvent(event);
        switch (event.status()) {
            case RINGING:
                accept(event.call());
                break;
        }
    }

    @Event
    public void onMeetingPointErrorEvent(ErrorEvent event) {
        // Events for meeting points where this device is not an attendee are ignored.
        if (!event.meetingPoint().isAttendee()) return;
        Universal.logger().e(event.message());
        interrupt();
    }

    @Event
    public void onMeetingPointRequestEvent(RequestEvent event) {
        if (!event.meetingPoint().isAttendee()) return;
        Universal.logger().d(event.toString());
        switch (event.type()) {
            case ACCEPT:
                call(event.meetingPoint());
                break;
        }
    }
}
