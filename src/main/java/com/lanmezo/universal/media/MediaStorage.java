/*
 * Lays out the app's internal picture storage as fixed folders under the files directory (uploads,
 * exports, locals and failures beneath a common root) and builds the file names for a picture and
 * its metadata. Each directory getter creates its folder on demand. Cloud storage and UHD-origin
 * pictures go to uploads. Other local pictures go to exports when the export feature is on, or to
 * locals otherwise. Listing pairs each .jpg or .png with the .meta file of the same base name,
 * which newImageFile and newMetadataFile build from the same metadata.
 */
package com.lanmezo.universal.media;

import android.content.Context;
import android.graphics.Bitmap;

import com.lanmezo.universal.util.Feature;

import java.io.File;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class MediaStorage {

    static final String FILE_EXTENSION_IMAGE_JPG = ".jpg";
    static final String FILE_EXTENSION_IMAGE_PNG = ".png";
    static final String FILE_EXTENSION_METADATA = ".meta";
    private static final String EXPORT_DIR = "universal/pictures/exports/";
    private static final char EXTENSION_SEPARATOR = '.';
    private static final String FAILURE_DIR = "universal/pictures/failures/";
    private static final String LOCAL_DIR = "universal/pictures/locals/";
    private static final String ROOT_DIR = "universal/pictures/";
    private static final String UPLOAD_DIR = "universal/pictures/uploads/";
    /**
     * Compared in lower case under Locale.US, so "A.JPG" matches regardless of the device's
     * language settings.
     */
    private static final FilenameFilter FILTER_FILES_IMAGES = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
            String lower = name.toLowerCase(Locale.US);
            return lower.endsWith(FILE_EXTENSION_IMAGE_PNG) || lower.endsWith(FILE_EXTENSION_IMAGE_JPG);
        }
    };

    private MediaStorage() {
        // The AssertionError also stops creation through reflection.
        throw new AssertionError();
    }

    /**
     * JPG maps to JPEG and any other extension to PNG; PNG ignores the quality value of 100.
     */
    static void compress(Bitmap bitmap, Metadata metadata, OutputStream out) {
        Bitmap.CompressFormat format;

        switch (metadata.extension()) {
            case JPG:
                format = Bitmap.CompressFormat.JPEG;
                break;
            default:
                format = Bitmap.CompressFormat.PNG;
                break;
        }

        bitmap.compress(format, 100, out);
    }

    /**
     * Depth-first, children before their folder; it stops at the first failure and leaves the rest
     * in place.
     */
    static boolean deleteRecursively(File f) {
        if (f.isDirectory()) {
            File[] files = f.listFiles();

            for (File file : files) {
                if (!deleteRecursively(file)) {
                    return false;
                }
            }
        }

        return f.delete();
    }

    /**
     * Matching is by prefix, so "123" takes "123.jpg" and "123.meta" but also "1234.jpg". The
     * result lists only names actually deleted, and a null listing gives an empty list.
     */
    static List<String> deleteUploadsStartingWith(Context context, final String fileName) {
        File uploadDir = getUploadDirectory(context);
        File[] files = uploadDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith(fileName);
            }
        });

        List<String> deletedFiles = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                boolean deleted = file.delete();
                if (deleted) {
                    deletedFiles.add(file.getName());
                }
            }
        }

        return deletedFiles;
    }

    /**
     * mkdirs' result is ignored, so the returned folder may not exist if creation failed.
     */
    private static File getDirectory(Context context, String dir) {
        File file = new File(context.getFilesDir(), dir);
        file.mkdirs();
        return file;
    }

    /**
     * A directory in the app's internal storage to store media after capture.
     */
    static File getExportDirectory(Context context) {
        return getDirectory(context, EXPORT_DIR);
    }

    /**
     * A directory in the app's internal storage to store media that failed to upload.
     */
    static File getFailureDirectory(Context context) {
        return getDirectory(context, FAILURE_DIR);
    }

    /**
     * A directory in the app's internal storage to store media after capture.
     */
    static File getLocalDirectory(Context context) {
        return getDirectory(context, LOCAL_DIR);
    }

    /**
     * Replaces the last extension, so "123.jpg" becomes "123.meta" and "a.b.png" becomes
     * "a.b.meta". A name with no dot, or only a leading one, gets ".meta" appended, so ".png"
     * becomes ".png.meta".
     */
    private static String getMetaFilenameFromImage(File image) {
        String name = image.getName();
        int index = name.lastIndexOf(EXTENSION_SEPARATOR);

        String metafile;
        if (index > 0) {
            metafile = name.substring(0, index) + MediaStorage.FILE_EXTENSION_METADATA;
        } else {
            metafile = name + MediaStorage.FILE_EXTENSION_METADATA;
        }

        return metafile;
    }

    static File getRootDirectory(Context context) {
        return getDirectory(context, ROOT_DIR);
    }

    /**
     * Retrieves the appropiate directory to store the media contained by {@code metadata} in the {@code context}.
     */
    private static File getStorageDirectory(Context context, Metadata metadata) {
        // CLOUD always means uploads; for any other storage, UHD origin also means uploads.
        switch (metadata.storage()) {
            case CLOUD:
                return getUploadDirectory(context);

            default:
                if (metadata.origin() != Metadata.Origin.UHD) {
                    return Feature.MEDIA_EXPORT.isEnabled(context) ? getExportDirectory(context) : getLocalDirectory(context);
                } else {
                    return getUploadDirectory(context);
                }
        }
    }

    /**
     * A directory in the app's internal storage to store media before upload.
     */
    static File getUploadDirectory(Context context) {
        return getDirectory(context, UPLOAD_DIR);
    }

    static boolean hasExportMedia(Context context) {
        return hasMedia(getExportDirectory(context));
    }

    static boolean hasFailureMedia(Context context) {
        return hasMedia(getFailureDirectory(context));
    }

    static boolean hasLocalMedia(Context context) {
        return hasMedia(getLocalDirectory(context));
    }

    /**
     * A null listing counts as empty, and only image files count, so a folder with only .meta
     * files reports false.
     */
    private static boolean hasMedia(File dir) {
        File[] files = dir.listFiles(FILTER_FILES_IMAGES);
        return files != null && files.length > 0;
    }

    static boolean hasUploadMedia(Context context) {
        return hasMedia(getUploadDirectory(context));
    }

    /**
     * The metadata File is built whether or not it exists, and the order follows listFiles, which
     * is unspecified.
     */
    static List<Media> listMedia(File dir) {
        File[] files = dir.listFiles(FILTER_FILES_IMAGES);
        if (files == null || files.length == 0) {
            return Collections.emptyList();
        }

        List<Media> media = new ArrayList<>(files.length);
        for (File image : files) {
            String metafile = getMetaFilenameFromImage(image);
            File metadata = new File(dir, metafile);

            media.add(new Media(image, metadata));
        }

        return media;
    }

    /**
     * Without a filename, the timestamp is used, so timestamp 42 with JPG gives "42.jpg" in the
     * storage directory.
     */
    static File newImageFile(Context context, Metadata metadata) {
        File dir = getStorageDirectory(context, metadata);

        String filename = metadata.filename;
        if (filename == null) {
            filename = String.valueOf(metadata.timestamp);
        }

        String ext;
        switch (metadata.extension()) {
            case JPG:
                ext = FILE_EXTENSION_IMAGE_JPG;
                break;

            default:
                ext = FILE_EXTENSION_IMAGE_PNG;
                break;
        }

        return new File(dir, filename + ext);
    }

    /**
     * Same base name and folder as newImageFile, so listMedia can pair the two files again later.
     */
    static File newMetadataFile(Context context, Metadata metadata) {
        String filename = metadata.filename;
        if (filename == null) {
            filename = String.valueOf(metadata.timestamp);
        }

        File dir = getStorageDirectory(context, metadata);
        return new File(dir, filename + FILE_EXTENSION_METADATA);
    }
}
