// Stand-in for the device's Samsung Pay service, for runs and tests on this machine (no Samsung Pay here).
package com.samsung.android.sdk.samsungpay.v2;

public interface SpaySdk {
    enum ServiceType { APP2APP }
}
