package com.lanmezo.universal.model;

import android.net.Uri;

import com.lanmezo.universal.internal.ui.ScreenshareMode;

/**
 * The local choices of a session's call: the USB camera, what the screenshare shows, the picture
 * flow's video state and the collimator.
 */
public class CallParameters {

    public boolean allowUsbCamera;

    public ScreenshareMode screenshareProducerMode;

    public Uri screenshareContentUri;

    public boolean restartVideoAfterPicture;

    public boolean videoStopPending;

    public boolean showCollimator;
}
