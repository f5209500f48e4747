package com.lanmezo.universal.api;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;

/**
 * JSON:API documents: a resource (or a linkage to one) under "data", the related resources under
 * "included".
 */
public final class JsonApi {

    /** A resource that a document can hold under "included", told apart by its type. */
    public interface Included {
        String id();

        String type();
    }

    /** A reference to a resource by its id and type. */
    public static final class Linkage {
        @Json(name = "id")
        final String id;

        @Json(name = "type")
        final String type;

        private Linkage(String id, String type) {
            this.id = id;
            this.type = type;
        }

        public static Linkage of(String id, String type) {
            return new Linkage(id, type);
        }

        public String id() {
            return id;
        }
    }

    public static final class Wrapper<T> {
        @Json(name = "data")
        final T data;

        @Json(name = "included")
        public Included[] included;

        Wrapper(T data) {
            this.data = data;
        }

        public T unwrap() {
            return data;
        }

        /** Null for a null document. */
        public static <T> T unwrap(Wrapper<T> wrapper) {
            return wrapper != null ? wrapper.data : null;
        }
    }

    public static <T> Wrapper<T> wrap(T data) {
        return new Wrapper<>(data);
    }

    /**
     * Reads each included resource as the class its "type" names; a resource of another type is
     * read as null.
     */
    static JsonAdapter.Factory includedFactory(final Map<String, Class<? extends Included>> types) {
        return new JsonAdapter.Factory() {
            @Override
            public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, final com.squareup.moshi.Moshi moshi) {
                if (Types.getRawType(type) != Included.class || !annotations.isEmpty()) return null;
                return new JsonAdapter<Included>() {
                    @Override
                    public Included fromJson(JsonReader reader) throws IOException {
                        final Object value = reader.readJsonValue();
                        final Object name = value instanceof Map ? ((Map<?, ?>) value).get("type") : null;
                        final Class<? extends Included> resource = types.get(String.valueOf(name));
                        return resource != null ? moshi.adapter(resource).fromJsonValue(value) : null;
                    }

                    @Override
                    @SuppressWarnings("unchecked")
                    public void toJson(JsonWriter writer, Included value) throws IOException {
                        if (value == null) writer.nullValue();
                        else moshi.adapter((Class<Included>) value.getClass()).toJson(writer, value);
                    }
                };
            }
        };
    }

    private JsonApi() {}
}
