// Stand-in for the device's Samsung Pay service, for runs and tests on this machine (no Samsung Pay here).
package com.samsung.android.sdk.samsungpay.v2.card;

import android.os.Bundle;

/** What the app asks to add; the getters let tests read it back via SamsungPayStandIn.addCardRequests(). */
public class AddCardInfo {
    private final String cardType;
    private final String cardBrand;
    private final Bundle cardDetail;

    public AddCardInfo(String cardType, String cardBrand, Bundle cardDetail) {
        this.cardType = cardType;
        this.cardBrand = cardBrand;
        this.cardDetail = cardDetail;
    }

    public String getCardType() {
        return cardType;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    /** The cardDetail's "provisionPayload" string, or null. */
    public String getProvisionPayload() {
        return cardDetail == null ? null : cardDetail.getString("provisionPayload");
    }
}
