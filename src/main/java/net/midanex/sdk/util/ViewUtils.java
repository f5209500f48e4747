package net.midanex.sdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View.MeasureSpec;

import net.midanex.sdk.VideoModule;

/**
 * Measuring and scaling helpers for the views showing video or pictures.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * Sets out to the rect that a width x height picture takes in a viewWidth x viewHeight view,
     * centered. Example: FIT of 640x480 into 1000x500 gives [166.7, 0, 833.3, 500].
     */
    public static void applyScalingTo(ScaleType scaleType, RectF out, float width, float height, float viewWidth, float viewHeight) {
        float scale = Math.min(viewWidth / width, viewHeight / height);
        float left = (viewWidth - width * scale) / 2;
        float top = (viewHeight - height * scale) / 2;
        out.set(left, top, left + width * scale, top + height * scale);
    }

    /**
     * Measures a view showing a picture of the given size, keeping its aspect ratio within the
     * specs. A side whose spec is EXACTLY takes the spec's size.
     */
    public static void measureWithPreviewSize(Dimension out, Point size, int widthMeasureSpec, int heightMeasureSpec) {
        fit(out, size.x, size.y, widthMeasureSpec, heightMeasureSpec);
    }

    public static void measureWithSpecs(Dimension out, int widthMeasureSpec, int heightMeasureSpec) {
        out.width = MeasureSpec.getSize(widthMeasureSpec);
        out.height = MeasureSpec.getSize(heightMeasureSpec);
    }

    /**
     * Like measureWithPreviewSize with the profile's size, turned upright in portrait.
     */
    public static void measureWithVideoProfile(Dimension out, VideoModule.Profile profile, boolean portrait, int widthMeasureSpec, int heightMeasureSpec) {
        if (portrait) {
            fit(out, profile.low, profile.high, widthMeasureSpec, heightMeasureSpec);
        } else {
            fit(out, profile.high, profile.low, widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Draws nothing once the bitmap is recycled, where Canvas would throw.
     */
    public static void safeDrawBitmap(Canvas canvas, Bitmap bitmap, Rect src, Rect dst, Paint paint) {
        if (!bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, src, dst, paint);
        }
    }

    private static void fit(Dimension out, int width, int height, int widthMeasureSpec, int heightMeasureSpec) {
        measureWithSpecs(out, widthMeasureSpec, heightMeasureSpec);
        float scale = Math.min((float) out.width / width, (float) out.height / height);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) out.width = Math.round(width * scale);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) out.height = Math.round(height * scale);
    }
}
