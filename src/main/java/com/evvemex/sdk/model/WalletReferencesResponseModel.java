package com.evvemex.sdk.model;

import java.util.Collections;
import java.util.List;

public class WalletReferencesResponseModel {
    private List<WalletReferenceModel> tokens;

    /**
     * Never null: a missing list reads as empty.
     */
    public List<WalletReferenceModel> getTokens() {
        return tokens == null ? Collections.<WalletReferenceModel>emptyList() : tokens;
    }
}
