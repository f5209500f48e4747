/*
 * Works in two phases driven by callbacks that share one pending counter. First it creates one
 * backend group for each local UHD group not yet in the cloud and rewrites those pictures'
 * metadata. Once every group is answered, it lists the upload folder again, then parses and
 * uploads each media. Each media ends in success, failure (moved to the failure folder), refusal
 * or a read error, and each outcome decrements pending. The service stops when pending reaches
 * zero, or right away on a metadata read failure or any cancellation.
 */
package com.lanmezo.universal.media;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lanmezo.universal.Universal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Uploads the media waiting in the upload folder, in the background: it reads their metadata,
 * makes a picture group on the backend for each local group of UHD pictures (saving the group and
 * each picture's number into its metadata), then reads and uploads each media, UHD pictures in
 * the v2 format, the others in v1.7. An upload that fails is moved to the failure folder. It stops
 * once every media is done.
 */
public class UploaderService extends Service {

    /**
     * Keeps a second start command from launching another parse; nothing resets it, so a new run
     * needs a new service instance.
     */
    private boolean started;
    /** Media read or uploading, and picture groups being made, that are not done yet. */
    private int pending;

    static void start(Context context) {
        context.startService(new Intent(context, UploaderService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!started) {
            started = true;
            new ParseMetadataTask(this, MediaStorage.listMedia(MediaStorage.getUploadDirectory(this))).execute();
        }
        return START_NOT_STICKY;
    }

    void onParseMetadataSuccess(List<Metadata> metadatas) {
        Universal.logger().d("UploaderService: " + metadatas.size() + " media to upload");
        // LinkedHashMap keeps groups and their pictures in listing order, which decides the
        // numbers given below.
        Map<String, List<Metadata>> groups = new LinkedHashMap<>();
        for (Metadata metadata : metadatas) {
            // Only UHD pictures with a local group and no cloud group need a backend group; all
            // others go straight to upload.
            if (metadata.origin() == Metadata.Origin.UHD && metadata.localGroup() != null && metadata.cloudGroup() == null) {
                if (!groups.containsKey(metadata.localGroup())) {
                    groups.put(metadata.localGroup(), new ArrayList<Metadata>());
                }
                groups.get(metadata.localGroup()).add(metadata);
            }
        }
        // Here pending counts groups waiting for the backend; parseAll later reuses it to count
        // media.
        pending = groups.size();
        for (final List<Metadata> group : groups.values()) {
            PictureGroup.Request request = new PictureGroup.Request(group.get(0), group.size());
            GroupClient.createGroup(group.get(0), request, new GroupClient.GroupCallback(group.get(0), request) {
                @Override
                void onGroupSuccess(String localGroup, String groupId) {
                    // Numbers pictures from 1 in listing order: a group of three gets 1, 2 and 3,
                    // all with the same groupId.
                    for (int i = 0; i < group.size(); i++) {
                        group.get(i).setCloudGroup(groupId);
                        group.get(i).setNumber(i + 1);
                    }
                    // AsyncTask's serial executor runs the parse tasks after this rewrite.
                    new SaveMetadataListTask(UploaderService.this, group).execute();
                    // The last group to be answered starts the media phase.
                    if (--pending == 0) {
                        parseAll();
                    }
                }

                @Override
                public void onGroupFailure() {
                    replayRequest(this);
                }
            });
        }
        // With no group to create, the media phase starts at once.
        if (pending == 0) {
            parseAll();
        }
    }

    private void parseAll() {
        // The folder is listed again, so media read here reflect the files present now.
        List<Media> medias = MediaStorage.listMedia(MediaStorage.getUploadDirectory(this));
        pending = medias.size();
        for (Media media : medias) {
            new ParseMediaTask(this, media).execute();
        }
        // An empty folder leaves pending at 0 and stops the service here.
        stopIfDone();
    }

    private void done() {
        // Runs exactly once per media, whatever the outcome, so pending drops to zero only when
        // all are finished.
        pending--;
        stopIfDone();
    }

    private void stopIfDone() {
        if (pending == 0) {
            stopSelf();
        }
    }

    void onParseMetadataFail() {
        Universal.logger().e("UploaderService: could not read the media to upload");
        stopSelf();
    }

    void onParseMetadataCancel(List<Metadata> metadatas) {
        stopSelf();
    }

    void onParseSuccess(Media media, ParseMediaTask.Result result) {
        Metadata metadata = result.metadata;
        // UHD pictures use the v2 request, which the callback also receives; all others use the
        // v1.7 request.
        if (metadata.origin() == Metadata.Origin.UHD) {
            UploadUhd.Request request = new UploadUhd.Request(metadata, result.base64);
            UploaderClient.upload(request, metadata, new UploaderClient.UploaderCallback(this, media, metadata, request));
        } else {
            UploaderClient.upload(new Upload.Request(metadata, result.base64), metadata, new UploaderClient.UploaderCallback(this, media, metadata));
        }
    }

    void onParseFail(Media media) {
        Universal.logger().e("UploaderService: could not read " + media);
        done();
    }

    /**
     * A cancelled parse stops the whole service without waiting for the other media.
     */
    void onParseCancel(Media media, ParseMediaTask.Result result) {
        stopSelf();
    }

    void onUploadSuccess(Media media, Metadata metadata) {
        Universal.logger().d("UploaderService: uploaded " + media);
        done();
    }

    void onUploadFailure(Media media, Metadata metadata) {
        Universal.logger().e("UploaderService: upload failed for " + media);
        try {
            // A failed move is only logged; the media still counts as done.
            media.moveTo(MediaStorage.getFailureDirectory(this));
        } catch (IOException e) {
            Universal.logger().e(e);
        }
        done();
    }

    /**
     * Unlike a failure, a refused upload stays in the upload folder.
     */
    void onUploadError(Media media, Metadata metadata) {
        Universal.logger().e("UploaderService: upload refused for " + media);
        done();
    }
}
