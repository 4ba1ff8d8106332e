/*
 * Adds the id of the currently selected card to a login response. The constructor stores its
 * currentCardId argument as currentId.
 */
package com.evvemex.sdk.model;

import java.util.List;

public class CurrentLoginResponseModel extends LoginResponseModel {

    private String currentId;

    public CurrentLoginResponseModel() {
    }

    public CurrentLoginResponseModel(String accessToken, List<CardModel> cards, List<OfferModel> offers, String currentCardId) {
        super(accessToken, cards, offers);
        this.currentId = currentCardId;
    }

    public String getCurrentId() {
        return currentId;
    }
}
