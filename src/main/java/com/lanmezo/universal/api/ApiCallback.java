package com.lanmezo.universal.api;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Base of the results handed to API callbacks: what the request was, its response (if any) and
 * the failure (if any). A result made before any request holds nothing.
 */
public abstract class ApiCallback<T> {

    public static final class Holder<T> {
        final Call<T> call;
        final Response<T> response;
        final Throwable throwable;

        private Holder(Call<T> call, Response<T> response, Throwable throwable) {
            this.call = call;
            this.response = response;
            this.throwable = throwable;
        }

        public static <T> Holder<T> hold(Call<T> call, Response<T> response, Throwable throwable) {
            return new Holder<>(call, response, throwable);
        }

        public static <T> Holder<T> hold(Call<T> call, Response<T> response) {
            return new Holder<>(call, response, null);
        }

        public static <T> Holder<T> hold(Call<T> call, Throwable throwable) {
            return new Holder<>(call, null, throwable);
        }

        /** Carries another result's request over to a new result. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public static Holder hold(ApiCallback<?> other) {
            return other.holder;
        }
    }

    private final Holder<?> holder;

    protected ApiCallback() {
        this(Holder.<T>hold(null, null, null));
    }

    protected ApiCallback(Holder<? extends T> holder) {
        this.holder = holder;
    }
}
