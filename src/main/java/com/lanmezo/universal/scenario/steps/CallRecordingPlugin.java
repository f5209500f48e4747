package com.lanmezo.universal.scenario.steps;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.agent.CreateRecordingCallback;
import com.lanmezo.universal.agent.Recording;
import com.lanmezo.universal.agent.StartRecordingCallback;
import com.lanmezo.universal.agent.StopRecordingCallback;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.model.Config;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.Call;
import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.event.call.StatusEvent;

abstract class CallRecordingPlugin {

    public static CallRecordingPlugin create(CallStep step) {
        Agent agent = Universal.agent().get();
        // When no agent is registered, recording counts as disabled.
        final boolean recordingEnabled = agent != null ? agent.recording() : false;
        Session session = step.session();
        Config config = session.config();
        // A null config gives a null role, which never equals HOST, so the no-op plugin is chosen.
        Session.Role role = config != null ? config.role() : null;
        Usecase.Recording recording = session.usecase.recording();
        Usecase.Recording.Media media = recording != null ? recording.media() : null;
        if (recording != null && role == Session.Role.HOST && media != null && recordingEnabled) {
            return new RealCallRecordingPlugin(step, media, recording.autoStart());
        }
        return new NoopCallRecordingPlugin();
    }

    /**
     * This pair bounds the time during which the real plugin receives bus events; the no-op
     * versions do nothing.
     */
    public abstract void onBind(Scenario scenario);
    public abstract void onUnbind();

    static class NoopCallRecordingPlugin extends CallRecordingPlugin {
        @Override
        public void onBind(Scenario scenario) {

        }

        @Override
        public void onUnbind() {

        }
    }

    static class RealCallRecordingPlugin extends CallRecordingPlugin implements CreateRecordingCallback, StopRecordingCallback, StartRecordingCallback {

        private final CallStep step;
        private final Usecase.Recording.Media media;
        private final boolean autoStart;

        private Recording recording;

        @Override
        public void onBind(Scenario scenario) {
            Universal.register(this);

        }

        @Event
        public void onCallStatusEvent(StatusEvent event) {
            // Calls that are not conferences are skipped entirely, so they are never recorded.
            if (!event.call().isConference()) {
                return;
            }
            switch (event.status()) {
                case ACTIVE:
                    // Without automatic start, no recording is made for the call.
                    if (autoStart) {
                        Universal.agent().createRecording(step.session(), this);
                    }
                    break;
                case ENDED:
                    // A stop is requested only if a create callback succeeded and stored a
                    // recording.
                    if (recording != null) {
                        Universal.agent().stopRecording(recording, this);
                    }
                    break;
            }
        }

        @Override
        public void onCreateRecordingError(CreateRecordingCallback.Error error) {

        }

        @Override
        public void onCreateRecordingSuccess(CreateRecordingCallback.Success success) {
            Call call = Rtcc.instance().call().get();
            // The call and the step are checked again because the result arrives by callback after
            // the request. If the call is no longer ACTIVE or the step has left ACTIVE, the result
            // is dropped and recording stays null.
            if (call == null || call.status() != Call.Status.ACTIVE) {
                // invalid call state
                return;
            }
            if (!step.is(Step.State.ACTIVE)) {
                // invalid scenario state.
                return;
            }
            recording = success.recording();
            RecordingModule.Mode mode = null;
            switch (media) {
                case AUDIO:
                    mode = RecordingModule.Mode.AUDIO_ONLY;
                    break;
                case AUDIO_AND_VIDEO:
                    mode = RecordingModule.Mode.AUDIO_AND_VIDEO;
                    break;
            }
            call
                    .conference()
                    .recording()
                    .start("file://" + success.recording().id(), mode);
        }

        @Event
        public void onRecordingEvent(RecordingEvent event) {
            // The start is reported only when a recording exists, is not yet marked as started,
            // and the event says the conference is recording.
            if (recording != null &&
                    !recording.isStarted() &&
                    event.isRecording()) {
                // report the start once the conference is actually recording
                Universal.agent().startRecording(recording, this);
            }
        }

        @Override
        public void onStartRecordingError(StartRecordingCallback.Error error) {

        }

        @Override
        public void onStartRecordingSuccess(StartRecordingCallback.Success success) {

        }

        @Override
        public void onStopRecordingError(StopRecordingCallback.Error error) {

        }

        @Override
        public void onStopRecordingSuccess(StopRecordingCallback.Success success) {

        }

        @Override
        public void onUnbind() {
            Universal.unregister(this);
        }

        /**
         * The constructor is private, so create() is the only way to build this plugin.
         */
        private RealCallRecordingPlugin(CallStep step, Usecase.Recording.Media media, boolean autoStart) {
            this.step = step;
            this.media = media;
            this.autoStart = autoStart;
        }
    }

}
