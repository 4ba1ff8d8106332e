/*
 * Writes the SDK's messages to the Android log under the single tag EML_SDK. The debug flag is
 * fixed at construction and can be read back through isDebugEnabled.
 */
package com.evvemex.sdk;

import android.util.Log;

class SdkLogger {
    private final boolean debugEnabled;

    SdkLogger(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public void logDebug(String message)
    {
        // When the flag is false the message is dropped, although the caller has already built the
        // string.
        if (debugEnabled) {
            Log.d("EML_SDK", message);
        }
    }

    /**
     * Errors and exceptions are always logged; only logDebug honours the debug flag.
     */
    public void logError(String message)
    {
        Log.e("EML_SDK", message);
    }

    public void logException(String message, Throwable e)
    {
        Log.e("EML_SDK", message, e);
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }
}
