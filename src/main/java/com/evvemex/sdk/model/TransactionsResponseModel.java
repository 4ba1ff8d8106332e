package com.evvemex.sdk.model;

import java.util.Collections;
import java.util.List;

import k1.k_2;
import k1.l;

/**
 * Paged list of transactions for an external account
 */
public class TransactionsResponseModel implements l {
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
    public List<k_2> getTransactions() {
        // Never returns null: a missing list becomes an immutable empty list. Otherwise the raw
        // cast exposes the same backing list without copying, which relies on TransactionModel
        // implementing k_2.
        return transactions == null ? Collections.<k_2>emptyList() : (List<k_2>) (List) transactions;
    }
}
