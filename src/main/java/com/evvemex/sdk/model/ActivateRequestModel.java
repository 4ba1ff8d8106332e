/*
 * Request body that names, by its external account id, the card to activate.
 */
package com.evvemex.sdk.model;

public class ActivateRequestModel {
    private final String externalAccountId;

    public ActivateRequestModel(String externalAccountId) {
        this.externalAccountId = externalAccountId;
    }
}
