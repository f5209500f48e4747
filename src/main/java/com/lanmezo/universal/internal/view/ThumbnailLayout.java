package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.lanmezo.universal.util.SystemUiHelper;

/**
 * Places a view as a thumbnail in a bottom corner of the video it floats over (the sink's view, or
 * else its parent), above the system bars and the video player bar: a guest's producer in the
 * right corner; the host's producer, or a remote video, in the left one (either flips the side).
 */
class ThumbnailLayout {

    private final View view;
    private final Rect rect = new Rect();
    private final boolean right;

    ThumbnailLayout(View view, boolean producer, boolean host) {
        this.view = view;
        this.right = producer != host;
    }

    /**
     * Sets out to the rectangle the thumbnail may take in the video it floats over.
     */
    static void attach(ThumbnailLayout thumbnail, Rect out, int margin, SystemUiHelper systemUi, FrameSink sink,
                       VideoPlayerBar playerBar, Context context) {
        View parent = sink instanceof View ? (View) sink : (View) thumbnail.view.getParent();
        int width = parent != null ? parent.getWidth() : context.getResources().getDisplayMetrics().widthPixels;
        int height = parent != null ? parent.getHeight() : context.getResources().getDisplayMetrics().heightPixels;
        int bottom = height - margin;
        if (systemUi != null) {
            bottom -= systemUi.bottomInset();
        }
        if (playerBar != null && playerBar.getVisibility() == View.VISIBLE) {
            bottom -= playerBar.getHeight();
        }
        out.set(margin, margin, width - margin, bottom);
    }

    void applyRect(Rect bounds) {
        rect.set(bounds);
        refresh(false);
    }

    void updateRect(Rect bounds) {
        rect.set(bounds);
        refresh(true);
    }

    /**
     * Moves the view to its bottom corner of the rectangle, animated or not.
     */
    void refresh(boolean animate) {
        float x = (right ? rect.right - view.getWidth() : rect.left) - view.getLeft();
        float y = rect.bottom - view.getHeight() - view.getTop();
        if (animate) {
            view.animate().translationX(x).translationY(y).start();
        } else {
            view.setTranslationX(x);
            view.setTranslationY(y);
        }
    }

    void release() {
        view.animate().cancel();
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }
}
