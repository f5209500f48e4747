/*
 * Sends upload requests through UploaderApi, asynchronously via Retrofit's enqueue, and turns each
 * outcome into one of three callback events. The v1.7 path authenticates with the current agent's
 * token and environment; the v2 path uses the metadata's reference and environment.
 * UploaderCallback handles the events: success and error delete the media and notify the
 * UploaderService. Failure either tells the service or, when the callback holds a v2 request,
 * resends that request after a random delay.
 */
package com.lanmezo.universal.media;

import android.os.Handler;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.Agent;
import com.lanmezo.universal.api.Apis;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.api.Headers;
import com.lanmezo.universal.api.HttpLoggingInterceptor;

import java.lang.ref.WeakReference;
import java.util.Random;

import net.midanex.sdk.util.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class UploaderClient {

    /**
     * Error is treated as final, because the callback deletes the media; failure is treated as
     * retryable.
     */
    static interface UploadCallback {
        public void onMediaUploadSuccess();
        public void onMediaUploadFailure();
        public void onMediaUploadError();
    }

    static class UploaderCallback implements UploadCallback {
        /**
         * Held weakly so that a pending network callback does not keep the service alive; a
         * notification is simply dropped once the service has been collected.
         */
        private final WeakReference<UploaderService> service;
        private final Media media;
        private final Metadata metadata;
        /**
         * Set only by the four-argument constructor; when it is present, a failure resends this
         * request instead of reporting to the service.
         */
        private UploadUhd.Request request;

        UploaderCallback(UploaderService service, Media media, Metadata metadata) {
            this.service = new WeakReference<>(service);
            this.media = media;
            this.metadata = metadata;
        }

        UploaderCallback(UploaderService service, Media media, Metadata metadata, UploadUhd.Request request) {
            this.service = new WeakReference<>(service);
            this.media = media;
            this.metadata = metadata;
            this.request = request;
        }

        /**
         * Schedules a resend 1 to 10000 ms later, since nextInt(10000) yields 0 to 9999 and 1 is
         * added. new Handler() binds to the Looper of the calling thread, so that thread must have
         * one. The resend reuses the same callback, so each further failure schedules another
         * replay, and no attempt count is kept.
         */
        private void replayRequest(final UploaderCallback callback) {
            Handler handler = new Handler();
            Random r = new Random();
            int millis = r.nextInt(10000) + 1;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    upload(UploaderCallback.this.request, metadata, callback);
                }
            }, millis);
        }

        @Override
        public void onMediaUploadError() {
            Universal.logger().e("Error to upload: " + media);
            // Deletes the media first, so it has already been removed by the time the service is
            // told.
            media.delete();

            UploaderService service = this.service.get();
            if (service != null) {
                service.onUploadError(media, metadata);
            }
        }

        @Override
        public void onMediaUploadFailure() {
            Universal.logger().e("Failed to upload: " + media);

            // Without a stored request, the failure goes to the service and the media is kept;
            // with one, the request is replayed.
            if (this.request == null) {
                UploaderService service = this.service.get();
                if (service != null) {
                    service.onUploadFailure(media, metadata);
                }
            } else {
                replayRequest(UploaderCallback.this);
            }
        }

        @Override
        public void onMediaUploadSuccess() {
            media.delete();

            UploaderService service = this.service.get();
            if (service != null) {
                service.onUploadSuccess(media, metadata);
            }
        }
    }

    private static final Logger log = Logger.get("UploaderClient");

    private static UploaderApi get(Environment environment) {
        return Apis.get(UploaderApi.class, environment);
    }

    static void upload(Upload.Request request, Metadata metadata, final UploadCallback callback) {
        log.d("upload()");

        if (Apis.loggingInterceptor().getLevel() == HttpLoggingInterceptor.Level.BODY) {
            Universal.logger().i(String.valueOf(request));
        }

        Agent agent = Universal.agent().get();

        // With no agent there is no token or environment to send, so the upload ends as an error,
        // which deletes the media.
        if (agent == null) {
            callback.onMediaUploadError();
            return;
        }

        get(agent.environment())
                .upload(Headers.Authorization.Bearer.with(agent.token()), request)
                .enqueue(new Callback<Void>() {

                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // On this path any non-2xx reply is final: it becomes an error, not a
                        // retryable failure.
                        if (response.isSuccessful()) {
                            log.d("onResponse()");
                            callback.onMediaUploadSuccess();
                        } else {
                            log.e("onResponse() " + response.code() + " " + response.message());
                            callback.onMediaUploadError();
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        // No reply was received at all, so this is reported as a retryable
                        // failure.
                        log.e("onFailure()", t);
                        callback.onMediaUploadFailure();
                    }
                });
    }

    static void upload(UploadUhd.Request request, Metadata metadata, final UploadCallback callback) {
        log.d("upload()");

        if (Apis.loggingInterceptor().getLevel() == HttpLoggingInterceptor.Level.BODY) {
            Universal.logger().i(String.valueOf(request));
        }

        // The reference doubles as the X-Authorization-Hash value, so without it nothing can be
        // sent and the upload ends as an error.
        if (metadata.reference == null) {
            callback.onMediaUploadError();
            return;
        }

        get(Environment.with(metadata.environment()))
                .uploadHighRes(Headers.Authorization.Bearer.with(metadata.reference), request)
                .enqueue(new Callback<Void>() {
                    @Override
                    public void onResponse(Call<Void> call, Response<Void> response) {
                        // Unlike the v1.7 path, a non-2xx reply here counts as a failure, so an
                        // UploaderCallback that holds the request will replay it.
                        if (response.isSuccessful()) {
                            log.d("onResponse()");
                            callback.onMediaUploadSuccess();
                        } else {
                            log.e("onResponse() " + response.code() + " " + response.message());
                            callback.onMediaUploadFailure();
                        }
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                        log.e("onFailure()", t);
                        callback.onMediaUploadFailure();
                    }
                });
    }

}
