package com.lanmezo.universal.scenario.steps;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.event.CallReportEvent;
import com.lanmezo.universal.internal.report.CaseReports;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.scenario.Scenario;
import com.lanmezo.universal.scenario.Step;

import net.midanex.sdk.Call;
import net.midanex.sdk.MeetingPointModule;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.event.presence.RegistrationEvent;

/**
 * The last step of a scenario, once connected: a subclass's execute() sets the call up (ACD,
 * direct, pin code or meeting point), then this step holds it and succeeds when it ends. It fails
 * if the call cannot be created or Rtcc disconnects first.
 */
public abstract class CallStep extends Step implements Step.WithSession {

    protected final Rtcc rtcc = Rtcc.instance();

    private final Session session;
    private final CallRecordingPlugin recording;

    CallStep(Session session) {
        this.session = session;
        this.recording = CallRecordingPlugin.create(this);
    }

    @Override
    public Session session() {
        return session;
    }

    /**
     * Sets the call up, once the step is active and the service bound.
     */
    protected abstract void execute();

    protected final void accept(Call call) {
        call.accept(createCallParameters());
    }

    protected final void call(String uid) {
        call(uid, Call.Type.CALL_OUTBOUND);
    }

    /**
     * The meeting point's call: its conference as host or as attendee.
     */
    protected final void call(MeetingPointModule.MeetingPoint meetingPoint) {
        call(meetingPoint.id(), meetingPoint.isHost() ? Call.Type.CONFERENCE_HOST : Call.Type.CONFERENCE_ATTENDEE);
    }

    private void call(String uid, Call.Type type) {
        if (rtcc.call().create(uid, type, createCallParameters()) == null) {
            Universal.logger().e("call(%s) refused", uid);
            interrupt();
        }
    }

    /**
     * The session's video settings: the usecase's video profile, capture side (FRONT or BACK
     * camera) and whether the camera's video is sent.
     */
    protected Call.Parameters createCallParameters() {
        return new Call.Parameters()
                .videoProfile(VideoModule.Profile.valueOf(session.videoProfile().name()))
                .cameraSource(session.videoCapture() == Usecase.VideoCapture.FRONT ? VideoModule.CameraSource.FRONT : VideoModule.CameraSource.BACK)
                .video(session.videoOutStartup());
    }

    protected final void sendDataChannel(String uid, String message) {
        rtcc.dataChannel().send(message.getBytes(), 0, uid);
    }

    @Override
    protected void onBind(Scenario scenario) {
        // The recording first: the step's handling of the call's end unbinds it, so it sees the end only before.
        recording.onBind(scenario);
        Universal.register(this);
    }

    @Override
    protected void onUnbind() {
        recording.onUnbind();
        Universal.unregister(this);
    }

    @Override
    protected void run() {
        bindService();
        execute();
    }

    /**
     * A call in progress is hung up first; its end then finishes the step. Without one the step
     * fails and the guest's connection is closed.
     */
    @Override
    protected void interrupt() {
        Call call = rtcc.call().get();
        if (call != null && call.status() != Call.Status.ENDED) {
            call.hangup();
            return;
        }
        super.interrupt();
        if (rtcc.status() != Rtcc.Status.IDLE) rtcc.disconnect();
    }

    @Event
    public void onCallStatusEvent(StatusEvent event) {
        updateServiceNotification();
        CaseReports.reportStatus(event, session);
        if (event.status() == Call.Status.ACTIVE) {
            Universal.context().startActivity(CallActivity.intent(Universal.context()));
        }
        if (event.status() == Call.Status.ENDED) {
            rtcc.bus().post(new CallReportEvent(event.call(), session));
            unbindService();
            success();
            // The guest's connection was made for this call: the next scenario connects anew.
            rtcc.disconnect();
        }
    }

    @Event
    public void onRegistrationEvent(RegistrationEvent event) {
        updateServiceNotification();
    }

    /**
     * Without a connection no call can be set up or held.
     */
    @Event
    public void onRtccStatus(Rtcc.Status status) {
        if (status == Rtcc.Status.IDLE) {
            interrupt();
        }
    }

    /**
     * A message naming a call action goes to onDataChannelAction, any other to onDataChannelMessage.
     */
    @Event
    public final void onDataChannelOutOfBandEvent(DataChannelOutOfBandEvent event) {
        byte[] payload = event.payload();
        DataChannelAction action = payload != null ? DataChannelAction.parse(new String(payload)) : null;
        if (action != null) {
            onDataChannelAction(action);
        } else {
            onDataChannelMessage(event);
        }
    }

    protected void onDataChannelAction(DataChannelAction action) {
    }

    protected void onDataChannelMessage(DataChannelOutOfBandEvent event) {
    }
}
