package com.evvemex.sdk;

import android.app.Activity;
import android.view.View;

import com.evvemex.sdk.model.ActivateRequestModel;
import com.evvemex.sdk.model.DeactivateRequestModel;
import com.evvemex.sdk.model.DeviceIdModel;
import com.evvemex.sdk.model.TransactionsResponseModel;

import hb.b_2;
import hb.h_2;
import hb.k_2;
import hb.l;

import java.util.Date;
import java.util.Map;

import api.CardAppearance;
import api.CardInfo;
import api.CardListener;
import api.TransactionList;

/**
 * Status and provisioning calls go to the PaymentProvider registered for the given id. API calls
 * go through sdkConfig wrapped by applySchedulers.
 */
final class PaymentServiceImpl extends SdkBase implements WalletService {

    private final AuthStore authStore;
    private final Map<Integer, PaymentProvider> providers;
    private final DipManager viewLauncher;
    private final PinFlow addCardFlow;
    private final DeviceIdProvider deviceIdSource;

    PaymentServiceImpl(
            DipApiService dipApiService,
            int totalWallets,
            k_2 background,
            k_2 foreground,
            ResponseErrorHandler errorHandler,
            SessionStore tokenSupply,
            AuthStore authStore,
            Map<Integer, PaymentProvider> providers,
            DipManager viewLauncher,
            PinFlow addCardFlow,
            SdkLogger logger,
            DeviceIdProvider deviceIdSource
    ) {
        super(dipApiService, background, foreground, errorHandler, logger);
        this.authStore = authStore;
        this.providers = providers;
        this.viewLauncher = viewLauncher;
        this.addCardFlow = addCardFlow;
        this.deviceIdSource = deviceIdSource;
    }

    /**
     * The response model is returned as the TransactionList unchanged.
     */
    private static TransactionList toTransactions(TransactionsResponseModel data)
            throws Exception {
        return data;
    }

    private void storeAuthorization(String refreshToken, String token) {
        // Replaces the current session without persisting it
        authStore.clear();
        authStore.save(refreshToken, token, null, null, false);
    }

    private void logRegistrationError(Throwable throwable) throws Exception {
        logger.logException("Error registering deviceId", throwable);
    }

    /**
     * An unknown id throws IllegalArgumentException at call time, before any stream is built.
     */
    private PaymentProvider findProvider(int providerId) {
        PaymentProvider provider = providers.get(providerId);
        if (provider == null) {
            throw new IllegalArgumentException("Provider not supported: " + providerId);
        } else {
            return provider;
        }
    }

    /**
     * Registration failures are logged with the device id taken from deviceIdSource.
     */
    private b_2 registerDevice() {
        return applySchedulers(sdkConfig.registerDevice(
                new DeviceIdModel(deviceIdSource.getDeviceId())))
                .h(this::logRegistrationError)
                .m()
                .j();
    }

    @Override
    public h_2<Integer> checkStatus(CardInfo card, int providerId, int tapAvailability) {
        return findProvider(providerId).getStatusForType(card, tapAvailability);
    }

    @Override
    public b_2 startAddCard(CardInfo card, Activity parentActivity, CardListener callback) {
        return addCardFlow.startPinActivity(parentActivity,
                callback,
                card.getCompanyId(),
                card.getExternalAccountId(),
                card.getProcessor());
    }

    @Override
    public void showCardView(CardInfo card, Activity parentActivity,
                             CardAppearance appearanceTemplate,
                             View animationCover) {
        viewLauncher.startDipActivity(parentActivity, appearanceTemplate, animationCover,
                card.getCompanyId(), card.getExternalAccountId(), card.getProcessor());
    }

    @Override
    public l<TransactionList> getTransactions(CardInfo card, int record, int pageTotal,
                                  Date startMonth, Date endMonth) {

        return applySchedulers(sdkConfig.getTransactionHistory(
                startMonth, endMonth, record, pageTotal,
                card.getCompanyId(), card.getExternalAccountId(), card.getProcessor()))
                .o(PaymentServiceImpl::toTransactions);
    }

    @Override
    public b_2 getProvisionToken(String token, String refreshToken) {
        // The authorization is stored when the completable runs, and device registration follows
        // it. registerDevice() itself is built at call time.
        return b_2.i(
                ()-> storeAuthorization(refreshToken, token)
        )
        .d(
                registerDevice()
        );
    }

    @Override
    public b_2 createCard(CardInfo tokenData, String externalAccountId) {
        // Only externalAccountId goes in the request model; the other identifiers come from
        // tokenData.
        return applySchedulers(sdkConfig.activate(new ActivateRequestModel(externalAccountId),
                tokenData.getCompanyId(),
                tokenData.getExternalAccountId(), tokenData.getProcessor()))
        .m();
    }

    @Override
    public b_2 provisionCard(CardInfo tokenData, int providerId, String hostId) {
        return findProvider(providerId).addCard(tokenData, hostId);
    }

    @Override
    public h_2<Integer> resolveStatus(CardInfo card, int providerId) {
        return findProvider(providerId).getStatus(card);
    }

    @Override
    public b_2 activateCard(CardInfo card, int reason) {
        return applySchedulers(sdkConfig.deactivate(new DeactivateRequestModel(reason),
                card.getCompanyId(), card.getExternalAccountId(), card.getProcessor()))
        .m();
    }

}
