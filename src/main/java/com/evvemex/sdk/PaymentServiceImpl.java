/*
 * Implements WalletService by routing card status and provisioning to a PaymentProvider chosen
 * from the providers map, the PIN and card screens to PinFlow and DipManager, and account calls to
 * the API service under applySchedulers. getProvisionToken replaces the session in AuthStore and
 * then registers the device id; a registration failure is logged and turned into completion. An
 * unknown provider id throws IllegalArgumentException when the method is called, before any stream
 * exists.
 */
package com.evvemex.sdk;

import android.app.Activity;
import android.view.View;

import com.evvemex.sdk.model.ActivateRequestModel;
import com.evvemex.sdk.model.DeactivateRequestModel;
import com.evvemex.sdk.model.DeviceIdModel;
import com.evvemex.sdk.model.TransactionsResponseModel;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.util.Date;
import java.util.Map;

import api.CardAppearance;
import api.Card;
import api.Display;
import api.TransactionList;

/**
 * Status and provisioning calls go to the PaymentProvider registered for the given id. API calls
 * go through apiService wrapped by applySchedulers.
 */
final class PaymentServiceImpl extends SdkBase implements WalletService {

    private final AuthStore authStore;
    /**
     * Keyed by the providerId that callers pass to checkStatus, provisionCard and resolveStatus.
     */
    private final Map<Integer, PaymentProvider> providers;
    private final DipManager dipManager;
    private final PinFlow pinFlow;
    private final DeviceIdProvider deviceIdSource;

    PaymentServiceImpl(
            DipApiService dipApiService,
            int apiVersion,
            Scheduler background,
            Scheduler foreground,
            ResponseErrorHandler errorHandler,
            SessionStore sessionStore,
            AuthStore authStore,
            Map<Integer, PaymentProvider> providers,
            DipManager dipManager,
            PinFlow pinFlow,
            SdkLogger logger,
            DeviceIdProvider deviceIdSource
    ) {
        super(dipApiService, background, foreground, errorHandler, logger);
        this.authStore = authStore;
        this.providers = providers;
        this.dipManager = dipManager;
        this.pinFlow = pinFlow;
        this.deviceIdSource = deviceIdSource;
    }

    private static TransactionList toTransactions(TransactionsResponseModel data)
            throws Exception {
        // TransactionsResponseModel is assignable to TransactionList, so the model is returned as
        // it is.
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

    private PaymentProvider findProvider(int providerId) {
        // Throws immediately when the id is missing, so the error is not delivered through the
        // returned stream.
        PaymentProvider provider = providers.get(providerId);
        if (provider == null) {
            throw new IllegalArgumentException("Provider not supported: " + providerId);
        } else {
            return provider;
        }
    }

    private Completable registerDevice() {
        // This is called while getProvisionToken builds its chain, so getDeviceId is read at that
        // moment, before storeAuthorization runs.
        return applySchedulers(apiService.registerDevice(
                new DeviceIdModel(deviceIdSource.getDeviceId())))
                .doOnError(this::logRegistrationError)
                .ignoreElement()
                .onErrorComplete();
    }

    @Override
    public Observable<Integer> checkStatus(Card card, int providerId, int type) {
        return findProvider(providerId).getStatusForType(card, type);
    }

    @Override
    public Completable startAddCard(Card card, Activity parentActivity, Display display) {
        return pinFlow.startPinActivity(parentActivity,
                display,
                card.getCompanyId(),
                card.getExternalAccountId(),
                card.getProcessor());
    }

    @Override
    public void showCardView(Card card, Activity parentActivity,
                             CardAppearance appearance,
                             View sharedView) {
        dipManager.startDipActivity(parentActivity, appearance, sharedView,
                card.getCompanyId(), card.getExternalAccountId(), card.getProcessor());
    }

    @Override
    public Single<TransactionList> getTransactions(Card card, int offset, int limit,
                                  Date startDate, Date endDate) {

        // The API takes the dates first and then offset and limit, an order that differs from this
        // method's parameters.
        return applySchedulers(apiService.getTransactionHistory(
                startDate, endDate, offset, limit,
                card.getCompanyId(), card.getExternalAccountId(), card.getProcessor()))
                .map(PaymentServiceImpl::toTransactions);
    }

    @Override
    public Completable getProvisionToken(String token, String refreshToken) {
        return Completable.fromAction(
                ()-> storeAuthorization(refreshToken, token)
        )
        .andThen(
                registerDevice()
        );
    }

    @Override
    public Completable createCard(Card card, String externalAccountId) {
        // Only externalAccountId goes in the request model; the other identifiers come from card.
        return applySchedulers(apiService.activate(new ActivateRequestModel(externalAccountId),
                card.getCompanyId(),
                card.getExternalAccountId(), card.getProcessor()))
        .ignoreElement();
    }

    @Override
    public Completable provisionCard(Card card, int providerId, String displayName) {
        return findProvider(providerId).addCard(card, displayName);
    }

    @Override
    public Observable<Integer> resolveStatus(Card card, int providerId) {
        return findProvider(providerId).getStatus(card);
    }

    @Override
    public Completable deactivateCard(Card card, int reason) {
        // The response body is discarded; only success or failure reaches the caller.
        return applySchedulers(apiService.deactivate(new DeactivateRequestModel(reason),
                card.getCompanyId(), card.getExternalAccountId(), card.getProcessor()))
        .ignoreElement();
    }

}
