package com.lanmezo.universal.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import com.lanmezo.universal.internal.UniversalFileProvider;
import com.lanmezo.universal.util.Feature;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.midanex.sdk.Rtcc;

/**
 * Entry point for listing, sharing, viewing, exporting and uploading saved medias.
 */
public class UniversalMedia {

    private final Context context;

    public UniversalMedia(Context context) {
        // The application context is kept, so this object never retains an activity.
        this.context = context.getApplicationContext();
        // The exporter listens on the bus only when the feature is on, but exporter() still
        // returns the instance either way.
        if (Feature.MEDIA_EXPORT.isEnabled(context)) {
            Rtcc.instance().bus().register(MediaExporter.instance(context));
        }
    }

    /**
     * This method returns the shared `MediaExporter`.
     * @return the media exporter.
     */
    public MediaExporter exporter() {
        return MediaExporter.instance(context);
    }

    /**
     * This method lists the files in the export directory.
     * @return the `List<Media>` of the export directory.
     */
    public List<Media> exports() {
        return MediaStorage.listMedia(MediaStorage.getExportDirectory(context));
    }

    /**
     * This method lists the files in the failure directory.
     * @return the `List<Media>` of the failure directory.
     */
    public List<Media> failures() {
        return MediaStorage.listMedia(MediaStorage.getFailureDirectory(context));
    }

    /**
     * This method deletes the whole media root directory on a background thread.
     */
    public void invalidate() {
        // Runs on its own thread and is not awaited, so a listing right after this may still see
        // files.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaStorage.deleteRecursively(MediaStorage.getRootDirectory(context));
            }
        }).start();
    }

    /**
     * This method lists the files in the local directory.
     * @return the `List<Media>` of the local directory.
     */
    public List<Media> locals() {
        return MediaStorage.listMedia(MediaStorage.getLocalDirectory(context));
    }

    /**
     * This method returns an Intent to be used as send intent for the given `medias`.
     * Every app able to handle it is granted read and write access to the shared files.
     * This method returns `null` if no app can resolve the intent.
     * @param medias to be shared.
     * @return a send intent for the given list of `medias`.
     */
    public Intent share(Media... medias) {
        String authority = UniversalFileProvider.getAuthority(context);
        ArrayList<Uri> uris = new ArrayList<>(medias.length);

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        // NEW_TASK allows starting the intent from the application context held here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        Uri uri;
        for (Media media : medias) {
            // FileProvider throws IllegalArgumentException for a file outside its configured
            // paths.
            uri = FileProvider.getUriForFile(context, authority, media.image());
            UniversalFileProvider.grantReadWritePermission(context, intent, uri);
            uris.add(uri);
        }

        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, as startActivity
        // requires.
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfoList.isEmpty()) {
            return null;
        }

        // Every app that can resolve the intent gets each URI, so whichever one the user picks can
        // open the files. These context grants stay until revoked.
        for (ResolveInfo resolved : resInfoList) {
            String packageName = resolved.activityInfo.packageName;
            for (Uri mediaUri : uris) {
                context.grantUriPermission(
                        packageName, mediaUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                );
            }
        }

        return intent;
    }

    /**
     * This method forces the media exporter to check pending medias to be exported.
     */
    public void triggerExport() {
        exporter().check();
    }

    /**
     * This method starts the `UploaderService` in the background if medias are waiting to be uploaded.
     */
    public void triggerUpload() {
        // Runs on AsyncTask's executor because hasUploadMedia touches storage and must stay off
        // the main thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (MediaStorage.hasUploadMedia(context)) {
                    UploaderService.start(context);
                }
            }
        });
    }

    /**
     * This method lists the files in the upload directory.
     * @return the `List<Media>` of the upload directory.
     */
    public List<Media> uploads() {
        return MediaStorage.listMedia(MediaStorage.getUploadDirectory(context));
    }

    /**
     * This method returns an Intent to be used as view intent for the given `media`.
     * This method returns `null` if the file does not exist or if no app can resolve the intent.
     * @param media to be viewed.
     * @return a view intent for the given `media`.
     */
    public Intent view(Media media) {
        File file = media.image();
        // Checked before building a URI, so a deleted image gives null instead of an intent to a
        // missing file.
        if (!file.exists()) {
            return null;
        }

        String authority = UniversalFileProvider.getAuthority(context);
        Uri    uri       = FileProvider.getUriForFile(context, authority, file);

        Intent intent    = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        UniversalFileProvider.grantReadWritePermission(context, intent, uri);

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfoList.isEmpty()) {
            return null;
        }

        for (ResolveInfo resolved : resInfoList) {
            String packageName = resolved.activityInfo.packageName;
            context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        return intent;
    }
}
