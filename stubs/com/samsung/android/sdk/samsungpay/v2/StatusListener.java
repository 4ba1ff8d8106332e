// Stand-in for the device's Samsung Pay service, for runs and tests on this machine (no Samsung Pay here).
package com.samsung.android.sdk.samsungpay.v2;

import android.os.Bundle;

public interface StatusListener {
    void onSuccess(int status, Bundle bundle);

    void onFail(int errorCode, Bundle bundle);
}
