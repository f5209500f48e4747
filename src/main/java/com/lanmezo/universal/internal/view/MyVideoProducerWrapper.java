/*
 * Hosts the local video producer view (camera, UVC or player) and turns touch and hover input into
 * drawing and pointer actions. configure() must run first, because it stores the call, data
 * channel and session and sets up the drawing and overlay that updateLayoutForMode() and the touch
 * paths read. Local gestures go through LocalTouchHandler back into onLocalDraw, onLocalDrop and
 * onLocalPointer, which draw locally in pixels and send integer percentages over the data channel.
 * handleRemoteAction takes the reverse path, parsing hex coordinates into pixels.
 * setActiveProducer picks the producer that drives measuring, hover, touch and the debug overlay.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.internal.helpers.CallUtils;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.model.Session;
import com.lanmezo.universal.util.SystemUiHelper;

import net.midanex.sdk.Call;
import net.midanex.sdk.DataChannelModule;
import net.midanex.sdk.Participant;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.util.Dimension;
import net.midanex.sdk.util.Logger;

public class MyVideoProducerWrapper extends FrameLayout implements LocalTouchHandler.LocalPointerCallback {
    static {
        Logger.get(Logger.Internal.VIDEO_PRODUCER);
    }

    private Call call;
    private DataChannelModule dataChannel;

    private ThumbnailLayout thumbnail;

    private final Rect thumbnailRect = new Rect();
    private SystemUiHelper systemUi;
    private FrameSink sink;
    private VideoPlayerBar playerBar;
    private LocalTouchHandler touchController;
    /**
     * Created in initView and given the session role in configure(). It holds both local and
     * remote strokes and is painted above the overlay in dispatchDraw.
     */
    Drawing drawing;
    /**
     * Set from the usecase in configure(), where a null setting counts as off. When on, drags on
     * an unpaused producer are forwarded as local pointer input, and so are hovers.
     */
    private boolean outPointerEnabled;

    private PausableProducer activeProducer;
    private Session session;

    private MyVideoProducerCameraView cameraView;

    private final OverlayRenderer overlay = new OverlayRenderer();

    private final Dimension measuredSize = new Dimension();

    public MyVideoProducerWrapper(Context context) {
        super(context);
        initView();
    }

    public MyVideoProducerWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MyVideoProducerWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Returns the conference's own participant id, or 0 when there is no call, the call is not a
     * conference, or myself() is null.
     */
    private int getLocalParticipantId() {
        if (call != null && call.isConference()) {
            // local
            Participant myself = call.conference().myself();
            if (myself != null) {
                return myself.id();
            }
        }
        return 0;
    }

    /**
     * Same lookup as above; its result goes out as the fallback id in each data-channel message.
     */
    private int getLocalParticipantIdFallback() {
        if (call != null && call.isConference()) {
            // local
            Participant myself = call.conference().myself();
            if (myself != null) {
                return myself.id();
            }
        }
        return 0;
    }

    private void initView() {
        // In the layout editor no touch handler, drawing or overlay is created.
        if (isInEditMode()) return;

        com.lanmezo.universal.util.ViewUtils.whoami(this);

        touchController = new LocalTouchHandler(this);
        drawing = new Drawing(getContext());

        // ViewGroups default to willNotDraw; clearing it makes the view count as drawing content
        // of its own, not only hosting children.
        setWillNotDraw(false);

        //
        // overlay
        //
        overlay.attachTo(this);
    }

    /**
     * True only when the camera view is the active producer and its source reports front. Any
     * other producer, or a null source, gives false.
     */
    private boolean isFrontCameraActive() {
        if (activeProducer != cameraView) {
            return false;
        }
        VideoModule.CameraSource source = cameraView.getSource();
        return source != null && source.isFront();
    }

    /**
     * Must be called before updateLayoutForMode, touch or hover handling, since those read
     * session, call and outPointerEnabled. The safe-area value is halved before it reaches the
     * overlay, so 0.2 becomes 0.1. A null OCR value leaves the overlay's current setting.
     */
    public void configure(Call call, DataChannelModule dataChannel, SystemUiHelper systemUi, FrameSink sink, Session session, VideoPlayerBar playerBar) {
        this.call = call;
        this.dataChannel = dataChannel;
        this.systemUi = systemUi;
        this.sink = sink;
        this.session = session;
        this.playerBar = playerBar;
        drawing.configure(session.config.role());

        Usecase usecase = session.usecase;
        Boolean videoOutPointer = usecase.videoOutPointer(session.config);
        this.outPointerEnabled = videoOutPointer != null && videoOutPointer;

        Float ocrRatio = usecase.ocrRatio();
        if (ocrRatio != null) {
            overlay.setOcrRatio(ocrRatio);
        }
        Float ocrSafeArea = usecase.ocrSafeArea();
        if (ocrSafeArea != null) {
            overlay.setOcrSafeArea(ocrSafeArea / 2.0f);
        }
        overlay.setCollimatorShown(session.parameters.showCollimator);
    }

    /**
     * Does work only in the small mode; in fullscreen mode thumbnail is null and nothing happens.
     */
    public void updateThumbnail() {
        if (thumbnail != null) {
            int margin = getResources().getDimensionPixelSize(R.dimen.universal_call_video_consumer_margin);
            ThumbnailLayout.attach(thumbnail, thumbnailRect, margin, systemUi, sink, playerBar, getContext());
            thumbnail.updateRect(thumbnailRect);
        }
    }

    /**
     * Fullscreen when local video is being sent: the view fills the parent and any thumbnail is
     * released. Otherwise it becomes a square of the producer size in the bottom-right corner,
     * with a thumbnail created once and reused until fullscreen releases it.
     */
    public void updateLayoutForMode() {
        boolean fullscreen = CallUtils.isLocalVideoSending(session, call);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        if (fullscreen) {
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;

            if (thumbnail != null) {
                thumbnail.release();
                thumbnail = null;
            }

            setLayoutParams(layoutParams);
        } else {
            int size = getResources().getDimensionPixelSize(R.dimen.universal_call_video_producer_size);
            int margin = getResources().getDimensionPixelSize(R.dimen.universal_call_video_producer_margin);
            layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            layoutParams.width = size;
            layoutParams.height = size;

            setLayoutParams(layoutParams);

            if (thumbnail == null) {

                thumbnail = new ThumbnailLayout(this, true, session.config.role() == Session.Role.HOST);
                ThumbnailLayout.attach(thumbnail, thumbnailRect, margin, systemUi, sink, playerBar, getContext());
                // applyRect is used when the thumbnail is new; later updateThumbnail calls use
                // updateRect.
                thumbnail.applyRect(thumbnailRect);
            }
        }
        ViewUtils.applyThumbnailEffects(this, !fullscreen);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A failing child draw is logged, not thrown, so the overlay, drawing and debug layers
        // still paint. They are drawn in that order, each on top of the previous.
        try {
            super.dispatchDraw(canvas);
        } catch (Exception e) {
            Universal.logger().e(e);
        }
        overlay.draw(canvas);
        drawing.draw(canvas);
        if (activeProducer != null) {
            activeProducer.getDebugOverlay().draw(canvas);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Only the camera view is kept. isFrontCameraActive and onTouchEvent compare it with
        // activeProducer to choose camera-specific behaviour.
        cameraView = findViewById(R.id.universal_video_producer_camera);

        // uvc
        UvcPreview uvcView = findViewById(R.id.universal_video_producer_uvc);

        // player
        MyVideoProducerPlayerView playerView = findViewById(R.id.universal_video_producer_player);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {

        // Hover goes to the touch handler only for a started producer that is paused or has
        // out-pointer enabled. Every other case falls back to the default handling.
        if (activeProducer == null) {
            return super.onHoverEvent(event);
        }
        if (!activeProducer.isStarted()) {
            return super.onHoverEvent(event);
        }
        if (!activeProducer.isPaused() && !outPointerEnabled) {
            return super.onHoverEvent(event);
        }

        if (touchController.onHover(this, event)) {
            return true;
        }
        return super.onHoverEvent(event);
    }

    /**
     * The touch handler calls this with positions as fractions of the view. The drawing gets
     * pixels: 0.5 on an 800-px wide view gives 400. The channel gets bounded integer percentages,
     * with x converted under the front-camera flag and y always with false.
     */
    @Override
    public void onLocalDraw(float percentX, float percentY, boolean onDown) {
        int participantId = getLocalParticipantId();
        int participantIdFallback = getLocalParticipantIdFallback();
        float x = getWidth() * percentX;
        float y = getHeight() * percentY;
        drawing.performLocalDraw(x, y);
        int xInt = ViewUtils.floatPercentToIntPercentBounded(percentX, isFrontCameraActive());
        int yInt = ViewUtils.floatPercentToIntPercentBounded(percentY, false);

        DataChannelAction.DRAW2.send(dataChannel, xInt, yInt, participantId, participantIdFallback);
        postInvalidate();
    }

    /**
     * Same path as onLocalDraw, plus a long-click so long-click listeners run on a drop.
     */
    @Override
    public void onLocalDrop(float percentX, float percentY) {
        int participantId = getLocalParticipantId();
        int participantIdFallback = getLocalParticipantIdFallback();
        float x = getWidth() * percentX;
        float y = getHeight() * percentY;
        drawing.performLocalDrop(x, y);
        int xInt = ViewUtils.floatPercentToIntPercentBounded(percentX, isFrontCameraActive());
        int yInt = ViewUtils.floatPercentToIntPercentBounded(percentY, false);

        DataChannelAction.DROP2.send(dataChannel, xInt, yInt, participantId, participantIdFallback);
        performLongClick();
        postInvalidate();
    }

    /**
     * Sends the pointer without touching the local drawing. onTouchEvent also calls it with -1, -1
     * when a camera or UVC gesture takes the touch while local drawing is active.
     */
    @Override
    public void onLocalPointer(float percentX, float percentY, boolean onDown) {
        int participantId = getLocalParticipantId();
        int participantIdFallback = getLocalParticipantIdFallback();
        int xInt = ViewUtils.floatPercentToIntPercentBounded(percentX, isFrontCameraActive());
        int yInt = ViewUtils.floatPercentToIntPercentBounded(percentY, false);

        DataChannelAction.POINTER2.send(dataChannel, xInt, yInt, participantId, participantIdFallback);
        postInvalidate();
    }

    /**
     * The size comes from one of three sources: the specs alone when there is no producer, or the
     * producer's preview size when it is known. A camera with no preview size yet uses the call's
     * video profile and the portrait resource flag instead. super.onMeasure runs first so the
     * FrameLayout children are measured, then the view's own size is overridden.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        PausableProducer producer = this.activeProducer;
        Call call = this.call;

        if (producer == null) {
            // no active producer
            net.midanex.sdk.util.ViewUtils.measureWithSpecs(measuredSize, widthMeasureSpec, heightMeasureSpec);
        } else {
            Point size = producer.getPreviewSize();
            if (size == null) {
                if ((producer instanceof MyVideoProducerCameraView) && call != null) {
                    // camera, measure with the call's video profile
                    net.midanex.sdk.util.ViewUtils.measureWithVideoProfile(measuredSize, call.parameters().videoProfile(),
                            getResources().getBoolean(R.bool.universal_isPortrait),
                            widthMeasureSpec, heightMeasureSpec);
                } else {
                    // fallback
                    net.midanex.sdk.util.ViewUtils.measureWithSpecs(measuredSize, widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                net.midanex.sdk.util.ViewUtils.measureWithPreviewSize(measuredSize, size, widthMeasureSpec, heightMeasureSpec);
            }
        }
        setMeasuredDimension(measuredSize.width, measuredSize.height);
    }

    /**
     * Passes the new size to the drawing, the thumbnail and the overlay, then redraws.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        drawing.onSizeChanged(w, h);
        if (thumbnail != null) {
            thumbnail.refresh(true);
        }
        overlay.setSize(w, h);
        invalidate();
    }

    /**
     * In thumbnail mode touches get default handling. For an unpaused, started producer, the
     * camera or UVC gesture tracker sees the event first; otherwise, with out-pointer on, the
     * event becomes a drag, and it is consumed either way. For a paused producer the event goes to
     * the touch handler.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (thumbnail != null) {
            return super.onTouchEvent(event);
        }

        // Read once into a local so every check below sees the same producer.
        PausableProducer producer = activeProducer;
        if (producer == null) {
            return super.onTouchEvent(event);
        }
        if (!producer.isStarted()) {
            return super.onTouchEvent(event);
        }

        // pause support
        if (!producer.isPaused()) {
            if (producer == cameraView) {
                cameraView.gestureTracker.onEvent(event);
                if (cameraView.gestureTracker.isConsumed()) {
                    if (drawing.isLocalActive()) {
                        onLocalPointer(-1.0f, -1.0f, true);
                    }
                    return true;
                }
            } else if (producer instanceof UvcProducer) {
                // A UVC producer may have no tracker; the event then goes on to the drag path.
                GestureTracker tracker = ((UvcProducer) producer).gestureTracker;
                if (tracker != null) {
                    tracker.onEvent(event);
                    if (tracker.isConsumed()) {
                        if (drawing.isLocalActive()) {
                            onLocalPointer(-1, -1, true);
                        }
                        return true;
                    }
                }
            }

            // local draw, this side is the producer
            if (outPointerEnabled) {
                touchController.onDrag(this, event);
            }

            // Returning true even with out-pointer off keeps the rest of the gesture coming to
            // this view.
            return true;
        } else {
            if (touchController.onTouch(this, event)) {
                return true;
            }
            return super.onTouchEvent(event);
        }
    }

    /**
     * Only stores the reference; measuring, touch, hover and dispatchDraw read it on their next
     * pass.
     */
    public void setActiveProducer(PausableProducer producer) {
        activeProducer = producer;
    }

    public void clearDrawing() {
        drawing.erase();
        postInvalidate();
    }

    public void setCollimatorShown(boolean shown) {
        overlay.setCollimatorShown(shown);
        invalidate();
    }

    /**
     * Expects at least 8 hex characters: the first four are x and the next four are y, as bounded
     * integer percentages. For "00320064", xi is 50 and yi is 100. Shorter or null data is
     * ignored, and a non-hex character makes parseInt throw.
     */
    public void handleRemoteAction(DataChannelAction action, String dataStr, boolean fromRemote) {
        if (dataStr == null || dataStr.length() < 8) {
            return;
        }

        int xi = Integer.parseInt(dataStr.substring(0, 4), 16);
        int yi = Integer.parseInt(dataStr.substring(4, 8), 16);

        // data are in percent of viewer screen
        float x = ViewUtils.intPercentBoundedToFloatPixel(xi, getWidth(), isFrontCameraActive());
        float y = ViewUtils.intPercentBoundedToFloatPixel(yi, getHeight(), false);

        // fromRemote decides whether the stroke is drawn as the remote or the local one. ERASE
        // clears everything, and any other action returns without a redraw.
        switch (action) {
            case POINTER:
                if (fromRemote) {
                    drawing.performRemotePointer(x, y);
                } else {
                    drawing.performLocalPointer(x, y);
                }
                break;
            case DROP:
                if (fromRemote) {
                    drawing.performRemoteDrop(x, y);
                } else {
                    drawing.performLocalDrop(x, y);
                }
                break;
            case DRAW:
                if (fromRemote) {
                    drawing.performRemoteDraw(x, y);
                } else {
                    drawing.performLocalDraw(x, y);
                }
                break;
            case ERASE:
                drawing.erase();
                break;
            default:
                return;
        }
        postInvalidate();
    }
}
