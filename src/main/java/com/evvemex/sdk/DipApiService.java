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

import hb.l;

import java.util.Date;

import wd.a_2;
import wd.f_2;
import wd.o_2;
import wd.t_2;

/**
 * Endpoint declarations. Apart from registerDevice, every call identifies the card through the
 * cid, eaid and p query parameters.
 */
interface DipApiService {
    @f_2("account/token")
    l<td.r_2<TokenModel>> getToken(
        @t_2("wallet") String walletRef,
        @t_2("cid") String clientId,
        @t_2("eaid") String cardId,
        @t_2("p") String processor
    );

    /**
     * The platform parameter is fixed in the path; the annotated parameters are added after it.
     */
    @f_2("account/tokens?platform=android")
    l<td.r_2<WalletReferencesResponseModel>> getWalletReferences(
        @t_2("cid") String clientId,
        @t_2("eaid") String cardId,
        @t_2("p") String processor
    );

    @o_2("account/pin/initiate")
    l<td.r_2<PinInitiateResponseModel>> initiatePin(
        @a_2 PinInitiateRequestModel payload,
        @t_2("cid") String clientId,
        @t_2("eaid") String cardId,
        @t_2("p") String processor
    );

    @o_2("account/pin/validate")
    l<td.r_2<ResponseErrorModel>> validatePin(
        @a_2 PinOperationRequestModel payload,
        @t_2("cid") String clientId,
        @t_2("eaid") String cardId,
        @t_2("p") String processor
    );

    @o_2("account/pin/execute")
    l<td.r_2<ResponseErrorModel>> executePin(
        @a_2 PinOperationRequestModel payload,
        @t_2("cid") String clientId,
        @t_2("eaid") String cardId,
        @t_2("p") String processor
    );

    /**
     * Shares its path with getDipUs; only the body type differs. requestDip picks between the two
     * by processor.
     */
    @o_2("account/dip")
    l<td.r_2<DipResponseModel>> getDipAu(
        @a_2 DipRequestModelAu payload,
        @t_2("cid") String clientId,
        @t_2("eaid") String cardId,
        @t_2("p") String processor
    );

    /**
     * Same path as getDipAu, with the US body type.
     */
    @o_2("account/dip")
    l<td.r_2<DipResponseModel>> getDipUs(
        @a_2 DipRequestModelUs payload,
        @t_2("cid") String clientId,
        @t_2("eaid") String cardId,
        @t_2("p") String processor
    );

    @o_2("account/pin/check")
    l<td.r_2<PinCheckResponseModel>> checkPin(
        @a_2 DeviceIdRequestModel payload,
        @t_2("cid") String clientId,
        @t_2("eaid") String cardId,
        @t_2("p") String processor
    );

    /**
     * The only call here that sends no card-identifying query parameters.
     */
    @o_2("account/device")
    l<td.r_2<ResponseErrorModel>> registerDevice(
        @a_2 DeviceIdModel payload
    );

    /**
     * Offset and limit page through the entries between the two dates.
     */
    @f_2("transaction/history")
    l<td.r_2<TransactionsResponseModel>> getTransactionHistory(
        @t_2("startDate") Date startDate,
        @t_2("endDate") Date endDate,
        @t_2("offset") int offset,
        @t_2("limit") int limit,
        @t_2("cid") String clientId,
        @t_2("eaid") String cardId,
        @t_2("p") String processor
    );

    @o_2("account/activate")
    l<td.r_2<ResponseErrorModel>> activate(
        @a_2 ActivateRequestModel payload,
        @t_2("cid") String clientId,
        @t_2("eaid") String cardId,
        @t_2("p") String processor
    );

    @o_2("account/deactivate")
    l<td.r_2<ResponseErrorModel>> deactivate(
        @a_2 DeactivateRequestModel payload,
        @t_2("cid") String clientId,
        @t_2("eaid") String cardId,
        @t_2("p") String processor
    );
}
