/*
 * Collects a producer's numbers through its setters and callbacks and paints them as three text
 * lines in draw. draw paints nothing until setEnabled(true) is called, and attach supplies the
 * view that setEnabled asks to redraw.
 */
package com.lanmezo.universal.internal.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import net.midanex.sdk.Call;

/**
 * When enabled, paints a producer's sizes and pushed-frame counts over its view.
 */
public class DebugOverlay {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View view;
    private Call call;
    private boolean enabled;
    /**
     * Sizes start at zero and show as 0x0 until they are set.
     */
    private int viewWidth, viewHeight, sourceWidth, sourceHeight, frameWidth, frameHeight;
    private boolean frameScaled;
    private long pushed, dropped;

    DebugOverlay() {
        paint.setColor(Color.YELLOW);
        paint.setTextSize(28f);
    }

    void attach(View view) {
        this.view = view;
    }

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // postInvalidate works from any thread and makes the view redraw, so the change shows at
        // once. Before attach, nothing is redrawn.
        if (view != null) {
            view.postInvalidate();
        }
    }

    void setCall(Call call) {
        this.call = call;
    }

    void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * Does the same as setViewSize.
     */
    void setSize(int width, int height) {
        setViewSize(width, height);
    }

    void setSourceSize(int width, int height) {
        sourceWidth = width;
        sourceHeight = height;
    }

    void setFrameSize(int width, int height, boolean scaled) {
        frameWidth = width;
        frameHeight = height;
        frameScaled = scaled;
    }

    void onFramePushed(boolean ok) {
        if (ok) {
            pushed++;
        } else {
            dropped++;
        }
    }

    /**
     * Counters restart at each start, while onStop clears only the frame size, so the last counts
     * stay visible after a stop.
     */
    void onStart() {
        pushed = 0;
        dropped = 0;
    }

    void onStop() {
        frameWidth = 0;
        frameHeight = 0;
    }

    void onUnbind() {
        call = null;
    }

    void draw(Canvas canvas) {
        if (!enabled) {
            return;
        }
        // Lines step by 1.2 times the 28-pixel text size, about 33.6 pixels each, drawn 8 pixels
        // in from the left.
        float line = paint.getTextSize() * 1.2f;
        canvas.drawText("view " + viewWidth + "x" + viewHeight + " source " + sourceWidth + "x" + sourceHeight, 8, line, paint);
        canvas.drawText("frame " + frameWidth + "x" + frameHeight + (frameScaled ? " scaled" : ""), 8, 2 * line, paint);
        canvas.drawText("pushed " + pushed + " dropped " + dropped + (call != null ? " call " + call.id() : ""), 8, 3 * line, paint);
    }
}
