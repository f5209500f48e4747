package com.lanmezo.universal.api;

import com.squareup.moshi.JsonQualifier;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An enum field whose unknown JSON values read as the constant named here, or as null when the
 * name is empty.
 */
@Retention(RetentionPolicy.RUNTIME)
@JsonQualifier
public @interface FallbackEnumField {
    String value();
}
