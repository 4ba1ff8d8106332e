package com.evvemex.sdk.model;

/**
 * Model for setting up a new, never used device, by creating new credentials with the PIN endpoint
 */
public class PinInitiateRequestModel extends DeviceIdRequestModel {
    /**
     * Fixed at "sms" for every instance, so it never makes two instances differ in equals or
     * hashCode.
     */
    private final String commMethod = "sms";

    /**
     * Basic constructor, requires a deviceId
     * @param deviceId Id of the current device
     */
    public PinInitiateRequestModel(final String deviceId) {
        super(deviceId);
    }

    /**
     * Determine whether this model is to be considered equivalent to another.
     * @param o Object to compare against.
     * @return true if model is equivalent.
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Defers to the parent's device id comparison. The getClass check above keeps a plain
        // DeviceIdRequestModel from equalling this subclass.
        if (!super.equals(o)) return false;

        PinInitiateRequestModel that = (PinInitiateRequestModel) o;

        return commMethod.equals(that.commMethod);
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + commMethod.hashCode();
        return result;
    }
}
