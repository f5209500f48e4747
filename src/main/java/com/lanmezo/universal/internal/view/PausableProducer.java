package com.lanmezo.universal.internal.view;

import android.graphics.Point;

/**
 * A local video producer that can be paused while started (the paused frame is then drawn on).
 */
public interface PausableProducer {

    boolean isStarted();

    boolean isPaused();

    /**
     * The size of the preview frames, null while unknown
     */
    Point getPreviewSize();

    DebugOverlay getDebugOverlay();
}
