/*
 * Request body that carries a deactivation reason as an integer code.
 */
package com.evvemex.sdk.model;

public class DeactivateRequestModel {
    private final int reason;

    public DeactivateRequestModel(int reason) {
        this.reason = reason;
    }
}
