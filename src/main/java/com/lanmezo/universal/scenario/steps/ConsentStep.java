/*
 * Decides whether a guest must give consent before permissions are handled; if so, it asks for
 * consent and waits for the answer. The static nextStep chooses between this step and
 * PermissionsStep.nextStep. run binds the service and posts a ConsentRequestEvent on the Rtcc bus.
 * The matching ConsentResultEvent, received while the step is registered between onBind and
 * onUnbind, either advances the scenario or fails it.
 */
package com.lanmezo.universal.scenario.steps;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.consent.ConsentResultEvent;
import com.lanmezo.universal.internal.report.CaseReports;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;

public class ConsentStep extends Step implements Step.WithSession {

    static Step nextStep(Session session) {
        final Usecase usecase = session.usecase;
        if (session.config.role() == Session.Role.HOST) {
            // USECASE => No consent for agent
            return PermissionsStep.nextStep(session);
        }
        final Consent guestConsent = usecase.guest().consent;
        // ignoreConsent is a nullable Boolean: only an explicit true skips consent, while null
        // counts as not skipping.
        final Boolean skip = session.config.ignoreConsent();
        if (guestConsent != null && (skip == null || !skip)) {
            return new ConsentStep(session, guestConsent);
        }
        return PermissionsStep.nextStep(session);
    }

    private final Session session;
    private final Consent consent;

    private ConsentStep(Session session, Consent consent) {
        this.session = session;
        this.consent = consent;
    }

    @Override
    protected void onBind(Scenario scenario) {
        Universal.register(this);
    }

    @Event
    public void onConsentResultEvent(ConsentResultEvent event) {
        final Usecase usecase = session.usecase;
        // Hosts never get this step from nextStep, so a result arriving for a host session is
        // treated as unsupported.
        if (session.config.role() == Session.Role.HOST) {
            throw new UnsupportedOperationException("Agent Consent Result");
        } else {
            final Consent guestConsent = usecase.guest().consent;
            final Consent eventConsent = event.consent();
            // Results for a consent other than the configured guest consent are logged and
            // dropped, leaving the step waiting.
            if (guestConsent == null || guestConsent.id() != eventConsent.id()) {
                Universal.logger().e("Consent not matching with current configuration");
                return;
            }
            CaseReports.reportConsent(session, eventConsent);
            // USECASE ONLY GUEST
            switch (eventConsent.status()) {
                case ACCEPTED:
                    Universal.logger().i("Consent accepted");
                    success(PermissionsStep.nextStep(session));
                    break;
                case REFUSED:
                    unbindService();
                    failure("Consent refused");
                    break;
                // Any status other than accepted or refused is ignored, so the step keeps waiting
                // for a final answer.
                default:
                    break;
            }
        }
    }

    @Override
    protected void onUnbind() {
        Universal.unregister(this);
    }

    @Override
    protected void run() {
        bindService();
        Rtcc.instance().bus().post(new ConsentRequestEvent(consent));
    }

    @Override
    public Session session() {
        return session;
    }
}
