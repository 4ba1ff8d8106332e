// Stand-in for the device's Google Play services, for runs and tests on this machine.
package f6;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** The wallet API. {@link #a} is the in-memory wallet {@link WalletStandIn}. */
public interface a_2 {
    a_2 a = new WalletStandIn();
    Api d = new Api();

    /** Told, on the main looper, that the wallet's cards changed. */
    interface DataChangedListener {
        void onDataChanged();
    }

    /** Active wallet result. */
    final class b_2 {
        private final Status status;
        private final String walletId;

        public b_2(Status status, String walletId) {
            this.status = status;
            this.walletId = walletId;
        }

        public Status h() {
            return status;
        }

        /** The wallet id, or null on failure. */
        public String l() {
            return walletId;
        }
    }

    /** Hardware id result. */
    final class c_2 {
        private final String hardwareId;

        public c_2(String hardwareId) {
            this.hardwareId = hardwareId;
        }

        public String j() {
            return hardwareId;
        }
    }

    /** Token status result. */
    final class d_2 {
        private final Status status;
        private final h6.b_2 tokenInfo;

        public d_2(Status status, h6.b_2 tokenInfo) {
            this.status = status;
            this.tokenInfo = tokenInfo;
        }

        public Status h() {
            return status;
        }

        /** The card's state, or null on failure. */
        public h6.b_2 n() {
            return tokenInfo;
        }
    }

    /** Adds the requested card and starts the add-card screen for a result. */
    void a(GoogleApiClient client, Activity activity, h6.a_2 request, int requestCode);

    /** Registers a data-changed listener. */
    void b(GoogleApiClient client, DataChangedListener listener);

    /** The state of the card with this issuer token id. */
    PendingResult<d_2> c(GoogleApiClient client, int tokenServiceProvider, String issuerTokenId);

    /** The device's stable hardware id. */
    PendingResult<c_2> d(GoogleApiClient client);

    /** The active wallet's id. */
    PendingResult<b_2> e(GoogleApiClient client);

    /** Creates the wallet and starts the set-up screen for a result. */
    void f(GoogleApiClient client, Activity activity, int requestCode);
}
