package com.evvemex.sdk.model;

/**
 * An encrypted PIN operation: data is the payload under an AES key with iv, key is that AES key
 * under the gateway's public key, given in publicKey.
 */
public class PinOperationRequestModel {
    private final String operationId;
    private final String deviceId;
    private final String data;
    private final String publicKey;
    private final String key;
    private final String hashAlgorithm;
    private final String iv;

    public PinOperationRequestModel(String operationId, String deviceId, String data, String publicKey,
                                    String key, String hashAlgorithm, String iv) {
        this.operationId = operationId;
        this.deviceId = deviceId;
        this.data = data;
        this.publicKey = publicKey;
        this.key = key;
        this.hashAlgorithm = hashAlgorithm;
        this.iv = iv;
    }
}
