/*
 * Base for call steps that wait to be reached rather than placing a call: execute() sets presence
 * to ONLINE, RINGING calls are accepted, and meeting point invites are accepted and joined. Data
 * channel messages are dispatched by text prefix. An ACD info message is answered to its sender
 * with the session's AcdInfo text, and a call request message carries JSON whose "mpi" value is
 * joined as attendee. with() picks the HTTP variant when the usecase names a partner and the Rtcc
 * queue variant otherwise. A meeting point error or a failed call request interrupts the step.
 */
package com.lanmezo.universal.scenario.steps;

import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.dto.PresenceState;
import com.lanmezo.universal.internal.model.AcdInfo;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.model.Session;

import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;

import org.json.JSONObject;

public abstract class AcdCallStep extends CallStep {

    private static final String TAG  = "AcdCallStep";
    private static final String PREFIX_ACD_INFO = "@ACD@INFO";
    private static final String PREFIX_CALL_REQUEST = "@CALL_REQUEST@";

    AcdCallStep(Session session) {
        super(session);
    }

    private void handleAcdInfo(DataChannelOutOfBandEvent ev) {
        // The event is acknowledged before the sender check, so a message without a sender uid is
        // still acked but gets no reply.
        ev.ack(ev.id());
        String sender = ev.uid();
        if (TextUtils.isEmpty(sender)) {
            return;
        }
        // The reply is the prefix followed directly by the info text, and it is addressed only to
        // the requesting uid.
        String message = PREFIX_ACD_INFO + new AcdInfo(Universal.context(), session()).info();
        byte[] data = message.getBytes();
        final int flags = 0;
        rtcc.dataChannel().send(data, flags, sender);
    }

    private void handleCallRequest(String message) {
        try {
            // Strips the prefix and parses the rest as JSON; for example a body of {"mpi":"x"}
            // joins meeting point "x". Malformed JSON or a missing "mpi" key throws, and the catch
            // logs it and interrupts the step.
            JSONObject request = new JSONObject(message.substring(PREFIX_CALL_REQUEST.length()));
            String mpid = request.getString("mpi");
            rtcc.meetingPoint()
                    .asAttendee(mpid)
                    .join();
        } catch (Exception e) {
            Universal.logger().e(e);
            interrupt();
        }
    }

    static AcdCallStep with(Session session) {
        String partner = session.usecase.partner();
        // A null or empty partner selects the queue variant, which is built from the acd mask and
        // value in the session config.
        if (!TextUtils.isEmpty(partner)) {
            return new AcdHttpCallStep(session, partner);
        } else {
            long mask = session.config.acdMask();
            long value = session.config.acdValue();
            return new AcdRtccCallStep(session, mask, value);
        }
    }

    @Override
    protected void execute() {
        // Presence is sent as the enum's ordinal, so the ONLINE value depends on the declaration
        // order of PresenceState.
        rtcc.presence().set(PresenceState.ONLINE.ordinal());
    }

    @Event
    @Override
    public final void onCallStatusEvent(StatusEvent ev) {
        super.onCallStatusEvent(ev);
        // Only RINGING is handled here; every other status is left to the superclass handler
        // called above.
        switch (ev.status()) {
            case RINGING:
                accept(ev.call());
                break;
        }
    }

    @Override
    protected final void onDataChannelAction(DataChannelAction action) {
        // noop
    }

    @Override
    protected void onDataChannelMessage(DataChannelOutOfBandEvent ev) {
        byte[] payload = ev.payload();
        if (payload == null) {
            return;
        }
        // A message that starts with neither prefix is ignored. Subclasses call this first and
        // then test their own prefixes.
        String msg = new String(payload);
        if (msg.startsWith(PREFIX_ACD_INFO)) {
            handleAcdInfo(ev);
        } else if (msg.startsWith(PREFIX_CALL_REQUEST)) {
            handleCallRequest(msg);
        }
    }

    @Event
    public void onMeetingPointErrorEvent(ErrorEvent ev) {
        Universal.logger().e(ev.message());
        interrupt();
    }

    @Event
    public void onMeetingPointRequestEvent(RequestEvent ev) {
        // An INVITE is accepted only when it carries a uid, but it reaches call() either way; an
        // ACCEPT just calls call() with the meeting point.
        switch (ev.type()) {
            case INVITE: {
                // on MeetingPoint Invite, accepting MPI invite automatically
                String uid = ev.uid();
                if (uid != null) {
                    // accept invite only from specific user.
                    ev.meetingPoint().accept(uid);
                }
            }
            // falls through to join the call
            case ACCEPT:
                call(ev.meetingPoint());
                break;
        }
    }

}
