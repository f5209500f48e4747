package com.lanmezo.universal.media;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lanmezo.universal.Universal;

import java.util.List;

/**
 * Uploads the media waiting in the upload folder, in the background.
 */
public class UploaderService extends Service {

    static void start(Context context) {
        context.startService(new Intent(context, UploaderService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void onParseMetadataSuccess(List<Metadata> metadatas) {
        Universal.logger().d("UploaderService: " + metadatas.size() + " media to upload");
    }

    void onParseMetadataFail() {
        Universal.logger().e("UploaderService: could not read the media to upload");
        stopSelf();
    }

    void onParseMetadataCancel(List<Metadata> metadatas) {
        stopSelf();
    }

    void onParseSuccess(Media media, ParseMediaTask.Result result) {
        Universal.logger().d("UploaderService: read " + media);
    }

    void onParseFail(Media media) {
        Universal.logger().e("UploaderService: could not read " + media);
    }

    void onParseCancel(Media media, ParseMediaTask.Result result) {
        stopSelf();
    }

    void onUploadSuccess(Media media, Metadata metadata) {
        Universal.logger().d("UploaderService: uploaded " + media);
    }

    void onUploadFailure(Media media, Metadata metadata) {
        Universal.logger().e("UploaderService: upload refused for " + media);
    }

    void onUploadError(Media media, Metadata metadata) {
        Universal.logger().e("UploaderService: upload failed for " + media);
    }
}
