/*
 * Host side of a code (pin) call. The factory builds the step only when the config carries a code
 * and a guest-ready message with a guest uid, plus a meeting point id on the code for sessions
 * that require MVS. With MVS, execute hosts that meeting point: a HOSTED status lists it, and a
 * JOIN request with a uid is accepted and joined. Without MVS, the host calls the guest uid
 * directly. When a call ends and the use case asks for it, the code is deleted.
 */
package com.lanmezo.universal.scenario.steps;

import android.text.TextUtils;
import android.util.Log;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.DeleteCodeCallback;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.model.Session;

import net.midanex.sdk.Call;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;

public class HostPincodeCallStep extends CallStep {

    private static final String TAG = "HostPincodeCallStep";

    private final Code code;
    private final String guestUid;

    private HostPincodeCallStep(Session session, Code code, String guestUid) {
        super(session);
        this.code = code;
        this.guestUid = guestUid;
    }

    public static HostPincodeCallStep with(Session session) {
        final Code code = session.config.code();
        if (code == null) {
            return null;
        }
        final GuestReady guestReady = session.config.guestReady();
        if (guestReady == null) {
            return null;
        }
        if (session.requiresMvs() && TextUtils.isEmpty(code.mpi())) {
            Universal.logger().e("[mpid] must not be null to call on MVS");
            return null;
        }
        final String guestUid = guestReady.guestUid();
        if (TextUtils.isEmpty(guestUid)) {
            return null;
        }
        return new HostPincodeCallStep(session, code, guestUid);
    }

    @Override
    protected Call.Parameters createCallParameters() {
        Call.Parameters params = super.createCallParameters();
        // The guest uid taken from the guest-ready message is passed with the external uid type.
        params.uidType(Call.Parameters.UID_TYPE_EXTERNAL);
        return params;
    }

    @Override
    protected void execute() {
        Log.d(TAG, "execute() called");
        if (session().requiresMvs()) {
            final String mpid = code.mpi();
            rtcc.meetingPoint().asHost(mpid).host();
        } else {
            call(guestUid);
        }
    }

    @Override
    @Event
    public void onCallStatusEvent(StatusEvent event) {
        super.onCallStatusEvent(event);
        switch (event.status()) {
            case ENDED:
                // Deletion is requested on each ENDED status whenever the use case's
                // pincodeAutoDelete flag is set.
                if (session().usecase.pincodeAutoDelete()) {
                    Universal.agent().deleteCode(code, new DeleteCodeCallback() {
                        @Override
                        public void onDeleteCodeError(Error error) {
                        }

                        @Override
                        public void onDeleteCodeSuccess(Success success) {
                        }
                    });
                }
                break;
        }
    }

    @Event
    public void onMeetingPointErrorEvent(ErrorEvent event) {
        // Meeting point events are handled only for the hosted side, here and in the request and
        // status handlers.
        if (!event.meetingPoint().isHost()) return;
        Universal.logger().e(event.message());
        interrupt();
    }

    @Event
    public void onMeetingPointRequestEvent(RequestEvent event) {
        if (!event.meetingPoint().isHost()) return;
        Universal.logger().d(event.toString());
        final String uid = event.uid();
        switch (event.type()) {
            case JOIN:
                // A JOIN without a uid cannot be accepted, so it is ignored.
                if (uid != null) {
                    event.meetingPoint().accept(uid);
                    call(event.meetingPoint());
                }
                break;
        }
    }

    @Event
    public void onMeetingPointStatusEvent(net.midanex.sdk.event.meetingpoint.StatusEvent event) {
        if (!event.meetingPoint().isHost()) return;
        switch (event.status()) {
            case HOSTED:
                // Once hosting is confirmed, the meeting point is listed; joining itself is
                // handled by the JOIN request handler.
                event.meetingPoint().list();
                break;
        }
    }
}
