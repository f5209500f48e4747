package com.lanmezo.universal.media;

/**
 * Posted when a saved picture has been copied to the Pictures folder.
 */
public final class MediaExportEvent {
    private final Media media;
    private final Metadata metadata;

    MediaExportEvent(Media media, Metadata metadata) {
        this.media = media;
        this.metadata = metadata;
    }
}
