/*
 * Uploads a quality-of-service report through a Retrofit API built for an environment. upload
 * resolves the environment and its API key header, enqueues the call asynchronously and returns at
 * once. The callback is the only way results come back. get builds the API for any environment,
 * and upload uses it with the same resolved value as the key.
 */
package com.lanmezo.universal.quality;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.api.Apis;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.api.Headers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class QualityOfServiceClient {

    public interface UploadQualityOfServiceCallback {

        void onUploadQualityOfServiceFailure();

        void onUploadQualityOfServiceSuccess(String body);
    }

    public static QualityOfServiceApi get(Environment env) {
        return Apis.get(QualityOfServiceApi.class, env);
    }

    /**
     * Picks the API key from the configured environment and treats a null environment as PROD. The outcome is reported only through the callback.
     */
    public static void upload(QualityOfService report, final UploadQualityOfServiceCallback callback) {
        final Environment env = Universal.settings().defaultEnvironment().get();

        final Headers.Authorization.ApiKey auth;
        // An environment outside the three listed ones gets no key; it fails at once through the
        // callback and no network call is made.
        switch (env != null ? env : Environment.PROD) {
            case QUALIF:
                auth = Headers.Authorization.ApiKey.with("YOUR_QUALIF_API_KEY");
                break;
            case PPR:
                auth = Headers.Authorization.ApiKey.with("YOUR_PPR_API_KEY");
                break;
            case PROD:
                auth = Headers.Authorization.ApiKey.with("YOUR_PROD_API_KEY");
                break;
            default:
                callback.onUploadQualityOfServiceFailure();
                return;
        }

        // This applies the same null-to-PROD fallback as the switch, so the key and the target
        // environment always match.
        Call<QualityOfService.Response> call = QualityOfServiceClient.get(env != null ? env : Environment.PROD).upload(
                auth,
                new QualityOfService.Request(report)
        );

        // Transport errors and exceptions reach onFailure and are logged. Any HTTP reply, whatever
        // its status, reaches onResponse.
        call.enqueue(new Callback<QualityOfService.Response>() {
            @Override
            public void onFailure(Call<QualityOfService.Response> call,
                                  Throwable t) {
                Universal.logger().e(t);
                callback.onUploadQualityOfServiceFailure();
            }

            @Override
            public void onResponse(Call<QualityOfService.Response> call,
                                   Response<QualityOfService.Response> response) {
                // A non-2xx status counts as failure. A successful reply with no body still counts
                // as success and passes null instead of a URL.
                if (!response.isSuccessful()) {
                    callback.onUploadQualityOfServiceFailure();
                } else {
                    //noinspection ConstantConditions
                    callback.onUploadQualityOfServiceSuccess(response.body() != null ? response.body().url() : null);
                }
            }
        });
    }

}
