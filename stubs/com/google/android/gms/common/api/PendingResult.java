// Stand-in for the device's Google Play services, for runs and tests on this machine.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result that is already known and handed to its callback asynchronously on the main looper. */
public final class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** Posts the result to the callback on the main looper. */
    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
