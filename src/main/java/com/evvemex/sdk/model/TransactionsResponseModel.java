package com.evvemex.sdk.model;

import java.util.Collections;
import java.util.List;

import api.Transaction;
import api.TransactionList;

/**
 * Paged list of transactions for an external account
 */
public class TransactionsResponseModel implements TransactionList {
    private String externalAccountId;
    private int resultCount;
    private int resultOffset;
    private int totalCount;
    private List<TransactionModel> transactions;

    public TransactionsResponseModel() { }

    public String getExternalAccountId() {
        return externalAccountId;
    }

    public int getResultCount() {
        return resultCount;
    }

    public int getResultOffset() {
        return resultOffset;
    }

    public int getTotalCount() {
        return totalCount;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Transaction> getTransactions() {
        // Never returns null: a missing list becomes an immutable empty list. Otherwise the raw
        // cast exposes the same backing list without copying, which relies on TransactionModel
        // implementing Transaction.
        return transactions == null ? Collections.<Transaction>emptyList() : (List<Transaction>) (List) transactions;
    }
}
