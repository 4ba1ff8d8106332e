// Stand-in for the device's Google Play services, for runs and tests on this machine.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;

import com.google.android.gms.tapandpay.WalletStandIn;

/** Error texts, error dialogs and error resolutions for connection error codes. */
public final class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    /** The single instance. */
    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** A short text for an error code. */
    public String getErrorString(int errorCode) {
        switch (errorCode) {
            case 0: return "Success";
            case 1: return "Service missing";
            case 2: return "Service update required";
            case 3: return "Service disabled";
            case 16: return "API unavailable";
            default: return "Error " + errorCode;
        }
    }

    /**
     * Shows an AlertDialog with the error text and a cancel button; cancelling it (button, back
     * or outside touch) calls cancelListener. Returns false, showing nothing, for code 0.
     */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode,
                                           DialogInterface.OnCancelListener cancelListener) {
        if (errorCode == 0) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setMessage(getErrorString(errorCode))
                .setOnCancelListener(cancelListener)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .show();
        return true;
    }

    /** The resolution of the configured connection error when it has this code and is resolvable, else null. */
    public PendingIntent getErrorResolutionPendingIntent(Context context, int errorCode, int requestCode) {
        ConnectionResult configured = WalletStandIn.connectionResult(context);
        return configured != null && configured.getErrorCode() == errorCode ? configured.getResolution() : null;
    }
}
