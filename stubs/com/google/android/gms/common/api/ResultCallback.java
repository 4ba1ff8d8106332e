// Stand-in for the device's Google Play services, for runs and tests on this machine.
package com.google.android.gms.common.api;

/** Receives the result of a {@link PendingResult} on the main looper. */
public interface ResultCallback<R> {
    void onResult(R result);
}
