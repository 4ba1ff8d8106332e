/*
 * Holds one device id as its only field.
 */
package com.evvemex.sdk.model;

public class DeviceIdModel {
    private final String deviceId;

    public DeviceIdModel(String deviceId) {
        this.deviceId = deviceId;
    }
}
