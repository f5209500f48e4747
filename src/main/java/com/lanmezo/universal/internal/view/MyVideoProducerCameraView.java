/*
 * Wraps an android.hardware.Camera opened from the call's parameters and exposes its state through
 * the producer interfaces. open() sets the camera, source, zoom and flash from the device and
 * marks the producer started, and release() stops the preview and clears that state. A pinch seen
 * by gestureTracker shifts the zoom by the detector's scale factor and pushes it to the camera.
 * getPreviewSize() returns null outside an open..release span.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.Display;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import net.midanex.sdk.Call;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.util.CameraUtils;

/**
 * The device camera as the call's video producer; a pinch zooms it.
 */
public class MyVideoProducerCameraView extends FrameLayout implements VideoProducer, PausableProducer {

    final GestureTracker gestureTracker;
    private final DebugOverlay debugOverlay = new DebugOverlay();
    /**
     * Starts as the back camera, or the first available one if BACK is null; open() replaces it
     * with the call's chosen source.
     */
    private VideoModule.CameraSource source = VideoModule.CameraSource.BACK != null
            ? VideoModule.CameraSource.BACK : VideoModule.CameraSource.getFirstAvailable();
    private Camera camera;
    private boolean flashEnabled;
    private boolean started;
    private boolean paused;
    private float zoom;

    public MyVideoProducerCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureTracker = new GestureTracker(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Adds each step's scale change to a zoom kept in 0..1. At zoom 0.5, a factor of
                // 1.1 gives 0.6 and a factor of 0.9 gives 0.4; spreading further at 1 stays at 1.
                zoom = Math.max(0f, Math.min(1f, zoom + detector.getScaleFactor() - 1f));
                CameraUtils.setZoom(camera, zoom);
                return true;
            }
        });
        debugOverlay.attach(this);
    }

    /**
     * Opens the camera of the call's parameters (its source, profile and camera settings) and
     * starts its preview; without a camera on the device the producer stays stopped.
     */
    public void open(Call.Parameters parameters, Display display) {
        camera = CameraUtils.initCamera(parameters, display);
        // initCamera returns null when no camera opens; source, zoom and flash then keep their
        // previous values and started stays false.
        if (camera == null) return;
        source = parameters.cameraSource();
        // Zoom and flash are read back from the opened camera, so the first pinch starts from its
        // real level.
        zoom = CameraUtils.getZoom(camera);
        flashEnabled = CameraUtils.isFlashEnabled(camera);
        camera.startPreview();
        started = true;
        paused = false;
    }

    /**
     * Stops the preview and releases the camera.
     */
    public void release() {
        // Without an open camera this does nothing, so a second call has no effect.
        if (camera == null) return;
        camera.stopPreview();
        camera.release();
        // Nulling the camera makes getPreviewSize return null and lets open() be called again.
        camera = null;
        started = false;
        paused = false;
        flashEnabled = false;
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
        if (camera == null) return null;
        // Reads the size from the camera's current parameters on every call; 1280x720 becomes
        // Point(1280, 720).
        Camera.Size size = camera.getParameters().getPreviewSize();
        return new Point(size.width, size.height);
    }

    @Override
    public DebugOverlay getDebugOverlay() {
        return debugOverlay;
    }
}
