package com.evvemex.sdk;

import io.reactivex.Completable;
import io.reactivex.Observable;

import api.Card;

/**
 * Per-provider card operations; PaymentServiceImpl picks one by provider id.
 */
interface PaymentProvider {

    Completable addCard(Card card, String displayName);

    Observable<Integer> getStatus(Card card);

    Observable<Integer> getStatusForType(Card card, int type);

}
