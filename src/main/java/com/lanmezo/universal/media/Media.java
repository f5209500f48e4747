/*
 * Pairs a picture file with its metadata file and copies, moves, renames or deletes the two
 * together. A copy streams bytes through Okio buffers into a file of the same or a given name
 * inside a target directory, creating that directory first. A move is a copy followed by deleting
 * the source, and both return a new Media for the new files. The image length is read once when
 * the object is built, and equality and hashing use both file paths.
 */
package com.lanmezo.universal.media;

import java.io.File;
import java.io.IOException;

import net.midanex.sdk.util.Utils;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

@SuppressWarnings("WeakerAccess")
public final class Media {

    private final File image;
    private final File metadata;
    /**
     * Read once here, so later changes to the image file don't show, and File.length() yields 0
     * for a missing file.
     */
    private final long lengthInBytes;

    public Media(File image, File metadata) {
        this.image = image;
        this.metadata = metadata;
        this.lengthInBytes = image.length();
    }

    /**
     * Both streams are closed in the finally block whether or not writeAll throws, the sink before
     * the source.
     */
    private static void copy(File in, File out) throws IOException {
        BufferedSource source = null;
        BufferedSink sink = null;

        try {
            source = Okio.buffer(Okio.source(in));
            sink = Okio.buffer(Okio.sink(out));
            sink.writeAll(source);
        } finally {
            Utils.closeSilently(sink);
            Utils.closeSilently(source);
        }
    }

    public File copyImageTo(File directory) throws IOException {
        return copyImageTo(directory, image().getName());
    }

    public File copyMetadataTo(File directory) throws IOException {
        return copyMetadataTo(directory, metadata().getName());
    }

    /**
     * The image is copied first; if the metadata copy then throws, the image copy stays in the
     * directory.
     */
    public Media copyTo(File directory) throws IOException {
        File image = copyImageTo(directory);
        File metadata = copyMetadataTo(directory);

        return new Media(image, metadata);
    }

    public boolean delete() {
        // && short-circuits: if the image can't be deleted, the metadata file is not tried and the
        // result is false.
        return deleteImage() && deleteMetadata();
    }

    public boolean deleteImage() {
        return image.delete();
    }

    public boolean deleteMetadata() {
        return metadata.delete();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Media media = (Media) o;

        if (!image.equals(media.image)) {
            return false;
        }
        return metadata.equals(media.metadata);
    }

    @Override
    public int hashCode() {
        int result = image.hashCode();
        result = 31 * result + metadata.hashCode();
        return result;
    }

    public File image() {
        return image;
    }

    public long lengthInBytes() {
        return lengthInBytes;
    }

    public File metadata() {
        return metadata;
    }

    public File moveImageTo(File directory) throws IOException {
        return moveImageTo(directory, image().getName());
    }

    public File moveMetadataTo(File directory) throws IOException {
        return moveMetadataTo(directory, metadata().getName());
    }

    /**
     * The image moves first; if the metadata move then throws, the image is already gone from its
     * old place while the metadata is not.
     */
    public Media moveTo(File directory) throws IOException {
        File image = moveImageTo(directory);
        File metadata = moveMetadataTo(directory);

        return new Media(image, metadata);
    }

    /**
     * Unlike moveTo, this uses File.renameTo, so nothing is copied and no directory is created.
     * Both renames are tried even if the first fails, and this object keeps the old paths.
     */
    public boolean renameTo(File directory) {
        boolean imageRenamed = this.image.renameTo(new File(directory, this.image.getName()));
        boolean metadataRenamed = this.metadata.renameTo(new File(directory, this.metadata.getName()));

        return imageRenamed && metadataRenamed;
    }

    @Override
    public String toString() {
        return "Media{" +
                "image=" + image +
                ", metadata=" + metadata +
                ", lengthInBytes=" + com.lanmezo.universal.util.Utils.bytes2size(lengthInBytes) +
                '}';
    }

    /**
     * mkdirs' result is ignored, and an existing file named name in directory is overwritten by
     * the sink.
     */
    public File copyImageTo(File directory, String name) throws IOException {
        directory.mkdirs();
        File in = image();
        File out = new File(directory, name);
        copy(in, out);
        return out;
    }

    public File copyMetadataTo(File directory, String name) throws IOException {
        directory.mkdirs();
        File in = metadata();
        File out = new File(directory, name);
        copy(in, out);
        return out;
    }

    /**
     * The source is deleted only after the copy returns without throwing, and the delete result is
     * ignored.
     */
    public File moveImageTo(File directory, String name) throws IOException {
        File file = copyImageTo(directory, name);
        image().delete();
        return file;
    }

    public File moveMetadataTo(File directory, String name) throws IOException {
        File file = copyMetadataTo(directory, name);
        metadata().delete();
        return file;
    }
}
