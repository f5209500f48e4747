package com.lanmezo.universal.media;

/**
 * Posted when a picture and its metadata have been saved.
 */
public final class MediaSavedEvent {
    private final Media media;
    private final Metadata metadata;

    MediaSavedEvent(Media media, Metadata metadata) {
        this.media = media;
        this.metadata = metadata;
    }

    public Media media() {
        return media;
    }

    public Metadata metadata() {
        return metadata;
    }
}
