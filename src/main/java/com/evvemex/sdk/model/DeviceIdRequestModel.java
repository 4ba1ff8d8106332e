/*
 * Request body that names a device, compared by value. Two are equal when their ids are equal or
 * both null, and hashCode keeps that rule, with a null id hashing to 0.
 */
package com.evvemex.sdk.model;

/**
 * A request that names the current device.
 */
public class DeviceIdRequestModel {
    private final String deviceId;

    public DeviceIdRequestModel(final String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass comparison means that an instance of a subclass never equals this class.
        if (o == null || getClass() != o.getClass()) return false;

        DeviceIdRequestModel that = (DeviceIdRequestModel) o;

        return deviceId != null ? deviceId.equals(that.deviceId) : that.deviceId == null;
    }

    @Override
    public int hashCode() {
        return deviceId != null ? deviceId.hashCode() : 0;
    }
}
