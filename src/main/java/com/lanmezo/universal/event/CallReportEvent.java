package com.lanmezo.universal.event;

import com.lanmezo.universal.model.Session;

import net.midanex.sdk.Call;
import net.midanex.sdk.event.call.CallEvent;

/**
 * Call event that may embed the session involved in the call.
 */

public class CallReportEvent extends CallEvent {
    /**
     * Null when the event was created with the one-argument constructor.
     */
    private final Session session;

    /**
     * Creates a new event with no session information.
     *
     * @param call the reported call
     */
    public CallReportEvent(Call call) {
        super(call);
        session = null;
    }

    /**
     * Creates a new event with session information.
     * @param call the reported call
     * @param session that was involved in that call
     */
    public CallReportEvent(Call call, Session session) {
        super(call);
        this.session = session;
    }

    /**
     * @return the active duration of the call
     * @see Call#activeDuration()
     */
    public long activeDuration() {
        // Read from the call each time it is called, so later calls can return a different value.
        return call.activeDuration();
    }

    /**
     * @return the duration of the call
     * @see Call#duration()
     */
    public long duration() {
        // Read from the call each time it is called, like activeDuration().
        return call.duration();
    }

    /**
     * @return the end reason of the call.
     * @see Call#endReason()
     */
    public Call.EndReason result() {
        return call.endReason();
    }

    /**
     * @return the session embedded by this event or {@code null} if no session was associated to
     * this event.
     */
    public Session session() {
        return session;
    }

    @Override
    public String toString() {
        // The session is not included in this text.
        return "CallReportEvent{" +
                "call=" + call.id() +
                ", duration=" + duration() +
                ", activeDuration=" + activeDuration() +
                ", result=" + result() +
                '}';
    }
}
