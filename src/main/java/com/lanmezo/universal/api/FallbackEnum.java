/*
 * Gives Moshi an adapter for enum fields qualified with FallbackEnumField. Each constant is
 * matched by its Json name, or by its own name when it has none. A value that matches no constant,
 * or is not a string, reads as the fallback constant. The factory picks out the qualified enum
 * types; adapter builds the name table once per type, and the adapter it returns both reads and
 * writes through that table.
 */
package com.lanmezo.universal.api;

import com.squareup.moshi.Json;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

/**
 * Reads the enum fields marked with FallbackEnumField by their Json names, giving the field's
 * fallback for a value that names no constant.
 */
public final class FallbackEnum {

    public static final JsonAdapter.Factory ADAPTER_FACTORY = new JsonAdapter.Factory() {
        @Override
        public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, com.squareup.moshi.Moshi moshi) {
            final Class<?> rawType = Types.getRawType(type);
            // Non-enum types, and enums met without the qualifier, return null so that Moshi asks
            // its next factory.
            if (!rawType.isEnum()) return null;
            for (Annotation annotation : annotations) {
                if (annotation instanceof FallbackEnumField) {
                    return adapter(rawType, ((FallbackEnumField) annotation).value());
                }
            }
            return null;
        }
    };

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static JsonAdapter<Enum> adapter(Class<?> type, String fallback) {
        final Class<? extends Enum> enumType = (Class<? extends Enum>) type;
        // names[i] holds the JSON name of constants[i], so an ordinal indexes it when writing;
        // e.g. a constant FOO annotated @Json(name = "foo") is stored as "foo".
        final Enum[] constants = enumType.getEnumConstants();
        final String[] names = new String[constants.length];
        Enum fallbackConstant = null;
        for (int i = 0; i < constants.length; i++) {
            try {
                final Json json = enumType.getField(constants[i].name()).getAnnotation(Json.class);
                names[i] = json != null ? json.name() : constants[i].name();
            } catch (NoSuchFieldException e) {
                // An enum constant is a public field of its enum, so getField finding none is not
                // expected here.
                throw new AssertionError(e);
            }
            if (constants[i].name().equals(fallback)) fallbackConstant = constants[i];
        }
        // A fallback that names no constant leaves this null, so unknown values then read as null.
        final Enum defaultValue = fallbackConstant;
        return new JsonAdapter<Enum>() {
            @Override
            public Enum fromJson(JsonReader reader) throws IOException {
                // A number, object, array or null is skipped whole, which keeps the reader in
                // step, and gives the fallback.
                if (reader.peek() != JsonReader.Token.STRING) {
                    reader.skipValue();
                    return defaultValue;
                }
                final String value = reader.nextString();
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equals(value)) return constants[i];
                }
                return defaultValue;
            }

            @Override
            public void toJson(JsonWriter writer, Enum value) throws IOException {
                writer.value(value != null ? names[value.ordinal()] : null);
            }
        };
    }

    private FallbackEnum() {}
}
