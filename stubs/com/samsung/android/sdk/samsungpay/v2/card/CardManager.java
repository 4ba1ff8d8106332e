// Stand-in for the device's Samsung Pay service, for runs and tests on this machine (no Samsung Pay here).
package com.samsung.android.sdk.samsungpay.v2.card;

import android.content.Context;
import android.os.Bundle;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;
import com.samsung.android.sdk.samsungpay.v2.SamsungPayStandIn;

/** Works on the in-memory wallet of {@link SamsungPayStandIn}; listeners are called later on the main looper. */
public class CardManager {
    public CardManager(Context context, PartnerInfo partnerInfo) {
    }

    /** onSuccess with every card in the wallet; the filter is ignored. */
    public void getAllCards(Bundle filter, GetCardListener listener) {
        SamsungPayStandIn.getAllCards(listener);
    }

    /** onSuccess(0, card with a fresh id now in the wallet), or onFail as set by failAddCard. */
    public void addCard(AddCardInfo info, AddCardListener listener) {
        SamsungPayStandIn.addCard(info, listener);
    }
}
