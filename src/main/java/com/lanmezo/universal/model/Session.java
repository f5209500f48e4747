/*
 * Pairs a Config with a Usecase and derives call settings from the two. A constructor either
 * builds the Usecase from a Reference through Usecase.from or takes one directly. It then computes
 * the initial remote camera state and call parameters once, so these final fields don't follow
 * later config changes. Most accessors delegate to config, which keeps the host-agent overrides in
 * Config in effect. Button bars, muting, camera start-up and video profile are picked from the
 * usecase according to the role, and get() locates the current session through the active scenario
 * step.
 */
package com.lanmezo.universal.model;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.fcm.messages.GuestReady;
import com.lanmezo.universal.internal.dto.Reference;
import com.lanmezo.universal.internal.model.CallState;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.VideoModule;

/**
 * Information relevant to an interactive session.
 */
public class Session {

    public enum Role {
        HOST,
        GUEST,
        ATTENDEE
    }

    public final CallParameters parameters;

    public final CallState remoteState;

    public final Config config;

    public final Usecase usecase;

    /**
     * Returns null when there is no scenario, no current step, or a step that doesn't implement
     * WithSession.
     */
    public static Session get() {
        Scenario scenario = Universal.scenario().get();
	Step step = scenario != null ? scenario.step() : null;
        return step instanceof Step.WithSession ? ((Step.WithSession) step).session() : null;
    }

    private static CallParameters initialCallParameters(Config config, Usecase usecase) {
	CallParameters result = new CallParameters();
	result.allowUsbCamera = usecase.isUsbCameraAllowed(config);
	return result;
    }

    /**
     * The remote side is the opposite user: a host's remote is the usecase's guest and a guest's
     * remote is its agent. ATTENDEE returns a plain CallState with no camera source set.
     */
    private static CallState initialRemoteState(Config config, Usecase usecase) {
	CallState result = new CallState();
	Usecase.User remoteConfig;
	switch (config.role()) {
	case HOST:
	    remoteConfig = usecase.guest();
	    break;
	case GUEST:
	    remoteConfig = usecase.agent();
	    break;
	default:
	    return result;
	}
	// A missing user or capture setting leaves the camera source unset; REAR maps to the SDK's
	// BACK camera, and any other value also leaves it unset.
	Usecase.VideoCapture videoCapture = remoteConfig != null ? remoteConfig.videoCapture : null;
	if (videoCapture != null) {
	    switch (videoCapture) {
	    case FRONT:
		result.cameraSource(VideoModule.CameraSource.FRONT);
		break;
	    case REAR:
		result.cameraSource(VideoModule.CameraSource.BACK);
		break;
	    default:
		break;
	    }
	}
	return result;
    }

    public String appId() {
        return config.appId();
    }

    /**
     * Each role gets its own local bar, and GUEST uses the MOBILE bar.
     */
    public CallButton[] buttonsLocal() {
        switch (config.role()) {
        case HOST:
            return usecase.buttons(Usecase.Bar.Role.LOCAL);
        case ATTENDEE:
            return usecase.buttons(Usecase.Bar.Role.ATTENDEE);
        case GUEST:
            return usecase.buttons(Usecase.Bar.Role.MOBILE);
        }
        return null;
    }

    /**
     * Only hosts get a remote bar; guests and attendees receive null.
     */
    public CallButton[] buttonsRemote() {
        switch (config.role()) {
        case HOST:
            return usecase.buttons(Usecase.Bar.Role.REMOTE);
        default:
            break;
        }
        return null;
    }

    public String caseReportId() {
        return config.caseReportId();
    }

    public Config config() {
        return config;
    }

    public Environment environment() {
        return config.environment();
    }

    public String hap() {
        return config.hap();
    }

    public Boolean mute() {
	return usecase.user(config).muted;
    }

    public String reference() {
        return config.reference();
    }

    public boolean reportChatContent() {
        return config.reportChatContent();
    }

    public boolean requiresMvs() {
        return usecase.recording() != null;
    }

    /**
     * Null until a GuestReady message has been stored in the config.
     */
    public String rtccToken() {
        GuestReady guestReady = config.guestReady();
        return guestReady != null ? guestReady.rtccToken() : null;
    }

    public String uid() {
        // Precedence: a guest in an ACD-distributed usecase gets the fixed id, then a host with an
        // agent gets the agent's login, and anyone else gets config.uid(). Example: a HOST with no
        // agent falls through to config.uid().
        if (config.role() == Role.GUEST && usecase.callDistribution() == Usecase.CallDistribution.ACD) {
            return "acd_external";
        }
        if (config.role() == Role.HOST) {
            Agent agent = Universal.agent().get();
            if (agent != null) {
                return agent.login();
            }
        }
        return config.uid();
    }

    public Usecase.VideoCapture videoCapture() {
	return usecase.user(config).videoCapture;
    }

    public Boolean videoOutStartup() {
	return usecase.user(config).camera;
    }

    public Usecase.VideoProfile videoProfile() {
	// MD applies when the current user's profile is unset.
	Usecase.VideoProfile fallback = Usecase.VideoProfile.MD;
	Usecase.VideoProfile result = usecase.user(config).videoProfile;
	return result != null ? result : fallback;
    }

    /**
     * The order matters because usecase must be assigned before initialRemoteState and
     * initialCallParameters read it.
     */
    public Session(Config config, Reference reference) {
        this.config = config;
	this.usecase = Usecase.from(reference, this.config);
	this.remoteState = initialRemoteState(this.config, this.usecase);
	this.parameters = initialCallParameters(this.config, this.usecase);
    }

    public Session(Config config, Usecase usecase) {
	this.config = config;
        this.usecase = usecase;
	this.remoteState = initialRemoteState(this.config, this.usecase);
	this.parameters = initialCallParameters(this.config, this.usecase);
    }
}
