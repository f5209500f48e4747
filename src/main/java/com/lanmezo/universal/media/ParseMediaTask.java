/*
 * Loads one stored media pair off the main thread, turning the image bytes into a Base64 string
 * and parsing the metadata file back into a Metadata. The pair is then handed to UploaderService
 * as a Result. When either file cannot be read or parsed, the media's files are deleted in the
 * background and the service gets onParseFail instead. The service is held weakly, so no callback
 * runs once it has been collected.
 */
package com.lanmezo.universal.media;

import android.os.AsyncTask;
import android.util.Base64;

import com.lanmezo.universal.internal.helpers.CallUtils;

import java.lang.ref.WeakReference;

class ParseMediaTask extends AsyncTask<Void, Void, ParseMediaTask.Result> {

    private final WeakReference<UploaderService> service;
    private final Media media;

    ParseMediaTask(UploaderService service, Media media) {
        this.service = new WeakReference<>(service);
        this.media = media;
    }

    @Override
    protected Result doInBackground(Void... params) {
        byte[] data = CallUtils.readBytes(media.image());
        String json = CallUtils.readUtf8File(media.metadata());
        Metadata metadata = Metadata.fromJson(json);
        // A missing image or unparseable metadata makes the pair unusable, so it is removed from
        // disk before returning null.
        if (null == data || null == metadata) {
            media.delete();
            return null;
        }

        // Base64.DEFAULT wraps the output with line breaks.
        String base64 = Base64.encodeToString(data, 0, data.length, Base64.DEFAULT);
        return new Result(metadata, base64, media);
    }

    /**
     * Runs instead of onPostExecute after a cancel; the result may be null if the work never
     * finished or failed.
     */
    @Override
    protected void onCancelled(Result result) {
        super.onCancelled(result);

        UploaderService service = this.service.get();
        if (null != service) {
            service.onParseCancel(media, result);
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);

        UploaderService service = this.service.get();
        if (null == service) {
            return;
        }

        if (null == result) {
            service.onParseFail(media);
        } else {
            service.onParseSuccess(media, result);
        }
    }

    static class Result {
        final Metadata metadata;
        final String base64;
        final Media media;

        Result(Metadata metadata, String base64, Media media) {
            this.metadata = metadata;
            this.base64 = base64;
            this.media = media;
        }
    }
}
