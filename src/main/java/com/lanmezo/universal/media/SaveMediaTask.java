/*
 * Persists one captured bitmap and its Metadata as two files in the background, image first and
 * metadata second, at paths MediaStorage chooses from the metadata. Only when both writes succeed
 * does the task build a Media for them and post a MediaSavedEvent on the SDK bus from the main
 * thread. Any failure is logged and produces no event.
 */
package com.lanmezo.universal.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.lanmezo.universal.Universal;

import java.io.File;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Utils;

import okio.BufferedSink;
import okio.Okio;

public class SaveMediaTask extends AsyncTask<Void, Void, Media> {
    private static final Logger logger = Logger.get("SaveMediaTask");

    /**
     * Protected so subclasses can reach the bitmap and metadata being saved.
     */
    protected final Bitmap bitmap;
    private final Context  context;
    protected final Metadata metadata;

    // ----------------------------------------------------------------------------

    public SaveMediaTask(Context context, Bitmap bitmap, Metadata metadata) {
        this.context  = context;
        this.bitmap   = bitmap;
        this.metadata = metadata;
    }

    private File writeBitmap() {
        File file = MediaStorage.newImageFile(context, metadata);
        logger.d("writeBitmap(%s)", file.getAbsolutePath());

        BufferedSink sink = null;
        try {
            sink = Okio.buffer(Okio.sink(file));
            // Encoding is delegated to MediaStorage.compress, which receives the metadata and
            // writes through the sink's output stream.
            MediaStorage.compress(bitmap, metadata, sink.outputStream());
            // As in writeMetadata, an error while flushing reaches the catch and gives null.
            sink.close();
        } catch (Exception e) {
            Universal.logger().e(e);
            return null;
        } finally {
            // This second close releases the file handle when an exception skipped the close
            // inside the try.
            Utils.closeSilently(sink);
        }

        return file;
    }

    private File writeMetadata() {
        File file = MediaStorage.newMetadataFile(context, metadata);
        logger.d("writeMetadata(%s)", file.getAbsolutePath());

        BufferedSink sink = null;
        try {
            sink = Okio.buffer(Okio.sink(file));
            sink.writeUtf8(metadata.toJson());
            sink.close();
        } catch (Exception e) {
            Universal.logger().e(e);
            return null;
        } finally {
            Utils.closeSilently(sink);
        }

        return file;
    }

    // ----------------------------------------------------------------------------

    @Override
    protected Media doInBackground(Void... params) {
        File image, metadata;

        image = writeBitmap();
        // A failed image write stops here, so no metadata file is written for it.
        if (null == image) {
            return null;
        }

        metadata = writeMetadata();
        // If only the metadata write fails, the image file written above stays on disk and no
        // event is posted.
        if (null == metadata) {
            return null;
        }

        return new Media(image, metadata);
    }

    @Override
    protected void onPostExecute(Media media) {
        super.onPostExecute(media);

        if (null == media) {
            return ;
        }

        Rtcc.instance().bus().post(new MediaSavedEvent(media, metadata));
    }
}
