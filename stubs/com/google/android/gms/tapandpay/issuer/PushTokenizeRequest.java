// Stand-in for the device's Google Play services, for runs and tests on this machine.
package com.google.android.gms.tapandpay.issuer;

import com.google.android.gms.identity.intents.model.UserAddress;

/** A request to add a card to the wallet, built with {@link Builder}. */
public final class PushTokenizeRequest {
    private int network;
    private int tokenServiceProvider;
    private byte[] opaquePaymentCard;
    private String lastDigits;
    private UserAddress userAddress;
    private String displayName;

    private PushTokenizeRequest() {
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

    public static final class Builder {
        private final PushTokenizeRequest request = new PushTokenizeRequest();

        /** Card network. */
        public Builder setNetwork(int value) {
            request.network = value;
            return this;
        }

        /** Token service provider. */
        public Builder setTokenServiceProvider(int value) {
            request.tokenServiceProvider = value;
            return this;
        }

        /** Opaque payment card bytes. */
        public Builder setOpaquePaymentCard(byte[] value) {
            request.opaquePaymentCard = value;
            return this;
        }

        /** Last digits of the card number. */
        public Builder setLastDigits(String value) {
            request.lastDigits = value;
            return this;
        }

        /** Cardholder address. */
        public Builder setUserAddress(UserAddress value) {
            request.userAddress = value;
            return this;
        }

        /** Display name. */
        public Builder setDisplayName(String value) {
            request.displayName = value;
            return this;
        }

        /** Builds the request. */
        public PushTokenizeRequest build() {
            return request;
        }
    }
}
