/*
 * Holds the basic account fields: balance, card number, external id, plastic state and a numeric
 * status. AccountModel builds on it.
 */
package com.evvemex.sdk.model;

import api.Currency;

public class AccountSummaryModel {

    private CurrencyModel balance;
    private String cardNumber;
    private String externalAccountId;
    private boolean isPlasticEnabled;
    private String plasticExpirationDate;
    private int status;

    /**
     * The balance is stored as a CurrencyModel and returned through the Currency interface. It is
     * null when it was never set.
     */
    public Currency getBalance() {
        return balance;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getExternalAccountId() {
        return externalAccountId;
    }

    public boolean isPlasticEnabled() {
        return isPlasticEnabled;
    }

    public String getPlasticExpirationDate() {
        return plasticExpirationDate;
    }

    public int getStatus() {
        return status;
    }
}
