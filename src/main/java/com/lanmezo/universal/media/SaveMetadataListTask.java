/*
 * Rewrites the JSON file of each given Metadata on a background thread, at the path MediaStorage
 * derives from that metadata. It collects the ones written successfully, and that list goes no
 * further than the base onPostExecute.
 */
package com.lanmezo.universal.media;

import android.content.Context;
import android.os.AsyncTask;

import com.lanmezo.universal.Universal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Utils;

import okio.BufferedSink;
import okio.Okio;

public class SaveMetadataListTask extends AsyncTask<Void, Void, List<Metadata>> {
    private static final Logger logger = Logger.get("SaveMetadataListTask");

    private final List<Metadata> metadatas;
    private final Context        context;

    // ----------------------------------------------------------------------------

    public SaveMetadataListTask(Context context, List<Metadata> metadatas) {
        this.context   = context;
        this.metadatas = metadatas;
    }

    private boolean writeMetadata(Metadata metadata) {
        File file = MediaStorage.newMetadataFile(context, metadata);

        // Any existing file at that path is removed first; the result of delete is not checked, so
        // writing goes ahead either way.
        if (file.exists()) {
            file.delete();
        }

        logger.d("writeMetadata(%s)", file.getAbsolutePath());

        BufferedSink sink = null;
        try {
            sink = Okio.buffer(Okio.sink(file));
            sink.writeUtf8(metadata.toJson());
            // Closing inside the try sends flush errors to the catch, which turns them into a
            // false return.
            sink.close();
        } catch (Exception e) {
            Universal.logger().e(e);
            return false;
        } finally {
            Utils.closeSilently(sink);
        }

        return true;
    }

    // ----------------------------------------------------------------------------

    @Override
    protected List<Metadata> doInBackground(Void... params) {
        // A failure for one metadata is logged and skipped without stopping the rest; the returned
        // list keeps input order.
        List<Metadata> updated = new ArrayList<>();

        for (Metadata metadata : metadatas) {
            if (writeMetadata(metadata)) {
                updated.add(metadata);
            }
        }

        return updated;
    }

    @Override
    protected void onPostExecute(List<Metadata> metadatas) {
        super.onPostExecute(metadatas);
    }
}
