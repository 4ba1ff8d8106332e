/*
 * Request body that carries a single one-time passcode.
 */
package com.evvemex.sdk.model;

public class OtpModel {
    private final String otp;

    public OtpModel(String otp) {
        this.otp = otp;
    }
}
