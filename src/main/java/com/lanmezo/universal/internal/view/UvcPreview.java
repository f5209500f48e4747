/*
 * Shows a UVC producer's preview in a TextureView. attachProducer binds the producer and reuses
 * its existing SurfaceTexture if it has one. Otherwise requestRender starts the preview once the
 * view's own surface is available. The view measures to the producer's preview size, and
 * updateTransform maps its bounds onto that size scaled by scaleType. While the producer is
 * started, its SurfaceTexture is left unreleased when the view's surface is destroyed.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.TextureView;

import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceListener;
import com.lanmezo.uvc.DeviceManager;

import net.midanex.sdk.util.Dimension;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.ScaleType;

public class UvcPreview extends TextureView
        implements TextureView.SurfaceTextureListener, DeviceListener {

    private static final Logger logger = Logger.get(Logger.Internal.VIDEO_PRODUCER);

    /**
     * Package-visible; attachProducer hands it to the producer and onSizeChanged sizes it.
     */
    final DebugOverlay debugOverlay = new DebugOverlay();

    private UvcProducer producer;
    private ScaleType scaleType = ScaleType.FIT;

    private String tag;

    private final Matrix transformMatrix = new Matrix();
    /**
     * Reused on each updateTransform. Left and top stay 0, so only right and bottom are ever set.
     */
    private final RectF viewRect = new RectF();
    private final RectF previewRect = new RectF();
    private final Dimension measuredSize = new Dimension();

    public UvcPreview(Context context) {
        super(context);
        init();
    }

    public UvcPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UvcPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (isInEditMode()) return;

        setSurfaceTextureListener(this);
        tag = com.lanmezo.universal.util.ViewUtils.whoami(this);
        debugOverlay.attach(this);
    }

    /**
     * Maps the full view rectangle onto the preview rectangle that applyScalingTo lays out for
     * scaleType, using FILL so both axes scale independently. With no producer, getPreviewSize's
     * 640x480 default is used.
     */
    private void updateTransform() {
        Point size = getPreviewSize();
        // set view rect
        viewRect.right = getWidth();
        viewRect.bottom = getHeight();
        // set preview rect
        float width = size.x;
        float height = size.y;

        net.midanex.sdk.util.ViewUtils.applyScalingTo(scaleType, previewRect, width, height, viewRect.right, viewRect.bottom);

        transformMatrix.setRectToRect(viewRect, previewRect, Matrix.ScaleToFit.FILL);
        setTransform(transformMatrix);
    }

    /**
     * Calling it again with the same producer does nothing. If the producer already has a texture,
     * it is set on this view (API 16 and up), and the view is laid out and transformed again.
     * Without a texture, requestRender starts a preview on this view's own surface if that surface
     * is available.
     */
    public void attachProducer(UvcProducer producer) {
        Log.d("UvcPreview", "restore() called with: producer = [" + producer + "]");

        if (this.producer == producer) {
            Log.d("UvcPreview", "restore: ignore same producer");
            return;
        }
        producer.setDebugOverlay(debugOverlay);
        this.producer = producer;
        SurfaceTexture texture = producer.getTexture();
        if (texture != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Log.d("UvcPreview", "restore: override texture [" + texture + "]");
                // A failure here is logged, and layout and transform are still requested.
                try {
                    setSurfaceTexture(texture);
                } catch (Exception e) {
                    logger.e(e);
                }
                // The view is sized and transformed for this producer's preview.
                requestLayout();
                updateTransform();
            }
        } else {
            requestRender();
        }
    }

    /**
     * Falls back to 640x480 when there is no producer or it reports no size yet, so measuring and
     * the transform always have a size.
     */
    public Point getPreviewSize() {
        if (producer != null) {
            Point previewSize = producer.getPreviewSize();
            if (previewSize != null) {
                return previewSize;
            }
        }
        return new Point(640, 480);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d("UvcPreview", "onAttachedToWindow() called");

        if (isInEditMode()) return;

        // Added here and removed in onDetachedFromWindow, so each attach pairs with one removal.
        // The device callbacks below are empty.
        DeviceManager.instance(getContext().getApplicationContext()).addDeviceListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("UvcPreview", "onDetachedFromWindow() called");

        if (isInEditMode()) return;

        DeviceManager.instance(getContext().getApplicationContext()).removeDeviceListener(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure is not called; the measured size comes only from the preview size and
        // the specs.
        net.midanex.sdk.util.ViewUtils.measureWithPreviewSize(measuredSize, getPreviewSize(), widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measuredSize.width, measuredSize.height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        debugOverlay.setSize(w, h);
        // The transform maps the view's size, so it is computed again for the new one.
        updateTransform();
    }

    @Override
    public void onDeviceAttached(Device device) {

    }

    @Override
    public void onDeviceDetached(Device device) {

    }

    @Override
    public void onDevicePermissionGranted(Device device) {

    }

    @Override
    public void onDevicePermissionDenied(Device device) {

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d("UvcPreview", "onSurfaceTextureAvailable() called with: surface = [" + surface + "], width = [" + width + "], height = [" + height + "]");
        // A producer attached before the surface existed gets its preview started now.
        requestRender();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.d("UvcPreview", "onSurfaceTextureDestroyed() called with: surface = [" + surface + "]");
        // release surface
        boolean release = true;
        // Returning false tells TextureView not to release the texture, which happens while the
        // producer is started. With no producer, or a stopped one, it returns true and the texture
        // is released.
        if (producer != null && producer.isStarted()) {
            release = false;
        }
        Log.d("UvcPreview", "onSurfaceTextureDestroyed: release surface = " + release);

        return release;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Request a view update
     */
    public void requestRender() {
        Log.d("UvcPreview", "trigger() called");
        // Nothing happens until a producer is attached and the surface is available. Whichever of
        // attachProducer or onSurfaceTextureAvailable comes last triggers startPreview.
        if (producer != null) {
            if (isAvailable()) {
                // triggers a new stream
                producer.startPreview(this, getSurfaceTexture());
                // request layout size
                requestLayout();
                // calls setTransform, do not reset its content
                updateTransform();
            }
        } else {
            Log.w("UvcPreview", "onSurfaceTextureAvailable: producer == null");
        }
    }

    public void setDebugEnabled(boolean debug) {
        logger.d("setDebugEnabled(%b) %s", debug, tag);
        debugOverlay.setEnabled(debug);
    }
}
