/*
 * Tracks the wallet provisioning state of each card and exposes it as Rx streams of integer
 * statuses. getStatus first runs a wallet-status check that all callers share. It then checks the
 * card's stored token against cards on the device through the subclass's checkExistingCards, and
 * if no token matches it tries the server's wallet references instead. addCard fetches a
 * provisioning token from the API and passes it to the subclass. The subclass reports the result
 * through postCardToken, postCardReady or postCardError, which run on the handler's thread before
 * they touch the card's BehaviorSubject. In-flight status checks, resolutions and wallet-reference
 * requests are each cached and shared until they finish, then cleared so that the next call starts
 * a fresh one.
 */
package com.evvemex.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import com.evvemex.sdk.model.TokenModel;
import com.evvemex.sdk.model.WalletReferenceModel;
import com.evvemex.sdk.model.WalletReferencesResponseModel;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicReference;

import api.Card;

abstract class AbstractWalletProvider extends SdkBase implements PaymentProvider {

    /**
     * This map is static, so every provider instance shares it, keyed by external account id.
     * Concurrent lookups for one account share a single cached request. doFinally removes the
     * entry when that request ends, so a later call goes back to the network.
     */
    private static final ConcurrentMap<String, Single<List<WalletReferenceModel>>> referencesCache = new ConcurrentHashMap<>();

    private final SdkLogger logger;
    private final Handler handler;
    protected final Context context;
    private final String payName;
    private final int payType;
    /**
     * Each reference holds the in-flight cached Single, or null when none is running.
     * compareAndSet from null lets the first caller install a Single and later callers reuse it.
     */
    private volatile AtomicReference<Single<Integer>> resolutionResult, statusResult;
    /**
     * Entries are created only by getOrCreateCardState, which getStatus calls. addCard and
     * getStatusForType fail with IllegalStateException for an account id that has not yet gone
     * through getStatus.
     */
    private final ConcurrentMap<String, CardState> cardStates;

    AbstractWalletProvider(int payType, Context context, SdkLogger logger, Handler handler, DipApiService dipApiService, Scheduler ioScheduler, Scheduler mainScheduler, ResponseErrorHandler errorHandler) {
        super(dipApiService, ioScheduler, mainScheduler, errorHandler, logger);
        this.payType = payType;
        // payType 1 gives "GooglePay", 2 gives "SamsungPay" and any other value gives
        // "UnknownPay". This name prefixes every log line written by logDebug and logError.
        this.payName = payType == 1 ? "GooglePay" : payType == 2 ? "SamsungPay" : "UnknownPay";
        this.context = context;
        this.logger = logger;
        this.handler = handler;
        this.cardStates = new ConcurrentHashMap<>();
        this.statusResult = new AtomicReference<>();
        this.resolutionResult = new AtomicReference<>();
    }

    /**
     * When this is called inside an Rx map, the IllegalStateException with the localized
     * cardNotFound text reaches the subscriber as onError.
     */
    private CardState getCardState(final String accountId) {
        final CardState cardState = cardStates.get(accountId);
        if (cardState == null) throw new IllegalStateException(context.getString(R.string.cardNotFound));
        return cardState;
    }

    /**
     * The argument to compareAndSet is built on every call but is dropped unless the slot is
     * empty. cache() makes all subscribers share one run of the check. doFinally empties the slot
     * once that run ends, so the next call builds a new check.
     */
    private Single<Integer> cachedStatus() {
        statusResult.compareAndSet(null, createStatusCheck()
                .doFinally(() -> clearStatus())
                .cache());
        return statusResult.get();
    }

    protected abstract Single<Integer> createStatusCheck();

    private static void removeCachedReferences(String externalAccountId) throws Exception {
        referencesCache.remove(externalAccountId);
    }

    /**
     * Holds one card's token and the BehaviorSubject that carries its statuses to subscribers.
     */
    static class CardState {
        final Card account;
        private volatile String token;
        private volatile io.reactivex.subjects.BehaviorSubject<Integer> statusSubject;
        private volatile AtomicReference<Throwable> pendingError;
        private volatile io.reactivex.disposables.Disposable disposable;

        CardState(Card account) {
            this.account = account;
            pendingError = new AtomicReference<>();
        }

        /**
         * A pending error left by emitError while nobody was subscribed is taken out and returned
         * once, instead of the subject. Otherwise each subscription to the returned stream
         * subscribes to statusCheck. A success is emitted into the subject and a failure errors
         * the subject. Disposing the stream disposes the stored check. distinctUntilChanged drops
         * repeats, such as a second 3 after a 3.
         */
        Observable<Integer> checkStatus(final Single<Integer> statusCheck) {
            ensureSubject();
            final Throwable error = pendingError.getAndSet(null);
            if (error != null) return Observable.error(error);
            return statusSubject
                    .doOnSubscribe(subscription -> subscribeToStatus(statusCheck, subscription))
                    .doOnDispose(() -> disposeSubscription())
                    .distinctUntilChanged();
        }

        private void subscribeToStatus(Single<Integer> statusCheck, io.reactivex.disposables.Disposable subscription) throws Exception {
            // A failure here goes to emitError with isCancelled false, so it errors the subject
            // even when the subject has no observers.
            disposable = statusCheck.subscribe(this::emitStatus, throwable -> onStatusError(throwable));
        }

        private void onStatusError(Throwable t) throws Exception {
              emitError(t, false);
        }

        private void disposeSubscription() throws Exception {
            disposable.dispose();
        }

        /**
         * The empty string counts as no token. For "" or null the method stores null and returns
         * 1, and for any other id it stores the id and returns 3. For example, the "" from
         * markReady becomes status 1.
         */
        int updateToken(String token) {
            if ("".equals(token)) {
                token = null;
            }
            this.token = token;
            return token == null ? 1 : 3;
        }

        /**
         * No token gives an empty list. resolveReferences answers an empty list with "" without
         * asking the subclass.
         */
        Single<List<String>> getTokenList() {
            return Single.just(token == null
                    ? Collections.<String>emptyList()
                    : Collections.singletonList(token));
        }

        void ensureSubject() {
            // A subject for which hasComplete or hasThrowable reports true is replaced by a fresh one, because
            // emitStatus and emitError ignore such a subject.
            if (statusSubject == null || statusSubject.hasThrowable() || statusSubject.hasComplete()) {
                statusSubject = io.reactivex.subjects.BehaviorSubject.create();
            }
        }

        void emitStatus(int status) {
            if (statusSubject != null && !statusSubject.hasComplete() && !statusSubject.hasThrowable()) {
                statusSubject.onNext(status);
            }
        }

        /**
         * Unlike updateToken, this stores the value as given and always emits 3.
         */
        void setToken(String token) {
            this.token = token;
            emitStatus(3);
        }

        /**
         * When isCancelled is true and no one observes the subject, the error is parked in
         * pendingError, and the next checkStatus delivers it. A subject that has already completed
         * or errored ignores the error.
         */
        void emitError(Throwable t, boolean isCancelled) {
            if (statusSubject != null && !statusSubject.hasComplete() && !statusSubject.hasThrowable()) {
                if (isCancelled && !statusSubject.hasObservers())
                    pendingError.set(t);
                else
                    statusSubject.onError(t);
            }
        }

        boolean hasToken() {
            return token != null;
        }
    }

    /**
     * This method and the other handler callbacks ignore account ids that have no state.
     */
    private void emitCardReady(String accountId) {
        final CardState cardState = cardStates.get(accountId);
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
    protected abstract Single<String> checkExistingCards(List<String> tokenList);

    /**
     * Type 4 behaves like getStatus. Any other type requires existing state and delivers the
     * subclass's resolution for that type through the card's subject.
     */
    @Override
    public Observable<Integer> getStatusForType(Card account, int type) {
        if (type == 4) return getStatus(account);
        return Observable.just(account)
                .map(Card::getExternalAccountId)
                .map(accountId -> getCardState(accountId))
                .flatMap(cardState -> resolveCardStep(type, cardState))
                ;
    }

    private ObservableSource<Integer> resolveCardStep(int type, CardState state) throws Exception {
        return state.checkStatus(getResolution(type));
    }

    /**
     * The stored resolution is shared through cache() and is cleared by doFinally once it ends.
     */
    private Single<Integer> getResolution(int type) {
        // While a resolution is stored, the type argument is ignored. A second call with a
        // different type reuses the stored resolution, because compareAndSet keeps it until
        // clearResolution.
        resolutionResult.compareAndSet(null, fetchResolution(type)
                .doFinally(() -> clearResolution())
                .cache());
        return resolutionResult.get();
    }

    protected abstract Single<Integer> fetchResolution(int resolution);

    private void clearResolution() throws Exception {
        resolutionResult.set(null);
    }

    private void clearStatus() throws Exception {
        statusResult.set(null);
    }

    private void refreshWalletIfNeeded(int status) {
        // refreshWallet runs only when the wallet status is nonzero and debug logging is enabled.
        if (status != 0 && isLoggerEnabled()) refreshWallet();
    }

    /**
     * The post methods move subclass callbacks, whatever thread they arrive on, onto the handler's
     * thread. Handler posts then run in the order they were made.
     */
    void postCardToken(final String accountId, final String token) {
        handler.post(() -> updateCardToken(accountId, token));
    }

    private void updateCardToken(String accountId, String token) {
        final CardState cardState = cardStates.get(accountId);
        if (cardState != null) cardState.setToken(token);
    }

    void postCardReady(final String accountId) {
        handler.post(() -> emitCardReady(accountId));
    }

    void postCardError(final String accountId, final Throwable t) {
        handler.post(() -> reportCardError(accountId, t));
    }

    private void reportCardError(String accountId, Throwable t) {
        final CardState cardState = cardStates.get(accountId);
        if (cardState != null) cardState.emitError(t, true);
    }

    void logDebug(String msg) {
        logger.logDebug(payName + ": " + msg);
    }

    void logError(String msg) {
        logger.logError(payName + ": " + msg);
    }

    /**
     * Only cards that already hold a token are checked again. Each token is looked up on the
     * device, and the id found, or "", replaces it through updateToken. The resulting 1 or 3 is
     * pushed into the card's subject. Failures are only logged, and the subscription is not kept.
     */
    @SuppressLint("CheckResult")
    void refreshAllCards() {
        logDebug("Refreshing all added cards");
        // This is a live view of the concurrent map, so cards added while the loop runs may or may
        // not be visited.
        final Collection<CardState> cards = cardStates.values();
        for (final CardState state : cards) {
            if (state.hasToken()) {
                state
                    .getTokenList()
                    .flatMap(tokens -> resolveReferences(tokens))
                    .map(cardId -> state.updateToken(cardId))
                    .subscribe(status -> state.emitStatus(status),
                        error -> logRefreshError(error));
            }
        }
    }

    private void logRefreshError(Throwable error) throws Exception {
          logDebug(error.getMessage());
    }

    /**
     * The pipeline runs the shared wallet status, refreshes the wallet when needed, and then runs
     * the per-card check. CardState subscribes to the whole chain.
     */
    private ObservableSource<Integer> startCardCheck(final CardState state) throws Exception {
        return state.checkStatus(cachedStatus()
                .doOnSuccess(walletStatus -> refreshWalletIfNeeded(walletStatus))
                .flatMap(walletStatus -> getCardCheck(state, walletStatus)));
    }

    private SingleSource<Integer> getCardCheck(CardState cardState, Integer walletStatus) throws Exception {
        return checkCardStatus(cardState, walletStatus);
    }

    /**
     * A wallet status of 0 becomes card status 0 with no lookup. Otherwise the stored token is
     * looked up on the device. For example, token "abc" found on the device gives "abc", then
     * updateToken returns 3, and verifyCard passes the 3 through. If the token is not found, the
     * result is 1 and verifyCard asks the server.
     */
    private Single<Integer> checkCardStatus(final CardState cardState, int result) {
        return result == 0
                ? Single.just(result)
                : cardState.getTokenList()
                .flatMap(tokens -> resolveReferences(tokens))
                .map(cardId -> cardState.updateToken(cardId))
                .flatMap(status -> verifyCard(cardState, status));
    }

    private Single<String> resolveReferences(List<String> referenceIds) {
        // An empty list yields "" through markReady without calling the subclass. A non-empty list
        // lets the subclass find which of the ids exists on the device.
        return referenceIds.isEmpty()
                ? Single.fromCallable(() -> markReady())
                : checkExistingCards(referenceIds);
    }

    private SingleSource<Integer> verifyCard(CardState cardState, Integer status) throws Exception {
        // Status 3 means the token is already on the device. Otherwise the server's references for
        // this provider's payType are checked against the device. A match gives 3 and no match
        // gives 1. Because getWalletReferences turns API errors into an empty list, a failed
        // request also ends in 1.
        return status == 3
                ? Single.just(status)
                : getWalletReferences(cardState.account)
                .map(walletReferenceModels -> filterProviderReferences(walletReferenceModels))
                .flatMap(referenceIds -> resolveReferences(referenceIds))
                .map(cardId -> cardState.updateToken(cardId));
    }

    private List<String> filterProviderReferences(List<WalletReferenceModel> walletReferences) {
        final List<String> ids = new ArrayList<>();
        for (WalletReferenceModel walletReference : walletReferences) {
            if (walletReference.isProvider(payType)) ids.add(walletReference.getReference());
        }
        return ids;
    }

    /**
     * "" is the value for no card, which updateToken maps to status 1.
     */
    private String markReady() throws Exception {
        logDebug("Ready");
        return "";
    }

    /**
     * A state is created once per external account id. Of two concurrent callers, the one that
     * loses putIfAbsent takes the stored state. Nothing in this class removes entries.
     */
    private CardState getOrCreateCardState(Card account) {
        // A state is created once per external account id; of two concurrent callers, the one that
        // loses putIfAbsent takes the stored state. Nothing in this class removes entries.
        CardState accountCardState = cardStates.get(account.getExternalAccountId());
        if (accountCardState == null) {
            final CardState created = new CardState(account);
            accountCardState = cardStates.putIfAbsent(account.getExternalAccountId(), created);
            if (accountCardState == null) accountCardState = created;
        }
        return accountCardState;
    }

    private Single<List<WalletReferenceModel>> getWalletReferences(Card account) {
        final String companyId = account.getCompanyId();
        final String externalAccountId = account.getExternalAccountId();
        final String processor = account.getProcessor();
        Single<List<WalletReferenceModel>> walletReferences = referencesCache.get(externalAccountId);
        if (walletReferences == null) {
            // API errors become an empty list, so this step never fails. The cached Single stays
            // in the map until the request ends.
            walletReferences = applySchedulers(apiService.getWalletReferences(companyId, externalAccountId, processor))
                    .map(WalletReferencesResponseModel::getTokens)
                    .onErrorReturnItem(Collections.<WalletReferenceModel>emptyList())
                    .doFinally(() -> removeCachedReferences(externalAccountId))
                    .cache();
            referencesCache.put(externalAccountId, walletReferences);
        }
        return walletReferences;
    }

    protected abstract Completable addTokenToWallet(TokenModel token);

    /**
     * The card must already have state from getStatus, otherwise this fails before any request is
     * made. The Completable reflects only the fetch and addTokenToWallet. The provisioning outcome
     * reaches the status stream through the post methods.
     */
    @Override
    public Completable addCard(final Card account, final String displayName) {
        return Single.fromCallable(() -> findCardState(account))
                .flatMap(cardState -> fetchTokenForCard(account, displayName, cardState))
                .flatMapCompletable(this::addTokenToWallet);
    }

    private SingleSource<TokenModel> fetchTokenForCard(Card account, String displayName, CardState cardState) throws Exception {
        return fetchToken(account, displayName);
    }

    @Override
    public Observable<Integer> getStatus(final Card account) {
        return Observable.just(account)
                .map(requestedAccount -> getOrCreateCardState(requestedAccount))
                .flatMap(cardState -> startCardCheck(cardState))
                ;
    }

    private CardState findCardState(Card account) throws Exception {
        return getCardState(account.getExternalAccountId());
    }

    private Single<TokenModel> fetchToken(Card account, String displayName) {
        final String companyId = account.getCompanyId();
        final String externalAccountId = account.getExternalAccountId();
        final String processor = account.getProcessor();
        return applySchedulers(apiService.getToken(getProviderId(payType), companyId, externalAccountId, processor))
                .map(tokenModel -> withDisplayName(displayName, tokenModel));
    }

    /**
     * The display name is set on the fetched model in place before the model goes to
     * addTokenToWallet.
     */
    private static TokenModel withDisplayName(String displayName, TokenModel tokenModel) throws Exception {
        tokenModel.setDisplayName(displayName);
        return tokenModel;
    }

    /**
     * The id goes into the getToken request. payType 1 gives "google", 2 gives "samsung" and any
     * other value gives "".
     */
    private String getProviderId(int payType) {
        switch (payType) {
            case 1: return "google";
            case 2: return "samsung";
            default: return "";
        }

    }
}
