// Stand-in for the device's Google Play services, for runs and tests on this machine.
package com.google.android.gms.tapandpay.issuer;

/** State of a card held by the wallet. */
public final class TokenStatus {
    private final int tokenState;
    private final boolean isDefault;

    public TokenStatus(int tokenState, boolean isDefault) {
        this.tokenState = tokenState;
        this.isDefault = isDefault;
    }

    /** Token state (2 pending, 3 needs identity check, 4 suspended, 5 active). */
    public int getTokenState() {
        return tokenState;
    }

    /** True when this is the wallet's default (selected) card. */
    public boolean isSelected() {
        return isDefault;
    }
}
