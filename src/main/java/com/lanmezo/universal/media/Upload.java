/*
 * Builds the JSON body for the v1.7 picture upload: Request wraps one Data object under the key
 * "uploadPicture", and Data copies its fields from a Metadata and the already-encoded media string
 * when it is constructed. On the way, the constructor turns the millisecond timecode into an
 * hours:minutes:seconds string, the Origin enum into a lowercase word, zero coordinates into null
 * and the epoch timestamp into a local date-time string. UploaderClient sends a built Request
 * through UploaderApi.upload.
 */
package com.lanmezo.universal.media;

import com.squareup.moshi.Json;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

class Upload {

    public static class Request {

        @Json(name = "uploadPicture")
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

            private static final String BASE64_ANDROID = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAMAAAAoLQ9TAAAACVBMVEWkxjn///+qykWo8KzNAAAAM0lEQVQYlWNgBAIGRkY4BWEzMDEAAbIomA9XwQAHuARQAFgvQgUSSYkAke4AMZH9glcAAER6AHsbcXoqAAAAAElFTkSuQmCC";
            private static final String ELAPSED_TIME_FORMAT = "%02d:%02d:%02d";
            /**
             * Every Data instance shares this formatter. It formats in the JVM's default time
             * zone, and Locale.US keeps the digits ASCII whatever the device language is.
             */
            private static final SimpleDateFormat DATE_FORMAT =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

            @Json(name = "usecase")
            final int usecaseId;

            @Json(name = "content")
            final String content;

            @Json(name = "call_duration")
            final String timecode;

            @Json(name = "reference")
            final String reference;

            @Json(name = "case_id")
            final String caseReportId;

            @Json(name = "origin")
            final String origin;

            @Json(name = "latitude")
            final Double lat;

            @Json(name = "longitude")
            final Double lng;

            @Json(name = "timestamp")
            final String timestamp;

            /**
             * mediaEncoding goes out unchanged as content. metadata must not be null, and its
             * timestamp is read as milliseconds since the epoch.
             */
            public Data(Metadata metadata, String mediaEncoding) {
                Date date = new Date(metadata.timestamp);

                this.usecaseId = metadata.usecaseId;
                this.content = mediaEncoding;
                this.timecode = elapsedTime(metadata.timecode);
                this.reference = metadata.reference;
                this.caseReportId = metadata.caseReportId;
                this.origin = parseOrigin(metadata.origin);
                // A coordinate of exactly 0 counts as absent and is stored as null, so a picture
                // with no location is not reported at 0, 0.
                this.lat = metadata.lat != 0 ? metadata.lat : null;
                this.lng = metadata.lng != 0 ? metadata.lng : null;
                this.timestamp = DATE_FORMAT.format(date);
            }

            /**
             * Splits milliseconds into whole hours, then the remaining minutes, then the remaining
             * seconds, and drops any leftover milliseconds. For example, 3725000 gives 1 h, the
             * 125000 ms left give 2 min, and the 5000 ms after that give 5 s, so the result is
             * "01:02:05". %02d sets only a minimum width, so 100 hours prints as "100".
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
                // A switch on a null enum throws NullPointerException, so null is mapped to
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
                }
                // UNKNOWN, and any constant with no case here such as UHD, gives the empty string.
                return "";
            }

            /**
             * Leaves out content, so logging a request does not print the encoded media.
             */
            @Override
            public String toString() {
                return "Data{" +
                        "usecaseId=" + usecaseId +
                        ", origin='" + origin + '\'' +
                        ", caseReportId='" + caseReportId + '\'' +
                        ", reference='" + reference + '\'' +
                        ", lat=" + lat +
                        ", lng=" + lng +
                        ", timestamp='" + timestamp + '\'' +
                        ", timecode='" + timecode + '\'' +
                        '}';
            }
        }
    }

}
