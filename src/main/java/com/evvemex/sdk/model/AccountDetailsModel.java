/*
 * Pairs an account with its client and returns each through its api interface type.
 */
package com.evvemex.sdk.model;

import api.Account;
import api.Client;

public class AccountDetailsModel {
    private AccountModel account;
    private ClientModel client;

    public Account getAccount() {
        return account;
    }

    public Client getClient() {
        return client;
    }
}
