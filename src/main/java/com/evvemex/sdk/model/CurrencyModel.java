/*
 * Pairs an amount with a currency code and gives value equality over both.
 */
package com.evvemex.sdk.model;

import api.Currency;

public class CurrencyModel implements Currency {

    private double amount;
    private String currencyCode;

    public CurrencyModel() {
    }

    public CurrencyModel(double amount, String currencyCode) {
        this.amount = amount;
        this.currencyCode = currencyCode;
    }

    @Override
    public double getAmount() {
        return amount;
    }

    public String getCode() {
        return currencyCode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || CurrencyModel.class != o.getClass())
            return false;

        CurrencyModel that = (CurrencyModel) o;

        // Double.compare is used instead of ==, so NaN equals NaN and 0.0 differs from -0.0. This
        // keeps equals consistent with hashCode.
        if (Double.compare(that.amount, amount) != 0)
            return false;
        return currencyCode != null ? currencyCode.equals(that.currencyCode) : that.currencyCode == null;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Folds the amount's 64-bit pattern into an int by XORing its high and low halves. It then
        // computes 31 times that value plus the code's hash, using 0 for a null code.
        temp = Double.doubleToLongBits(amount);
        result = (int) (temp ^ (temp >>> 32));
        result = 31 * result + (currencyCode != null ? currencyCode.hashCode() : 0);
        return result;
    }
}
