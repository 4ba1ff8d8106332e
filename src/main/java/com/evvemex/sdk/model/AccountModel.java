/*
 * Adds the name on the card, free text, a display name, an account expiry date and a compliance
 * flag to the inherited summary fields. Each getter returns its stored value unchanged, and
 * freeText is returned through the FreeText interface.
 */
package com.evvemex.sdk.model;

import api.Account;
import api.FreeText;

public class AccountModel extends AccountSummaryModel implements Account {

    private String nameOnCard;

    private FreeModel freeText;

    private String displayName;
    private String accountExpirationDate;
    private boolean compliant;

    public String getAccountExpirationDate() {
        return accountExpirationDate;
    }

    public String getDisplayName() {
        return displayName;
    }

    public FreeText getFreeText() {
        return freeText;
    }

    public String getNameOnCard() {
        return nameOnCard;
    }

    public boolean isCompliant() {
        return compliant;
    }
}
