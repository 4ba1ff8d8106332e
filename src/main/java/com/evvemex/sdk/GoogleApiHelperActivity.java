package com.evvemex.sdk;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.evvemex.sdk.model.TokenModel;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * A class which handles Google Play Services resolutions.
 */
public class GoogleApiHelperActivity extends FragmentActivity {

    private static final String EXTRA_ERROR_CODE = "EXTRA_ERROR_CODE";
    private static final String EXTRA_INTENT_SENDER = "EXTRA_INTENT_SENDER";
    private static final String EXTRA_SETUP = "EXTRA_SETUP";
    private static final String EXTRA_ADD_CARD_DATA = "EXTRA_ADD_CARD_DATA";

    private GoogleApiAvailability availability;
    private SdkLogger logger;
    private GooglePayWalletProvider provider;

    /**
     * Request codes: 1 is a resolution, 2 is the add-card result, 3 is a dismissed error dialog,
     * and 4 is also treated as a resolution. The result is held until onDestroy, so the provider
     * gets at most one callback.
     */
    private int resultCode, requestCode;
    private Intent resultData;

    /*
     * Some Google Play Services resolutions are started with startIntentSenderForResult(), so
     * this activity hosts them in order to receive their results.
     */

    static Intent createSetupIntent(Context context) {
        Intent intent = new Intent(context, GoogleApiHelperActivity.class);
        intent.putExtra(EXTRA_SETUP, true);
        return intent;
    }

    static Intent createErrorIntent(Context context, int errorCode) {
        Intent intent = new Intent(context, GoogleApiHelperActivity.class);
        intent.putExtra(EXTRA_ERROR_CODE, errorCode);
        return intent;
    }

    static Intent createResolutionIntent(Context context, IntentSender intentSender) {
        Intent intent = new Intent(context, GoogleApiHelperActivity.class);
        intent.putExtra(EXTRA_INTENT_SENDER, intentSender);
        return intent;
    }

    static Intent createAddCardIntent(Context context, TokenModel model) {
        Intent intent = new Intent(context, GoogleApiHelperActivity.class);
        intent.putExtra(EXTRA_ADD_CARD_DATA, model);
        return intent;
    }

    private void showErrorDialog(int errorCode) {
        // Request code 3. Dismissing the dialog is reported as a cancelled resolution.
        availability.showErrorDialogFragment(this, errorCode, 3,
                this::onErrorDialogDismissed);
    }

    private void onErrorDialogDismissed(@SuppressWarnings("unused") DialogInterface dialog) {
        finishAsCancelled();
    }

    private void handleAddCard(Intent intent) {
        if (intent.hasExtra(EXTRA_ADD_CARD_DATA)) {
            TokenModel model = intent.getParcelableExtra(EXTRA_ADD_CARD_DATA);
            provider.pushToWallet(this, model);
        }
    }

    /**
     * Launched with request code 1. If sending fails, the error dialog is shown when a fallback
     * error code was given; otherwise the activity finishes with a cancelled resolution.
     */
    private void startResolution(IntentSender resolution, Integer errorCodeForFallback) {
        try {
            startIntentSenderForResult(resolution, 1, null,
                    0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            if (logger != null) {
                logger.logException("Error sending Google Play Services resolution intent", e);
            } else {
                e.printStackTrace();
            }
            if (errorCodeForFallback != null) {
                showErrorDialog(errorCodeForFallback);
            } else {
                finishAsCancelled();
            }
        }
    }

    private void finishAsCancelled() {
        // delivered as a cancelled resolution when the activity is destroyed
        requestCode = 3;
        resultCode = Activity.RESULT_CANCELED;
        resultData = null;
        finish();
    }

    private void handleErrorExtra(Intent intent) {
        // 0 is the default and means there is no error extra.
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
        if (errorCode != 0) {
            // The first preference is to resolve the error.  Otherwise, show an error dialog.
            PendingIntent resolution = availability.getErrorResolutionPendingIntent(this, errorCode,
                    1);
            if (resolution != null) {
                startResolution(resolution.getIntentSender(), errorCode);
            } else {
                showErrorDialog(errorCode);
            }
        }
    }

    private void handleSenderExtra(Intent intent) {
        if (intent.hasExtra(EXTRA_INTENT_SENDER)) {
            IntentSender sender = intent.getParcelableExtra(EXTRA_INTENT_SENDER);
            startResolution(sender, null);
        }
    }

    private void handleSetupExtra(Intent intent) {
        if (intent.hasExtra(EXTRA_SETUP)) {
            provider.requestWalletSetup(this);
        }
    }

    void deliverResult() {
        // Called from onDestroy. Any other code, including the initial 0 when no result came back,
        // delivers nothing.
        if (provider != null && (requestCode == 1 || requestCode == 3 || requestCode == 4)) {
            provider.handleResolution(resultCode);
        } else if (provider != null && requestCode == 2) {
            // The card model is read again from the launching intent.
            TokenModel model = getIntent().getParcelableExtra(EXTRA_ADD_CARD_DATA);
            provider.handleAddCardResult(resultCode, resultData, model);
        }
    }

    void setDependencies(final GooglePayWalletProvider provider, final SdkLogger logger,
                         final GoogleApiAvailability availability) {
        this.provider = provider;
        this.logger = logger;
        this.availability = availability;
    }

    /**
     * @param alreadyCreated true when restored from saved state; the extras are then not
     *                       processed again.
     */
    void handleIntent(boolean alreadyCreated) {
        // Without a provider the activity finishes at once, and deliverResult then does nothing.
        if (provider == null) {
            finish();
            return;
        }
        Intent intent = getIntent();
        // Each handler checks its own extra, so one intent can trigger several of them.
        if (!alreadyCreated) {
            handleErrorExtra(intent);
            handleSenderExtra(intent);
            handleAddCard(intent);
            handleSetupExtra(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only stored here. The provider is called from onDestroy, after finish.
        this.resultCode = resultCode;
        this.requestCode = requestCode;
        resultData = data;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // savedInstanceState is non-null on recreation, so requests already launched are not
        // started twice.
        handleIntent(savedInstanceState != null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        deliverResult();
    }
}
