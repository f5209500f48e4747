/*
 * Registers the device as an agent. run() asks Firebase Instance ID for a token; on success the
 * default environment is overridden with the config's environment, and a Registration built from
 * the temporary token and the FCM token goes to Universal.agent(). The registration or token
 * callbacks end the step with success or failure, and each shows a Toast. onBind saves the current
 * default environment and onUnbind writes it back, so the override lasts only while the step is
 * bound. Callbacks that arrive when the step is not ACTIVE are ignored.
 */
package com.lanmezo.universal.scenario.steps;

import android.content.Context;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.RegisterCallback;
import com.lanmezo.universal.agent.Registration;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.model.Config;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;
import com.lanmezo.universal.util.Lazy;

import net.midanex.sdk.util.Logger;

public class AgentRegistrationStep extends Step implements OnSuccessListener<InstanceIdResult>, RegisterCallback, OnFailureListener {

    private static final Logger logger = Logger.get("AgentRegistrationStep");

    private final Context context;
    private final Config config;
    private final String temporaryToken;

    /**
     * This lazy setting handle is read in onBind and written in onSuccess and onUnbind.
     */
    private Lazy<Environment> defaultEnvironment;
    /**
     * onUnbind restores this snapshot even if no override happened, in which case it writes back
     * the same value it read.
     */
    private Environment environmentToRestore;

    private AgentRegistrationStep(String temporaryToken, Config config) {
        context = Universal.context();
        this.config = config;
        this.temporaryToken = temporaryToken;
        defaultEnvironment = Universal.settings().defaultEnvironment();
    }

    public static AgentRegistrationStep with(String temporaryToken) {
        // A fresh Config is used, so the environment applied in onSuccess is whatever a new Config
        // reports.
        return with(temporaryToken, new Config());
    }

    @Override
    protected void interrupt() {
        super.interrupt();
    }

    @Override
    protected void onBind(Scenario scenario) {
        Universal.register(this);
        // The snapshot is what onUnbind restores; if it were taken after onSuccess, it would
        // capture the override and the original could not be restored.
        environmentToRestore = defaultEnvironment.get();
    }

    @Override
    public void onFailure(Exception e) {
        // The state check keeps a late Firebase failure from calling failure() on a step that has
        // already finished or been interrupted.
        if (!is(State.ACTIVE)) {
            return;
        }
        Toast.makeText(context, R.string.universal_agent_fcm_token_error, Toast.LENGTH_LONG).show();
        failure();
    }

    @Override
    public void onRegisterError(RegisterCallback.Error error) {
        if (!is(State.ACTIVE)) {
            return;
        }
        Toast.makeText(context, R.string.universal_agent_registration_error, Toast.LENGTH_LONG).show();
        failure();
    }

    @Override
    public void onRegisterSuccess(RegisterCallback.Success success) {
        if (!is(State.ACTIVE)) {
            return;
        }
        Toast.makeText(context, R.string.universal_agent_registration_success, Toast.LENGTH_LONG).show();
        success();
    }

    @Override
    protected void onUnbind() {
        Universal.unregister(this);
        defaultEnvironment.set(environmentToRestore);
    }

    @Override
    protected void run() {
        // Both listeners are this object, so the token result continues in onSuccess or onFailure.
        FirebaseInstanceId.getInstance().
                getInstanceId().
                addOnSuccessListener(this).
                addOnFailureListener(this);
    }

    @Override
    public void onSuccess(InstanceIdResult result) {
        if (!is(State.ACTIVE)) {
            return;
        }
        logger.i("Override default environment to [%s]", config.environment());
        // The override is applied before the register request and is undone in onUnbind.
        defaultEnvironment.set(config.environment());
        Registration registration = new Registration.Builder(context)
                .temporaryToken(temporaryToken)
                .fcmToken(result.getToken())
                .build();
        Universal.agent().register(registration, this);
    }

    public static AgentRegistrationStep with(String temporaryToken, Config config) {
        return new AgentRegistrationStep(temporaryToken, config);
    }

}
