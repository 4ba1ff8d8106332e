/*
 * Request body that carries a PIN together with its one-time passcode.
 */
package com.evvemex.sdk.model;

public class PinOtpModel {
    private final String pin;
    private final String otp;

    public PinOtpModel(String pin, String otp) {
        this.pin = pin;
        this.otp = otp;
    }
}
