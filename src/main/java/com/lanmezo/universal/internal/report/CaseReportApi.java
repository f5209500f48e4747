package com.lanmezo.universal.internal.report;

import com.lanmezo.universal.api.Headers;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The backend's case reports: a guest opens a case with its hash; each party then adds to it with
 * its own authorization (a Bearer or a TokenReference).
 */
interface CaseReportApi {

    @POST("v1.7/case-reports")
    Call<CaseReport> createCaseReport(@Header("Authorization") Headers.Authorization.TokenReference reference, @Body CaseReport report);

    @PATCH("v1.7/case-reports/{id}")
    Call<Void> updateCaseReport(@Header("Authorization") Object authorization, @Path("id") String id, @Body CaseReport report);
}
