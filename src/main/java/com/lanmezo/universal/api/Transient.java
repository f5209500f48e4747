package com.lanmezo.universal.api;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonQualifier;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * Marks a field that JSON neither fills nor writes: its value is skipped when read and written as
 * null, so the field keeps what the code gave it.
 */
@Retention(RetentionPolicy.RUNTIME)
@JsonQualifier
public @interface Transient {

    JsonAdapter.Factory ADAPTER_FACTORY = new JsonAdapter.Factory() {
        @Override
        public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, com.squareup.moshi.Moshi moshi) {
            for (Annotation annotation : annotations) {
                if (annotation instanceof Transient) return ADAPTER;
            }
            return null;
        }
    };

    JsonAdapter<Object> ADAPTER = new JsonAdapter<Object>() {
        @Override
        public Object fromJson(JsonReader reader) throws IOException {
            reader.skipValue();
            return null;
        }

        @Override
        public void toJson(JsonWriter writer, Object value) throws IOException {
            writer.nullValue();
        }
    };
}
