/*
 * Deletes, on a background thread, the upload-directory files whose names start with each given
 * prefix, then gives the callback on the UI thread the prefixes for which exactly two files were
 * removed.
 */
package com.lanmezo.universal.media;

import android.content.Context;
import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.List;

public class DeleteUploadPicturesTask extends AsyncTask<Void, Void, List<String>> {

    private Context context;

    private List<String> files;

    private Callback callback;

    public DeleteUploadPicturesTask(Context context, List<String> files, Callback callback) {
        this.context = context;
        this.files = files;
        this.callback = callback;
    }

    @Override
    protected List<String> doInBackground(Void... params) {
        List<String> deletedFiles = new LinkedList<>();
        for (String file : files) {
            List<String> deletionResults = MediaStorage.deleteUploadsStartingWith(context, file);
            // A prefix counts only when exactly two files went, such as an image and its .meta
            // file. One, none or three matches leave it out of the result.
            if (deletionResults.size() == 2) {
                deletedFiles.add(file);
            }
        }

        return deletedFiles;
    }

    @Override
    protected void onPostExecute(List<String> files) {
        super.onPostExecute(files);
        // The callback gets the filtered list on the UI thread, and the list may be empty.
        callback.postDelete(files);
    }

    public interface Callback {
        void postDelete(List<String> files);

    }
}
