/*
 * Holds the overlay settings and a size set by the owning view, and draws on a given canvas with
 * one white 3-pixel stroke paint: a centered OCR rectangle when a positive ratio is set, and a
 * cross when the collimator is shown. Nothing is drawn until setSize gives a non-zero size.
 */
package com.lanmezo.universal.internal.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Paints the aids over the local video: the text-reading (OCR) frame, of a width/height ratio and
 * kept a safe fraction away from the edges, and a collimator cross at the center.
 */
class OverlayRenderer {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF frame = new RectF();
    private View view;
    /**
     * Boxed so that null means no OCR frame; draw also skips it when the ratio is 0 or negative.
     */
    private Float ocrRatio;
    private float ocrSafeArea;
    private boolean collimatorShown;
    private int width, height;

    OverlayRenderer() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3f);
    }

    void attachTo(View view) {
        this.view = view;
    }

    void setOcrRatio(float ratio) {
        ocrRatio = ratio;
    }

    void setOcrSafeArea(float safeArea) {
        ocrSafeArea = safeArea;
    }

    void setCollimatorShown(boolean shown) {
        collimatorShown = shown;
    }

    void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void draw(Canvas canvas) {
        if (width == 0 || height == 0) {
            return;
        }
        if (ocrRatio != null && ocrRatio > 0) {
            float maxWidth = width * (1f - 2 * ocrSafeArea);
            float maxHeight = height * (1f - 2 * ocrSafeArea);
            // Fits the largest rectangle of the ratio inside the area left after a safe-area
            // margin on each side. Example: 1000x600 with 0.1 leaves 800x480; ratio 2 gives
            // w=min(800,960)=800 and h=400, so the frame spans from 100,100 to 900,500.
            float w = Math.min(maxWidth, maxHeight * ocrRatio);
            float h = w / ocrRatio;
            frame.set((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
            canvas.drawRect(frame, paint);
        }
        if (collimatorShown) {
            // Each arm is a twentieth of the shorter side, so a 1000x600 view gets 30 px arms.
            float arm = Math.min(width, height) / 20f;
            canvas.drawLine(width / 2f - arm, height / 2f, width / 2f + arm, height / 2f, paint);
            canvas.drawLine(width / 2f, height / 2f - arm, width / 2f, height / 2f + arm, paint);
        }
    }
}
