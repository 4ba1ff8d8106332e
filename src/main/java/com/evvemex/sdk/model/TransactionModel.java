package com.evvemex.sdk.model;

import java.util.Date;

import api.Transaction;

/**
 * Representation of a transaction
 */
public class TransactionModel implements Transaction {

    /**
     * External unique transaction ID.
     */
    private String id;

    /**
     * External linking id to allow related transactions to be grouped.
     */
    private String parentId;

    /**
     * Date and time that the transaction occurred.
     */
    private Date date;

    /**
     * Base transaction amount expressed in a denomination of the base currency i.e. the accounts base currency, currencyCode indicates the base currency.
     */
    private CurrencyModel baseAmount;

    /**
     * This is the total transaction fee expressed in a denomination of the base currency.
     */
    private CurrencyModel feeTotal;

    /**
     * Denotes the Account balance as at the end of the transaction.
     */
    private CurrencyModel runningBalance;

    /**
     * Transaction description.
     */
    private String description;

    /**
     * Category of the transaction.
     */
    private String category;

    /**
     * Internal identifier for the transaction type.
     */
    private String typeId;

    /**
     * Transaction type description.
     */
    private String typeDescription;

    /**
     * ISO 18245 Merchant category code that represents the store type.
     */
    private int mccCode;

    /**
     * Every object field starts null and mccCode starts at 0, so a code of 0 can mean none was
     * supplied.
     */
    public TransactionModel() { }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public String getParentId() {
        return parentId;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTypeId() {
        return typeId;
    }

    @Override
    public String getTypeDescription() {
        return typeDescription;
    }

    @Override
    public int getMccCode() {
        return mccCode;
    }

    @Override
    public CurrencyModel getRunningBalance() {
        return runningBalance;
    }

    @Override
    public CurrencyModel getBaseAmount() {
        return baseAmount;
    }

    @Override
    public CurrencyModel getFeeTotal() {
        return feeTotal;
    }
}
