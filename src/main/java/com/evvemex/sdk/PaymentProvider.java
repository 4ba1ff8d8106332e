package com.evvemex.sdk;

import hb.b_2;
import hb.h_2;

import api.CardInfo;

/**
 * Per-provider card operations; PaymentServiceImpl picks one by provider id.
 */
interface PaymentProvider {

    b_2 addCard(CardInfo card, String token);

    h_2<Integer> getStatus(CardInfo card);

    h_2<Integer> getStatusForType(CardInfo card, int tapAvailability);

}
