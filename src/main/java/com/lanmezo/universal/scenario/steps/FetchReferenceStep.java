/*
 * Resolves a session from the hash in a Config through the guest service and reports the case. It
 * then optionally loads an invitation into the session config and moves on to whatever
 * ConsentStep.nextStep returns. run checks the network and binds the service; onServiceConnected
 * starts the fetch and keeps the call so interrupt can cancel it. Callbacks can arrive after the
 * step has ended, so most of them check that the step is still ACTIVE before acting.
 */
package com.lanmezo.universal.scenario.steps;

import android.text.TextUtils;
import android.util.Log;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.guest.Invitation;
import com.lanmezo.universal.guest.UniversalGuest;
import com.lanmezo.universal.internal.report.CaseReports;
import com.lanmezo.universal.model.Config;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;

import retrofit2.Call;

public class FetchReferenceStep extends Step implements UniversalGuest.FetchReferenceCallback {

    private static final String TAG = "FetchReferenceStep";

    private final Config config;
    /**
     * Pending fetch request; both fetch callbacks clear it, so interrupt only cancels a request
     * still in flight.
     */
    private Call<String> fetchReference;

    private FetchReferenceStep(Config config) {
        this.config = config;
    }

    /**
     * Unlike with(Usecase), this factory rejects an empty hash and returns null.
     */
    public static Step next(Config config) {
        if (TextUtils.isEmpty(config.hash())) {
            Universal.logger().e("[hash] must not be null");
            return null;
        }
        return new FetchReferenceStep(config);
    }

    private void onReferenceFetched(Session session) {
        if (session.config.invitation() != null) {
            Universal.guest().fetchInvitation(session, new UniversalGuest.InvitationCallback() {
                @Override
                public void onInvitationFailure() {
                    failure();
                }

                @Override
                public void onInvitationSuccess(Invitation invitation) {
                    if (!is(State.ACTIVE)) return;
                    // Invitation values overwrite mpi, uid, suffix and case report id in the
                    // config. The case is then reported again without a callback, and the flow
                    // continues.
                    session.config.mpi(invitation.mpi());
                    session.config.uid(invitation.uid());
                    session.config.suffix(invitation.suffix());
                    session.config.caseReportId(invitation.caseReportId());
                    CaseReports.reportCaseOnRole(session, null);
                    onReferenceReady(session);
                }
            });
        } else {
            onReferenceReady(session);
        }
    }

    private void onReferenceReady(Session session) {
        success(ConsentStep.nextStep(session));
    }

    public static Step with(Usecase usecase) {
        Config config = new Config().hash(usecase.hash());
        return new FetchReferenceStep(config);
    }

    @Override
    protected void interrupt() {
        // Only a request that is still pending and not already cancelled is cancelled, before the
        // base interrupt runs.
        if (fetchReference != null && !fetchReference.isCanceled()) {
            fetchReference.cancel();
        }
        super.interrupt();
    }

    @Override
    protected void onBind(Scenario scenario) {
        Universal.register(this);
    }

    @Override
    public void onFetchReferenceFailure() {
        fetchReference = null;
        if (!is(State.ACTIVE)) return;
        unbindService();
        failure();
    }

    @Override
    public void onFetchReferenceSuccess(Session session) {
        fetchReference = null;
        if (!is(State.ACTIVE)) return;
        // When reportCaseOnRole returns false, the flow continues immediately without waiting.
        // When it returns true, the callback takes over: it stores the returned case report id
        // before continuing, or fails the step on error.
        if (!CaseReports.reportCaseOnRole(session, new CaseReports.CaseReportCallback() {
            @Override
            public void onCaseReportError() {
                if (!is(State.ACTIVE)) return;
                Log.e(TAG, "onCaseReportError: ");
                unbindService();
                failure();
            }

            @Override
            public void onCaseReportSuccess(String id) {
                if (!is(State.ACTIVE)) return;
                Log.d(TAG, "onCaseReportSuccess() called with: id = [" + id + "]");
                session.config.caseReportId(id);
                onReferenceFetched(session);
            }
        })) {
            onReferenceFetched(session);
        }
    }

    @Override
    public void onServiceConnected(ScenarioService service) {
        super.onServiceConnected(service);
        Log.d(TAG, "onServiceConnected() called with: service = [" + service + "]");
        fetchReference = Universal.guest().fetchReference(config, this);
    }

    @Override
    protected void onUnbind() {
        Universal.unregister(this);
    }

    @Override
    protected void run() {
        // Without an expected network, the step fails without binding the service or starting a
        // request.
        if (!networkExpected()) {
            failure();
            return;
        }
        bindService();
    }

    @Override
    public String toString() {
        return "FetchReferenceStep{" +
                "hash='" + config.hash() + '\'' +
                '}';
    }
}
