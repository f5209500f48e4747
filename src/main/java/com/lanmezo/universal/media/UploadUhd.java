/*
 * Builds a JSON:API style body for the v2 high-resolution upload: Request holds one Data resource
 * whose type is always "upload-pictures". Its Attributes carry the encoded media and the picture
 * metadata, and its Relationships link the use case and, optionally, a picture group. The Data
 * constructor derives everything from a Metadata and the encoded media string by building
 * Attributes and then Relationships. Unlike Upload.Request.Data, coordinates pass through
 * unchanged, a number field is sent, no call duration is included, and JSON keys use hyphens such
 * as "case-id".
 */
package com.lanmezo.universal.media;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

class UploadUhd {

    /**
     * Resource type of an uploaded picture; the same string is the path of the v2 endpoint in
     * UploaderApi.
     */
    public static final String TYPE = "upload-pictures";

    public static class Request {

        /**
         * Serialized under the JSON:API top-level key "data", so the body reads {"data": {"type":
         * ..., "attributes": ..., "relationships": ...}}.
         */
        @Json(name = "data")
        final Data data;

        public Request(Metadata metadata, String content) {
            this.data = new Data(metadata, content);
        }

        @Override
        public String toString() {
            return "Request{" +
                    "data=" + data +
                    '}';
        }

        public static class Data {

            @Json(name = "type")
            private final String type;

            @Json(name = "attributes")
            private final Attributes attributes;

            @Json(name = "relationships")
            private final Relationships relationships;

            public Data(Metadata metadata, String mediaEncoding) {
                this.type = TYPE;
                this.attributes = new Attributes(metadata, mediaEncoding);
                this.relationships = new Relationships(metadata);
            }

            /**
             * The use case link is always set; the group link is set only when the metadata
             * carries a cloudGroup.
             */
            static class Relationships {
                @Json(name = "usecase")
                final JsonApi.Wrapper<JsonApi.Linkage> usecase;

                @Json(name = "group")
                final JsonApi.Wrapper<JsonApi.Linkage> group;

                Relationships(Metadata metadata) {
                    // JSON:API ids are strings, hence the + "" concatenation. The group id points
                    // at a resource created through createPictureGroup, whose type is
                    // "upload-picture-groups"; a picture of no group links none.
                    this.usecase = JsonApi.wrap(JsonApi.Linkage.of(metadata.usecaseId() + "", "usecases"));
                    this.group = metadata.cloudGroup == null ? null : JsonApi.wrap(JsonApi.Linkage.of(metadata.cloudGroup + "", "upload-picture-groups"));
                }

                @Override
                public String toString() {
                    return "{group:" + group + "usecase:" + usecase + "}";
                }
            }

            static class Attributes {

                private static final String ELAPSED_TIME_FORMAT = "%02d:%02d:%02d";
                /**
                 * A static formatter shared by all Attributes; its output uses the JVM's default
                 * time zone, and Locale.US keeps the digits ASCII.
                 */
                private static final SimpleDateFormat DATE_FORMAT =
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                @Json(name = "content")
                final String content;

                @Json(name = "origin")
                final String origin;

                @Json(name = "case-id")
                final String caseReportId;

                @Json(name = "reference")
                final String reference;

                /**
                 * Copied from Metadata.number; of the two upload bodies, only this v2 one carries
                 * it.
                 */
                @Json(name = "number")
                final int number;

                @Json(name = "latitude")
                final Double lat;

                @Json(name = "longitude")
                final Double lng;

                @Json(name = "timestamp")
                final String timestamp;

                /**
                 * metadata must not be null. Its timestamp is read as epoch milliseconds, and the
                 * media string goes out unchanged as content.
                 */
                Attributes(Metadata metadata, String mediaEncoding) {
                    Date date = new Date(metadata.timestamp);
                    this.content = mediaEncoding;
                    this.origin = parseOrigin(metadata.origin);
                    this.caseReportId = metadata.caseReportId;
                    this.reference = metadata.reference;
                    this.number = metadata.number;
                    // Coordinates go out as given, so 0 is sent as 0 rather than turned into null
                    // as in Upload.Request.Data.
                    this.lat = metadata.lat;
                    this.lng = metadata.lng;
                    this.timestamp = DATE_FORMAT.format(date);
                }

                /**
                 * Uses the same hours, minutes and seconds split as
                 * Upload.Request.Data.elapsedTime; for example, 61000 ms gives "00:01:01".
                 */
                static String elapsedTime(long timecode) {
                    long hours = TimeUnit.MILLISECONDS.toHours(timecode);
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(timecode
                            - TimeUnit.HOURS.toMillis(hours));
                    long seconds = TimeUnit.MILLISECONDS.toSeconds(timecode
                            - TimeUnit.HOURS.toMillis(hours)
                            - TimeUnit.MINUTES.toMillis(minutes));
                    return String.format(Locale.US, ELAPSED_TIME_FORMAT, hours, minutes, seconds);
                }

                static String parseOrigin(Metadata.Origin origin) {
                    // A switch on a null enum throws NullPointerException, hence the mapping to
                    // UNKNOWN first.
                    if (origin == null) {
                        origin = Metadata.Origin.UNKNOWN;
                    }

                    switch (origin) {
                        case CAMERA:
                            return "camera";
                        case PHOTO:
                            return "photo";
                        case VIDEO:
                            return "video";
                        case PICTURE:
                            return "picture";
                        case URL:
                            return "url";
                        // UHD has a case here and is sent as "uhd", whereas the v1.7 body turns it
                        // into the empty string.
                        case UHD:
                            return "uhd";
                    }
                    // UNKNOWN, and any constant with no case above, ends here as the empty string.
                    return "";
                }


                @Override
                public String toString() {
                    // Leaves out content, so the encoded media never appears in this output.
                    return "Data{" +
                            ", origin='" + origin + '\'' +
                            ", caseReportId='" + caseReportId + '\'' +
                            ", reference='" + reference + '\'' +
                            ", number='" + number + '\'' +
                            ", lat=" + lat +
                            ", lng=" + lng +
                            ", timestamp='" + timestamp +
                            '\'' +
                            '}';
                }
            }
        }
    }
}
