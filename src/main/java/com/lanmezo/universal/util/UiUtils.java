/*
 * Turns the app's own launcher icon into a bitmap, scaled to the icon's intrinsic size.
 */
package com.lanmezo.universal.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * The app's icon, for the SDK's dialogs and notifications.
 */
public final class UiUtils {

    public static Bitmap applicationBitmapIcon(Context context) {
        final Drawable icon = universalDrawableIcon(context);
        // A drawable with no intrinsic size reports -1, and createBitmap rejects sizes below 1, so
        // each side is held to at least 1 pixel.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // Bounds matching the canvas make the icon fill the whole bitmap.
        icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        icon.draw(canvas);
        return bitmap;
    }

    public static Drawable universalDrawableIcon(Context context) {
        return context.getApplicationInfo().loadIcon(context.getPackageManager());
    }

    private UiUtils() {}
}
