package com.lanmezo.universal.quality;

import com.lanmezo.universal.api.Headers;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The backend's quality-of-service reports, sent with an API key.
 */
public interface QualityOfServiceApi {

    @POST("v1.7/quality-of-service")
    Call<QualityOfService.Response> upload(@Header("Authorization") Headers.Authorization.ApiKey auth, @Body QualityOfService.Request request);
}
