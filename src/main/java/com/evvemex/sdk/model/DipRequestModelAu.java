package com.evvemex.sdk.model;

/**
 * AU card details request: the application key and a fresh random key, base64.
 */
public class DipRequestModelAu {
    private final String appKey;
    private final String dipKey;

    public DipRequestModelAu(String appKey, String dipKey) {
        this.appKey = appKey;
        this.dipKey = dipKey;
    }
}
