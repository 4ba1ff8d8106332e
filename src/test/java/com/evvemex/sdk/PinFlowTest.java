/*
 * Drives the PIN screen end to end. startAddCard makes the host start PinActivity, and the test
 * builds the activity from that intent and steps through the code request, the OTP entry and the
 * PIN with its confirmation. The gateway keeps the last OTP it sent and the PIN it finally stored.
 * The startAddCard observer completes only after the screen is closed, and fails with SdkError on
 * a cancel or with BlockedException once the gateway blocks PIN setup. The view helpers look up
 * widgets on the current activity, so they keep working after recreate.
 */
package com.evvemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evvemex.sdk.model.DisplayModel;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import errors.BlockedException;
import errors.SdkError;
import io.reactivex.observers.TestObserver;

public class PinFlowTest extends GatewayTestBase {
    private ActivityController<PinActivity> screen;

    private View view(int id) {
        return screen.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void type(int id, String value) {
        ((EditText) view(id)).setText(value);
    }

    private void click(int id) {
        view(id).performClick();
    }

    /** Starts the PIN screen for the AU card as the host app would, and waits for the OTP prompt. */
    private TestObserver<Void> start(WalletService service, Activity host, DisplayModel display) {
        // The host only records an intent to start the screen; the activity is then built from
        // that intent, so startAddCard has to be subscribed first.
        TestObserver<Void> result = service.startAddCard(AU_CARD, host, display).test();
        screen = Robolectric.buildActivity(PinActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        until(() -> text(R.id.message).endsWith("321."));
        return result;
    }

    private void enterOtp(String otp) {
        click(R.id.primaryButton);
        // The first click requests a code; the OTP field appears only once the gateway answers.
        until(() -> view(R.id.otpLayout).getVisibility() == View.VISIBLE);
        type(R.id.otpInput, otp);
        click(R.id.primaryButton);
    }

    private void close() {
        screen.pause().stop().destroy();
        idle();
    }

    @Test
    public void setsThePinToCompletion() {
        WalletService service = signedIn(builder());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TestObserver<Void> result = start(service, host, new DisplayModel.Builder().accentColor(0xFF2E7D32).build());
        // The DisplayModel accent colour becomes the primary button's background tint.
        assertEquals(0xFF2E7D32, screen.get().findViewById(R.id.primaryButton).getBackgroundTintList().getDefaultColor());

        click(R.id.primaryButton);
        until(() -> view(R.id.otpLayout).getVisibility() == View.VISIBLE);
        // the step, phone number and operation id outlive a recreation
        screen.recreate();
        assertEquals(View.VISIBLE, view(R.id.otpLayout).getVisibility());
        // A code one digit short keeps the button disabled, and the keyboard action must not
        // submit it either, so the OTP step stays visible.
        type(R.id.otpInput, gateway.lastOtp().substring(1));
        assertFalse(view(R.id.primaryButton).isEnabled());
        // the keyboard's action key submits only what the button would
        ((EditText) view(R.id.otpInput)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.VISIBLE, view(R.id.otpLayout).getVisibility());
        type(R.id.otpInput, gateway.lastOtp());
        assertTrue(view(R.id.primaryButton).isEnabled());
        click(R.id.primaryButton);

        until(() -> view(R.id.pinContainer).getVisibility() == View.VISIBLE);
        type(R.id.pinInput, "1234");
        // A confirmation of a different length keeps the button disabled. An equal-length mismatch
        // enables it, and submitting shows the mismatch error on pinLayout.
        type(R.id.confirmPinInput, "123");
        assertFalse(view(R.id.primaryButton).isEnabled());
        // a mismatch shows only on submit, and clears once both entries match
        type(R.id.confirmPinInput, "4321");
        click(R.id.primaryButton);
        TextInputLayout pinLayout = (TextInputLayout) view(R.id.pinLayout);
        assertEquals(app.getString(R.string.pinMismatchError), pinLayout.getError().toString());
        type(R.id.confirmPinInput, "1234");
        assertNull(pinLayout.getError());
        click(R.id.primaryButton);

        until(() -> text(R.id.message).equals(app.getString(R.string.completeMessage)));
        // The PIN is stored against EA1001, the AU card's reference. The flow stays open until the
        // completion button is clicked and the screen is destroyed.
        assertEquals("1234", gateway.pin("EA1001"));
        result.assertNotComplete();
        click(R.id.primaryButton);
        close();
        result.assertComplete();
    }

    @Test
    public void wrongCodesEndCancelledThenBlocked() {
        WalletService service = signedIn(builder());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        for (int attempt = 1; attempt <= 2; attempt++) {
            TestObserver<Void> result = start(service, host, null);
            // Picks a six-digit code that is sure to differ from the one the gateway sent.
            enterOtp("000000".equals(gateway.lastOtp()) ? "111111" : "000000");
            until(() -> view(R.id.secondaryButton).getVisibility() == View.VISIBLE);
            assertEquals(app.getString(R.string.errorTitle), text(R.id.title));
            assertEquals("The code you entered is incorrect", text(R.id.message));
            // A wrong code shows the error title with only the secondary button; pressing it and
            // closing ends the flow as cancelled.
            assertEquals(View.GONE, view(R.id.primaryButton).getVisibility());
            click(R.id.secondaryButton);
            close();
            result.assertError(e -> e instanceof SdkError && app.getString(R.string.cancelledMessage).equals(e.getMessage()));
        }

        // the third wrong code blocks PIN setup: the dismiss button ends the flow with the message
        TestObserver<Void> result = start(service, host, null);
        enterOtp("000000".equals(gateway.lastOtp()) ? "111111" : "000000");
        until(() -> view(R.id.secondaryButton).getVisibility() == View.VISIBLE);
        String message = text(R.id.message);
        assertTrue(message.startsWith("Too many incorrect codes"));
        // Unlike the earlier wrong-code screens, the blocked screen keeps the PIN title and
        // relabels the primary button as dismiss.
        assertEquals(app.getString(R.string.pinTitle), text(R.id.title));
        assertEquals(app.getString(R.string.errorDismissButton), text(R.id.primaryButton));
        click(R.id.primaryButton);
        close();
        // The same message text reaches the caller inside a BlockedException.
        result.assertError(e -> e instanceof BlockedException && message.equals(e.getMessage()));
    }
}
