/*
 * Stores call snapshots as uniquely named JPEG files in an app cache folder, either from bytes
 * given as they are or by compressing an NV21 video frame at quality 100, and can wipe that folder
 * on a background thread. fixOrientation then writes an EXIF orientation tag derived from the
 * camera source and the current display, and rereads the file only to log the result. Every
 * file-producing path goes through getSnapshotDir, which recreates the folder, so saving still
 * works after a clear.
 */
package com.lanmezo.universal.internal.helpers;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.view.WindowManager;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.UUID;

import net.midanex.sdk.VideoModule;
import net.midanex.sdk.util.CameraUtils;
import net.midanex.sdk.util.Logger;

public final class Snapshots {

    private static final Logger LOG = Logger.get("SNAPSHOTS");

    /**
     * Runs on AsyncTask's shared executor and returns at once, so files may still exist when it
     * returns; the folder itself is deleted too and is recreated by the next getSnapshotDir call.
     */
    public static void clearAsync(final Context context) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                deleteRecursively(getSnapshotDir(context));
            }
        });
    }

    private static File getSnapshotDir(Context context) {
        File dir = new File(context.getCacheDir(), "universal/snapshots/");
        dir.mkdirs();
        return dir;
    }

    /**
     * Random UUID names keep snapshots taken close together from overwriting each other.
     */
    private static File newSnapshotFile(Context context) {
        return new File(getSnapshotDir(context), UUID.randomUUID().toString() + ".jpg");
    }

    /**
     * Depth-first: children are deleted before their directory, since File.delete fails on a
     * non-empty directory.
     */
    private static void deleteRecursively(File dir) {
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                deleteRecursively(child);
            }
        }
        dir.delete();
    }

    /**
     * Writes the bytes unchanged under a .jpg name; try-with-resources closes the stream even if
     * writing throws.
     */
    public static File saveBytes(Context context, byte[] bytes) throws IOException {
        File file = newSnapshotFile(context);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            out.flush();
        }
        return file;
    }

    public static File saveYuvFrame(Context context, ByteBuffer data, Point size) throws IOException {
        File file = newSnapshotFile(context);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // rewind sets the position to zero, so the whole buffer up to its limit is copied
            // whatever an earlier reader consumed; afterwards the position sits at the limit.
            data.rewind();
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            // The bytes are read as NV21 with default strides (null), so a frame needs size.x by
            // size.y luma bytes plus half as many chroma bytes, e.g. 640x480 needs 460800 bytes.
            YuvImage image = new YuvImage(bytes, ImageFormat.NV21, size.x, size.y, null);
            // Compresses the whole frame at maximum quality; a false return is turned into an
            // IOException naming the target file.
            if (!image.compressToJpeg(new Rect(0, 0, size.x, size.y), 100, out)) {
                throw new IOException("Unable to compress the frame to " + file);
            }
            out.flush();
        }
        return file;
    }

    /**
     * The correction in degrees from CameraUtils maps to the matching EXIF rotation; any other
     * value, including 0, keeps ORIENTATION_NORMAL.
     */
    public static void fixOrientation(Context context, File file, VideoModule.CameraSource cameraSource) throws IOException {
        ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int correction = CameraUtils.getInternalPreviewCorrection(cameraSource, manager.getDefaultDisplay());
        LOG.d("Snapshot correction: " + correction);
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        switch (correction) {
            case 90:
                orientation = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                orientation = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                orientation = ExifInterface.ORIENTATION_ROTATE_270;
                break;
        }
        // -1 is the fallback when the tag is absent; the current value is used only for logging
        // and a warning, and the new value is written in every case.
        int current = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        if (current == ExifInterface.ORIENTATION_UNDEFINED) {
            LOG.w("Snapshot exif orientation ignored, manual rotation required !");
        }
        LOG.d("Snapshot exif orientation: " + orientationName(current) + " -> " + orientationName(orientation));
        exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        // saveAttributes rewrites the file; a fresh ExifInterface then rereads it to log the value
        // actually stored.
        exifInterface.saveAttributes();
        exifInterface = new ExifInterface(file.getAbsolutePath());
        int updated = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        LOG.d("Snapshot exif orientation: " + orientationName(updated));
    }

    /**
     * Log labels for EXIF orientation codes; a code outside the nine constants, such as the -1
     * fallback, becomes UNKNOWN.
     */
    private static String orientationName(int value) {
        switch (value) {
            case ExifInterface.ORIENTATION_NORMAL:
                return "ORIENTATION_NORMAL";
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return "ORIENTATION_FLIP_HORIZONTAL left right reversed mirror";
            case ExifInterface.ORIENTATION_ROTATE_180:
                return "ORIENTATION_ROTATE_180";
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return "ORIENTATION_FLIP_VERTICAL upside down mirror";
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return "ORIENTATION_TRANSPOSE flipped about top-left <--> bottom-right axis";
            case ExifInterface.ORIENTATION_ROTATE_90:
                return "ORIENTATION_ROTATE_90 rotate 90 cw to right it";
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return "ORIENTATION_TRANSVERSE flipped about top-right <--> bottom-left axis";
            case ExifInterface.ORIENTATION_ROTATE_270:
                return "ORIENTATION_ROTATE_270 rotate 270 to right it";
            case ExifInterface.ORIENTATION_UNDEFINED:
                return "ORIENTATION_UNDEFINED";
            default:
                return "UNKNOWN";
        }
    }
}
