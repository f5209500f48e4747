package com.lanmezo.universal.internal.view;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import net.midanex.sdk.VideoProducer;

/**
 * A USB (UVC) camera as the call's video producer, previewed on a texture.
 */
public class UvcProducer implements VideoProducer, PausableProducer {

    GestureTracker gestureTracker;
    private DebugOverlay debugOverlay = new DebugOverlay();
    private SurfaceTexture texture;
    private Point previewSize;

    void setDebugOverlay(DebugOverlay debugOverlay) {
        this.debugOverlay = debugOverlay;
    }

    SurfaceTexture getTexture() {
        return texture;
    }

    /**
     * Streams to the given texture of the view from now on.
     */
    void startPreview(TextureView view, SurfaceTexture texture) {
        this.texture = texture;
        this.previewSize = new Point(view.getWidth(), view.getHeight());
        debugOverlay.setViewSize(view.getWidth(), view.getHeight());
    }

    @Override
    public boolean isStarted() {
        return texture != null;
    }

    /**
     * A USB camera streams on; it is never paused.
     */
    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public Point getPreviewSize() {
        return previewSize;
    }

    @Override
    public DebugOverlay getDebugOverlay() {
        return debugOverlay;
    }
}
