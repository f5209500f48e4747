/*
 * Connects the local user to the Rtcc SDK. Once the SDK is connected and the user is registered,
 * it hands the scenario to a call step picked from the session's role and call distribution. run
 * binds the scenario service, and onServiceConnected builds a user from the session and calls
 * connect. SDK status, registration and error events reach the step while it is registered on the
 * Universal bus, between onBind and onUnbind.
 */
package com.lanmezo.universal.scenario.steps;

import android.content.Context;
import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.internal.report.CaseReports;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.presence.RegistrationEvent;
import net.midanex.sdk.util.Utils;

public class ConnectionStep extends Step implements Step.WithSession {

    private final Session session;

    ConnectionStep(Session session) {
        this.session = session;
    }

    /**
     * Status and registration events can arrive in either order, and both call here, so the method
     * is synchronized and checks the full condition each time. The ACTIVE check drops events that
     * arrive after the step has already moved on.
     */
    private synchronized void onUserConnected() {
        if (!is(State.ACTIVE)) return;
        Rtcc rtcc = Rtcc.instance();
        final User user = rtcc.user();
        // Example: a REGISTERED event while the SDK is still CONNECTING only logs and returns; the
        // later CONNECTED status event re-enters and passes this check.
        if (rtcc.status() != Rtcc.Status.CONNECTED || user == null || user.status() != User.Status.REGISTERED) {
            Universal.logger().d("Wait for full CONNECTED/REGISTERED rtcc: %s user: %s", rtcc.status(), user != null ? user.status() : null);
            return;
        }
        // The dead-party timeout from the session config is applied before any call step starts.
        rtcc.utils().setDeadPartyTimeout(session.config.deadPartyTimeout());
        CaseReports.reportUser(session, user);
        final Step step = nextStep();
        // A null next step ends this step through interrupt instead of success. It comes from an
        // unset call distribution, an unhandled role, or a call step factory that rejects the
        // session, such as a guest without a pin.
        if (step == null) {
            interrupt();
            return;
        }
        success(step);
    }

    @Override
    protected void interrupt() {
        Rtcc rtcc = Rtcc.instance();
        // IDLE means nothing is connected, so the service is unbound and the step fails at once.
        // The other listed states only request a disconnect. A DISCONNECTED error seen while the
        // status is IDLE later brings onRtccError back here, and any unlisted status does nothing.
        switch (rtcc.status()) {
            case IDLE:
                unbindService();
                failure();
                break;
            case CONNECTED:
            case DISCONNECTING:
            case CONNECTING:
            case NETWORK_LOST:
                rtcc.disconnect();
                break;
        }
    }

    /**
     * Attendees get AttendeeCallStep for any non-null distribution. Hosts support only CODE and
     * throw for any other value. Guests map ACD, CODE and DIRECT to their own steps, and any other
     * case returns null.
     */
    private Step nextStep() {
        final Session.Role role = session.config.role();
        final Usecase.CallDistribution callDistribution = session.usecase.callDistribution();
        if (callDistribution == null) {
            return null;
        }
        switch (role) {
            case ATTENDEE:
                return AttendeeCallStep.with(session);
            case HOST:
                switch (callDistribution) {
                    case CODE:
                        return HostPincodeCallStep.with(session);
                    default:
                        throw new UnsupportedOperationException(callDistribution + " ~ " + session.config.role());
                }
            case GUEST:
                switch (callDistribution) {
                    case ACD:
                        return AcdCallStep.with(session);
                    case CODE:
                        return GuestPincodeCallStep.with(session);
                    case DIRECT:
                        return DirectCallStep.with(session);
                }
        }
        return null;
    }

    @Override
    protected void onBind(Scenario scenario) {
        Universal.register(this);
    }

    @Event
    public void onRegistrationEvent(RegistrationEvent event) {
        if (event.status() == User.Status.REGISTERED) {
            onUserConnected();
        }
    }

    @Event
    public void onRtccError(Rtcc.Error error) {
        // Every error except DISCONNECTED is shown to the user. The three listed errors then end
        // the connection: the step fails at once when the SDK is IDLE and otherwise disconnects
        // first. Other errors are only shown.
        if (error != Rtcc.Error.DISCONNECTED) toastConnectionError(error);
        switch (error) {
            case BAD_CREDENTIALS:
            case NETWORK_ERROR:
            case DISCONNECTED:
                if (Rtcc.instance().status() == Rtcc.Status.IDLE) {
                    interrupt();
                } else {
                    Rtcc.instance().disconnect();
                }
                break;
        }
    }

    @Event
    public void onRtccStatus(Rtcc.Status status) {
        switch (status) {
            case CONNECTED:
                onUserConnected();
                break;
        }
    }

    @Override
    public void onServiceConnected(ScenarioService service) {
        super.onServiceConnected(service);
        if (!networkExpected()) {
            interrupt();
            return;
        }
        User.Builder<?, ?> userBuilder = null;
        // Any exception while building the user or connecting, such as the one for a null call
        // distribution, ends the step through interrupt. userBuilder is still null in the log if
        // building failed.
        try {
            userBuilder = createUser(session, Universal.context());
            Rtcc.instance().connect(userBuilder);
        } catch (Exception e) {
            e.printStackTrace();
            Universal.logger().e("Unable to connect this user: " + userBuilder);
            interrupt();
        }
    }

    @Override
    public void onServiceDisconnected() {
        super.onServiceDisconnected();
    }

    @Override
    protected void onUnbind() {
        Universal.unregister(this);
    }

    @Override
    protected void run() {
        Universal.ar().checkArCoreAvailability();
        bindService();
    }

    /**
     * Applies the settings shared by every user kind: hap, display name and suffix.
     */
    private static <U extends User.Builder<?, ?>> U configureUserWithDefaultValues(U user, Session session, Context context) {
        user.hap(session.hap());
        user.displayName(createDisplayName(session, context));
        // A missing suffix is generated once and written back into the config, so later reads
        // return the suffix the user connected with.
        if (TextUtils.isEmpty(session.config.suffix())) {
            session.config.suffix(Utils.safeSuffix(null));
        }
        final String suffix = session.config.suffix();
        // Only External and SixDigits builders take a suffix; Internal builders get only the uid
        // extra added in createInternalUser.
        if (user instanceof User.External.Builder) {
            ((User.External.Builder) user).suffix(suffix);
        } else if (user instanceof User.SixDigits.Builder) {
            ((User.SixDigits.Builder) user).suffix(suffix);
        }
        return user;
    }

    /**
     * The preference order is the agent's name for a host with a known agent, then the session
     * reference, then an empty name for CODE sessions, then the device name. Example: a guest in
     * an ACD session without a reference connects under the device name.
     */
    private static String createDisplayName(Session session, Context context) {
        if (session.config.role() == Session.Role.HOST) {
            final Agent agent = Universal.agent().get();
            if (agent != null) return agent.name();
        }
        final String ref = session.reference();
        if (!TextUtils.isEmpty(ref)) return ref;
        if (session.usecase.callDistribution() == Usecase.CallDistribution.CODE) return "";
        return com.lanmezo.universal.util.Utils.deviceName(context);
    }

    private static User.External.Builder createExternalUser(Session session, Context context) {
        return configureUserWithDefaultValues(User.external(session.appId(), session.uid()), session, context);
    }

    private static User.Internal.Builder createInternalUser(Session session, Context context) {
        final User.Internal.Builder builder = User.internal(session.appId(), session.rtccToken());
        builder.extras().putString("uid", session.uid());
        return configureUserWithDefaultValues(builder, session, context);
    }

    private static User.SixDigits.Builder createSixDigitsUser(Session session, Context context) {
        return configureUserWithDefaultValues(User.sixDigits(session.appId(), session.config.pin()), session, context);
    }

    /**
     * Attendees and ACD users are external. Hosts in DIRECT or CODE are internal users built from
     * the rtcc token. Guests are external in DIRECT and six-digit users built from the config pin
     * in CODE.
     */
    private static User.Builder<?, ?> createUser(Session session, Context context) {
        final Usecase.CallDistribution callDistribution = session.usecase.callDistribution();
        if (callDistribution == null) {
            throw new NullPointerException("Call Distribution is null");
        }
        final Session.Role role = session.config.role();
        if (role == Session.Role.ATTENDEE) {
            return createExternalUser(session, context);
        }
        switch (callDistribution) {
            case DIRECT:
                return role == Session.Role.HOST ? createInternalUser(session, context) : createExternalUser(session, context);
            case CODE:
                return role == Session.Role.HOST ? createInternalUser(session, context) : createSixDigitsUser(session, context);
            case ACD:
                return createExternalUser(session, context);
        }
        throw new AssertionError("Invalid configuration mode to create a user: " + callDistribution);
    }

    @Override
    public Session session() {
        return session;
    }
}
