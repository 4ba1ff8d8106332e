/*
 * Bridges the SDK's wallet flow to Google Pay through a GoogleApiClient and TapAndPay, turning
 * their callbacks into RxJava results. A status check stores its emitter in pendingRequest and
 * connects. onConnected or handleResolution then runs the active-wallet check, and that result or
 * a connection failure completes the emitter with 1 or 0, or fails it with a WalletException,
 * resolvable with code 2 or 3 in some cases. fetchResolution waits through awaitActivity for an
 * activity and starts GoogleApiHelperActivity, while lifecycle callbacks track the resumed and
 * helper activities. pendingIntentSender and pendingResultCode carry a failure over to the next
 * resolution launch.
 */
package com.evvemex.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evvemex.sdk.model.ClientModel;
import com.evvemex.sdk.model.TokenModel;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.identity.intents.model.UserAddress;
import com.google.android.gms.tapandpay.TapAndPay;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenStatus;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;

import java.util.List;
import java.util.concurrent.TimeUnit;

import api.Address;

import errors.WalletException;

import util.ActivityLifecycleCallbacksAdapter;
import util.WalletRequestFactory;

/**
 * Wallet provider backed by a GoogleApiClient. Setup, resolution and add-card screens are started
 * as GoogleApiHelperActivity intents from whatever activity awaitActivity supplies.
 */
class GooglePayWalletProvider extends AbstractWalletProvider
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private final GoogleApiAvailability availability;
    private final TapAndPay walletClient;
    /**
     * Source of the UserAddress and PushTokenizeRequest builders used by buildUserAddress and
     * pushToWallet.
     */
    private final WalletRequestFactory walletFactory;
    /**
     * Runs the 50 ms polling interval in awaitActivity; create passes the RxJava computation
     * scheduler.
     */
    private final Scheduler scheduler;
    private final GoogleApiClient googleApiClient;

    /**
     * Emitter of the request in flight. completeRequest and failRequest reach it only while it
     * is non-null and its isDisposed() is false.
     */
    private volatile SingleEmitter<Integer> pendingRequest;
    /**
     * Last resumed activity that is not a GoogleApiHelperActivity, set to null on any pause. It is
     * volatile because the lifecycle callbacks write it while awaitActivity reads it on the
     * polling scheduler's thread.
     */
    volatile Activity foregroundActivity;
    /**
     * Set through awaitActivity and cleared when that same activity is destroyed.
     */
    private volatile Activity helperActivity;
    /**
     * Set by a resolvable wallet-status or connection failure and cleared by handleResolution.
     * startWalletActivity prefers it over pendingResultCode when both are set.
     */
    private IntentSender pendingIntentSender;
    /**
     * Set only by an unresolvable connection failure, other than code 16. It feeds the error
     * intent when resolution code 3 is requested and no intent sender is held.
     */
    private Integer pendingResultCode;

    GooglePayWalletProvider(
            Context context,
            GoogleApiClient googleApiClient,
            TapAndPay walletClient,
            SdkLogger logger,
            Scheduler scheduler,
            WalletRequestFactory walletFactory,
            GoogleApiAvailability availability,
            Handler callbackHandler,
            DipApiService dipApiService,
            Scheduler background,
            Scheduler foreground,
            ResponseErrorHandler errorHandler
    ) {
        super(1,
                context, logger, callbackHandler, dipApiService, background, foreground, errorHandler);
        this.googleApiClient = googleApiClient;
        this.walletClient = walletClient;
        this.scheduler = scheduler;
        this.walletFactory = walletFactory;
        this.availability = availability;
        // Registering this instance lets onConnected and onConnectionFailed settle whatever
        // pendingRequest holds at the time.
        googleApiClient.registerConnectionCallbacks(this);
        googleApiClient.registerConnectionFailedListener(this);

        // Tracks the resumed activity and the helper activity
        ((Application) context).registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Each GoogleApiHelperActivity receives this provider, the logger and the
                // availability instance as it is created.
                if (isGoogleApiHelper(activity)) {
                    ((GoogleApiHelperActivity) activity).setDependencies(
                            GooglePayWalletProvider.this, logger, availability);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Compares references, so only the activity recorded by awaitActivity frees the
                // slot. Once it is freed, the next awaitActivity falls back to foregroundActivity.
                if (isHelperActivity(activity)) {
                    helperActivity = null;
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Helper activities are never stored here, so awaitActivity cannot hand back a
                // GoogleApiHelperActivity through this field.
                if (!isGoogleApiHelper(activity)) {
                    foregroundActivity = activity;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Disconnect once the helper activity stops
                if (isHelperActivity(activity) && (googleApiClient.isConnected() || googleApiClient.isConnecting())) {
                    googleApiClient.disconnect();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Cleared on every pause, including the helper's. awaitActivity keeps polling until
                // another activity resumes.
                foregroundActivity = null;
            }
        });

        // Wallet data changes call refreshAllCards, which this class inherits. The listener is
        // tied to googleApiClient.
        walletClient.registerDataChangedListener(googleApiClient, this::refreshAllCards);
    }

    /**
     * Called from awaitActivity's doOnSuccess with the activity it picked. That activity is never
     * a GoogleApiHelperActivity, so helperActivity ends up holding a host activity.
     */
    private void setHelperActivity(Activity activity) throws Exception {
        helperActivity = activity;
    }

    /**
     * Wraps the callback lookup in a Single that always succeeds, with the token when the card is
     * found and an empty string when it is not.
     */
    private Single<String> loadExistingCard(String token) {
        return Single.create(emitter -> checkExistingCard(token, emitter));
    }

    /**
     * Only the empty string is rejected, so null counts as non-empty here.
     */
    private static boolean isNonEmpty(String value) throws Exception {
        return !"".equals(value);
    }

    /**
     * Asynchronous: handleWalletResult receives the outcome and settles the current
     * pendingRequest.
     */
    private void startWalletCheck() {
        walletClient.getActiveWalletId(googleApiClient).setResultCallback(
                this::handleWalletResult
        );
    }

    /**
     * Used by fetchResolution's doFinally. It nulls pendingRequest whichever emitter it holds at
     * that moment.
     */
    private void clearPendingRequest() throws Exception {
        pendingRequest = null;
    }

    /**
     * Skips connect while a connection is already being made. The outcome arrives through
     * onConnected or onConnectionFailed.
     */
    private void connectIfNeeded() {
        if (!googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
    }

    /**
     * Used by createStatusCheck's doFinally, with the same effect as clearPendingRequest.
     */
    private void clearStatus() throws Exception {
        pendingRequest = null;
    }

    /**
     * Builds a client with only the TapAndPay API added. Callbacks are posted on a Handler bound
     * to the main looper, and polling runs on the computation scheduler.
     */
    static GooglePayWalletProvider create(
            Context applicationContext,
            SdkLogger logger,
            DipApiService dipApiService,
            Scheduler background,
            Scheduler foreground,
            ResponseErrorHandler errorHandler
    ) {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(applicationContext)
                .addApi(TapAndPay.TAP_AND_PAY_API)
                .build();
        return new GooglePayWalletProvider(
                applicationContext,
                googleApiClient,
                TapAndPay.TapAndPay,
                logger,
                io.reactivex.schedulers.Schedulers.computation(),
                new WalletRequestFactory(),
                GoogleApiAvailability.getInstance(),
                new Handler(Looper.getMainLooper()),
                dipApiService,
                background,
                foreground,
                errorHandler);
    }

    /**
     * A null address leaves all address fields unset. The name joins first and last with a space,
     * so a null part appears as "null". The mobile number is used when TextUtils.isEmpty reports
     * the phone number empty.
     */
    private UserAddress buildUserAddress(ClientModel client) {
        Address address = client.getAddress();
        UserAddress.Builder builder = walletFactory.newUserAddressBuilder();
        if (address != null) {
            builder
                    .setAddress1(address.getLine1())
                    .setAddress2(address.getLine2())
                    .setCountryCode(address.getCountry())
                    .setPostalCode(address.getPostCode())
                    .setLocality(address.getSuburb())
                    .setAdministrativeArea(address.getState());
        }
        return builder
                .setName(client.getFirstName() + ' ' + client.getLastName())
                .setPhoneNumber(TextUtils.isEmpty(client.getPhoneNumber()) ? client.getMobileNumber() : client.getPhoneNumber())
                .build();
    }

    /**
     * startWalletActivity stores the emitter as pendingRequest. The Single then succeeds or fails
     * only when a later wallet check or failure reaches that emitter.
     */
    private SingleSource<Integer> launchResolution(int resolutionCode, Activity activity)
            throws Exception {
        return Single.create(emitter -> startWalletActivity(resolutionCode, activity, emitter));
    }

    // 1: helper activity, 2: foreground activity, 0: none
    private Integer resolveActivityState(Long tick) throws Exception {
        // The tick value is ignored. helperActivity is checked first, so once recorded it is
        // returned even while another activity is resumed.
        return (helperActivity != null) ? 1 : ((foregroundActivity != null) ? 2 : 0);
    }

    /**
     * Fails the pending request with the error rather than logging it. Nothing happens when no
     * request is waiting or its isDisposed() is true.
     */
    private void failRequest(Throwable error) {
        if (pendingRequest != null && !pendingRequest.isDisposed()) {
            pendingRequest.onError(error);
        }
    }

    /**
     * Example: code 3 with an intent sender opens the resolution intent. Code 3 with only
     * pendingResultCode opens the error intent, and code 2 opens setup. Any other code, or code 3
     * with neither field set, throws, and Single.create turns the throw into onError.
     */
    private void startWalletActivity(int resolutionCode, Activity activity, SingleEmitter<Integer> emitter)
            throws Exception {
        Intent intent;
        if (resolutionCode == 3 && pendingIntentSender != null) {
            intent = GoogleApiHelperActivity.createResolutionIntent(context, pendingIntentSender);
        } else if (resolutionCode == 3 && pendingResultCode != null) {
            intent = GoogleApiHelperActivity.createErrorIntent(context, pendingResultCode);
        } else if (resolutionCode == 2) {
            intent = GoogleApiHelperActivity.createSetupIntent(context);
        } else {
            intent = null;
        }
        if (intent == null) {
            throw WalletException.create(context.getString(R.string.errorGeneric));
        }
        // Assigned only once an intent exists, so a failed launch keeps the previous request.
        pendingRequest = emitter;
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    /**
     * Unlike startWalletActivity, this leaves pendingRequest alone. A throw here inside
     * doOnSuccess makes addTokenToWallet's Completable fail.
     */
    private void addCardToWallet(TokenModel token, Activity activity) throws Exception {
        if (token.getDisplayName() == null) {
            throw new IllegalArgumentException("displayName is required when adding to Google Pay");
        }
        Intent intent = GoogleApiHelperActivity.createAddCardIntent(context, token);

        intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }

    /**
     * If status.isSuccess() holds, the pending request completes with 1. Otherwise 15002 gives a
     * resolvable error with code 2, the setup case. A false hasResolution() gives a plain error.
     * Anything else keeps the intent sender and reports code 3.
     */
    private void handleWalletResult(TapAndPay.GetActiveWalletIdResult result) {
        Status status = result.getStatus();
        if (status.isSuccess()) {
            logDebug("Wallet ID: " + result.getActiveWalletId());
            completeRequest(1);
        } else {
            int statusCode = status.getStatusCode();
            WalletException exception;
            if (statusCode == 15002) {
                logDebug("No active wallet");
                exception = WalletException.resolvable(context.getString(R.string.noActiveWallet),
                        2,
                        context.getString(R.string.actionSetUpWallet));
            } else if (!status.hasResolution()) {
                String message = "Wallet error code: " + statusCode;
                logError(message);
                exception = WalletException.withDetail(context.getString(R.string.errorWallet), message);
            } else {
                logDebug("Wallet error code has resolution: " + statusCode);
                String message = status.getStatusMessage();
                // Kept so a later fetchResolution(3) can launch this resolution through
                // startWalletActivity.
                pendingIntentSender = status.getResolution().getIntentSender();
                if (message == null) {
                    message = context.getString(R.string.errorGeneric);
                }
                exception = WalletException.resolvable(message,
                        3,
                        context.getString(R.string.actionResolve));
            }
            failRequest(exception);
        }
    }

    /**
     * Only logs the id; no request is completed or failed.
     */
    private void handleHardwareId(TapAndPay.GetStableHardwareIdResult result) {
        logDebug("Hardware ID: " + result.getStableHardwareId());
    }

    private void checkAndConnect(SingleEmitter<Integer> emitter) throws Exception {
        // Stored before connecting because onConnected leads to handleWalletResult, which reports
        // to whatever pendingRequest holds. Each new check overwrites it, so only the latest
        // subscriber receives the result.
        pendingRequest = emitter;
        // When not yet connected, onConnected() starts the wallet check
        if (googleApiClient.isConnected()) {
            startWalletCheck();
        } else {
            connectIfNeeded();
        }
    }

    /**
     * Always emits exactly one value. It emits the token when the lookup succeeded, whatever the
     * card's getTokenState(), and an empty string otherwise. The switch only logs.
     */
    private void handleExistingCard(SingleEmitter<String> emitter, String token,
                                    TapAndPay.GetTokenStatusResult result) {
        if (result.getStatus().isSuccess()) {
            TokenStatus card = result.getTokenStatus();
            // Token states outside 2 to 5 log nothing. Each branch still falls through to the same
            // onSuccess(token).
            switch (card.getTokenState()) {
                case 2:
                    logDebug("Ready, existing card pending");
                    break;
                case 3:
                    logDebug("Ready, existing card needs ID");
                    break;
                case 4:
                    logDebug("Ready, existing card suspended");
                    break;
                case 5:
                    logDebug("Ready, existing card " + ((card.isSelected())
                            ? ""
                            : "not ") + "selected");
                    break;
            }
            emitter.onSuccess(token);
        } else {
            logDebug("Ready, existing card not found");
            emitter.onSuccess("");
        }
    }

    /**
     * The result callback settles the emitter. The lookup passes the fixed argument 3 together
     * with the token.
     */
    private void checkExistingCard(String token, SingleEmitter<String> emitter)
            throws Exception {
        walletClient.getTokenStatus(googleApiClient, 3, token).setResultCallback(
              result -> handleExistingCard(emitter, token, result)
        );
    }

    /**
     * Runs when the Flowable is subscribed and logs how many tokens will be looked up.
     */
    private void logExistingTokens(List<String> cardTokens, org.reactivestreams.Subscription subscription)
            throws Exception {
        logDebug("Checking existing " + cardTokens.size() + " tokens");
    }

    private static boolean isPositive(Integer num) throws Exception {
        // Drops state 0 so polling continues. resolveActivityState never returns null, so unboxing
        // is safe.
        return num > 0;
    }

    private Activity selectActivity(Integer status) throws Exception {
        // Reached only with 1 or 2 after the isPositive filter. Any value other than 1 re-reads
        // foregroundActivity at this point.
        return (status == 1) ? helperActivity : foregroundActivity;
    }

    private boolean isHelperActivity(Activity activity) {
        return ((helperActivity != null) && (helperActivity == activity));
    }

    private void completeRequest(int resultCode) {
        // Like failRequest, this is ignored when no emitter is pending or the emitter is disposed.
        // An emitter therefore receives at most one outcome through these two methods.
        if (pendingRequest != null && !pendingRequest.isDisposed()) {
            pendingRequest.onSuccess(resultCode);
        }
    }

    private boolean isGoogleApiHelper(Activity activity) {
        return activity instanceof GoogleApiHelperActivity;
    }

    private boolean isNotGoogleApiHelper(Activity activity) throws Exception {
        return !isGoogleApiHelper(activity);
    }

    // Polls every 50 ms until an activity other than the helper activity is available
    Single<Activity> awaitActivity() {
        // Every tick re-reads both fields. Example: on the first call with only activity X
        // resumed, the state is 2, X is returned and recorded in helperActivity. The next call
        // sees helperActivity X, gets state 1 and returns X at once, even while X is paused, until
        // X is destroyed. With no activity at all the interval keeps ticking and the Single never
        // completes.
        return Observable.interval(0, 50, TimeUnit.MILLISECONDS, scheduler)
                .map(
                        this::resolveActivityState
                )
                .filter(GooglePayWalletProvider::isPositive)
                .map(
                        this::selectActivity
                )
                .filter(this::isNotGoogleApiHelper)
                .take(1)
                .singleOrError()
                .doOnSuccess(this::setHelperActivity);
    }

    /**
     * The Completable completes as soon as the add-card intent is started; it carries no outcome
     * of the add-card screen.
     */
    @Override
    protected io.reactivex.Completable addTokenToWallet(TokenModel tokenModel) {
        return
                awaitActivity()
                    .doOnSuccess(activity -> addCardToWallet(tokenModel, activity))
                    .ignoreElement();
    }

    @Override
    protected Single<String> checkExistingCards(List<String> cardTokens) {
        return Flowable.fromIterable(cardTokens)
                .doOnSubscribe(
                        subscription -> logExistingTokens(cardTokens, subscription)
                )
                .flatMapSingle(
                        this::loadExistingCard
                )
                .filter(
                        GooglePayWalletProvider::isNonEmpty
                )
                .first("");
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        int errorCode = result.getErrorCode();
        String message = result.getErrorMessage();
        if (errorCode == 16) {
            logDebug("Unavailable");
            // Code 16 is treated as unavailable and completes the status with 0 instead of failing
            // it.
            completeRequest(0);
        } else {
            logError("Connection error: " + availability.getErrorString(errorCode));
            int actionLabelId;
            if (result.hasResolution()) {
                // Only the intent sender is set here and pendingResultCode keeps any earlier
                // value; the reverse holds in the else branch.
                pendingIntentSender = result.getResolution().getIntentSender();
                if (message == null) {
                    message = context.getString(R.string.errorGeneric);
                }
                actionLabelId = R.string.actionResolve;
            } else {
                pendingResultCode = errorCode;
                int messageId;
                switch (errorCode) {
                case 1:
                    messageId = R.string.errorServiceMissing;
                    actionLabelId = R.string.actionInstall;
                    break;
                case 2:
                    messageId = R.string.errorUpdateRequired;
                    actionLabelId = R.string.actionUpdate;
                    break;
                case 3:
                    messageId = R.string.errorServiceDisabled;
                    actionLabelId = R.string.actionEnable;
                    break;
                default:
                    messageId = R.string.errorGeneric;
                    actionLabelId = R.string.actionDefault;
                    break;
                }
                if (message == null) {
                    message = context.getString(messageId);
                }
            }
            failRequest(WalletException.resolvable(message,
                    3,
                    context.getString(actionLabelId)));
        }
    }

    /**
     * RESULT_OK posts the issuer token extra, which may be null. Cancel posts the card as ready,
     * and any other code posts an add-card error. All three use the account id from tokenModel.
     */
    void handleAddCardResult(int resultCode, Intent intent, TokenModel tokenModel) {
        String accountId = tokenModel.getExternalAccountId();
        if (resultCode == Activity.RESULT_OK) {
            logDebug("Add card success");
            String cardToken = intent.getStringExtra("extra_issuer_token_id");
            if (cardToken != null) {
                logDebug("Card reference: " + cardToken);
            }
            postCardToken(accountId, cardToken);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            logDebug("Add card cancelled");
            postCardReady(accountId);
        } else {
            logError("Add card error code: " + resultCode);
            postCardError(accountId, WalletException.create(context.getString(R.string.errorAddCard)));
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Starts the check that checkAndConnect leaves to this callback when isConnected() is false.
        startWalletCheck();
    }

    @Override
    protected Single<Integer> fetchResolution(int resolutionCode) {
        return awaitActivity()
                .flatMap(activity -> launchResolution(resolutionCode, activity))
                .doFinally(this::clearPendingRequest);
    }

    /**
     * The given activity hosts wallet creation, so its result goes back to that activity and never
     * touches pendingRequest.
     */
    void requestWalletSetup(Activity activity) {
        walletClient.createWallet(googleApiClient, activity, 4);
    }

    void pushToWallet(Activity activity, TokenModel tokenModel) {
        // The token string is encoded with the platform default charset through getBytes(). The
        // address comes from the token's client through buildUserAddress.
        PushTokenizeRequest request = walletFactory.newPushRequestBuilder()
                .setNetwork(3)
                .setTokenServiceProvider(3)
                .setOpaquePaymentCard(tokenModel.getToken().getBytes())
                .setLastDigits(tokenModel.getPanLastFour())
                .setUserAddress(buildUserAddress(tokenModel.getClient()))
                .setDisplayName(tokenModel.getDisplayName())
                .build();
        // The result is delivered to the given activity, not to this provider.
        walletClient.pushTokenize(googleApiClient, activity, request, 2);
    }

    @Override
    protected Single<Integer> createStatusCheck() {
        // The emitter becomes pendingRequest. The wallet check or connection failure later
        // delivers 1, 0 or an error to it. clearStatus is attached through doFinally.
        return Single.create(
                this::checkAndConnect
        )
        .doFinally(
                this::clearStatus
        );
    }

    void handleResolution(int resultCode) {
        // Both carried-over values are dropped first, so a later code 3 resolution cannot reuse a
        // stale sender or error code.
        pendingIntentSender = null;
        pendingResultCode = null;
        // Example: the user cancels the setup screen, which gives RESULT_CANCELED. The wallet is
        // checked again, and if it is still missing the pending request fails again with code 2.
        if ((resultCode == Activity.RESULT_OK) || (resultCode == Activity.RESULT_CANCELED)) {
            if (googleApiClient.isConnected()) {
                startWalletCheck();
            } else {
                connectIfNeeded();
            }
        } else {
            failRequest(WalletException.withDetail(context.getString(R.string.errorGeneric),
                    "Resolution result code: " + resultCode));
        }
    }

    @Override
    protected void refreshWallet() {
        // Only logs the hardware id; pendingRequest is left untouched.
        walletClient.getStableHardwareId(googleApiClient).setResultCallback(
                this::handleHardwareId
        );
    }

}
