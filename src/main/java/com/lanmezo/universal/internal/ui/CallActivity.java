/*
 * Runs the in-call screen for the call the SDK holds as current. onCreate checks for a session and
 * a live call, binds the camera view as the call's video producer and builds one button per local
 * button of the session. Presses go through press, which reports each one before acting on it. The
 * activity registers with Universal so that onCallStatusEvent hears status events, and it finishes
 * itself when its own call ends. Call, session and camera are read once in onCreate and shared by
 * the later methods.
 */
package com.lanmezo.universal.internal.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.helpers.CallUtils;
import com.lanmezo.universal.internal.report.CaseReports;
import com.lanmezo.universal.internal.view.CallButton;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.MyVideoProducerWrapper;
import com.lanmezo.universal.media.Metadata;
import com.lanmezo.universal.media.SaveMediaTask;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.util.SystemUiHelper;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.event.call.StatusEvent;

/**
 * The in-call screen: the local video producer of the current call and the session's buttons. It
 * closes when the call ends, or at once when there is no call.
 */
public class CallActivity extends AppCompatActivity {

    private Session session;
    private Call call;
    private MyVideoProducerCameraView camera;

    /**
     * NEW_TASK lets a non-activity context start the screen, and SINGLE_TOP brings back an
     * instance already on top instead of stacking another.
     */
    public static Intent intent(Context context) {
        return new Intent(context, CallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = Session.get();
        call = Rtcc.instance().call().get();
        // Leaving before setContentView keeps camera null, which onDestroy checks before touching
        // the call.
        if (session == null || call == null || call.status() == Call.Status.ENDED) {
            finish();
            return;
        }
        setContentView(R.layout.universal_activity_call);

        View root = findViewById(R.id.universal_call_root);
        MyVideoProducerWrapper producer = findViewById(R.id.universal_call_video_producer);
        producer.configure(call, Rtcc.instance().dataChannel(), new SystemUiHelper(root), null, session, null);
        // The camera, opened with the call's parameters, is the call's video producer.
        camera = findViewById(R.id.universal_video_producer_camera);
        camera.open(call.parameters(), getWindowManager().getDefaultDisplay());
        producer.setActiveProducer(camera);
        call.video().producer(camera);
        // Once the screen has its size: a thumbnail takes its corner from it.
        root.post(producer::updateLayoutForMode);

        ViewGroup bar = findViewById(R.id.universal_call_buttons);
        // Makes one plain button per local button, in the session's order. The tag holds the enum
        // and the text comes from label.
        for (final CallButton button : session.buttonsLocal()) {
            Button view = new Button(this);
            view.setText(label(button));
            view.setTag(button);
            view.setOnClickListener(v -> press(button));
            bar.addView(view);
        }
        // Registered only after call and session are set, since onCallStatusEvent reads them.
        Universal.register(this);
    }

    @Override
    protected void onDestroy() {
        Universal.unregister(this);
        // camera is set only when onCreate got past its checks, so an early finish skips this
        // block. The call's producer is released before the camera itself.
        if (camera != null) {
            call.video().releaseProducer();
            camera.release();
        }
        super.onDestroy();
    }

    /**
     * A press is reported to the case report; a hang-up also ends the call, a snapshot is saved.
     */
    private void press(CallButton button) {
        // The press is reported first, so a hang-up is reported while the call is still up.
        CaseReports.reportButtonPress(session, button, false, call, session.remoteState);
        if (button == CallButton.HANGUP) {
            call.hangup();
        } else if (button == CallButton.SNAPSHOT) {
            snapshot();
        }
    }

    /**
     * The local video as the screen shows it, saved with its metadata as the usecase's
     * save-picture settings say; SaveMediaTask then posts MediaSavedEvent.
     */
    private void snapshot() {
        View video = findViewById(R.id.universal_call_video_producer);
        // The video view must already be laid out, because a zero width or height makes
        // createBitmap throw. ARGB_8888 uses four bytes per pixel, so a 1080 by 1920 view takes
        // about 8.3 MB.
        Bitmap bitmap = Bitmap.createBitmap(video.getWidth(), video.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the view's current content into the bitmap through a canvas over it.
        video.draw(new Canvas(bitmap));
        Metadata metadata = Metadata.create(call, session, session.caseReportId(), Metadata.Origin.CAMERA, session.usecase, session.usecase.savePicture(), 0, 0);
        new SaveMediaTask(getApplicationContext(), bitmap, metadata).execute();
    }

    @Event
    public void onCallStatusEvent(StatusEvent event) {
        // Events are matched to this screen's call by identity, so status changes of any other
        // call are ignored.
        if (event.call() == call && event.status() == Call.Status.ENDED) {
            CallUtils.reportCallEnd(event, getApplicationContext());
            finish();
        }
    }

    private static int label(CallButton button) {
        switch (button) {
            case AUDIO_SOURCE: return R.string.universal_call_button_audio_source;
            case ERASE: return R.string.universal_call_button_erase;
            case FLASH: return R.string.universal_call_button_flash;
            case GEOLOCATION: return R.string.universal_call_button_geolocation;
            case HANGUP: return R.string.universal_call_button_hangup;
            case MESSAGES: return R.string.universal_call_button_messages;
            case MICRO: return R.string.universal_call_button_micro;
            case RECORDING_PAUSE_RESUME: return R.string.universal_call_button_recording_pause_resume;
            case SAVE_MEDIA: return R.string.universal_call_button_save_media;
            case SCREENCAST: return R.string.universal_call_button_screencast;
            case SHARE_MEDIA: return R.string.universal_call_button_share_media;
            case SHARE_PHOTO: return R.string.universal_call_button_share_photo;
            case SHARE_PICTURE: return R.string.universal_call_button_share_picture;
            case SHARE_STOP: return R.string.universal_call_button_share_stop;
            case SNAPSHOT: return R.string.universal_call_button_snapshot;
            case VIDEO: return R.string.universal_call_button_video;
            case VIDEO_PAUSE_RESUME: return R.string.universal_call_button_video_pause_resume;
            // VIDEO_SOURCE is the only button without a case of its own, so it falls through to
            // here.
            default: return R.string.universal_call_button_video_source;
        }
    }
}
