// Stand-in for the device's Google Play services, for runs and tests on this machine.
package com.google.android.gms.tapandpay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenStatus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory wallet behind {@link TapAndPay#TapAndPay} and the control class for tests and
 * examples. Default state (also after {@link #reset()}): connection succeeds, an active wallet
 * exists, no cards. The first card held is the default (selected) one.
 */
public final class WalletStandIn implements TapAndPay {
    /** Action of the add-card screen started by pushTokenize(...); carries {@link #EXTRA_ISSUER_TOKEN_ID}. */
    public static final String ACTION_ADD_CARD = "com.google.android.gms.tapandpay.WalletStandIn.ADD_CARD";
    /** Action of the wallet set-up screen started by createWallet(...). */
    public static final String ACTION_SET_UP_WALLET = "com.google.android.gms.tapandpay.WalletStandIn.SET_UP_WALLET";
    /** Action of the intent behind every resolution PendingIntent. */
    public static final String ACTION_RESOLVE = "com.google.android.gms.tapandpay.WalletStandIn.RESOLVE";
    public static final String EXTRA_ISSUER_TOKEN_ID = "extra_issuer_token_id";
    public static final String WALLET_ID = "stand-in-wallet";
    public static final String HARDWARE_ID = "stand-in-hardware";
    /** Status code for an unknown issuer token id. */
    public static final int TOKEN_NOT_FOUND = 15003;
    /** Status code when no wallet is active. */
    public static final int NO_ACTIVE_WALLET = 15002;

    private static int connectionCode;
    private static boolean connectionResolvable;
    private static String connectionMessage;
    private static int walletCode;
    private static boolean walletResolvable;
    private static String walletMessage;
    private static boolean activeWallet = true;
    private static int pushCount;
    private static final Map<String, Integer> cards = new LinkedHashMap<>();
    private static final List<PushTokenizeRequest> pushed = new ArrayList<>();
    private static final List<DataChangedListener> listeners = new ArrayList<>();

    WalletStandIn() {
    }

    /** Back to the default state; also forgets pushed requests and data-changed listeners. */
    public static synchronized void reset() {
        connectionCode = 0;
        walletCode = 0;
        activeWallet = true;
        pushCount = 0;
        cards.clear();
        pushed.clear();
        listeners.clear();
    }

    /** Makes later connects fail with this code (0: succeed); resolvable attaches a resolution. */
    public static synchronized void setConnectionError(int code, boolean resolvable, String message) {
        connectionCode = code;
        connectionResolvable = resolvable;
        connectionMessage = message;
    }

    /** Makes the active wallet query fail with this code (0: answer from the wallet state). */
    public static synchronized void setWalletError(int code, boolean resolvable, String message) {
        walletCode = code;
        walletResolvable = resolvable;
        walletMessage = message;
    }

    public static synchronized void setActiveWallet(boolean active) {
        activeWallet = active;
    }

    /** Adds or updates a card and tells the data-changed listeners. */
    public static void addCard(String issuerTokenId, int tokenState) {
        synchronized (WalletStandIn.class) {
            cards.put(issuerTokenId, tokenState);
        }
        notifyDataChanged();
    }

    /** The add-card requests received so far, oldest first. */
    public static synchronized List<PushTokenizeRequest> pushedRequests() {
        return new ArrayList<>(pushed);
    }

    /** The configured connection error, or null when connecting succeeds. */
    public static synchronized ConnectionResult connectionResult(Context context) {
        return connectionCode == 0 ? null : new ConnectionResult(connectionCode, connectionMessage,
                connectionResolvable ? resolution(context, connectionCode) : null);
    }

    private static PendingIntent resolution(Context context, int code) {
        Intent intent = new Intent(ACTION_RESOLVE).setPackage(context.getPackageName());
        return PendingIntent.getActivity(context, code, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    private static void notifyDataChanged() {
        Handler handler = new Handler(Looper.getMainLooper());
        synchronized (WalletStandIn.class) {
            for (DataChangedListener listener : listeners) {
                handler.post(listener::onDataChanged);
            }
        }
    }

    @Override
    public void pushTokenize(GoogleApiClient client, Activity activity, PushTokenizeRequest request, int requestCode) {
        String issuerTokenId;
        synchronized (WalletStandIn.class) {
            issuerTokenId = "stand-in-token-" + ++pushCount;
            cards.put(issuerTokenId, 5);
            pushed.add(request);
        }
        notifyDataChanged();
        activity.startActivityForResult(
                new Intent(ACTION_ADD_CARD).putExtra(EXTRA_ISSUER_TOKEN_ID, issuerTokenId), requestCode);
    }

    @Override
    public void registerDataChangedListener(GoogleApiClient client, DataChangedListener listener) {
        synchronized (WalletStandIn.class) {
            listeners.add(listener);
        }
    }

    @Override
    public PendingResult<GetTokenStatusResult> getTokenStatus(GoogleApiClient client, int tokenServiceProvider, String issuerTokenId) {
        synchronized (WalletStandIn.class) {
            Integer state = cards.get(issuerTokenId);
            return new PendingResult<>(state == null
                    ? new GetTokenStatusResult(new Status(TOKEN_NOT_FOUND, "Token not found", null), null)
                    : new GetTokenStatusResult(new Status(0, null, null), new TokenStatus(state,
                            issuerTokenId.equals(cards.keySet().iterator().next()))));
        }
    }

    @Override
    public PendingResult<GetStableHardwareIdResult> getStableHardwareId(GoogleApiClient client) {
        return new PendingResult<>(new GetStableHardwareIdResult(HARDWARE_ID));
    }

    @Override
    public PendingResult<GetActiveWalletIdResult> getActiveWalletId(GoogleApiClient client) {
        synchronized (WalletStandIn.class) {
            Status status = walletCode != 0
                    ? new Status(walletCode, walletMessage,
                            walletResolvable ? resolution(client.getContext(), walletCode) : null)
                    : new Status(activeWallet ? 0 : NO_ACTIVE_WALLET, null, null);
            return new PendingResult<>(new GetActiveWalletIdResult(status, status.isSuccess() ? WALLET_ID : null));
        }
    }

    @Override
    public void createWallet(GoogleApiClient client, Activity activity, int requestCode) {
        setActiveWallet(true);
        activity.startActivityForResult(new Intent(ACTION_SET_UP_WALLET), requestCode);
    }
}
