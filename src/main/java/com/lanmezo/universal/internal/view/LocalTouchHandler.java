/*
 * Maps a view's hover, drag and touch events to the callback, turning pixel coordinates into
 * clamped fractions of the view's size. Each handler returns true only for the actions it
 * forwards, so the caller can tell which events were used. Hover and drag both move the pointer,
 * while touch draws and then drops.
 */
package com.lanmezo.universal.internal.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns local touches and hovers on a view into pointer, draw and drop callbacks, with the
 * position as a fraction (0..1) of the view's size.
 */
public class LocalTouchHandler {

    public interface LocalPointerCallback {

        void onLocalDraw(float x, float y, boolean onDown);

        void onLocalDrop(float x, float y);

        void onLocalPointer(float x, float y, boolean onDown);
    }

    private final LocalPointerCallback callback;

    LocalTouchHandler(LocalPointerCallback callback) {
        this.callback = callback;
    }

    /**
     * Clamps to 0..1, so a finger dragged past the edge reports 0 or 1, and a zero width gives 0
     * instead of dividing by zero. Example: x=150 on a 600-wide view gives 0.25.
     */
    private static float fractionX(View view, MotionEvent event) {
        return view.getWidth() == 0 ? 0f : Math.max(0f, Math.min(1f, event.getX() / view.getWidth()));
    }

    private static float fractionY(View view, MotionEvent event) {
        return view.getHeight() == 0 ? 0f : Math.max(0f, Math.min(1f, event.getY() / view.getHeight()));
    }

    /**
     * A hover moves the pointer.
     */
    boolean onHover(View view, MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_HOVER_MOVE) {
            return false;
        }
        callback.onLocalPointer(fractionX(view, event), fractionY(view, event), false);
        return true;
    }

    /**
     * A drag moves the pointer only.
     */
    boolean onDrag(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // onDown is true only for ACTION_DOWN; moves pass false.
                callback.onLocalPointer(fractionX(view, event), fractionY(view, event),
                        event.getActionMasked() == MotionEvent.ACTION_DOWN);
                return true;
            default:
                return false;
        }
    }

    /**
     * A touch draws a stroke, dropped where the finger lifts.
     */
    boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                callback.onLocalDraw(fractionX(view, event), fractionY(view, event),
                        event.getActionMasked() == MotionEvent.ACTION_DOWN);
                return true;
            // Lifting the finger ends the stroke with a drop at the lift point rather than a last
            // draw; ACTION_CANCEL and other actions send nothing and return false.
            case MotionEvent.ACTION_UP:
                callback.onLocalDrop(fractionX(view, event), fractionY(view, event));
                return true;
            default:
                return false;
        }
    }
}
