/*
 * Guest side of a direct call. execute sends a message prefixed with @DIRECT_REQUEST@ and carrying
 * the encoded AcdInfo over the data channel to the callee. Incoming ringing calls are accepted
 * automatically, and a decline marker from the remote side interrupts the step.
 */
package com.lanmezo.universal.scenario.steps;

import android.text.TextUtils;
import android.util.Log;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.model.AcdInfo;
import com.lanmezo.universal.model.Session;

import java.util.Arrays;

import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;

public class DirectCallStep extends CallStep {

    private static final String PREFIX_DIRECT_REQUEST = "@DIRECT_REQUEST@";

    private static final byte[] PREFIX_DIRECT_ACCEPT = "@DIRECT_ACCEPT@".getBytes();
    private static final byte[] PREFIX_DIRECT_DECLINE = "@DIRECT_DECLINE@".getBytes();

    private final String uid;

    private DirectCallStep(Session session, String uid) {
        super(session);
        this.uid = uid;
    }

    public static DirectCallStep with(Session session) {
        // The callee id wins, and the config uid is only a fallback. With neither, the factory
        // returns null, so ConnectionStep interrupts instead of starting a call.
        String uid = session.config.calleeId();
        if (TextUtils.isEmpty(uid)) {
            uid = session.config.uid();
        }
        if (TextUtils.isEmpty(uid)) {
            return null;
        }
        return new DirectCallStep(session, uid);
    }

    @Override
    protected void execute() {
        Log.d("DirectCallStep", "execute() called");
        sendDataChannel(uid, PREFIX_DIRECT_REQUEST + new AcdInfo(Universal.context(), session()).encode());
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

    @Override
    protected void onDataChannelMessage(DataChannelOutOfBandEvent event) {
        super.onDataChannelMessage(event);
        final byte[] payload = event.payload();
        // Markers are compared byte for byte against the whole payload, so a payload with extra
        // data after a marker matches neither branch and is ignored.
        if (Arrays.equals(payload, PREFIX_DIRECT_ACCEPT)) {
            // accepted: nothing to do
        } else if (Arrays.equals(payload, PREFIX_DIRECT_DECLINE)) {
            Universal.logger().i("Remote user declined direct call");
            interrupt();
        }
    }
}
