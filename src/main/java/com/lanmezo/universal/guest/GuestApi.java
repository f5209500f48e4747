/*
 * Retrofit calls for a guest: fetching the reference a call hash opens and its invitation, telling
 * the backend the guest is ready, and asking for or cancelling an agent. The agent calls go either
 * to the backend or to a partner's own ACD server given as a full URL. The invitation and agent
 * calls are authorized by the hash as a TokenReference, while calls takes a bearer token.
 */
package com.lanmezo.universal.guest;

import com.lanmezo.universal.api.Headers;
import com.lanmezo.universal.api.JsonApi;

import okhttp3.HttpUrl;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The backend's guest side. The reference is answered as text, which Reference.parse reads.
 */
interface GuestApi {

    /**
     * No authorization header: the hash in the path picks the reference, in the requested
     * language.
     */
    @GET("v1.7/references/{hash}")
    Call<String> fetchReference(@Path("hash") String hash, @Query("language") String language);

    @GET("v1.7/invitations/{id}")
    Call<Invitation> fetchInvitation(@Header("Authorization") Headers.Authorization.TokenReference reference, @Path("id") int id);

    @retrofit2.http.Headers({"Accept: application/vnd.api+json", "Content-Type: application/vnd.api+json; charset=UTF-8"})
    @POST("v2/calls")
    Call<JsonApi.Wrapper<Calls>> calls(@Header("Authorization") Headers.Authorization.Bearer bearer, @Body JsonApi.Wrapper<Calls> calls);

    @POST("v1.7/agent-requests")
    Call<AgentHttpAcd.Result> requestAgent(@Header("Authorization") Headers.Authorization.TokenReference reference, @Body AgentHttpAcd.Request request);

    /** To the partner's own ACD server. */
    @POST
    Call<AgentHttpAcd.Result> requestAgent(@Header("Authorization") Headers.Authorization.TokenReference reference, @Url HttpUrl partner, @Body AgentHttpAcd.Request request);

    /**
     * The id in the path names the agent request to cancel.
     */
    @PUT("v1.7/agent-requests/{id}")
    Call<Void> cancelAgent(@Header("Authorization") Headers.Authorization.TokenReference reference, @Path("id") String id, @Body AgentHttpAcd.Cancel cancel);

    /** To the partner's own ACD server. */
    @PUT
    Call<Void> cancelAgent(@Header("Authorization") Headers.Authorization.TokenReference reference, @Url HttpUrl partner, @Body AgentHttpAcd.Cancel cancel);
}
