/*
 * Joins the Rtcc queue with the mask and value from the config when executed, and cancels that
 * queue on interrupt. If the network or registration is lost while no call exists, a flag is set.
 * Once the Rtcc status is CONNECTED and the user is REGISTERED again, execute() runs again to
 * requeue; whichever of those two events comes when both conditions hold performs the retry. Queue
 * and ready events only refresh the service notification.
 */
package com.lanmezo.universal.scenario.steps;

import android.util.Log;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.event.presence.RegistrationEvent;

public class AcdRtccCallStep extends AcdCallStep {

    private static final String TAG  = "AcdRtccCallStep";

    /**
     * This flag is set by NETWORK_LOST or NOT_REGISTERED, and it is cleared only after a retry has
     * run.
     */
    private boolean flagRetryAfterConnection;
    private final long mask;
    private final long value;

    AcdRtccCallStep(Session session, long mask, long value) {
        super(session);
        this.mask = mask;
        this.value = value;
    }

    private void retryAfterConnection() {
        User user = rtcc.user();
        // Both conditions must hold. For example, a CONNECTED event that arrives before
        // registration does nothing, and the later REGISTERED event performs the retry.
        if (flagRetryAfterConnection &&
                rtcc.status() == Rtcc.Status.CONNECTED && user != null && user.status() == User.Status.REGISTERED) {
            execute();
            // The flag is cleared even when the repeated execute() fails and interrupts the step.
            flagRetryAfterConnection = false;
        }
    }

    @Override
    protected void execute() {
        super.execute();
        // A false result from the queue request interrupts the step, and this class's interrupt()
        // then also cancels the queue.
        if (! rtcc.acd().request(mask, value)) {
            Universal.logger().e("AcdRtccCallStep request error: mask:" + mask + " value:" + value);
            interrupt();
        }
    }

    @Override
    protected void interrupt() {
        rtcc.acd().cancel();
        super.interrupt();
    }

    @Event
    public final void onAcdQueueEvent(AcdQueueEvent ev) {
        Log.d(TAG, "onAcdQueueEvent() called with: event = [" + ev + "]");
        updateServiceNotification();
    }

    @Event
    public final void onAcdReadyEvent(AcdReadyEvent ev) {
        Log.d(TAG, "onAcdReadyEvent() called with: event = [" + ev + "]");
        updateServiceNotification();
    }

    @Override
    protected void onBind(Scenario scenario) {
        super.onBind(scenario);
    }

    @Event
    @Override
    public void onRegistrationEvent(RegistrationEvent ev) {
        super.onRegistrationEvent(ev);
        // While a call exists, registration changes neither set the flag nor trigger a retry; the
        // same guard appears in onRtccStatus.
        if (rtcc.call().get() != null) {
            return;
        }
        switch (ev.status()) {
            case NOT_REGISTERED:
                flagRetryAfterConnection = true;
                break;
            case REGISTERED:
                retryAfterConnection();
                break;
        }
    }

    @Event
    @Override
    public void onRtccStatus(Rtcc.Status status) {
        super.onRtccStatus(status);
        if (rtcc.call().get() != null) {
            return;
        }
        switch (status) {
            case NETWORK_LOST:
                flagRetryAfterConnection = true;
                break;
            case CONNECTED:
                retryAfterConnection();
                break;
        }
    }

}
