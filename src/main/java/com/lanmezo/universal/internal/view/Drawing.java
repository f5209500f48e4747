package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;

import com.lanmezo.universal.model.Session;

/**
 * The strokes and pointers drawn over a producer, one set for this side and one for the remote
 * side. A stroke runs from its first draw to its drop; a pointer is the last point shown alone.
 */
public class Drawing {

    private static class Stroke {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();
        boolean active;
        float pointerX = -1, pointerY = -1;

        Stroke(float density) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(4 * density);
        }

        void draw(float x, float y) {
            if (active) {
                path.lineTo(x, y);
            } else {
                path.moveTo(x, y);
                active = true;
            }
            pointerX = -1;
        }

        void drop(float x, float y) {
            if (active) {
                path.lineTo(x, y);
            }
            active = false;
        }

        void pointer(float x, float y) {
            pointerX = x;
            pointerY = y;
        }
    }

    private final Stroke local;
    private final Stroke remote;
    private final float density;
    private int width, height;

    Drawing(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        local = new Stroke(density);
        remote = new Stroke(density);
        configure(Session.Role.GUEST);
    }

    /**
     * Host strokes are red and guest strokes blue, on either side.
     */
    void configure(Session.Role role) {
        boolean host = role == Session.Role.HOST;
        local.paint.setColor(host ? Color.RED : Color.BLUE);
        remote.paint.setColor(host ? Color.BLUE : Color.RED);
    }

    void draw(Canvas canvas) {
        for (Stroke stroke : new Stroke[]{local, remote}) {
            canvas.drawPath(stroke.path, stroke.paint);
            if (stroke.pointerX >= 0) {
                canvas.drawCircle(stroke.pointerX, stroke.pointerY, 8 * density, stroke.paint);
            }
        }
    }

    /**
     * Draws the strokes of the view's size into the given rectangle of the canvas.
     */
    void draw(Canvas canvas, Rect dst) {
        if (width == 0 || height == 0) {
            return;
        }
        canvas.save();
        canvas.translate(dst.left, dst.top);
        canvas.scale(dst.width() / (float) width, dst.height() / (float) height);
        draw(canvas);
        canvas.restore();
    }

    void erase() {
        local.path.reset();
        remote.path.reset();
        local.active = false;
        remote.active = false;
    }

    boolean isLocalActive() {
        return local.active;
    }

    /**
     * The strokes are in pixels of the old size; they are dropped on a resize.
     */
    void onSizeChanged(int width, int height) {
        this.width = width;
        this.height = height;
        erase();
    }

    void performLocalDraw(float x, float y) {
        local.draw(x, y);
    }

    void performLocalDrop(float x, float y) {
        local.drop(x, y);
    }

    void performLocalPointer(float x, float y) {
        local.pointer(x, y);
    }

    void performRemoteDraw(float x, float y) {
        remote.draw(x, y);
    }

    void performRemoteDrop(float x, float y) {
        remote.drop(x, y);
    }

    void performRemotePointer(float x, float y) {
        remote.pointer(x, y);
    }
}
