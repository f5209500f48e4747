/*
 * Decides whether the call permissions must be requested before connecting, and runs that request
 * as a step of its own. nextStep checks each call permission against the SDK's context and returns
 * either a ConnectionStep or a PermissionsStep holding only the missing ones. run passes those to
 * PermissionsActivity and ends the step through success or failure. Either way the same session is
 * carried on to the next step.
 */
package com.lanmezo.universal.scenario.steps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.permission.PermissionsActivity;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the camera and microphone when not yet granted, then goes on to the connection; fails
 * when refused.
 */
public class PermissionsStep extends Step implements Step.WithSession {

    private static final String[] CALL_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    /**
     * A PermissionsStep while some are missing, else straight the ConnectionStep.
     */
    static Step nextStep(Session session) {
        Context context = Universal.context();
        List<String> missing = new ArrayList<>();
        for (String permission : CALL_PERMISSIONS) {
            // Each permission is checked on its own, so with the camera granted and the microphone
            // not, the step asks only for RECORD_AUDIO.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return new ConnectionStep(session);
        }
        return new PermissionsStep(session, missing.toArray(new String[0]));
    }

    private final Session session;
    private final String[] permissions;

    private PermissionsStep(Session session, String[] permissions) {
        this.session = session;
        this.permissions = permissions;
    }

    @Override
    public Session session() {
        return session;
    }

    @Override
    protected void onBind(Scenario scenario) {
    }

    @Override
    protected void onUnbind() {
    }

    @Override
    protected void run() {
        // The result receiver is built with a Handler on the main looper.
        PermissionsActivity.start(Universal.context(), new PermissionsActivity.PermissionsResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onPermissionsGranted() {
                // The grant is not checked again here; the connection step follows with the same
                // session.
                success(new ConnectionStep(session));
            }

            @Override
            protected void onPermissionsDenied(boolean denied) {
                // The denied flag is not read, so every refusal ends the step with this same
                // message.
                failure("Permissions denied");
            }
        }, permissions);
    }
}
