// Stand-in for the device's Google Play services, for runs and tests on this machine.
package h6;

import com.google.android.gms.identity.intents.model.UserAddress;

/** A request to add a card to the wallet, built with {@link a_3}. */
public final class a_2 {
    private int network;
    private int tokenServiceProvider;
    private byte[] opaquePaymentCard;
    private String lastDigits;
    private UserAddress userAddress;
    private String displayName;

    private a_2() {
    }

    public String getLastDigits() {
        return lastDigits;
    }

    public UserAddress getUserAddress() {
        return userAddress;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static final class a_3 {
        private final a_2 request = new a_2();

        /** Card network. */
        public a_3 d(int value) {
            request.network = value;
            return this;
        }

        /** Token service provider. */
        public a_3 f(int value) {
            request.tokenServiceProvider = value;
            return this;
        }

        /** Opaque payment card bytes. */
        public a_3 e(byte[] value) {
            request.opaquePaymentCard = value;
            return this;
        }

        /** Last digits of the card number. */
        public a_3 c(String value) {
            request.lastDigits = value;
            return this;
        }

        /** Cardholder address. */
        public a_3 g(UserAddress value) {
            request.userAddress = value;
            return this;
        }

        /** Display name. */
        public a_3 b(String value) {
            request.displayName = value;
            return this;
        }

        /** Builds the request. */
        public a_2 a() {
            return request;
        }
    }
}
