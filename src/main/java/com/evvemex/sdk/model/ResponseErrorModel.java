package com.evvemex.sdk.model;

/**
 * Model for repository error responses
 */
public class ResponseErrorModel {

    /**
     * Is an refresh of the access token required (e.g. it has expired)
     */
    private Boolean refreshAuth;

    /**
     * Package returned as part of an error response
     */
    private ErrorModel error;

    /**
     * Constructor with no arguments
     */
    public ResponseErrorModel() {
    }

    /**
     * Constructor with error model
     * @param error Error from a response
     */
    public ResponseErrorModel(final ErrorModel error) {
        // refreshAuth stays null with this constructor, so isRefreshAuth reports false.
        this.error = error;
    }

    /**
     * Retrieve the error from a response
     * @return Error from a response
     */
    public ErrorModel getError() {
        return error;
    }

    /**
     * Is an refresh of the access token required (e.g. it has expired)
     * @return true if the access token needs to be refreshed.
     */
    public boolean isRefreshAuth() {
        // The boxed flag stays null when a response omits it. Null reads as false here instead of
        // failing on unboxing.
        return refreshAuth != null && refreshAuth;
    }
}
