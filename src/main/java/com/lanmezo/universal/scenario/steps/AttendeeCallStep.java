/*
 * Joins a known meeting point as attendee. with() returns null when the config has no mpi,
 * execute() joins it, an ACCEPT request event starts the call on that meeting point, and a meeting
 * point error interrupts the step.
 */
package com.lanmezo.universal.scenario.steps;

import android.util.Log;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.model.Session;

import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;

public class AttendeeCallStep extends CallStep {

    private static final String TAG  = "AttendeeCallStep";

    private final String mpid;

    private AttendeeCallStep(Session session, String mpid) {
        super(session);
        this.mpid = mpid;
    }

    static AttendeeCallStep with(Session session) {
        String mpid = session.config.mpi();
        // Only null is rejected; an empty mpi still produces a step.
        if (mpid == null) {
            return null;
        }
        return new AttendeeCallStep(session, mpid);
    }

    @Override
    protected void execute() {
        Log.d(TAG, "execute() called");
        rtcc.meetingPoint().asAttendee(mpid).join();
    }

    @Event
    public void onMeetingPointErrorEvent(ErrorEvent ev) {
        Universal.logger().e("onMeetingPointErrorEvent");
        interrupt();
    }

    @Event
    public void onMeetingPointRequestEvent(RequestEvent ev) {
        // Unlike the ACD steps, INVITE events are ignored here and only ACCEPT continues to the
        // call.
        switch (ev.type()) {
            case ACCEPT:
                call(ev.meetingPoint());
                break;
        }
    }

}
