package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;

/**
 * The device camera as the call's video producer; a pinch zooms it.
 */
public class MyVideoProducerCameraView extends FrameLayout implements VideoProducer, PausableProducer {

    final GestureTracker scaleDetector;
    private final DebugOverlay debugOverlay = new DebugOverlay();
    private VideoModule.CameraSource source = VideoModule.CameraSource.BACK != null
            ? VideoModule.CameraSource.BACK : VideoModule.CameraSource.getFirstAvailable();
    private boolean flashEnabled;
    private boolean started;
    private boolean paused;
    private float zoom;

    public MyVideoProducerCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new GestureTracker(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom = Math.max(0f, Math.min(1f, zoom + detector.getScaleFactor() - 1f));
                return true;
            }
        });
        debugOverlay.attach(this);
    }

    public VideoModule.CameraSource getSource() {
        return source;
    }

    public boolean isFlashEnabled() {
        return flashEnabled;
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public Point getPreviewSize() {
        return null;
    }

    @Override
    public DebugOverlay getDebugOverlay() {
        return debugOverlay;
    }
}
