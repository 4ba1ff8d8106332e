package com.evvemex.sdk.model;

/**
 * US card details request; the card is named by the query parameters alone.
 */
public class DipRequestModelUs {
}
