/*
 * Declares the Retrofit endpoints of the backend as RxJava Singles that emit the whole
 * retrofit2.Response, so non-2xx replies arrive as a Response with status and error body rather
 * than as an error signal. Every call except registerDevice carries the query parameters cid, eaid
 * and p, filled from clientId, cardId and processor. Paths are relative and resolve against the
 * base URL of the Retrofit instance that creates this service. POST calls send their model as a
 * JSON body through whatever converter that instance is configured with.
 */
package com.evvemex.sdk;

import com.evvemex.sdk.model.ActivateRequestModel;
import com.evvemex.sdk.model.DeactivateRequestModel;
import com.evvemex.sdk.model.DeviceIdModel;
import com.evvemex.sdk.model.DeviceIdRequestModel;
import com.evvemex.sdk.model.DipRequestModelAu;
import com.evvemex.sdk.model.DipRequestModelUs;
import com.evvemex.sdk.model.DipResponseModel;
import com.evvemex.sdk.model.PinCheckResponseModel;
import com.evvemex.sdk.model.PinInitiateRequestModel;
import com.evvemex.sdk.model.PinInitiateResponseModel;
import com.evvemex.sdk.model.PinOperationRequestModel;
import com.evvemex.sdk.model.ResponseErrorModel;
import com.evvemex.sdk.model.TokenModel;
import com.evvemex.sdk.model.TransactionsResponseModel;
import com.evvemex.sdk.model.WalletReferencesResponseModel;

import io.reactivex.Single;

import java.util.Date;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

interface DipApiService {
    /**
     * Adds the wallet reference as the extra query parameter wallet, ahead of the three shared
     * ones.
     */
    @GET("account/token")
    Single<retrofit2.Response<TokenModel>> getToken(
        @Query("wallet") String walletRef,
        @Query("cid") String clientId,
        @Query("eaid") String cardId,
        @Query("p") String processor
    );

    /**
     * The platform=android query is fixed in the path, and Retrofit appends cid, eaid and p after
     * it.
     */
    @GET("account/tokens?platform=android")
    Single<retrofit2.Response<WalletReferencesResponseModel>> getWalletReferences(
        @Query("cid") String clientId,
        @Query("eaid") String cardId,
        @Query("p") String processor
    );

    @POST("account/pin/initiate")
    Single<retrofit2.Response<PinInitiateResponseModel>> initiatePin(
        @Body PinInitiateRequestModel payload,
        @Query("cid") String clientId,
        @Query("eaid") String cardId,
        @Query("p") String processor
    );

    /**
     * validatePin and executePin share one request model and return only a ResponseErrorModel
     * body, so the outcome is carried by the Response status together with that body.
     */
    @POST("account/pin/validate")
    Single<retrofit2.Response<ResponseErrorModel>> validatePin(
        @Body PinOperationRequestModel payload,
        @Query("cid") String clientId,
        @Query("eaid") String cardId,
        @Query("p") String processor
    );

    @POST("account/pin/execute")
    Single<retrofit2.Response<ResponseErrorModel>> executePin(
        @Body PinOperationRequestModel payload,
        @Query("cid") String clientId,
        @Query("eaid") String cardId,
        @Query("p") String processor
    );

    /**
     * getDipAu and getDipUs post to the same account/dip path; only the body type differs, and
     * DipManager picks one by the processor value.
     */
    @POST("account/dip")
    Single<retrofit2.Response<DipResponseModel>> getDipAu(
        @Body DipRequestModelAu payload,
        @Query("cid") String clientId,
        @Query("eaid") String cardId,
        @Query("p") String processor
    );

    @POST("account/dip")
    Single<retrofit2.Response<DipResponseModel>> getDipUs(
        @Body DipRequestModelUs payload,
        @Query("cid") String clientId,
        @Query("eaid") String cardId,
        @Query("p") String processor
    );

    @POST("account/pin/check")
    Single<retrofit2.Response<PinCheckResponseModel>> checkPin(
        @Body DeviceIdRequestModel payload,
        @Query("cid") String clientId,
        @Query("eaid") String cardId,
        @Query("p") String processor
    );

    /**
     * Has no cid, eaid or p query, so the device is identified by the body alone.
     */
    @POST("account/device")
    Single<retrofit2.Response<ResponseErrorModel>> registerDevice(
        @Body DeviceIdModel payload
    );

    /**
     * Retrofit turns Date query values into strings with toString() unless a converter factory
     * supplies a string converter, so the sent date format depends on the Retrofit setup; offset
     * and limit page through the history.
     */
    @GET("transaction/history")
    Single<retrofit2.Response<TransactionsResponseModel>> getTransactionHistory(
        @Query("startDate") Date startDate,
        @Query("endDate") Date endDate,
        @Query("offset") int offset,
        @Query("limit") int limit,
        @Query("cid") String clientId,
        @Query("eaid") String cardId,
        @Query("p") String processor
    );

    /**
     * activate and deactivate, like the PIN operations, return only a ResponseErrorModel body
     * alongside the HTTP status.
     */
    @POST("account/activate")
    Single<retrofit2.Response<ResponseErrorModel>> activate(
        @Body ActivateRequestModel payload,
        @Query("cid") String clientId,
        @Query("eaid") String cardId,
        @Query("p") String processor
    );

    @POST("account/deactivate")
    Single<retrofit2.Response<ResponseErrorModel>> deactivate(
        @Body DeactivateRequestModel payload,
        @Query("cid") String clientId,
        @Query("eaid") String cardId,
        @Query("p") String processor
    );
}
