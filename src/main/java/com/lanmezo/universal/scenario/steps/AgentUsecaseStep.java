/*
 * Builds the host side of a session in answer to a guest-ready message. with() returns null unless
 * the agent's current code matches the message. run() checks the network and the agent
 * registration, binds the scenario service, and fetches the usecase by id once that service
 * connects. A fetched usecase becomes a Session whose next step comes from ConsentStep.nextStep; a
 * fetch error unbinds the service and interrupts.
 */
package com.lanmezo.universal.scenario.steps;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Code;
import com.lanmezo.universal.agent.FetchUsecaseCallback;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.model.Config;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.ScenarioService;
import com.lanmezo.universal.scenario.Step;

public class AgentUsecaseStep extends Step implements FetchUsecaseCallback {

    final Config config;

    private final String usecaseId;

    private AgentUsecaseStep(Config config, String usecaseId) {
        this.config = config;
        this.usecaseId = usecaseId;
    }

    public static AgentUsecaseStep with(GuestReady guestReady) {
        Code code = Universal.agent().code();
        // A missing code or a mismatch returns null, so callers must check for null before
        // starting the step.
        if (code == null || !guestReady.correspondsTo(code)) {
            return null;
        }
        Config config = new Config()
                .role(Session.Role.HOST)
                .code(code)
                .guestReady(guestReady);
        return new AgentUsecaseStep(config, String.valueOf(guestReady.usecaseId()));
    }

    @Override
    public void onFetchUsecaseError(FetchUsecaseCallback.Error error) {
        // The service bound in run() is released before the step is interrupted.
        unbindService();
        interrupt();
    }

    @Override
    public void onFetchUsecaseSuccess(FetchUsecaseCallback.Success success) {
        Step next = ConsentStep.nextStep(new Session(
                config,
                success.usecase()
        ));
        success(next);
    }

    @Override
    public void onServiceConnected(ScenarioService service) {
        super.onServiceConnected(service);
        // The fetch waits for the service connection, so it only happens after run() has called
        // bindService().
        Universal.agent().fetchUsecase(usecaseId, this);
    }

    @Override
    protected void run() {
        // Both early failures return before any binding, so there is no service left to release.
        if (!networkExpected()) {
            failure();
            return;
        }
        if (Universal.agent().get() == null) {
            // agent is not registered
            failure();
            return;
        }
        bindService();
    }

    @Override
    protected void onBind(Scenario scenario) {
        // noop
    }

    @Override
    protected void onUnbind() {
        // noop
    }
}
