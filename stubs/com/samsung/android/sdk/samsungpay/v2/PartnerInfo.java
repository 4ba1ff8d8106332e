// Stand-in for the device's Samsung Pay service, for runs and tests on this machine (no Samsung Pay here).
package com.samsung.android.sdk.samsungpay.v2;

import android.os.Bundle;

/** Partner registration; the stand-in service accepts any partner. */
public class PartnerInfo {
    public PartnerInfo(String serviceId, Bundle data) {
    }
}
