/*
 * Retrofit interface for the three upload calls: the v1.7 single upload, authenticated with an
 * X-Authorization-Token header, and two v2 JSON:API calls that send the JSON:API media type and an
 * X-Authorization-Hash header. The v2 calls upload a picture and create the picture group it may
 * link to.
 */
package com.lanmezo.universal.media;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;

interface UploaderApi {

    @POST("v1.7/user/uploadPictures")
    Call<Void> upload(@Header("X-Authorization-Token") com.lanmezo.universal.api.Headers.Authorization.Bearer bearer, @Body Upload.Request request);

    @Headers({"Accept: application/vnd.api+json", "Content-Type: application/vnd.api+json; charset=UTF-8"})
    @POST("v2/upload-pictures")
    Call<Void> uploadHighRes(@Header("X-Authorization-Hash") com.lanmezo.universal.api.Headers.Authorization.Bearer bearer, @Body UploadUhd.Request request);

    @Headers({"Accept: application/vnd.api+json", "Content-Type: application/vnd.api+json; charset=UTF-8"})
    @POST("v2/upload-picture-groups")
    Call<GroupClient.GroupResponse> createPictureGroup(@Header("X-Authorization-Hash") com.lanmezo.universal.api.Headers.Authorization.Bearer bearer, @Body PictureGroup.Request groupRequest);

}
