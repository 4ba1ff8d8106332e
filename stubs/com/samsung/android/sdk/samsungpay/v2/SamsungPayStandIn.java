// Stand-in for the device's Samsung Pay service, for runs and tests on this machine (no Samsung Pay here).
package com.samsung.android.sdk.samsungpay.v2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.samsungpay.v2.card.AddCardInfo;
import com.samsung.android.sdk.samsungpay.v2.card.AddCardListener;
import com.samsung.android.sdk.samsungpay.v2.card.Card;
import com.samsung.android.sdk.samsungpay.v2.card.GetCardListener;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the stand-in Samsung Pay service, shared by every SamsungPay and CardManager. Tests set it
 * up and check it here. Default (and after {@link #reset()}): status 2 (ready), errorReason 0, empty
 * wallet, no add-card failure, nothing opened or activated.
 */
public final class SamsungPayStandIn {
    static final String WALLET_DM_ID = "standin-wallet";
    static final String DEVICE_ID = "standin-device";

    static int status = 2;
    static int errorReason;
    static boolean updatePageOpened;
    static boolean activated;
    private static final List<String> wallet = new ArrayList<String>();
    private static final List<AddCardInfo> requests = new ArrayList<AddCardInfo>();
    private static int failCode;
    private static int failReason;
    private static boolean failing;
    private static int lastId;

    private SamsungPayStandIn() {
    }

    public static synchronized void reset() {
        status = 2;
        errorReason = 0;
        updatePageOpened = false;
        activated = false;
        wallet.clear();
        requests.clear();
        failing = false;
        failCode = 0;
        failReason = 0;
        lastId = 0;
    }

    /** Status answered by getSamsungPayStatus: 0 not supported, 1 not ready, 2 ready. */
    public static synchronized void setStatus(int newStatus, int newErrorReason) {
        status = newStatus;
        errorReason = newErrorReason;
    }

    /** Puts a card with this id in the wallet. */
    public static synchronized void addCard(String cardId) {
        wallet.add(cardId);
    }

    /** From now until reset(), CardManager.addCard fails with onFail(errorCode, {"errorReason": errorReason}). */
    public static synchronized void failAddCard(int errorCode, int reason) {
        failing = true;
        failCode = errorCode;
        failReason = reason;
    }

    /** Ids of the cards in the wallet, oldest first (a copy). */
    public static synchronized List<String> cards() {
        return new ArrayList<String>(wallet);
    }

    /** Every AddCardInfo given to CardManager.addCard, failed ones included, oldest first (a copy). */
    public static synchronized List<AddCardInfo> addCardRequests() {
        return new ArrayList<AddCardInfo>(requests);
    }

    public static synchronized boolean updatePageOpened() {
        return updatePageOpened;
    }

    public static synchronized boolean activated() {
        return activated;
    }

    /** Service side of CardManager.getAllCards: the wallet's cards, delivered on the main looper. */
    public static void getAllCards(final GetCardListener listener) {
        final List<Card> cards = new ArrayList<Card>();
        for (String id : cards()) {
            cards.add(new Card(id));
        }
        post(() -> listener.onSuccess(cards));
    }

    /** Service side of CardManager.addCard: adds a card with a fresh id, or fails as configured. */
    public static void addCard(AddCardInfo info, final AddCardListener listener) {
        final Bundle error = new Bundle();
        final int code;
        String id = null;
        synchronized (SamsungPayStandIn.class) {
            requests.add(info);
            code = failCode;
            if (failing) {
                error.putInt("errorReason", failReason);
            } else {
                do {
                    id = "standin-card-" + (++lastId);
                } while (wallet.contains(id));
                wallet.add(id);
            }
        }
        if (id == null) {
            post(() -> listener.onFail(code, error));
        } else {
            final Card card = new Card(id);
            post(() -> listener.onSuccess(0, card));
        }
    }

    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
