/*
 * Shows a picture loaded from a URI, lets local touches and remote pointer events draw over it,
 * and, while started, streams the picture with its drawing as screenshare frames from a background
 * thread. A picture loads in two Glide passes: a fit-center load into the view that also records
 * the picture's source size, then a second load sized to a pixel budget whose bitmap becomes the
 * frame source. onBind and onUnbind set and clear the sink and pointer receiver. onStart creates
 * the sender thread and reloads any known picture, and onStop cancels queued sends and queues a
 * shutdown that frees the frame copy and ends that thread. The sink, frame source and drawing are
 * read by both the UI thread and the sender thread, so OffScreenBitmap synchronizes rendering
 * against recycling.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.model.Session;

import java.lang.ref.WeakReference;

import net.midanex.sdk.Call;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;
import net.midanex.sdk.util.Dimension;
import net.midanex.sdk.util.Logger;

/**
 * 불러온 이미지와 그 위의 그리기를 화면 공유 프레임으로 전송하는 ScreenshareProducer 구현입니다.
 */
public class MyScreenshareProducerImageView extends ImageView implements ScreenshareProducer, LocalTouchHandler.LocalPointerCallback, ScreenshareModule.PointerReceiver {
    private static final Logger log = Logger.get(Logger.Internal.SCREENSHARE_PRODUCER);

    /**
     * Attached in init and fed view, source and frame sizes and push results; drawn last in onDraw
     * so it sits above the picture and strokes.
     */
    private final DebugOverlay debug = new DebugOverlay();

    /**
     * A new thread is created on each onStart, and its looper backs senderHandler.
     */
    private HandlerThread senderHandlerThread;

    /**
     * Re-posts MSG_ON_SEND to itself to pace frames; replaced on each onStart.
     */
    private SenderHandler senderHandler;

    /**
     * Set by onBind and cleared by onUnbind; the sender thread reads it for every frame, and while
     * it is null it only reschedules.
     */
    private Sink.Screenshare sink;

    /**
     * Taken from the bound call; this view is its pointer receiver from onBind until onUnbind.
     */
    private ScreenshareModule screenshare;

    private LocalTouchHandler touchHandler;

    /**
     * Kept so onStart and restore can reload the same picture; unloadUri clears it.
     */
    private Uri pictureUri;

    /**
     * Frame source built from the second Glide load. useBitmap replaces it, and the sender thread
     * recycles and nulls it on shutdown.
     */
    private OffScreenBitmap offScreenBitmap;

    /**
     * Holds strokes and pointers in view pixels and is rendered both onto the view and into every
     * frame.
     */
    private Drawing drawing;

    /**
     * True from onStart until onStop. Glide listeners, useBitmap and the send loop check it so
     * results arriving after a stop are dropped.
     */
    private boolean isStarted;

    private String who;

    public MyScreenshareProducerImageView(Context context) {
        super(context);
        init();
    }

    public MyScreenshareProducerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyScreenshareProducerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * In the layout editor nothing is set up, so the preview gets plain ImageView behaviour.
     */
    private void init() {
        if (isInEditMode()) {
            return;
        }
        this.who = com.lanmezo.universal.util.ViewUtils.whoami(this);
        this.debug.attach(this);
        this.touchHandler = new LocalTouchHandler(this);
        this.drawing = new Drawing(getContext());
    }

    /**
     * Passes the session's configured role to the drawing.
     */
    public void configure(Session session) {
        drawing.configure(session.config.role());
    }

    /**
     * postInvalidate rather than invalidate because erase is also reached from onPointer, and
     * postInvalidate may be called off the UI thread.
     */
    public void erase() {
        drawing.erase();
        postInvalidate();
    }

    public boolean isDebugEnabled() {
        return debug.isEnabled();
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    /**
     * The optional announcement goes out before anything loads, and restore and onStart pass false
     * so a reload is not announced twice.
     */
    public void loadUri(Uri uri, boolean shouldSend) {
        if (shouldSend) {
            DataChannelAction.STARTED_PICTURE.send();
        }
        this.pictureUri = uri;
        // Posting defers the load until the view has been laid out, so getWidth and getHeight are
        // real sizes for the overlay and Glide's fit-center target.
        post(new Runnable() {
            public void run() {
                debug.setViewSize(getWidth(), getHeight());
                loadInitialData();
            }
        });
    }

    /**
     * The screenshare argument is the frame sink. Pointer events arrive through the module, which
     * calls onPointer.
     */
    @Override
    public void onBind(Call call, Sink.Screenshare screenshare) {
        if (log.d()) {
            log.d("onBind() %s", who);
        }
        this.screenshare = call.screenshare();
        this.screenshare.pointerReceiver(this);
        this.sink = screenshare;
        this.debug.setCall(call);
    }

    /**
     * Order matters: the image first, then the strokes, then the debug overlay on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawing.draw(canvas);
        this.debug.draw(canvas);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        boolean consumed = touchHandler.onHover(this, event);
        if (consumed) {
            return true;
        }
        return super.onHoverEvent(event);
    }

    /**
     * Coordinates come in as fractions of the view, so x = 0.5 on an 800-pixel-wide view becomes
     * 400.
     */
    @Override
    public void onLocalDraw(float x, float y, boolean onDown) {
        this.drawing.performLocalDraw(x * getWidth(), y * getHeight());
        this.postInvalidate();
    }

    /**
     * A drop ends the stroke and also fires any long-click listener.
     */
    @Override
    public void onLocalDrop(float x, float y) {
        this.drawing.performLocalDrop(x * getWidth(), y * getHeight());
        performLongClick();
        this.postInvalidate();
    }

    @Override
    public void onLocalPointer(float x, float y, boolean onDown) {
        this.postInvalidate();
    }

    /**
     * Only the spec sizes are used and the spec modes are ignored. A 2000x1000 drawable in 800x600
     * gives scales 0.4 and 0.6; the smaller, 0.4, makes it 800x400.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidth = 0;
        int measureHeight = 0;
        int measureH = 0;
        int measureW = 0;
        float scale = 1;

        Drawable drawable = getDrawable();

        if (null == drawable) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            measureWidth = drawable.getIntrinsicWidth();
            measureHeight = drawable.getIntrinsicHeight();

            measureW = MeasureSpec.getSize(widthMeasureSpec);
            measureH = MeasureSpec.getSize(heightMeasureSpec);

            // Fit the drawable inside the available space while keeping its aspect ratio
            scale = Math.min(measureW / (float) measureWidth, measureH / (float) measureHeight);

            measureWidth = Math.round(measureWidth * scale);
            measureHeight = Math.round(measureHeight * scale);

            setMeasuredDimension(measureWidth, measureHeight);
        }
    }

    /**
     * Remote type codes: 0 moves the pointer, 1 draws, 2 drops and 15 erases. Any other code is
     * ignored. Coordinates are fractions scaled by the view size, as with local input.
     */
    @Override
    public void onPointer(float x, float y, int type) {
        final int w = getWidth();
        final int h = getHeight();

        switch (type) {
            case 0:
                drawing.performRemotePointer(x * w, y * h);
                postInvalidate();
                break;

            case 1:
                drawing.performRemoteDraw(x * w, y * h);
                postInvalidate();
                break;

            case 2:
                drawing.performRemoteDrop(x * w, y * h);
                postInvalidate();
                break;

            case 15:
                erase();
                postInvalidate();
                break;

            default:
                break;
        }
    }

    /**
     * Tells the drawing and the overlay the new view size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        this.drawing.onSizeChanged(w, h);
        this.debug.setViewSize(w, h);
    }

    /**
     * isStarted is set before anything loads, because the Glide listeners and useBitmap drop
     * results while it is false. The first MSG_ON_SEND starts the frame loop.
     */
    @Override
    public void onStart() {
        if (log.d()) {
            log.d("onStart() %s", who);
        }
        this.isStarted = true;
        this.debug.onStart();
        this.senderHandlerThread = new HandlerThread("ImageSenderHandlerThread");
        this.senderHandlerThread.start();
        this.senderHandler = new SenderHandler(this.senderHandlerThread.getLooper());
        this.senderHandler.sendEmptyMessage(SenderHandler.MSG_ON_SEND);
        // The previous onStop's shutdown recycled the frame copy, so the picture is loaded again
        // to rebuild it.
        if (null != this.pictureUri) {
            loadUri(this.pictureUri, false);
        }
    }

    /**
     * Setting isStarted false first stops sendFrame from rescheduling and makes late Glide results
     * be ignored.
     */
    @Override
    public void onStop() {
        if (log.d()) {
            log.d("onStop() %s", who);
        }
        this.isStarted = false;
        this.debug.onStop();
        // Dropping queued sends makes the shutdown the next message that thread handles.
        this.senderHandler.removeCallbacksAndMessages(null);
        this.senderHandler.sendEmptyMessage(SenderHandler.MSG_SHUTDOWN);
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = touchHandler.onTouch(this, event);
        if (consumed) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * The sender thread keeps its timer running with a null sink and simply skips pushing.
     */
    @Override
    public void onUnbind() {
        if (log.d()) {
            log.d("onUnbind() %s", who);
        }
        this.sink = null;
        this.screenshare.releasePointerReceiver();
        this.screenshare = null;
        this.debug.onUnbind();
        postInvalidate();
    }

    /**
     * Reloads the session's saved picture without announcing it again.
     */
    public void restore(Session session) {
        Uri uri = session.parameters.screenshareContentUri;
        if (null != uri) {
            loadUri(uri, false);
        }
    }

    public void setDebugEnabled(boolean enabled) {
        if (log.d()) {
            log.d("setDebugEnabled(%b) %s", enabled, who);
        }
        this.debug.setEnabled(enabled);
        invalidate();
    }

    /**
     * With a valid frame source the snapshot is full source resolution with the drawing mapped
     * onto it. Otherwise the view is drawn at its own size, or null is returned before layout.
     */
    public Bitmap snapshot() {
        if (null != offScreenBitmap && offScreenBitmap.isValid()) {
            return offScreenBitmap.snapshot(this.drawing);
        }
        final int w = getWidth();
        final int h = getHeight();
        if (w > 0 && h > 0) {
            final Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            draw(canvas);
            return bitmap;
        }
        return null;
    }

    /**
     * Clears the shown picture and the strokes, then announces the stop over the data channel.
     */
    public void unloadUri() {
        this.pictureUri = null;
        this.setImageDrawable(null);
        this.erase();
        DataChannelAction.STOPPED_PICTURE.send();
    }

    /**
     * Recycling the old frame copy makes isValid false, so the sender stops pushing the old
     * picture until the new load replaces it.
     */
    private void loadInitialData() {
        if (null != offScreenBitmap) {
            offScreenBitmap.recycle();
        }

        // Filled in by the downsample strategy with the source size of the picture
        final Dimension resourceDimension = new Dimension(0, 0);
        // The strategy writes the picture's source size into resourceDimension during decoding,
        // and the listener hands it to loadRawData. Nothing goes to the disk cache, and the result
        // is fitted into this view.
        Glide.with(getContext().getApplicationContext())
                .asBitmap()
                .load(pictureUri)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).fitCenter()
                        .downsample(new FitDimensionDownsampleStrategy(resourceDimension)))
                .listener(new InitialLoadListener(this, resourceDimension))
                .into(MyScreenshareProducerImageView.this);
    }

    /**
     * Runs from the first load's listener; the view-sized bitmap is the fallback both for sizes
     * and if the second load fails.
     */
    private void loadRawData(final Bitmap initialBitmap, Dimension dimension) {
        if (!isStarted()) {
            return;
        }
        // A recorded source size is preferred, and the decoded bitmap's size is used only when
        // none was recorded.
        final int initialResourceWidth = dimension.width > 0 ? dimension.width : initialBitmap.getWidth();
        final int initialResourceHeight = dimension.height > 0 ? dimension.height : initialBitmap.getHeight();

        // 2073600 = 1920 x 1080 pixels
        final double ratio = Sink.scalingFactor(initialResourceWidth, initialResourceHeight, 2073600);
        debug.setSourceSize(initialResourceWidth, initialResourceHeight);

        // Targets are floored, so a ratio of 0.5 on 3840x2160 gives 1920x1080.
        final int targetWidth = (int) Math.floor(initialResourceWidth * ratio);
        final int targetHeight = (int) Math.floor(initialResourceHeight * ratio);
        log.d("DownsampleStrategy resizing from source=[" + initialResourceWidth + "x" + initialResourceHeight
                + "] to target=[" + targetWidth + "x" + targetHeight + "] at ratio=" + ratio);

        // override uses the longer side for both bounds and centerInside keeps the aspect ratio
        // within that box. submit() delivers the bitmap to the listener instead of the view, and
        // the transformed result may be disk-cached.
        Glide.with(getContext().getApplicationContext())
                .asBitmap()
                .load(pictureUri)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE).override(Math.max(targetWidth, targetHeight)).centerInside()
                        .downsample(new ScaledDownsampleStrategy(targetWidth, targetHeight)))
                .listener(new RawResourceListener(this, initialBitmap))
                .submit();
    }

    /**
     * Decodes toward the given target size, rounding the sample size as CENTER_INSIDE does.
     */
    private static class ScaledDownsampleStrategy extends DownsampleStrategy {
        private final double targetWidth;
        private final double targetHeight;

        ScaledDownsampleStrategy(double targetWidth, double targetHeight) {
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
        }

        @Override
        public SampleSizeRounding getSampleSizeRounding(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
            return CENTER_INSIDE.getSampleSizeRounding(sourceWidth, sourceHeight, requestedWidth, requestedHeight);
        }

        @Override
        public float getScaleFactor(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
            // Sides are compared longest to longest and shortest to shortest, so a 1080x1920
            // source matches a 1920x1080 target in either orientation and gets 1. Otherwise the
            // factor is clamped to at most 1, so decoding never enlarges.
            if (Math.max(sourceWidth, sourceHeight) == Math.max(targetWidth, targetHeight)) {
                if (Math.min(sourceWidth, sourceHeight) == Math.min(targetWidth, targetHeight)) {
                    return 1;
                }
            }
            return Math.min(1, (float) Sink.scalingFactor(sourceWidth, sourceHeight, 2073600));
        }
    }

    /**
     * Behaves as FIT_CENTER but also records the source size it is asked to decode.
     */
    private static class FitDimensionDownsampleStrategy extends DownsampleStrategy {
        private final Dimension dimension;

        @Override
        public SampleSizeRounding getSampleSizeRounding(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
            return DownsampleStrategy.FIT_CENTER.getSampleSizeRounding(sourceWidth, sourceHeight, requestedWidth, requestedHeight);
        }

        @Override
        public float getScaleFactor(int sourceWidth, int sourceHeight, int requestedWidth, int requestedHeight) {
            // 0x0 means nothing has been recorded yet, so only the first size seen is kept.
            if (dimension.width == 0 && dimension.height == 0) {
                dimension.set(sourceWidth, sourceHeight);
            }
            return DownsampleStrategy.FIT_CENTER.getScaleFactor(sourceWidth, sourceHeight, requestedWidth, requestedHeight);
        }

        private FitDimensionDownsampleStrategy(Dimension dimension) {
            this.dimension = dimension;
        }
    }

    /**
     * A weak reference keeps a pending load from holding the view alive.
     */
    private static class InitialLoadListener implements RequestListener<Bitmap> {
        private final WeakReference<MyScreenshareProducerImageView> viewRef;
        private final Dimension dimension;

        InitialLoadListener(MyScreenshareProducerImageView view, Dimension dimension) {
            this.viewRef = new WeakReference<>(view);
            this.dimension = dimension;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            MyScreenshareProducerImageView view = viewRef.get();
            if (null != view && view.isStarted()) {
                view.loadRawData(resource, dimension);
            }
            // Returning false lets Glide still place the bitmap into the view target.
            return false;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            log.e("Unable to load Initial resource", e);

            MyScreenshareProducerImageView view = viewRef.get();
            if (null != view && view.isStarted()) {
                // A failed first load clears the picture and announces the stop.
                view.unloadUri();
            }
            return false;
        }
    }

    /**
     * Holds the view weakly and keeps the first load's bitmap to fall back on.
     */
    private static class RawResourceListener implements RequestListener<Bitmap> {
        private final WeakReference<MyScreenshareProducerImageView> viewRef;
        private final Bitmap fallbackBitmap;

        RawResourceListener(MyScreenshareProducerImageView view, Bitmap initialResource) {
            this.viewRef = new WeakReference<>(view);
            this.fallbackBitmap = initialResource;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
            MyScreenshareProducerImageView view = viewRef.get();
            if (null != view && view.isStarted()) {
                view.useBitmap(resource);
            }
            // Returning true marks the result as handled here, so Glide does not pass it on to the
            // submit target.
            return true;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            log.e("Unable to load Raw resource", e);

            MyScreenshareProducerImageView view = viewRef.get();
            if (null != view && view.isStarted()) {
                // On failure the view-sized bitmap from the first load becomes the frame source.
                view.useBitmap(fallbackBitmap);
            }

            return true;
        }
    }

    /**
     * The previous frame copy is recycled before being replaced. The new OffScreenBitmap is built
     * on the thread that calls this listener.
     */
    private void useBitmap(Bitmap bitmap) {
        if (!isStarted()) {
            return;
        }
        if (null != offScreenBitmap) {
            offScreenBitmap.recycle();
        }
        this.offScreenBitmap = new OffScreenBitmap(bitmap);
        this.debug.setFrameSize(offScreenBitmap.getWidth(), offScreenBitmap.getHeight(), true);
    }

    /**
     * Runs on senderHandlerThread and reads the outer view's sink, frame source, drawing and start
     * state directly.
     */
    private class SenderHandler extends Handler {

        static final int MSG_SHUTDOWN = 0;
        static final int MSG_ON_SEND = 1;

        /**
         * One frame every 200 ms, about five per second.
         */
        private long frameIntervalMs = 200L;

        SenderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHUTDOWN: {
                    shutdown();
                }
                break;
                case MSG_ON_SEND: {
                    sendFrame(sink, offScreenBitmap);
                }
                break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        /**
         * Elapsed time counts only for successful pushes: a 50 ms push leads to the next send in
         * 150 ms, and a push of 200 ms or more leads to one right away.
         */
        private void sendFrame(Sink.Screenshare sink, OffScreenBitmap offScreenBitmap) {
            long sendDuration = 0L;
            // Missing sink or frame source only delays the next attempt by one interval.
            if (null == sink || null == offScreenBitmap || !offScreenBitmap.isValid()) {
                sendEmptyMessageDelayed(MSG_ON_SEND, frameIntervalMs);
                return;
            }
            final long startTime = SystemClock.elapsedRealtime();
            final boolean pushed = offScreenBitmap.renderAndPush(drawing, sink);
            debug.onFramePushed(pushed);
            if (debug.isEnabled()) {
                postInvalidate();
            }
            if (pushed) {
                sendDuration = SystemClock.elapsedRealtime() - startTime;
            }

            // Once stopped no further send is queued, so the pending shutdown ends the loop.
            if (isStarted()) {
                sendEmptyMessageDelayed(MSG_ON_SEND, Math.max(0, frameIntervalMs - sendDuration));
            }
        }

        private void shutdown() {
            if (null != offScreenBitmap) {
                offScreenBitmap.recycle();
                MyScreenshareProducerImageView.this.offScreenBitmap = null;
            }
            // This handler's own thread, not the field, which onStart may have replaced already.
            getLooper().quit();
        }
    }

    /**
     * Pairs the decoded picture with a copy bounded by a pixel budget. Each frame redraws the
     * picture and strokes into the copy and pushes it.
     */
    private static class OffScreenBitmap {
        private final Paint paint;

        public int getHeight() {
            return scaledBitmap.getHeight();
        }

        public int getWidth() {
            return scaledBitmap.getWidth();
        }

        private final Bitmap sourceBitmap;

        private final Rect dstRect;
        private final Bitmap scaledBitmap;
        private final Canvas scaledCanvas;

        private final Rect srcRect;

        /**
         * Rendering stops once either bitmap has been recycled.
         */
        boolean isValid() {
            return !scaledBitmap.isRecycled() && !sourceBitmap.isRecycled();
        }

        /**
         * Only the scaled copy is released here. sourceBitmap is left as is, and isValid checks
         * both. Synchronized like renderAndPush, so a frame being pushed is finished first.
         */
        synchronized void recycle() {
            scaledBitmap.recycle();
        }

        /**
         * Only a picture over the budget gets a smaller destination. 4000x3000 is 12,000,000
         * pixels, above 2,073,600, so it is scaled, while 1280x720 keeps its own size.
         */
        private OffScreenBitmap(Bitmap resource) {
            this.paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            int resourceWidth = resource.getWidth();
            int resourceHeight = resource.getHeight();

            this.srcRect = new Rect(0, 0, resourceWidth, resourceHeight);
            if (resourceWidth * resourceHeight > 2073600) {
                final double ratio = Sink.scalingFactor(resourceWidth, resourceHeight, 2073600);
                final int targetWidth = (int) Math.floor(resourceWidth * ratio);
                final int targetHeight = (int) Math.floor(resourceHeight * ratio);

                this.dstRect = new Rect(0, 0, targetWidth, targetHeight);
            } else {
                this.dstRect = new Rect(srcRect);
            }

            this.sourceBitmap = resource;
            // The copy uses the source's bitmap config, so frames keep the picture's pixel format.
            this.scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), sourceBitmap.getConfig());
            this.scaledCanvas = new Canvas(scaledBitmap);

            Universal.logger().d("OffScreenBitmap " + srcRect.toShortString() + " -> " + dstRect.toShortString());
        }

        synchronized boolean renderAndPush(Drawing drawing, Sink.Screenshare sink) {
            if (scaledBitmap.isRecycled()) {
                return false;
            }
            // Clearing first stops strokes from earlier frames from building up in the copy.
            scaledBitmap.eraseColor(Color.TRANSPARENT);
            // A null source rect draws the whole picture scaled into dstRect.
            net.midanex.sdk.util.ViewUtils.safeDrawBitmap(scaledCanvas, sourceBitmap, null, dstRect, paint);
            // The drawing is mapped into the frame's rectangle rather than the view's, then the
            // sink's push result is returned.
            drawing.draw(scaledCanvas, dstRect);
            return sink.push(scaledBitmap);
        }

        /**
         * A mutable full-resolution copy of the source gets the strokes mapped onto its full size,
         * leaving the frame source unchanged.
         */
        public Bitmap snapshot(Drawing drawing) {
            final Bitmap bitmap = sourceBitmap.copy(sourceBitmap.getConfig(), true);

            Canvas canvas = new Canvas(bitmap);
            drawing.draw(canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()));
            return bitmap;
        }

    }

}
