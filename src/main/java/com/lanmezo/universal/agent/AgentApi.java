/*
 * Declares the backend's agent endpoints as a Retrofit interface, which Apis.get turns into an
 * implementation. Each method returns a Call that sends nothing until it is executed or enqueued.
 * Requests with a JSON:API body also send that content type. Endpoints that act for a registered
 * agent take its bearer token as the Authorization header. Temporary tokens, creating or deleting
 * an authorization token, and prospects go without that header.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.Headers.Authorization.Bearer;
import com.lanmezo.universal.api.JsonApi.Wrapper;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The backend's agent side (JSON:API).
 */
interface AgentApi {
    /**
     * Used only on requests that send a body. The GET and DELETE calls, and the body-less
     * notification test, leave it out.
     */
    String JSON_API = "Content-Type: application/vnd.api+json; charset=UTF-8";

    @Headers(JSON_API)
    @POST("v2/temporary-tokens")
    Call<Wrapper<TemporaryToken>> createTemporaryToken(@Body Wrapper<TemporaryToken> token);

    @Headers(JSON_API)
    @PATCH("v2/temporary-tokens/{id}")
    Call<Wrapper<TemporaryToken>> resendTemporaryToken(@Path("id") String id, @Body Wrapper<TemporaryToken> token);

    @Headers(JSON_API)
    @POST("v2/authorization-tokens")
    Call<Wrapper<Registration>> createAuthorizationToken(@Body Wrapper<Registration> registration);

    /**
     * The agent token to revoke travels in the path, not in an Authorization header.
     */
    @DELETE("v2/authorization-tokens/{token}")
    Call<Void> deleteAuthorizationToken(@Path("token") String token);

    /**
     * Asks for the consent, pincode, usecases and provider in the same document, so one round trip
     * returns everything IdentityExtractor splits out.
     */
    @GET("v2/identity?include=consent,pincode,usecases,provider")
    Call<Wrapper<Identity>> refresh(@Header("Authorization") Bearer bearer);

    @Headers(JSON_API)
    @PATCH("v2/identity")
    Call<Wrapper<Identity>> updateIdentity(@Header("Authorization") Bearer bearer, @Body Wrapper<Identity> identity);

    /**
     * Includes only the consent, so the document carries just the identity and that one resource.
     */
    @GET("v2/identity?include=consent")
    Call<Wrapper<Identity>> getConsent(@Header("Authorization") Bearer bearer);

    @GET("v2/usecases/{id}")
    Call<Wrapper<Usecase>> getUsecase(@Header("Authorization") Bearer bearer, @Path("id") String id);

    @Headers(JSON_API)
    @POST("v2/pincodes")
    Call<Wrapper<Pincode>> createPincode(@Header("Authorization") Bearer bearer, @Body Wrapper<Pincode> pincode);

    @GET("v2/pincodes/{id}")
    Call<Wrapper<Pincode>> getPincode(@Header("Authorization") Bearer bearer, @Path("id") String id);

    /**
     * The id is the code's value, and the body is the one built by Pincode.resend.
     */
    @Headers(JSON_API)
    @PATCH("v2/pincodes/{id}")
    Call<Wrapper<Pincode>> resendPincode(@Header("Authorization") Bearer bearer, @Path("id") String id, @Body Wrapper<Pincode> pincode);

    @DELETE("v2/pincodes/{id}")
    Call<Void> deletePincode(@Header("Authorization") Bearer bearer, @Path("id") String id);

    @POST("v2/notification-tests")
    Call<Void> createNotificationTest(@Header("Authorization") Bearer bearer);

    @Headers(JSON_API)
    @POST("v2/recordings")
    Call<Wrapper<Recording>> createRecording(@Header("Authorization") Bearer bearer, @Body Wrapper<Recording> recording);

    @Headers(JSON_API)
    @PATCH("v2/recordings/{id}")
    Call<Wrapper<Recording>> updateRecording(@Header("Authorization") Bearer bearer, @Path("id") String id, @Body Wrapper<Recording> recording);

    /**
     * Sends no Authorization header, so a prospect can be posted before any agent registers.
     */
    @Headers(JSON_API)
    @POST("v2/prospects")
    Call<Wrapper<Lead>> createProspect(@Body Wrapper<Lead> lead);
}
