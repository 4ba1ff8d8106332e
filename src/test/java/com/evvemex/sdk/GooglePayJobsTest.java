/*
 * Exercises the Google Pay side of WalletService against WalletStandIn. It covers status reads,
 * how wallet and connection errors become a WalletException with a resolution number and action
 * label, and how checkStatus with a resolution drives GoogleApiHelperActivity to run it and retry.
 * It also covers how provisionCard pushes a tokenize request whose result moves the open status
 * stream. The helper is driven by hand: buildHelper takes the intent the host was asked to start,
 * openHelper creates the helper and returns what it started for a result, and finishHelper feeds
 * back a result and destroys it.
 */
package com.evvemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tapandpay.WalletStandIn;
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import errors.WalletException;
import io.reactivex.observers.TestObserver;

public class GooglePayJobsTest extends GatewayTestBase {
    private ActivityController<GoogleApiHelperActivity> helper;

    /**
     * A null label means the error must carry no action label; otherwise the resource is resolved
     * through app so it compares as text.
     */
    private void assertWalletError(TestObserver<?> observer, String message, int resolution, Integer label) {
        observer.assertError(WalletException.class);
        WalletException error = (WalletException) observer.errors().get(0);
        assertEquals(message, error.getMessage());
        assertEquals(resolution, error.getResolution());
        assertEquals(label == null ? null : app.getString(label), error.getActionLabel());
    }

    /** Plays the framework: builds, not yet created, the helper the host was asked to start. */
    private void buildHelper(Activity host) {
        // The service asks the host to start the helper asynchronously, so the intent has to be
        // waited for; getNextStartedActivity then removes it from the queue.
        until(() -> shadowOf(host).peekNextStartedActivity() != null);
        helper = Robolectric.buildActivity(GoogleApiHelperActivity.class, shadowOf(host).getNextStartedActivity());
    }

    /** Starts the helper the host was asked to start; returns what the helper started for a result. */
    private IntentForResult openHelper(Activity host) {
        buildHelper(host);
        helper.setup();
        return shadowOf(helper.get()).getNextStartedActivityForResult();
    }

    /** Returns the result to the helper and destroys it, which hands the result to the provider. */
    private void finishHelper(IntentForResult started, int resultCode, Intent data) {
        shadowOf(helper.get()).receiveResult(started.intent, resultCode, data);
        helper.pause().stop().destroy();
    }

    private Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void statusIsReadyWithAWalletAndAddedWhenTheWalletKnowsTheGatewayReference() {
        WalletService service = signedIn(builder());
        WalletStandIn.addCard("GTOKEN-1001", 5);
        // Once GTOKEN-1001 is in the wallet, the AU card reads 3 and the US card 1. The streams
        // stay open, so values waits for one value instead of for termination.
        values(service.checkStatus(AU_CARD, 1, 4).test(), 1).assertValue(3);
        values(service.resolveStatus(US_CARD, 1).test(), 1).assertValue(1);
    }

    @Test
    public void walletCheckFailuresAreResolvableOrPlain() {
        WalletService service = signedIn(builder());
        WalletStandIn.setActiveWallet(false);
        // No active wallet gives resolution 2 with the set-up label. A non-resolvable code 8 gives
        // resolution 0, the generic wallet text and no label. A resolvable error keeps its own
        // message and gets resolution 3 with the resolve label.
        assertWalletError(await(service.resolveStatus(AU_CARD, 1).test()),
                app.getString(R.string.noActiveWallet), 2, R.string.actionSetUpWallet);
        WalletStandIn.setWalletError(8, false, null);
        assertWalletError(await(service.resolveStatus(AU_CARD, 1).test()),
                app.getString(R.string.errorWallet), 0, null);
        WalletStandIn.setWalletError(6, true, "Verify the device");
        assertWalletError(await(service.resolveStatus(AU_CARD, 1).test()), "Verify the device", 3, R.string.actionResolve);
    }

    @Test
    public void connectionFailuresCarryTheLabelForTheirCodeOrAreUnavailable() {
        WalletService service = signedIn(builder());
        // Each row holds a connection error code, the expected message resource and the expected
        // label resource. All rows expect resolution 3 although none is set as resolvable.
        int[][] cases = {{1, R.string.errorServiceMissing, R.string.actionInstall},
                {2, R.string.errorUpdateRequired, R.string.actionUpdate},
                {3, R.string.errorServiceDisabled, R.string.actionEnable},
                {7, R.string.errorGeneric, R.string.actionDefault}};
        for (int[] c : cases) {
            WalletStandIn.setConnectionError(c[0], false, null);
            assertWalletError(await(service.resolveStatus(AU_CARD, 1).test()), app.getString(c[1]), 3, c[2]);
        }
        // A resolvable code 4 falls back to the generic text but takes the resolve label.
        WalletStandIn.setConnectionError(4, true, null);
        assertWalletError(await(service.resolveStatus(AU_CARD, 1).test()),
                app.getString(R.string.errorGeneric), 3, R.string.actionResolve);
        // Code 16 does not fail the check; the stream emits 0 instead.
        WalletStandIn.setConnectionError(16, false, null);
        values(service.resolveStatus(AU_CARD, 1).test(), 1).assertValue(0);
    }

    @Test
    public void resolutionTwoCreatesTheWalletAndRetriesTheCheck() {
        WalletService service = signedIn(builder());
        WalletStandIn.setActiveWallet(false);
        await(service.resolveStatus(AU_CARD, 1).test()).assertError(WalletException.class);
        Activity host = host();
        // Subscribed before the helper exists. It emits only after the helper returns RESULT_OK
        // and the retried check then yields 1.
        TestObserver<Integer> status = service.checkStatus(AU_CARD, 1, 2).test();
        IntentForResult setUp = openHelper(host);
        assertEquals(WalletStandIn.ACTION_SET_UP_WALLET, setUp.intent.getAction());
        finishHelper(setUp, Activity.RESULT_OK, null);
        values(status, 1).assertValue(1);
    }

    @Test
    public void resolutionThreeShowsTheErrorDialogAndItsDismissalRetries() {
        WalletService service = signedIn(builder());
        WalletStandIn.setConnectionError(2, false, null);
        await(service.resolveStatus(AU_CARD, 1).test()).assertError(WalletException.class);
        TestObserver<Integer> status = service.checkStatus(AU_CARD, 1, 3).test();
        openHelper(host());
        // The error is cleared before the dialog is cancelled, so the retry that the cancel
        // triggers connects and emits 1.
        WalletStandIn.setConnectionError(0, false, null);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle(); // the dialog posts its cancel
        // Destroying the helper is what hands its outcome to the provider, after the posted cancel
        // has run.
        helper.pause().stop().destroy();
        values(status, 1).assertValue(1);
    }

    @Test
    public void resolutionThreeStartsTheStoredResolutionAndOtherResultsFailTheCheck() {
        WalletService service = signedIn(builder());
        WalletStandIn.setWalletError(6, true, null);
        await(service.resolveStatus(AU_CARD, 1).test()).assertError(WalletException.class);
        Activity host = host();
        TestObserver<Integer> status = service.checkStatus(AU_CARD, 1, 3).test();
        IntentForResult resolution = openHelper(host);
        assertEquals(WalletStandIn.ACTION_RESOLVE, resolution.intent.getAction());
        // RESULT_FIRST_USER is neither success nor cancel, so the check fails with the generic
        // text, resolution 0 and no label.
        finishHelper(resolution, Activity.RESULT_FIRST_USER, null);
        assertWalletError(await(status), app.getString(R.string.errorGeneric), 0, null);
        // the stored resolution was used up
        assertWalletError(await(service.checkStatus(AU_CARD, 1, 3).test()), app.getString(R.string.errorGeneric), 0, null);
    }

    @Test
    public void aResolutionThatCannotBeSentEndsTheHelperAsCancelledAndRetries() {
        WalletService service = signedIn(builder());
        WalletStandIn.setWalletError(6, true, null);
        await(service.resolveStatus(AU_CARD, 1).test()).assertError(WalletException.class);
        Activity host = host();
        TestObserver<Integer> status = service.checkStatus(AU_CARD, 1, 3).test();
        buildHelper(host);
        // Set before setup, so sending the resolution throws while the helper is created. The
        // helper then finishes itself, which the flow treats as a cancel and retries.
        shadowOf(helper.get()).setThrowIntentSenderException(true);
        helper.setup();
        assertTrue(helper.get().isFinishing());
        // Clearing the error before the helper is destroyed lets the retry succeed with 1.
        WalletStandIn.setWalletError(0, false, null);
        helper.pause().stop().destroy();
        values(status, 1).assertValue(1);
    }

    @Test
    public void provisionCardPushesTheTokenToTheWalletAndTheResultAddsTheCard() {
        WalletService service = signedIn(builder());
        // Waiting for the first value (1) here lets the later value from provisioning be told
        // apart.
        TestObserver<Integer> status = values(service.resolveStatus(AU_CARD, 1).test(), 1);
        Activity host = host();
        await(service.provisionCard(AU_CARD, 1, "My card").test()).assertComplete();
        IntentForResult addCard = openHelper(host);
        // The display name comes from provisionCard. The last digits, holder name and address come
        // from the gateway's card data.
        PushTokenizeRequest pushed = WalletStandIn.pushedRequests().get(0);
        assertEquals(Arrays.asList("My card", "2346", "Alex Sample", "1 Sample Street", "3006"),
                Arrays.asList(pushed.getDisplayName(), pushed.getLastDigits(), pushed.getUserAddress().getName(),
                        pushed.getUserAddress().getAddress1(), pushed.getUserAddress().getPostalCode()));
        // The intent that was started for a result is returned as the result data; after RESULT_OK
        // the status stream goes from 1 to 3.
        finishHelper(addCard, Activity.RESULT_OK, addCard.intent);
        values(status, 2).assertValues(1, 3);
    }

    @Test
    public void addCardCancelIsReadyOtherResultsFailAndADisplayNameIsRequired() {
        WalletService service = signedIn(builder());
        TestObserver<Integer> status = values(service.resolveStatus(AU_CARD, 1).test(), 1);
        Activity host = host();
        await(service.provisionCard(AU_CARD, 1, "My card").test());
        // A cancelled add-card moves the stream to 2 without failing it. RESULT_FIRST_USER later
        // ends the same stream with the add-card error.
        finishHelper(openHelper(host), Activity.RESULT_CANCELED, null);
        values(status, 2).assertValues(1, 2);
        await(service.provisionCard(AU_CARD, 1, "My card").test());
        finishHelper(openHelper(host), Activity.RESULT_FIRST_USER, null);
        assertWalletError(await(status), app.getString(R.string.errorAddCard), 0, null);
        // A null display name fails provisionCard itself, not the status stream.
        await(service.provisionCard(AU_CARD, 1, null).test()).assertError(IllegalArgumentException.class);
    }
}
