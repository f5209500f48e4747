package com.lanmezo.universal.internal.model;

import net.midanex.sdk.VideoModule;

/**
 * What the other party of a call is doing, as its messages tell: its camera, micro, flash, video,
 * screencast and shared media.
 */
public class CallState {

    private VideoModule.CameraSource cameraSource;
    private boolean videoEnabled = true;
    private boolean microMuted;
    private boolean flashEnabled;
    private boolean screencasting;
    private boolean videoPaused;
    private boolean sharingMedia;

    public VideoModule.CameraSource cameraSource() {
        return cameraSource;
    }

    public void cameraSource(VideoModule.CameraSource cameraSource) {
        this.cameraSource = cameraSource;
    }

    public boolean isFlashEnabled() {
        return flashEnabled;
    }

    public boolean isMicroMuted() {
        return microMuted;
    }

    public boolean isScreencasting() {
        return screencasting;
    }

    public boolean isSharingMedia() {
        return sharingMedia;
    }

    public boolean isVideoEnabled() {
        return videoEnabled;
    }

    public boolean isVideoPaused() {
        return videoPaused;
    }
}
