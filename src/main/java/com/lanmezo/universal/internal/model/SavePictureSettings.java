package com.lanmezo.universal.internal.model;

import com.squareup.moshi.Json;

/**
 * Where and how a usecase saves the pictures taken in a call.
 */
public class SavePictureSettings {

    public enum Media {
        @Json(name = "local") LOCAL,
        @Json(name = "cloud") CLOUD
    }

    public enum Format {
        @Json(name = "png") PNG,
        @Json(name = "jpg") JPG
    }

    @Json(name = "media")
    public Media media;

    @Json(name = "format")
    public Format format;
}
