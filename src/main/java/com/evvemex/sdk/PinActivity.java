/*
 * Runs PIN setup as a numbered step machine: 0 loading, 1 OTP prompt with the phone number, 4 OTP
 * entry, 5 PIN and confirmation entry, 2 completion and 3 error. Each server call goes through the
 * PinFlow given by attachService and resolves to the next step number, which showStep renders; any
 * failure goes through onOperationError to step 3. The step and phone number survive recreation in
 * the saved-state bundle, and the text watchers re-validate on every keystroke to enable or
 * disable the primary button. Cancelling, or leaving from step 2 or 3, tells the flow how the
 * operation ended before the activity finishes.
 */
package com.evvemex.sdk;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import errors.ApiException;

import io.reactivex.Single;

import java.util.Objects;

import util.EncodingUtils;
import util.SimpleTextWatcher;

public class PinActivity extends BaseActivity {
    /**
     * Any change in the OTP, PIN or confirmation field re-runs isInputValid, which also refreshes
     * pinMismatch for submitStep.
     */
    private final TextWatcher textWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateButtonState();
        }
    };
    /**
     * Returning true consumes the keyboard action, so the IME action key on the OTP and confirm
     * fields submits the current step when its input is valid, as the primary button does.
     */
    private final TextView.OnEditorActionListener editorListener = (v, actionId, event) -> {
        if (isInputValid()) {
            submitStep();
        }
        return true;
    };
    private TextView titleView;
    private TextView messageView;
    private ViewGroup pinContainer;
    private TextInputLayout otpLayout;
    private TextInputLayout pinLayout;
    private TextInputEditText pinInput;
    private TextInputEditText confirmInput;
    private TextInputEditText otpInput;
    private MaterialButton primaryButton;
    private MaterialButton secondaryButton;
    private ViewGroup contentContainer;
    private PinFlow flow;
    private String phoneNumber;
    private int pinLength;
    private int otpLength;
    private Throwable error;
    /**
     * Values 0 to 5 are handled by showStep; they match the numbers that PinFlowImpl maps its
     * responses to.
     */
    private int step;
    /**
     * Set by isInputValid on step 5 when both PIN fields pass the length check but differ;
     * submitStep reads this flag instead of comparing the fields again.
     */
    private boolean pinMismatch;

    @Override
    int getLayoutId() {
        return R.layout.activity_pin;
    }

    @Override
    protected void bindViews() {
        super.bindViews();

        titleView = findViewById(R.id.title);
        messageView = findViewById(R.id.message);
        pinContainer = findViewById(R.id.pinContainer);
        otpLayout = findViewById(R.id.otpLayout);
        pinLayout = findViewById(R.id.pinLayout);

        pinInput = findViewById(R.id.pinInput);
        confirmInput = findViewById(R.id.confirmPinInput);
        otpInput = findViewById(R.id.otpInput);

        primaryButton = findViewById(R.id.primaryButton);
        primaryButton.setOnClickListener(this::onPrimaryClick);
        secondaryButton = findViewById(R.id.secondaryButton);
        secondaryButton.setOnClickListener(this::onSecondaryClick);

        contentContainer = findViewById(R.id.contentContainer);

        otpInput.addTextChangedListener(textWatcher);
        otpInput.setOnEditorActionListener(editorListener);

        // pinInput gets no editor action listener, so only the OTP and confirm fields submit from
        // the keyboard.
        pinInput.addTextChangedListener(textWatcher);

        confirmInput.addTextChangedListener(textWatcher);
        confirmInput.setOnEditorActionListener(editorListener);

        ColorStateList color = ColorStateList.valueOf(this.accentColor);
        primaryButton.setBackgroundTintList(color);
    }

    @Override
    protected void cancel() {
        // markCancelled records a cancellation error, so the flow fails its pending Completable
        // when this activity is destroyed, unless a PIN confirmation was already recorded.
        flow.markCancelled();
        super.cancel();
    }

    @Override
    void close() {
        hideKeyboard();
        finish();
    }

    /**
     * Besides showing the spinner, this hides every content area so only the title and spinner
     * remain; showStep brings the content back for steps 1 to 5.
     */
    @Override
    protected void showProgress() {
        super.showProgress();

        titleView.setText(R.string.pinTitle);
        messageView.setVisibility(View.GONE);
        pinContainer.setVisibility(View.GONE);
        otpLayout.setVisibility(View.GONE);
        contentContainer.setVisibility(View.GONE);
    }

    protected void attachService(PinFlow flow, SdkLogger logger) {
        super.setLogger(logger);

        this.flow = flow;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate triggers PinFlowImpl's onActivityCreated callback, which calls
        // attachService, so flow is set before this method uses it below.
        super.onCreate(savedInstanceState);

        // Restoring step and phoneNumber lets a recreated screen resume at the same step instead
        // of fetching the phone number again.
        if (savedInstanceState != null) {
            step = savedInstanceState.getInt("step");
            phoneNumber = savedInstanceState.getString("phoneNumber");
        }

        pinLength = getResources().getInteger(R.integer.pinLength);
        otpLength = getResources().getInteger(R.integer.otpLength);

        showStep(step);

        // Only a fresh start, or a recreation before the phone number arrived, fetches the number;
        // otherwise the restored step is already shown, and the button state is re-checked against
        // any restored text.
        if (step == 0 && phoneNumber == null) {
            showProgress();

            addDisposable(flow.fetchPhoneNumber(clientId, eaId, processorId)
                    .subscribe(this::onPhoneNumberLoaded, this::onOperationError));
        } else {
            updateButtonState();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        titleView = null;
        messageView = null;
        pinContainer = null;
        otpLayout = null;
        pinLayout = null;
        otpInput.removeTextChangedListener(textWatcher);
        pinInput.removeTextChangedListener(textWatcher);
        confirmInput.removeTextChangedListener(textWatcher);
        otpInput.setOnEditorActionListener(null);
        confirmInput.setOnEditorActionListener(null);
        pinInput = null;
        confirmInput = null;
        otpInput = null;
        primaryButton.setOnClickListener(null);
        primaryButton = null;
        secondaryButton.setOnClickListener(null);
        secondaryButton = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("step", step);
        outState.putString("phoneNumber", phoneNumber);
    }

    /**
     * step is stored first because updateButtonState and the show methods read it. For example, a
     * result of 4 from initiatePin hides the spinner, validates input for step 4 and shows OTP
     * entry.
     */
    private void showStep(int newStep) {
        step = newStep;

        hideProgress();
        updateButtonState();

        // A value outside 0 to 5 matches no case, so the spinner is hidden and the views keep
        // their previous visibility.
        switch (newStep) {
            case 0:
                showProgress();
                break;
            case 1:
                showOtpPrompt();
                break;
            case 2:
                showCompletion();
                break;
            case 3:
                showErrorState();
                break;
            case 4:
                showOtpEntry();
                break;
            case 5:
                showPinCreation();
                break;
        }
    }

    private void showCompletion() {
        titleView.setText(R.string.pinTitle);
        messageView.setText(R.string.completeMessage);
        primaryButton.setText(R.string.completeButton);

        messageView.setVisibility(View.VISIBLE);
        pinContainer.setVisibility(View.GONE);
        otpLayout.setVisibility(View.GONE);
        primaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setVisibility(View.GONE);
        contentContainer.setVisibility(View.VISIBLE);
    }

    private void showOtpPrompt() {
        titleView.setText(R.string.pinTitle);
        messageView.setText(getString(R.string.otpPromptMessage, phoneNumber));
        primaryButton.setText(R.string.otpPromptButton);

        messageView.setVisibility(View.VISIBLE);
        pinContainer.setVisibility(View.GONE);
        otpLayout.setVisibility(View.GONE);
        primaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setVisibility(View.VISIBLE);
        contentContainer.setVisibility(View.VISIBLE);
    }

    private void showOtpEntry() {
        titleView.setText(R.string.pinTitle);
        messageView.setText(getString(R.string.otpEntryMessage, otpLength));
        primaryButton.setText(R.string.otpEntryButton);

        messageView.setVisibility(View.VISIBLE);
        pinContainer.setVisibility(View.GONE);
        otpLayout.setVisibility(View.VISIBLE);
        primaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setVisibility(View.GONE);
        contentContainer.setVisibility(View.VISIBLE);

        otpInput.requestFocus();
    }

    private void showPinCreation() {
        titleView.setText(R.string.pinTitle);
        messageView.setText(getString(R.string.pinCreationMessage, pinLength));
        primaryButton.setText(R.string.pinCreationButton);

        messageView.setVisibility(View.VISIBLE);
        pinContainer.setVisibility(View.VISIBLE);
        otpLayout.setVisibility(View.GONE);
        primaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setVisibility(View.GONE);
        contentContainer.setVisibility(View.VISIBLE);

        pinInput.requestFocus();
    }

    /**
     * Only an ApiException supplies a user message and a blocked flag. Any other error shows
     * genericError under the error title with no primary button, leaving only the secondary
     * button, which cancels.
     */
    private void showErrorState() {
        String message = null;
        boolean isBlocked = false;

        if (error instanceof ApiException) {
            ApiException apiError = (ApiException) error;

            message = apiError.getUserMessage();
            isBlocked = apiError.isBlocked();
        }

        if (message != null) {
            messageView.setText(message);
        } else {
            messageView.setText(R.string.genericError);
        }

        titleView.setText(isBlocked ? R.string.pinTitle : R.string.errorTitle);
        messageView.setVisibility(View.VISIBLE);
        pinContainer.setVisibility(View.GONE);
        otpLayout.setVisibility(View.GONE);
        primaryButton.setVisibility(isBlocked ? View.VISIBLE : View.GONE);
        contentContainer.setVisibility(View.VISIBLE);
        secondaryButton.setVisibility(View.VISIBLE);

        // A blocked error keeps the primary button as a dismiss action. Pressing it runs
        // submitStep's step 3 case, which marks the result pending so the flow can report the
        // BlockedException.
        if (isBlocked) {
            primaryButton.setText(R.string.errorDismissButton);
        }
    }

    private void onPhoneNumberLoaded(String phoneNumber) {
        this.phoneNumber = phoneNumber;

        showStep(1);
    }

    /**
     * The keyboard is hidden because the error step that follows shows no input fields.
     */
    private void onOperationError(Throwable error) {
        hideKeyboard();

        this.error = error;
        logger.logException("PIN Error", error);

        showStep(3);
    }

    /**
     * Returns null for a missing field or a null Editable, so isInputValid can pass the value
     * straight to the length check.
     */
    private String getText(EditText field) {
        if (field == null) {
            return null;
        }

        Editable text = field.getText();
        if (text == null) {
            return null;
        }

        return text.toString();
    }

    private void onPrimaryClick(View view) {
        submitStep();
    }

    private void onSecondaryClick(View view) {
        cancel();
    }

    /**
     * Steps 0 to 3 have no inputs and always pass. Step 4 checks the OTP length. Step 5 checks the
     * OTP, PIN and confirmation lengths, because the OTP entered at step 4 is sent again with the
     * PIN. A mismatch still returns true, so the button stays enabled and submitStep shows the
     * mismatch error.
     */
    private boolean isInputValid() {
        pinMismatch = false;

        if (step >= 4) {
            if (EncodingUtils.isInvalidLength(getText(otpInput), otpLength)) {
                return false;
            }
        }

        String pin = getText(pinInput);
        String confirm = getText(confirmInput);

        if (step >= 5) {
            if (EncodingUtils.isInvalidLength(pin, pinLength)
                    || EncodingUtils.isInvalidLength(confirm, pinLength)) {
                return false;
            }

            // Example: a PIN and confirmation that both pass the length check but differ in one
            // digit set pinMismatch to true, yet the method still returns true.
            pinMismatch = !pin.equals(confirm);

            // The error is cleared only on a match, so a shown mismatch message stays until the
            // two entries agree.
            if (!pinMismatch) {
                pinLayout.setError(null);
            }
        }

        return true;
    }

    private void updateButtonState() {
        boolean enabled = isInputValid();
        primaryButton.setEnabled(enabled);
        // A disabled button is also dimmed to 40% opacity.
        primaryButton.setAlpha(enabled ? 1.0f : 0.4f);
    }

    private void submitStep() {
        Single<Integer> next;

        // Step 1 starts the operation, step 4 sends the OTP and step 5 sends the OTP with the PIN;
        // each call returns a Single that resolves to the next step number.
        switch (step) {
            case 1:
                next = flow.initiatePin(clientId, eaId, processorId);
                break;
            case 2:
            case 3:
                // markPending flags that a result is awaited; the flow then signals its caller
                // once close() has finished and destroyed this activity.
                flow.markPending();
                close();
                return;
            case 4:
                next = flow.verifyOtp(clientId, eaId, processorId, Objects.requireNonNull(otpInput.getText()).toString());
                break;
            case 5:
                // pinMismatch comes from the latest isInputValid run, made by the text watcher or
                // just before by the editor listener.
                if (pinMismatch) {
                    pinLayout.setError(getString(R.string.pinMismatchError));
                    return;
                }

                next = flow.confirmPin(clientId, eaId, processorId, Objects.requireNonNull(otpInput.getText()).toString(), Objects.requireNonNull(pinInput.getText()).toString());
                break;
            default:
                logger.logError("Next button was clicked during wrong step: " + step);
                return;
        }

        // On success the returned step replaces the spinner through showStep, and a failure leads
        // to step 3. The disposable is kept so that onDestroy cancels a request still in flight.
        addDisposable(next.subscribe(this::showStep, this::onOperationError));

        showProgress();
    }
}
