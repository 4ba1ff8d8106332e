/*
 * Implements PaymentProvider by refusing to add cards and, for status queries, either reporting 0
 * when built with supported true or failing with the same SdkException. The message is chosen once
 * in the constructor: mode 2 gets its own string, and every other mode gets the default one.
 */
package com.evvemex.sdk;

import android.content.Context;

import errors.SdkException;

import io.reactivex.Completable;
import io.reactivex.Observable;

import api.Card;

class UnsupportedDipHandler implements PaymentProvider {
    private final boolean supported;
    private final String message;
    private final int mode;

    UnsupportedDipHandler(int mode, Context context, boolean supported) {
        this.mode = mode;
        this.supported = supported;
        this.message = context.getString(mode == 2
                ? R.string.unsupportedForType2 : R.string.unsupportedDefault);
    }

    @Override
    public Completable addCard(Card card, String displayName) {
        // Fails whatever the supported flag is.
        return Completable.error(SdkException.create(mode, message, "Unsupported"));
    }

    @Override
    public Observable<Integer> getStatus(Card card) {
        if (supported) return Observable.just(0);
        return Observable.error(SdkException.create(mode, message, "Unsupported"));
    }

    @Override
    public Observable<Integer> getStatusForType(Card card, int type) {
        if (supported) return Observable.just(0);
        return Observable.error(SdkException.create(mode, message, "Unsupported"));
    }
}
