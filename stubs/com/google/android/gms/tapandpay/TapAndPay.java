// Stand-in for the device's Google Play services, for runs and tests on this machine.
package com.google.android.gms.tapandpay;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;
import com.google.android.gms.tapandpay.issuer.TokenStatus;

/** The wallet API. {@link #TapAndPay} is the in-memory wallet {@link WalletStandIn}. */
public interface TapAndPay {
    TapAndPay TapAndPay = new WalletStandIn();
    Api TAP_AND_PAY_API = new Api();

    /** Told, on the main looper, that the wallet's cards changed. */
    interface DataChangedListener {
        void onDataChanged();
    }

    /** Active wallet result. */
    final class GetActiveWalletIdResult {
        private final Status status;
        private final String walletId;

        public GetActiveWalletIdResult(Status status, String walletId) {
            this.status = status;
            this.walletId = walletId;
        }

        public Status getStatus() {
            return status;
        }

        /** The wallet id, or null on failure. */
        public String getActiveWalletId() {
            return walletId;
        }
    }

    /** Hardware id result. */
    final class GetStableHardwareIdResult {
        private final String hardwareId;

        public GetStableHardwareIdResult(String hardwareId) {
            this.hardwareId = hardwareId;
        }

        public String getStableHardwareId() {
            return hardwareId;
        }
    }

    /** Token status result. */
    final class GetTokenStatusResult {
        private final Status status;
        private final TokenStatus tokenStatus;

        public GetTokenStatusResult(Status status, TokenStatus tokenStatus) {
            this.status = status;
            this.tokenStatus = tokenStatus;
        }

        public Status getStatus() {
            return status;
        }

        /** The card's state, or null on failure. */
        public TokenStatus getTokenStatus() {
            return tokenStatus;
        }
    }

    /** Adds the requested card and starts the add-card screen for a result. */
    void pushTokenize(GoogleApiClient client, Activity activity, PushTokenizeRequest request, int requestCode);

    /** Registers a data-changed listener. */
    void registerDataChangedListener(GoogleApiClient client, DataChangedListener listener);

    /** The state of the card with this issuer token id. */
    PendingResult<GetTokenStatusResult> getTokenStatus(GoogleApiClient client, int tokenServiceProvider, String issuerTokenId);

    /** The device's stable hardware id. */
    PendingResult<GetStableHardwareIdResult> getStableHardwareId(GoogleApiClient client);

    /** The active wallet's id. */
    PendingResult<GetActiveWalletIdResult> getActiveWalletId(GoogleApiClient client);

    /** Creates the wallet and starts the set-up screen for a result. */
    void createWallet(GoogleApiClient client, Activity activity, int requestCode);
}
