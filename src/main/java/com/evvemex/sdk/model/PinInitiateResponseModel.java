/*
 * Response of a PIN initiation, read for its operation id.
 */
package com.evvemex.sdk.model;

public class PinInitiateResponseModel {
    private String operationId;

    public String getOperationId() {
        return operationId;
    }
}
