/*
 * Moves saved pictures from the app's internal storage into the public Pictures directory once the
 * storage permissions are both declared and granted. Two paths lead in. check() exports every
 * pending item from Universal.media().exports(), and onMediaSavedEvent exports a single newly
 * saved local picture when the export feature is on. Each export posts a MediaExportEvent on the
 * bus and, if a resource flag asks, passes the new image paths to the media scanner. Work is
 * wrapped in BackgroundJob so that a permission prompt can hold it back until access is granted.
 */
package com.lanmezo.universal.media;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.helpers.CallUtils;
import com.lanmezo.universal.permission.PermissionsActivity;
import com.lanmezo.universal.util.Feature;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.Event;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Utils;

@SuppressWarnings("unused")
public final class MediaExporter {

    private static final Logger logger = Logger.get("MediaExporter");

    /**
     * On API 16 and up, read permission is also required; below that only write is checked.
     */
    private static final String[] REQUIRED_PERMISSIONS;

    /**
     * volatile lets the unlocked first check in instance() see a fully built object.
     */
    private static volatile MediaExporter instance;

    private final Context context;
    /**
     * When set, used as the export directory for media whose metadata has no pathName.
     */
    private File overrideRoot;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            REQUIRED_PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        } else {
            REQUIRED_PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
    }

    private MediaExporter(Context context) {
        // Keeps the application context, so the singleton holds no Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Stops at the first permission not granted; an empty list returns true.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    /**
     * Double-checked locking builds one instance; the context passed on later calls is ignored.
     */
    public static MediaExporter instance(Context context) {
        if (instance == null) {
            synchronized (MediaExporter.class) {
                if (instance == null) {
                    instance = new MediaExporter(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount still counts as readable.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Writing needs a full read-write mount.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Missing package info or an empty requested list both count as not declared, and either case
     * is logged.
     */
    private boolean isPermissionInManifest(String permission) {

        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;

        try {
            info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException ex) {
            logger.e(ex);
        }

        String[] requested = info != null ? info.requestedPermissions : null;

        if (requested != null) {
            for (String requestedPermission : requested) {
                if (permission.equals(requestedPermission)) {
                    return true;
                }
            }
        }

        logger.e("Missing requested permission in AndroidManifest.xml: " + permission);
        return false;
    }

    /**
     * For example, "Shots/a" resolves to <public Pictures>/Shots/a.
     */
    private static File relativeToPictures(String path) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), path);
    }

    /**
     * Null MIME types let the scanner infer the type from each file's extension, and completion is
     * only logged.
     */
    private void scanFiles(String... paths) {
        MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                logger.d("onScanCompleted() called with: path = [" + path + "], uri = [" + uri + "]");
            }
        });
    }

    /**
     * The pending list is read off the calling thread; with nothing pending, no permission is
     * checked or requested.
     */
    void check() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final List<Media> mediaList = Universal.media().exports();
                if (mediaList.isEmpty()) {
                    return;
                }

                // The job is queued from within this runnable, and it runs only after the
                // permission step allows it.
                executeInBackgroundAfterPermission(new BackgroundJob() {
                    @Override
                    void doInBackground() {
                        boolean exportMetadata = context.getResources().getBoolean(R.bool.universal_feature_media_export_meta);
                        boolean scan = context.getResources().getBoolean(R.bool.universal_feature_media_export_scan);

                        List<String> images = new ArrayList<>(mediaList.size());
                        for (Media media : mediaList) {
                            // Each item's own metadata decides its target name and folder.
                            String contents = CallUtils.readUtf8File(media.metadata());
                            Metadata meta = Metadata.fromJson(contents);

                            try {
                                // An IOException is logged and the loop goes on; that item gets no
                                // event and is not scanned.
                                Media exported = export(media, meta, exportMetadata);
                                Rtcc.instance().bus().post(new MediaExportEvent(exported, meta));
                                images.add(exported.image().getAbsolutePath());

                            } catch (IOException ex) {
                                logger.e(ex);
                            }
                        }

                        // All exported paths go to the scanner in one call.
                        if (scan && !images.isEmpty()) {
                            scanFiles(images.toArray(new String[0]));
                        }
                    }
                });
            }
        });
    }

    /**
     * If any required permission is absent from the manifest, the job is dropped with only a log
     * entry. If the permissions are granted, the job starts at once. Otherwise PermissionsActivity
     * is shown and the job runs only on grant, while a denial shows a toast and discards the job.
     */
    private void executeInBackgroundAfterPermission(final BackgroundJob job) {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (!isPermissionInManifest(permission)) {
                return;
            }
        }

        if (hasPermissions(context, REQUIRED_PERMISSIONS)) {
            job.execute();
        } else {
            // The receiver's Handler uses the main Looper, so the grant and denial callbacks, and
            // the toast, run on the main thread.
            PermissionsActivity.start(context, new PermissionsActivity.PermissionsResultReceiver(new Handler(Looper.getMainLooper())) {
                protected void onPermissionsDenied(boolean denied) {
                    Toast.makeText(context, R.string.universal_media_export_permission_required, Toast.LENGTH_SHORT).show();
                }

                @Override
                protected void onPermissionsGranted() {
                    job.execute();
                }
            }, REQUIRED_PERMISSIONS);
        }
    }

    @Event
    public final void onMediaSavedEvent(final MediaSavedEvent event) {
        final Metadata metadata = event.metadata();

        // Only LOCAL-storage pictures are exported, and only while MEDIA_EXPORT is enabled for
        // this context.
        if (metadata.storage() == Metadata.Storage.LOCAL && Feature.MEDIA_EXPORT.isEnabled(context)) {
            executeInBackgroundAfterPermission(new BackgroundJob() {
                @Override
                void doInBackground() {
                    boolean exportMetadata = context.getResources().getBoolean(R.bool.universal_feature_media_export_meta);
                    boolean scan = context.getResources().getBoolean(R.bool.universal_feature_media_export_scan);

                    Media media = event.media();
                    try {
                        Media exported = export(media, metadata, exportMetadata);
                        Rtcc.instance().bus().post(new MediaExportEvent(exported, metadata));

                        if (scan) {
                            scanFiles(exported.image().getAbsolutePath());
                        }

                    } catch (IOException ex) {
                        logger.e(ex);
                    }
                }
            });
        }
    }

    /**
     * Moves the media into the public pictures directory; the metadata file is moved along or deleted.
     */
    private Media export(Media media, Metadata metadata, boolean copyMetadata) throws IOException {
        // These finals are assigned in exactly one of the two branches below.
        final File image;
        final File metadataFile;
        final File exportRoot;

        // A non-empty pathName names the file itself, relative to Pictures. For example,
        // "Trips/beach" with JPG gives the directory <Pictures>/Trips with beach.jpg and, if
        // copied, beach.meta. Otherwise the original file names are kept inside
        // getExportDirectory().
        if (metadata != null && !TextUtils.isEmpty(metadata.pathName)) {
            File pathName = relativeToPictures(metadata.pathName);
            exportRoot = pathName.getParentFile();
            exportRoot.mkdirs();

            String ext = "";
            // An extension other than JPG or PNG leaves ext empty, so the image gets no suffix.
            switch (metadata.extension()) {
                case JPG:
                    ext = ".jpg";
                    break;

                case PNG:
                    ext = ".png";
                    break;
            }

            String filename = pathName.getName() + ext;
            logger.d("Exporting image [%s] -> [%s][%s]", media.image().getAbsolutePath(), exportRoot.getAbsolutePath(), filename);
            image = media.moveImageTo(exportRoot, filename);
            if (copyMetadata) {
                String meta = pathName.getName() + ".meta";
                logger.d("Exporting metadata [%s] -> [%s][%s]", media.metadata().getAbsolutePath(), exportRoot.getAbsolutePath(), meta);
                metadataFile = media.moveMetadataTo(exportRoot, meta);
            } else {
                // When metadata isn't exported, the internal .meta file is deleted, and the
                // returned Media still refers to that deleted path.
                metadataFile = media.metadata();
                metadataFile.delete();
            }

        } else {
            exportRoot = getExportDirectory();
            exportRoot.mkdirs();

            logger.d("Exporting image [%s] -> [dir] [%s]", media.image().getAbsolutePath(), exportRoot.getAbsolutePath());
            image = media.moveImageTo(exportRoot);
            if (copyMetadata) {
                logger.d("Exporting metadata [%s] -> [dir] [%s]", media.metadata().getAbsolutePath(), exportRoot.getAbsolutePath());
                metadataFile = media.moveMetadataTo(exportRoot);
            } else {
                metadataFile = media.metadata();
                metadataFile.delete();
            }
        }

        return new Media(image, metadataFile);
    }

    /**
     * Order of choice: the override, then the configured resource path under Pictures, then a
     * folder named after the app.
     */
    private File getExportDirectory() {
        if (overrideRoot != null) {
            return overrideRoot;
        }

        String customLocation = context.getString(R.string.universal_feature_media_export_directory);
        if (!TextUtils.isEmpty(customLocation)) {
            return relativeToPictures(customLocation);
        }

        String appName = Utils.appName(context);
        // Each run of characters other than letters, digits, underscore, dot or space becomes a
        // single underscore, so "My App/Cam!" becomes "My App_Cam_".
        String folder = appName.replaceAll("[^\\w. ]+", "_");

        return relativeToPictures(folder);
    }

    /**
     * Affects only exports whose metadata has no pathName.
     */
    public void overrideDirectory(File directory) {
        overrideRoot = directory;
    }

    /**
     * execute() hands doInBackground to AsyncTask's default executor. Because check() already runs
     * there, its job starts after check's runnable returns.
     */
    private static abstract class BackgroundJob {

        private void execute() {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    doInBackground();
                }
            });
        }

        abstract void doInBackground();
    }
}
