package com.lanmezo.universal.internal.ui;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;

import net.midanex.sdk.Call;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;

import java.nio.ByteBuffer;

/**
 * Shares the device's screen: a media projection mirrors it into an image reader, and each image
 * is pushed to the call's screenshare sink.
 */
public class ScreenShareProducer implements ScreenshareProducer {

    private final MediaProjection projection;
    private final DisplayMetrics metrics;
    private Sink.Screenshare sink;
    private HandlerThread thread;
    private ImageReader reader;
    private VirtualDisplay display;

    public ScreenShareProducer(MediaProjection projection, DisplayMetrics metrics) {
        this.projection = projection;
        this.metrics = metrics;
    }

    @Override
    public boolean isStarted() {
        return display != null;
    }

    @Override
    public void onBind(Call call, Sink.Screenshare sink) {
        this.sink = sink;
    }

    @Override
    public void onStart() {
        thread = new HandlerThread("ScreenShareProducer");
        thread.start();
        reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(r -> push(r.acquireLatestImage()), new Handler(thread.getLooper()));
        display = projection.createVirtualDisplay("ScreenShareProducer", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
    }

    private void push(Image image) {
        if (image == null) {
            return;
        }
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int rowWidth = plane.getRowStride() / plane.getPixelStride();
        Bitmap bitmap = Bitmap.createBitmap(rowWidth, image.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);
        image.close();
        Sink.Screenshare sink = this.sink;
        if (sink != null) {
            sink.push(Bitmap.createBitmap(bitmap, 0, 0, metrics.widthPixels, bitmap.getHeight()));
        }
    }

    @Override
    public void onStop() {
        if (display != null) {
            display.release();
            display = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (thread != null) {
            thread.quitSafely();
            thread = null;
        }
    }

    @Override
    public void onUnbind() {
        sink = null;
    }
}
