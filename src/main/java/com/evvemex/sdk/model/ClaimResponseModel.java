/*
 * Extends the current-login response with a flag saying a password is still required. The response
 * counts as complete only when no password is required and the parent's check also passes.
 */
package com.evvemex.sdk.model;

import java.util.List;

public class ClaimResponseModel extends CurrentLoginResponseModel {

    private boolean passwordRequired;

    public ClaimResponseModel() {
    }

    public ClaimResponseModel(String accessToken, List<CardModel> cards, List<OfferModel> offers, boolean passwordRequired, String currentCardId) {
        super(accessToken, cards, offers, currentCardId);
        this.passwordRequired = passwordRequired;
    }

    public boolean isPasswordRequired() {
        return passwordRequired;
    }

    @Override
    public boolean isComplete() {
        return !passwordRequired && super.isComplete();
    }
}
