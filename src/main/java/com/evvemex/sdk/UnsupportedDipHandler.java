package com.evvemex.sdk;

import android.content.Context;

import errors.SdkException;

import hb.b_2;
import hb.h_2;

import payment.PaymentMethod;

/**
 * Always fails addCard. Status calls succeed with 0 only when constructed as supported.
 */
class UnsupportedDipHandler implements PaymentProvider {
    private final boolean supported;
    private final String message;
    private final int mode;

    UnsupportedDipHandler(int mode, Context context, boolean supported) {
        this.mode = mode;
        this.supported = supported;
        // Mode 2 selects a different message. The mode is also passed into every exception.
        this.message = context.getString(mode == 2
                ? StringResources.unsupportedForType2 : StringResources.unsupportedDefault);
    }

    @Override
    public b_2 addCard(PaymentMethod method, String key) {
        return b_2.h(SdkException.create(mode, message, "Unsupported"));
    }

    @Override
    public h_2<Integer> getStatus(PaymentMethod method) {
        if (supported) return h_2.v(0);
        return h_2.m(SdkException.create(mode, message, "Unsupported"));
    }

    @Override
    public h_2<Integer> getStatusForType(PaymentMethod method, int deviceType) {
        if (supported) return h_2.v(0);
        return h_2.m(SdkException.create(mode, message, "Unsupported"));
    }
}
