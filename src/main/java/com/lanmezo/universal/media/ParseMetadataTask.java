/*
 * Parses the metadata file of each given media in the background, deleting any media whose
 * metadata does not parse. The parsed list goes to UploaderService through a weak reference, so
 * nothing is reported once the service is gone.
 */
package com.lanmezo.universal.media;

import android.os.AsyncTask;

import com.lanmezo.universal.internal.helpers.CallUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ParseMetadataTask extends AsyncTask<Void, Void, List<Metadata>> {
    private final List<Media> medias;
    private final WeakReference<UploaderService> service;

    ParseMetadataTask(UploaderService service, List<Media> medias) {
        this.service = new WeakReference<>(service);
        this.medias  = medias;
    }

    @Override
    protected List<Metadata> doInBackground(Void... params) {
        // Keeps input order minus the dropped entries; an empty input gives an empty list.
        List<Metadata> metadatas = new ArrayList<>();
        Metadata       metadata;

        for (Media media : medias) {
            String json = CallUtils.readUtf8File(media.metadata());
            metadata = Metadata.fromJson(json);
            if (null == metadata) {
                media.delete();
            } else {
                metadatas.add(metadata);
            }
        }

        return metadatas;
    }

    /**
     * On cancel the service still receives the result, which is null if the task was cancelled
     * before doInBackground returned.
     */
    @Override
    protected void onCancelled(List<Metadata> metadatas) {
        super.onCancelled(metadatas);

        UploaderService service = this.service.get();
        if (null != service) {
            service.onParseMetadataCancel(metadatas);
        }
    }

    @Override
    protected void onPostExecute(List<Metadata> metadatas) {
        super.onPostExecute(metadatas);

        UploaderService service = this.service.get();
        if (null == service) {
            return;
        }

        if (null == metadatas) {
            service.onParseMetadataFail();
        } else {
            service.onParseMetadataSuccess(metadatas);
        }
    }
}
