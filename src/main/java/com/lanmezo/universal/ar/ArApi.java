/*
 * Retrofit call posting an AR picture as a JSON:API document under the agent's bearer token; the
 * answer comes back in the same wrapper.
 */
package com.lanmezo.universal.ar;

import com.lanmezo.universal.api.Headers;
import com.lanmezo.universal.api.JsonApi;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

interface ArApi {

    @retrofit2.http.Headers({"Accept: application/vnd.api+json", "Content-Type: application/vnd.api+json; charset=UTF-8"})
    @POST("v2/ar-pictures")
    Call<JsonApi.Wrapper<ArPictureUpload>> upload(@Header("Authorization") Headers.Authorization.Bearer bearer, @Body JsonApi.Wrapper<ArPictureUpload> upload);
}
