// Stand-in for the device's Samsung Pay service, for runs and tests on this machine (no Samsung Pay here).
package com.samsung.android.sdk.samsungpay.v2;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

/** Answers from {@link SamsungPayStandIn}'s state; listeners are called later on the main looper. */
public class SamsungPay {
    public SamsungPay(Context context, PartnerInfo partnerInfo) {
    }

    /** onSuccess(status, bundle with int "errorReason") from the stand-in state. */
    public void getSamsungPayStatus(final StatusListener listener) {
        final Bundle bundle = new Bundle();
        final int status;
        synchronized (SamsungPayStandIn.class) {
            status = SamsungPayStandIn.status;
            bundle.putInt("errorReason", SamsungPayStandIn.errorReason);
        }
        SamsungPayStandIn.post(() -> listener.onSuccess(status, bundle));
    }

    /** onSuccess(0, bundle with the "walletDMId" and "deviceId" strings); the keys are not checked. */
    public void getWalletInfo(List<String> keys, final StatusListener listener) {
        final Bundle bundle = new Bundle();
        bundle.putString("walletDMId", SamsungPayStandIn.WALLET_DM_ID);
        bundle.putString("deviceId", SamsungPayStandIn.DEVICE_ID);
        SamsungPayStandIn.post(() -> listener.onSuccess(0, bundle));
    }

    /** Records the call; see {@link SamsungPayStandIn#updatePageOpened()}. */
    public void goToUpdatePage() {
        synchronized (SamsungPayStandIn.class) {
            SamsungPayStandIn.updatePageOpened = true;
        }
    }

    /** Records the call and makes the status ready (2, reason 0); see {@link SamsungPayStandIn#activated()}. */
    public void activateSamsungPay() {
        synchronized (SamsungPayStandIn.class) {
            SamsungPayStandIn.activated = true;
            SamsungPayStandIn.status = 2;
            SamsungPayStandIn.errorReason = 0;
        }
    }
}
