package com.lanmezo.universal.internal.helpers;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.StatusEvent;

/**
 * Registered on the bus while a call's video is stopped for a picture; it leaves the bus once that
 * call ends.
 */
class VideoStopListener {

    private final Call call;

    VideoStopListener(Call call) {
        this.call = call;
    }

    @Event
    public void onCallStatusEvent(StatusEvent event) {
        if (event.call() == call && event.status() == Call.Status.ENDED) {
            Rtcc.instance().bus().unregister(this);
        }
    }
}
