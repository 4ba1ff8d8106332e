/*
 * Response of a PIN check, read for the phone number it carries.
 */
package com.evvemex.sdk.model;

public class PinCheckResponseModel {
    private String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
