/*
 * Asks the server to create a picture group through the Retrofit interface chosen by the
 * metadata's environment, sending a bearer token built from the metadata's reference. The answer
 * arrives asynchronously on a GroupCallback. Success passes the metadata's local group with the
 * server-assigned id, while a network error, an unsuccessful status or a missing body each call
 * onGroupFailure. GroupCallback keeps the metadata and request it was built with, so a subclass
 * can replay the identical call later.
 */
package com.lanmezo.universal.media;

import android.os.Handler;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.api.Apis;
import com.lanmezo.universal.api.Environment;
import com.lanmezo.universal.api.Headers;
import com.lanmezo.universal.api.HttpLoggingInterceptor;
import com.squareup.moshi.Json;

import java.util.Random;

import net.midanex.sdk.util.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class GroupClient {

    private final static Logger log = Logger.get("UploaderClient");


    static void createGroup(final Metadata metadata, final PictureGroup.Request groupRequest, final GroupCallback callback) {
        log.d("createGroup()");

        HttpLoggingInterceptor interceptor = Apis.loggingInterceptor();
        // The request is written to the log only when HTTP logging is set to BODY level.
        if (interceptor.getLevel() == HttpLoggingInterceptor.Level.BODY) {
            Universal.logger().i(String.valueOf(groupRequest));
        }

        get(Environment.with(metadata.environment()))
                .createPictureGroup(Headers.Authorization.Bearer.with(metadata.reference()), groupRequest)
                .enqueue(new Callback<GroupResponse>() {
                    @Override
                    public void onFailure(Call<GroupResponse> call, Throwable t) {
                        log.e("onFailure()", t);
                        callback.onGroupFailure();
                    }

                    @Override
                    public void onResponse(Call<GroupResponse> call, Response<GroupResponse> response) {
                        // A successful status with a null body is still reported as failure, so
                        // onGroupSuccess never reads a null body.
                        if (response.isSuccessful() && response.body() != null) {
                            callback.onGroupSuccess(metadata.localGroup(), response.body().data.id);
                        } else {
                            callback.onGroupFailure();
                        }
                    }
                });
    }

    private static UploaderApi get(Environment environment) {
        return Apis.get(UploaderApi.class, environment);
    }

    /**
     * Moshi maps the JSON shape {"data":{"id":...}} onto these nested fields.
     */
    static class GroupResponse {
        @Json(name = "data")
        Data data;

        static class Data {
            @Json(name = "id")
            public String id;
        }
    }



    abstract static class GroupCallback {
        private final Metadata metadata;
        private final PictureGroup.Request request;

        GroupCallback(Metadata metadata, PictureGroup.Request request) {
            this.metadata = metadata;
            this.request = request;
        }
        abstract void onGroupSuccess(String localGroup, String groupId);

        public abstract void onGroupFailure();

        /**
         * Calls createGroup again with the stored metadata and request after a random delay,
         * reporting to the given callback, which may be this same one. new Handler() binds to the
         * calling thread's Looper, so this must be called on a thread that has one.
         */
        protected void replayRequest(GroupCallback callback) {
            Handler handler = new Handler();
            // nextInt(5000) gives 0 to 4999, and adding one gives a delay of 1 to 5000 ms, so
            // retries are spread out.
            int delay = new Random().nextInt(5000) + 1;
            handler.postDelayed(new Runnable() {
                public void run() {
                    createGroup(metadata, request, callback);
                }
            }, delay);
        }
    }
}
