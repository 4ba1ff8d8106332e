/*
 * A page of transactions, as returned by getTransactions, read as one list.
 */
package api;

import java.util.List;

public interface TransactionList {
    List<Transaction> getTransactions();
}
