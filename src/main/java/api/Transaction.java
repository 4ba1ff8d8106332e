/*
 * Read-only view of one account transaction: its date, identifiers, text, merchant category code
 * and three money amounts.
 */
package api;

import java.util.Date;

public interface Transaction {
    Date getDate();

    String getParentId();

    String getDescription();

    String getCategory();

    String getId();

    String getTypeId();

    String getTypeDescription();

    int getMccCode();

    Currency getBaseAmount();

    Currency getRunningBalance();

    Currency getFeeTotal();
}
