/*
 * A CardInfo built from raw card data: the card number, expiry month, expiry year and security
 * code, all kept as strings. It returns null for the terms URL, web URL and card-back text, which
 * DipModelUs supplies instead. It has value equality over its four fields.
 */
package com.evvemex.sdk.model;

import api.CardInfo;

public class DipModel implements CardInfo {

    private String cardNumber;
    private String expiryMonth;
    private String expiryYear;
    private String csc;

    public DipModel(String cardNumber, String expiryMonth, String expiryYear, String csc) {
        this.cardNumber = cardNumber;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
        this.csc = csc;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || DipModel.class != o.getClass())
            return false;

        DipModel dipModel = (DipModel) o;

        // Fields are compared null-safely, so two instances match when every field is either equal
        // in both or null in both.
        if (cardNumber != null ? !cardNumber.equals(dipModel.cardNumber) : dipModel.cardNumber != null)
            return false;
        if (expiryMonth != null ? !expiryMonth.equals(dipModel.expiryMonth) : dipModel.expiryMonth != null)
            return false;
        if (expiryYear != null ? !expiryYear.equals(dipModel.expiryYear) : dipModel.expiryYear != null)
            return false;
        return csc != null ? csc.equals(dipModel.csc) : dipModel.csc == null;
    }

    @Override
    public int hashCode() {
        // Uses the same scheme as CardModel: add each field's hash (0 if null) and multiply by 31
        // between fields. With only csc "1" set the result is 49; with only expiryYear "1" set it
        // is 49 * 31 = 1519.
        int result = 0;
        if (cardNumber != null) {
            result = cardNumber.hashCode();
        }
        result *= 31;

        if (expiryMonth != null) {
            result += expiryMonth.hashCode();
        }
        result *= 31;

        if (expiryYear != null) {
            result += expiryYear.hashCode();
        }
        result *= 31;

        if (csc != null) {
            result += csc.hashCode();
        }
        return result;
    }

    @Override
    public String getCardNumber() {
        return cardNumber;
    }

    @Override
    public String getExpiryMonth() {
        return expiryMonth;
    }

    @Override
    public String getExpiryYear() {
        return expiryYear;
    }

    @Override
    public String getSecurityCode() {
        return csc;
    }

    @Override
    public String getTermsUrl() {
        return null;
    }

    @Override
    public String getWebUrl() {
        return null;
    }

    @Override
    public String getCardBackText() {
        return null;
    }
}
