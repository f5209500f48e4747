/*
 * Shares one Moshi instance, built with the Transient and FallbackEnum adapter factories, so every
 * conversion in the package uses the same adapters. fromJson catches any exception, prints its
 * stack trace and returns null, so callers must treat null as a failed parse. adapter and toJson
 * let errors propagate.
 */
package com.lanmezo.universal.model;

import com.lanmezo.universal.api.FallbackEnum;
import com.lanmezo.universal.api.Transient;
import com.squareup.moshi.JsonAdapter;

/**
 * Moshi utilities.
 */
public final class Moshi {
    private static final com.squareup.moshi.Moshi MOSHI = new com.squareup.moshi.Moshi.Builder()
            .add(Transient.ADAPTER_FACTORY)
            .add(FallbackEnum.ADAPTER_FACTORY)
            .build();

    public static <T> JsonAdapter<T> adapter(Class<T> domainClass) {
	return MOSHI.adapter(domainClass);
    }

    public static <T> T fromJson(Class<T> domainClass, String json) {
	try {
	    return MOSHI.adapter(domainClass).fromJson(json);
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    public static <T> String toJson(Class<T> domainClass, T value) {
	return MOSHI.adapter(domainClass).toJson(value);
    }
}
