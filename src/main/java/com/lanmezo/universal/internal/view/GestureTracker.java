/*
 * Feeds every touch event to a scale detector and remembers whether a pinch was under way at any
 * point since the last finger went down.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Tracks pinch gestures on a producer view; a touch sequence that pinched counts as consumed.
 */
public class GestureTracker {

    private final ScaleGestureDetector detector;
    private boolean consumed;

    GestureTracker(Context context, ScaleGestureDetector.OnScaleGestureListener listener) {
        detector = new ScaleGestureDetector(context, listener);
    }

    public void onEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            consumed = false;
        }
        detector.onTouchEvent(event);
        // Read after the detector has seen the event, so the event that starts a pinch already
        // counts; the flag then holds until the next ACTION_DOWN.
        consumed |= detector.isInProgress();
    }

    public boolean isConsumed() {
        return consumed;
    }
}
