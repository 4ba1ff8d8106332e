// Stand-in for the device's Samsung Pay service, for runs and tests on this machine (no Samsung Pay here).
package com.samsung.android.sdk.samsungpay.v2.payment;

import android.content.Context;

import com.samsung.android.sdk.samsungpay.v2.PartnerInfo;

/** Only constructed by the SDK; the stand-in has no payment calls. */
public class PaymentManager {
    public PaymentManager(Context context, PartnerInfo partnerInfo) {
    }
}
