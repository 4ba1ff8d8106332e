// Stand-in for the device's Google Play services, for runs and tests on this machine.
package com.google.android.gms.common.api;

/** Names a service API for {@link GoogleApiClient.Builder#addApi(Api)}. */
public final class Api {
}
