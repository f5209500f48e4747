/*
 * Builds the Retrofit implementations of the backend APIs, caching one Retrofit per environment.
 * All of them share one Moshi and one logging interceptor. Converters try scalars first, then
 * Moshi, and callbacks are posted through Universal.uiHandler().
 */
package com.lanmezo.universal.api;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Consent;
import com.lanmezo.universal.agent.Pincode;
import com.lanmezo.universal.agent.Provider;
import com.lanmezo.universal.agent.Usecase;
import com.lanmezo.universal.util.Lazy;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter;

import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The backend's REST APIs, one Retrofit per environment. Bodies are JSON (Moshi), or plain text
 * where an API answers a String. Callbacks run on the main thread, as Retrofit does on Android.
 */
public final class Apis {

    /**
     * Cache filled on first use per environment. It is read and written only inside the
     * synchronized get.
     */
    private static final Map<Environment, Retrofit> retrofits = new EnumMap<>(Environment.class);

    /**
     * One instance is added to every environment's client and returned by loggingInterceptor().
     */
    private static final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();

    /**
     * Maps the JSON:API type strings of included resources to their classes. Without this, an
     * identity document's included array would not decode into Usecase, Consent, Pincode or
     * Provider.
     */
    private static final Lazy<Moshi> moshi = new Lazy<Moshi>() {
        @Override
        protected Moshi init() {
            final Map<String, Class<? extends JsonApi.Included>> included = new HashMap<>();
            included.put(Usecase.TYPE, Usecase.class);
            included.put(Consent.TYPE, Consent.class);
            included.put(Pincode.TYPE, Pincode.class);
            included.put(Provider.TYPE, Provider.class);
            // Dates parse as RFC 3339, and nullSafe lets a JSON null become a null Date.
            return new Moshi.Builder()
                    .add(JsonApi.includedFactory(included))
                    .add(Transient.ADAPTER_FACTORY)
                    .add(FallbackEnum.ADAPTER_FACTORY)
                    .add(new Usecase.MultipleFormatsMultipartyAdapter())
                    .add(Date.class, new Rfc3339DateJsonAdapter().nullSafe())
                    .build();
        }
    };

    /**
     * The first call for an environment builds its client and Retrofit. Later calls reuse them,
     * but each call returns a new implementation from create.
     */
    public static synchronized <T> T get(Class<T> api, Environment environment) {
        Retrofit retrofit = retrofits.get(environment);
        if (retrofit == null) {
            final OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new UserAgentInterceptor())
                    .addInterceptor(loggingInterceptor)
                    .build();
            // Scalars comes before Moshi, so String and primitive bodies stay plain text and
            // everything else goes to Moshi.
            retrofit = new Retrofit.Builder()
                    .baseUrl(environment.baseUrl())
                    .client(client)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(MoshiConverterFactory.create(moshi.get()))
                    .callbackExecutor(runnable -> Universal.uiHandler().post(runnable))
                    .build();
            retrofits.put(environment, retrofit);
        }
        return retrofit.create(api);
    }

    public static Lazy<Moshi> lazyMoshi() {
        return moshi;
    }

    public static HttpLoggingInterceptor loggingInterceptor() {
        return loggingInterceptor;
    }

    /**
     * Static access only.
     */
    private Apis() {}
}
