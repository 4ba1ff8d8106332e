package com.evvemex.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import com.evvemex.sdk.model.TokenModel;
import com.evvemex.sdk.model.WalletReferenceModel;
import com.evvemex.sdk.model.WalletReferencesResponseModel;

import hb.b_2;
import hb.h_2;
import hb.i_2;
import hb.k_2;
import hb.l;
import hb.p_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import models.Account;

/**
 * Shared base for wallet providers. Each account is tracked by a CardState keyed by external
 * account id. Its status stream is fed both by the status checks started here and by card results
 * that wallet callbacks post through the handler.
 */
abstract class AbstractWalletProvider extends SdkBase implements PaymentProvider {

    /**
     * Static, so wallet-reference lookups are shared by every provider instance and keyed only by
     * external account id. removeCachedReferences drops an entry, so the next lookup calls the API
     * again.
     */
    private static final ConcurrentMap<String, l<List<WalletReferenceModel>>> referencesCache = new ConcurrentHashMap<>();

    private final ErrorReporter logger;
    private final Handler handler;
    protected final Context context;
    private final String payName;
    private final int payType;
    private volatile AtomicReference<l<Integer>> resolutionResult, statusResult;
    private final Map<String, CardState> cardStates;

    AbstractWalletProvider(int payType, Context context, ErrorReporter logger, Handler handler, DipApiService dipApiService, k_2 ioScheduler, k_2 mainScheduler, ResponseErrorHandler errorHandler) {
        super(dipApiService, ioScheduler, mainScheduler, errorHandler, logger);
        this.payType = payType;
        // Only 1 and 2 are recognized. Any other value still works, but it is labelled
        // "UnknownPay" in logs and gets an empty provider id from getProviderId.
        this.payName = payType == 1 ? "GooglePay" : payType == 2 ? "SamsungPay" : "UnknownPay";
        this.context = context;
        this.logger = logger;
        this.handler = handler;
        this.cardStates = new ConcurrentHashMap<>();
        this.statusResult = new AtomicReference<>();
        this.resolutionResult = new AtomicReference<>();
    }

    private CardState getCardState(final String accountId) {
        final CardState cardState = cardStates.get(accountId);
        // Card states are created only by getStatus. So addCard, and getStatusForType with a type
        // other than 4, throw here for an account whose status was never requested.
        if (cardState == null) throw new IllegalStateException(context.getString(StringIds.cardNotFound));
        return cardState;
    }

    private l<Integer> cachedStatus() {
        // createStatusCheck runs on every call, but compareAndSet stores a check only while the
        // slot is null. Once a check is stored, later calls reuse it until clearStatus empties the
        // slot.
        statusResult.compareAndSet(null, createStatusCheck()
                .g(() -> clearStatus())
                .d());
        return statusResult.get();
    }

    protected abstract l<Integer> createStatusCheck();

    private static void removeCachedReferences(String externalAccountId) throws Exception {
        referencesCache.remove(externalAccountId);
    }

    /**
     * Per-account state. The token is null when no wallet card is known for the account.
     */
    static class CardState {
        final Account account;
        private volatile String token;
        private volatile cc.a_2<Integer> statusSubject;
        private volatile AtomicReference<Throwable> pendingError;
        private volatile kb.b_2 disposable;

        CardState(Account account) {
            this.account = account;
            pendingError = new AtomicReference<>();
        }

        h_2<Integer> checkStatus(final l<Integer> statusCheck) {
            ensureSubject();
            // An error parked by emitError is handed to the next caller once and then cleared.
            // That call returns the error instead of subscribing to the status check.
            final Throwable error = pendingError.getAndSet(null);
            if (error != null) return h_2.m(error);
            return statusSubject
                    .k(subscription -> subscribeToStatus(statusCheck, subscription))
                    .i(() -> disposeSubscription())
                    .f();
        }

        private void subscribeToStatus(l<Integer> statusCheck, kb.b_2 status) throws Exception {
            disposable = statusCheck.r(this::emitStatus, throwable -> onStatusError(throwable));
        }

        private void onStatusError(Throwable t) throws Exception {
              emitError(t, false);
        }

        private void disposeSubscription() throws Exception {
            disposable.d();
        }

        int updateToken(String token) {
            // An empty token counts as no token. For example, "" stores null and returns 1, while
            // any other non-null id is stored and returns 3.
            if ("".equals(token)) {
                token = null;
            }
            this.token = token;
            return token == null ? 1 : 3;
        }

        l<List<String>> getTokenList() {
            return l.n(token == null
                    ? Collections.<String>emptyList()
                    : Collections.singletonList(token));
        }

        void ensureSubject() {
            // A subject for which H or J reports true is replaced by a fresh one, because
            // emitStatus and emitError ignore such a subject.
            if (statusSubject == null || statusSubject.J() || statusSubject.H()) {
                statusSubject = cc.a_2.G();
            }
        }

        void emitStatus(int status) {
            if (statusSubject != null && !statusSubject.H() && !statusSubject.J()) {
                statusSubject.h(status);
            }
        }

        void setToken(String token) {
            this.token = token;
            emitStatus(3);
        }

        void emitError(Throwable t, boolean isCancelled) {
            if (statusSubject != null && !statusSubject.H() && !statusSubject.J()) {
                if (isCancelled && !statusSubject.I())
                    pendingError.set(t);
                else
                    statusSubject.a(t);
            }
        }

        boolean hasToken() {
            return token != null;
        }
    }

    private void setCardState(String accountId) {
        final CardState cardState = cardStates.get(accountId);
        // Posted readiness emits 2. Accounts without a card state are ignored.
        if (cardState != null) cardState.emitStatus(2);
    }

    protected abstract void refreshWallet();

    private boolean isLoggerEnabled() {
        return logger.isDebugEnabled();
    }

    /**
     * Finds which of the given token IDs exists as a card on the device
     *
     * @param tokenList The token IDs to compare
     */
    protected abstract l<String> checkExistingCards(List<String> tokenList);

    @Override
    public h_2<Integer> getStatusForType(Account account, int type) {
        // Type 4 runs the full status check, which also registers the card state. Every other type
        // goes through the shared resolution slot.
        if (type == 4) return getStatus(account);
        return h_2.v(account)
                .w(Account::getExternalAccountId)
                .w(s -> getCardState(s))
                .p(cardState -> resolveCardStep(type, cardState))
                ;
    }

    private i_2<Integer> resolveCardStep(int refresh, CardState state) throws Exception {
        return state.checkStatus(getResolution(refresh));
    }

    private l<Integer> getResolution(int status) {
        // While a resolution is stored, the status argument is ignored. A second call with a
        // different type reuses the stored resolution, because compareAndSet keeps it until
        // clearResolution.
        resolutionResult.compareAndSet(null, fetchResolution(status)
                .g(() -> clearResolution())
                .d());
        return resolutionResult.get();
    }

    protected abstract l<Integer> fetchResolution(int status);

    private void clearResolution() throws Exception {
        resolutionResult.set(null);
    }

    private void clearStatus() throws Exception {
        statusResult.set(null);
    }

    private void refreshWalletIfNeeded(int status) {
        // The wallet is refreshed only when the status is non-zero and debug logging is enabled.
        if (status != 0 && isLoggerEnabled()) refreshWallet();
    }

    void postCardToken(final String accountId, final String token) {
        // Wallet callbacks post through the handler, so card updates run on the handler's thread
        // in the order they were posted.
        handler.post(() -> updateCardToken(accountId, token));
    }

    private void updateCardToken(String accountId, String token) {
        final CardState cardState = cardStates.get(accountId);
        if (cardState != null) cardState.setToken(token);
    }

    void postCardReady(final String accountId) {
        handler.post(() -> setCardState(accountId));
    }

    void postCardError(final String accountId, final Throwable t) {
        handler.post(() -> reportCardError(accountId, t));
    }

    private void reportCardError(String accountId, Throwable t) {
        final CardState cardState = cardStates.get(accountId);
        if (cardState != null) cardState.emitError(t, true);
    }

    void logInfo(String msg) {
        logger.logDebug(payName + ": " + msg);
    }

    void logDebug(String msg) {
        logger.logError(payName + ": " + msg);
    }

    @SuppressLint("CheckResult")
    void refreshAllCards() {
        logInfo("Refreshing all added cards");
        // This is a live view of a ConcurrentHashMap, so cards added during the loop may or may
        // not be visited, and no ConcurrentModificationException is thrown. Only cards holding a
        // token are re-resolved, and failures are only logged.
        final Collection<CardState> cards = cardStates.values();
        for (final CardState state : cards) {
            if (state.hasToken()) {
                state
                    .getTokenList()
                    .j(tokens -> resolveReferences(tokens))
                    .o(cardId -> state.updateToken(cardId))
                    .r(status -> state.emitStatus(status),
                        error -> logError(error));
            }
        }
    }

    private void logError(Throwable error) throws Exception {
          logInfo(error.getMessage());
    }

    private i_2<Integer> startCardCheck(final CardState state) throws Exception {
        return state.checkStatus(cachedStatus()
                .i(existingTokenCheck -> refreshWalletIfNeeded(existingTokenCheck))
                .j(existingTokenCheck -> getCardCheck(state, existingTokenCheck)));
    }

    private p_2<Integer> getCardCheck(CardState cardState, Integer existingTokenCheck) throws Exception {
        return checkCardStatus(cardState, existingTokenCheck);
    }

    private l<Integer> checkCardStatus(final CardState cardState, int result) {
        // A result of 0 ends the chain with 0 and never reads the token. Otherwise the stored
        // token is matched against the wallet first.
        return result == 0
                ? l.n(result)
                : cardState.getTokenList()
                .j(tokens -> resolveReferences(tokens))
                .o(cardId -> cardState.updateToken(cardId))
                .j(status -> verifyCard(cardState, status));
    }

    private l<String> resolveReferences(List<String> referenceIds) {
        // With no ids to match, the result is "", so the following updateToken clears the token
        // and yields 1.
        return referenceIds.isEmpty()
                ? l.l(() -> markReady())
                : checkExistingCards(referenceIds);
    }

    private p_2<Integer> verifyCard(CardState cardState, Integer status) throws Exception {
        // 3 means the stored token was matched, and the chain stops. Otherwise this provider's
        // references from the API are matched, and the result replaces the stored token.
        return status == 3
                ? l.n(status)
                : getWalletReferences(cardState.account)
                .o(walletReferenceModels -> filterProviderReferences(walletReferenceModels))
                .j(referenceIds -> resolveReferences(referenceIds))
                .o(cardId -> cardState.updateToken(cardId));
    }

    /**
     * Keeps only references for which isProvider(payType) is true. The result is empty when none
     * match.
     */
    private List<String> filterProviderReferences(List<WalletReferenceModel> walletReferences) {
        final List<String> ids = new ArrayList<>();
        for (WalletReferenceModel walletReference : walletReferences) {
            if (walletReference.isProvider(payType)) ids.add(walletReference.getReference());
        }
        return ids;
    }

    private String markReady() throws Exception {
        logInfo("Ready");
        return "";
    }

    private CardState getOrCreateCardState(Account account) {
        // A state is created once per external account id. Nothing in this class removes entries.
        CardState accountCardState = cardStates.get(account.getExternalAccountId());
        if (accountCardState == null) {
            accountCardState = new CardState(account);
            cardStates.put(account.getExternalAccountId(), accountCardState);
        }
        return accountCardState;
    }

    private l<List<WalletReferenceModel>> getWalletReferences(Account account) {
        final String companyId = account.getCompanyId();
        final String externalAccountId = account.getExternalAccountId();
        final String processor = account.getProcessor();
        // The stored value is reused for every later call with this account id until
        // removeCachedReferences evicts it.
        l<List<WalletReferenceModel>> walletReferences = referencesCache.get(externalAccountId);
        if (walletReferences == null) {
            walletReferences = callApi(apiService.getWalletReferences(companyId, externalAccountId, processor))
                    .o(WalletReferencesResponseModel::getTokens)
                    .q(Collections.<WalletReferenceModel>emptyList())
                    .g(() -> removeCachedReferences(externalAccountId))
                    .d();
            referencesCache.put(externalAccountId, walletReferences);
        }
        return walletReferences;
    }

    protected abstract b_2 addTokenToWallet(TokenModel token);

    @Override
    public b_2 addCard(final Account account, final String displayName) {
        // The card state is looked up only so that addCard fails for accounts never checked with
        // getStatus. The state itself is not used to fetch the token.
        return l.l(() -> findCardState(account))
                .j(cardState -> fetchTokenForCard(account, displayName, cardState))
                .k(this::addTokenToWallet);
    }

    private p_2<TokenModel> fetchTokenForCard(Account account, String displayName, CardState cardState) throws Exception {
        return fetchToken(account, displayName);
    }

    @Override
    public h_2<Integer> getStatus(final Account account) {
        return h_2.v(account)
                .w(requestedAccount -> getOrCreateCardState(requestedAccount))
                .p(cardState -> startCardCheck(cardState))
                ;
    }

    private CardState findCardState(Account account) throws Exception {
        return getCardState(account.getExternalAccountId());
    }

    private l<TokenModel> fetchToken(Account account, String displayName) {
        final String companyId = account.getCompanyId();
        final String externalAccountId = account.getExternalAccountId();
        final String processor = account.getProcessor();
        // The provider id is "google" for 1, "samsung" for 2 and empty otherwise.
        return callApi(apiService.getToken(getProviderId(payType), companyId, externalAccountId, processor))
                .o(tokenModel -> withDisplayName(displayName, tokenModel));
    }

    private static TokenModel withDisplayName(String displayName, TokenModel tokenModel) throws Exception {
        // Sets the name on the same TokenModel instance and returns it.
        tokenModel.setDisplayName(displayName);
        return tokenModel;
    }

    private String getProviderId(int payType) {
        switch (payType) {
            case 1: return "google";
            case 2: return "samsung";
            default: return "";
        }

    }
}
