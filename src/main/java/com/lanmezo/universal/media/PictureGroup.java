/*
 * Models the request body that announces a group of uploaded pictures: a data object of type
 * upload-picture-groups. Its attributes carry the picture count, case report id and reference
 * taken from one Metadata, and its relationships link the usecase by id. Request builds Data,
 * which builds Attributes and Relationships, all in constructors, so the whole tree is fixed once
 * created. The toString methods print the same nesting without JSON quoting.
 */
package com.lanmezo.universal.media;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class PictureGroup {

    public static final String TYPE = "upload-picture-groups";

    public static class Request {
        final @Json(name = "data") Data data;

        /**
         * The count is passed in by the caller rather than read from metadata.number().
         */
        public Request(Metadata metadata, int count) {
            data = new Data(metadata, count);
        }

        @Override
        public String toString() {
            return "Request{"
                    + "data:" + data
                    + "}";
        }

        public static class Data {
            private final @Json(name = "attributes") Attributes attributes;
            private final @Json(name = "relationships") Relationships relationships;
            private final @Json(name = "type") String type;


            public Data(Metadata metadata, int count) {
                this.type           = TYPE;
                this.attributes     = new Attributes(metadata, count);
                this.relationships  = new Relationships(metadata);
            }

            @Override
            public String toString() {
                return "{"
                        + "attributes:" + attributes
                        + "relationships:" + relationships
                        + "}";
            }

            static class Relationships {
                final @Json(name = "usecase") JsonApi.Wrapper<JsonApi.Linkage> usecase;

                Relationships(Metadata metadata) {
                    // The int usecase id is turned into a string for the linkage, so 42 becomes
                    // "42", with resource type usecases.
                    usecase = JsonApi.wrap(JsonApi.Linkage.of(metadata.usecaseId() + "", "usecases"));
                }

                @Override
                public String toString() {
                    return "{"
                            + "usecase:" + usecase
                            + "}";
                }
            }

            static class Attributes {
                final @Json(name = "count")       int count;
                /**
                 * Serialized under the hyphenated key case-id, while the Java field is named
                 * caseReportId.
                 */
                final @Json(name = "case-id")     String caseReportId;
                final @Json(name = "reference")   String reference;

                Attributes(Metadata metadata, int count) {
                    this.reference    = metadata.reference();
                    this.caseReportId = metadata.caseReportId();
                    this.count        = count;
                }

                @Override
                public String toString() {
                    return "{"
                            + "count:" + count
                            + "case-id:" + caseReportId
                            + "reference:" + reference
                            + "}";
                }
            }
        }
    }
}
