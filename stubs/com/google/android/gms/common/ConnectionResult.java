// Stand-in for the device's Google Play services, for runs and tests on this machine.
package com.google.android.gms.common;

import android.app.PendingIntent;

/** Why a connection failed. */
public final class ConnectionResult {
    private final int code;
    private final String message;
    private final PendingIntent resolution;

    public ConnectionResult(int code, String message, PendingIntent resolution) {
        this.code = code;
        this.message = message;
        this.resolution = resolution;
    }

    /** The error code. */
    public int getErrorCode() {
        return code;
    }

    /** The message, or null. */
    public String getErrorMessage() {
        return message;
    }

    /** True when a resolution is attached. */
    public boolean hasResolution() {
        return resolution != null;
    }

    /** The resolution, or null. */
    public PendingIntent getResolution() {
        return resolution;
    }
}
