package com.lanmezo.universal.internal.view;

import android.view.View;

/**
 * Helpers of the call-screen views. Positions go over the data channel as whole hundredths of a
 * percent (0..10000) of the view, mirrored horizontally for a front camera.
 */
final class ViewUtils {

    private static final int FULL = 10000;

    private ViewUtils() {
    }

    static int floatPercentToIntPercentBounded(float percent, boolean mirror) {
        float bounded = Math.max(0f, Math.min(1f, percent));
        if (mirror) {
            bounded = 1f - bounded;
        }
        return Math.round(bounded * FULL);
    }

    static float intPercentBoundedToFloatPixel(int percent, int size, boolean mirror) {
        float fraction = Math.max(0, Math.min(FULL, percent)) / (float) FULL;
        if (mirror) {
            fraction = 1f - fraction;
        }
        return fraction * size;
    }

    /**
     * A thumbnail gets a shadow; fullscreen none.
     */
    static void applyThumbnailEffects(View view, boolean thumbnail) {
        view.setElevation(thumbnail ? 8 * view.getResources().getDisplayMetrics().density : 0f);
    }
}
