/*
 * Connects the wallet-provider base class to the Samsung Pay SDK as payType 2. Status checks call
 * getSamsungPayStatus and turn its status and error reason into 0, 1, or a ProvisionException.
 * Resolvable exceptions carry the resolution types 1 and 2, which fetchResolution later acts on.
 * Device lookups list the cards in Samsung Pay and return the first requested id found, or "".
 * Adding a card passes the server's provisioning payload to CardManager.addCard, and the listener
 * reports the outcome back through postCardToken or postCardError.
 */
package com.evvemex.sdk;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.evvemex.sdk.model.TokenModel;
import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SamsungPay;
import com.samsung.android.sdk.samsungpay.v2.SpaySdk;
import com.samsung.android.sdk.samsungpay.v2.StatusListener;
import com.samsung.android.sdk.samsungpay.v2.card.AddCardInfo;
import com.samsung.android.sdk.samsungpay.v2.card.AddCardListener;
import com.samsung.android.sdk.samsungpay.v2.card.Card;
import com.samsung.android.sdk.samsungpay.v2.card.CardManager;
import com.samsung.android.sdk.samsungpay.v2.card.GetCardListener;
import com.samsung.android.sdk.samsungpay.v2.payment.PaymentManager;

import errors.ProvisionException;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

class SamsungWalletProvider extends AbstractWalletProvider {

    private final SamsungPay samsungPay;
    private final CardManager cardManager;

    SamsungWalletProvider(Context context, SamsungPay samsungPay, CardManager cardManager, final PaymentManager paymentManager, SdkLogger logger, Handler handler, DipApiService dipApiService, Scheduler ioScheduler, Scheduler mainScheduler, ResponseErrorHandler errorHandler) {
        super(2, context, logger, handler, dipApiService, ioScheduler, mainScheduler, errorHandler);
        this.samsungPay = samsungPay;
        this.cardManager = cardManager;
    }

    /**
     * All three SDK objects share one PartnerInfo with the given app id, tagged with the APP2APP
     * service type. The handler uses the main looper, so the base class's post callbacks run on
     * the main thread.
     */
    static SamsungWalletProvider create(String samsungAppId, Context context, SdkLogger logger, DipApiService dipApiService, Scheduler ioScheduler, Scheduler mainScheduler, ResponseErrorHandler errorHandler) {
        final Bundle bundle = new Bundle(1);
        bundle.putString("PartnerServiceType", SpaySdk.ServiceType.APP2APP.toString());
        final PartnerInfo partnerInfo = new PartnerInfo(samsungAppId, bundle);
        return new SamsungWalletProvider(
                context,
                new SamsungPay(context, partnerInfo),
                new CardManager(context, partnerInfo),
                new PaymentManager(context, partnerInfo),
                logger,
                new Handler(Looper.getMainLooper()),
                dipApiService,
                ioScheduler,
                mainScheduler,
                errorHandler);
    }

    /**
     * Every outcome ends in onSuccess. The result is the matching id, or "" when the list is null,
     * nothing matches, or getAllCards fails. The base class therefore treats a failed lookup as no
     * card, which is status 1. Error codes are only logged.
     */
    private void getExistingCardId(final List<String> cardIds, final SingleEmitter<String> emitter) throws Exception {
        logDebug("Checking existing " + cardIds.size() + " tokens");
        cardManager.getAllCards(null, new GetCardListener() {
            @Override
            public void onSuccess(List<Card> list) {
                logDebug((list == null ? 0 : list.size()) + " cards in wallet");
                final String cardId = list != null ? findMatchingCardId(list, cardIds) : "";
                logDebug("Ready, existing card " + (!"".equals(cardId) ? "" : "not") + "found");
                emitter.onSuccess(cardId);
            }

            @Override public void onFail(int errorCode, Bundle bundle) {
                logDebug("Ready, getAllCards fail: " + errorCode + ", " + (bundle == null ? 0 : bundle.getInt("errorReason")));
                emitter.onSuccess("");
            }
        });
    }

    /**
     * The order of cardIds decides the result, not the order of the wallet. For example, cardIds
     * [b, a] with wallet cards a and b returns b.
     */
    private String findMatchingCardId(List<Card> cards, final List<String> cardIds) {
        for (String cardId : cardIds) {
            for (Card card : cards) {
                if (cardId.equals(card.getCardId())) return card.getCardId();
            }
        }
        return "";
    }

    @Override protected Single<String> checkExistingCards(final List<String> cardIds) {
        return Single.create(emitter -> getExistingCardId(cardIds, emitter));
    }

    /**
     * Status 2 emits 1, and status 0 emits 0, which makes the base class skip card lookups. Any
     * other status becomes an error: reason -357 gives a resolvable error of type 1, reason -356
     * gives type 2, and every other reason gives a plain error with detail. A failed call (onFail)
     * also gives a plain error.
     */
    private void checkSamsungPayStatus(final SingleEmitter<Integer> emitter) throws Exception {

        samsungPay.getSamsungPayStatus(new StatusListener() {

            @Override
            public void onFail(int errorCode, Bundle bundle) {
                final String error = "Status failed with error: " + errorCode;
                logError(error);
                emitter.onError(ProvisionException.withDetail(context.getString(R.string.samsungPayError), error));
            }

            @Override
            public void onSuccess(int status, Bundle bundle) {
                // A missing bundle reads as reason 0, which matches none of the special reasons.
                final int errorReason = bundle == null ? 0 : bundle.getInt("errorReason");
                if (status == 2) {
                    emitter.onSuccess(1);
                }
                else if (status == 0) {
                    logDebug("Not supported, reason: " + errorReason);
                    emitter.onSuccess(0);
                }
                else if (errorReason == -357) {
                    logDebug("Update required");
                    emitter.onError(
                            ProvisionException.resolvable(context.getString(R.string.updateRequired),
                                    1,
                                    context.getString(R.string.updateRequiredAction)
                            )
                    );

                }
                else if (errorReason == -356) {
                    logDebug("Setup required");
                    emitter.onError(
                            ProvisionException.resolvable(context.getString(R.string.setupRequired),
                                    2,
                                    context.getString(R.string.setupRequiredAction)
                            )
                    );
                }
                else {
                    final String error = "Status failed with error " + status + ", reason: " + errorReason;
                    logError(error);
                    emitter.onError(ProvisionException.withDetail(context.getString(R.string.samsungPayError), error));
                }
            }
        });
    }

    @Override
    protected Single<Integer> createStatusCheck() {
        return Single.create(emitter -> checkSamsungPayStatus(emitter));
    }

    @Override
    protected void refreshWallet() {
        // This only logs the two values, and a failure is ignored. The base class calls it only
        // when debug logging is on.
        samsungPay.getWalletInfo(Arrays.asList("walletDMId", "deviceId"), new StatusListener() {
            @Override
            public void onSuccess(int status, Bundle bundle) {
                logDebug("Wallet ID: " + bundle.getString("walletDMId"));
                logDebug("Device ID: " + bundle.getString("deviceId"));
            }

            @Override public void onFail(int errorCode, Bundle bundle) {

            }
        });
    }

    /**
     * The Completable completes once cardManager.addCard returns. The added card or the error
     * arrives through the listener.
     */
    @Override protected Completable addTokenToWallet(final TokenModel tokenModel) {
        return Completable.fromAction(() -> addCardToWallet(tokenModel));
    }

    private void addCardToWallet(final TokenModel tokenModel) {
        final String accountId = tokenModel.getExternalAccountId();
        final Bundle cardInfo = new Bundle(1);
        cardInfo.putString("provisionPayload", tokenModel.getToken());
        // Every token is added with the same fixed card-type strings. The server payload goes
        // under "provisionPayload".
        final AddCardInfo addCardInfo = new AddCardInfo("DEBIT", "MC", cardInfo);
        cardManager.addCard(addCardInfo, new AddCardListener() {
            @Override
            public void onSuccess(int statusCode, Card card) {
                logDebug("Card ID: " + card.getCardId());
                // The Samsung card id becomes the card's token, which emits 3 on the handler
                // thread.
                postCardToken(accountId, card.getCardId());
            }

            @Override public void onFail(int errorCode, Bundle bundle) {
                final int reason = bundle == null ? 0 : bundle.getInt("errorReason");
                logError("AddCard failed with error " + errorCode + ", reason: " + reason);
                // Network error codes are checked first, so they are reported as an IOException
                // whatever the reason is.
                if (handleNetworkError(accountId, errorCode)) {
                    return;
                }
                final int reasonId;
                // Reasons -506 and -500 get their own messages, and every other reason gets the
                // generic Samsung Pay error.
                switch (reason) {
                    case -506:
                        reasonId = R.string.addCardError506;
                        break;
                    case -500:
                        reasonId = R.string.addCardError500;
                        break;
                    default:
                        reasonId = R.string.samsungPayError;
                }
                postCardError(accountId, ProvisionException.create(context.getString(reasonId)));
            }

            @Override
            public void onProgress(int currentCount, int totalCount, Bundle bundle) {

            }
        });
    }

    private boolean handleNetworkError(String accountId, int errorCode) {
        final Throwable t = getNetworkError(errorCode);
        if (t != null) {
            postCardError(accountId, t);
            return true;
        }
        return false;
    }
    /**
     * Codes -21, -22 and -103 become an IOException. Any other code returns null, so onFail goes
     * on to the reason mapping.
     */
    private Throwable getNetworkError(int errorCode) {
        switch (errorCode) {
            case -21:
            case -22:
            case -103:
                return new IOException("Samsung Pay network error " + errorCode);
        }
        return null;
    }

    @Override protected Single<Integer> fetchResolution(final int resolution) {
        return Single.fromCallable(() -> resolveSetupAction(resolution));
    }

    /**
     * Type 1 opens the update page and type 2 activates Samsung Pay, while any other type is only
     * logged. Every path then throws a resolvable error of type 4, so the resolution never
     * succeeds, and getStatusForType subscribers receive this error.
     */
    private Integer resolveSetupAction(int resolveType) throws Exception {
        switch (resolveType) {
            case 1:
                samsungPay.goToUpdatePage();
                break;
            case 2:
                samsungPay.activateSamsungPay();
                break;
            default:
                logError("Unknown resolution " + resolveType);
        }
        throw ProvisionException.resolvable(context.getString(R.string.resolutionPending),
                4,
                context.getString(R.string.resolutionPendingAction));
    }
}
