// Stand-in for the device's Google Play services, for runs and tests on this machine.
package h6;

/** State of a card held by the wallet. */
public final class b_2 {
    private final int tokenState;
    private final boolean isDefault;

    public b_2(int tokenState, boolean isDefault) {
        this.tokenState = tokenState;
        this.isDefault = isDefault;
    }

    /** Token state (2 pending, 3 needs identity check, 4 suspended, 5 active). */
    public int q() {
        return tokenState;
    }

    /** True when this is the wallet's default (selected) card. */
    public boolean t() {
        return isDefault;
    }
}
