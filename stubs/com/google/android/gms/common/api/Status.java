// Stand-in for the device's Google Play services, for runs and tests on this machine.
package com.google.android.gms.common.api;

import android.app.PendingIntent;

/** Outcome of a service call: code 0 is success. */
public final class Status {
    private final int code;
    private final String message;
    private final PendingIntent resolution;

    public Status(int code, String message, PendingIntent resolution) {
        this.code = code;
        this.message = message;
        this.resolution = resolution;
    }

    /** True for code 0. */
    public boolean isSuccess() {
        return code == 0;
    }

    /** The status code. */
    public int getStatusCode() {
        return code;
    }

    /** True when a resolution is attached. */
    public boolean hasResolution() {
        return resolution != null;
    }

    /** The message, or null. */
    public String getStatusMessage() {
        return message;
    }

    /** The resolution, or null. */
    public PendingIntent getResolution() {
        return resolution;
    }
}
