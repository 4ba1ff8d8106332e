/*
 * A login result: an access token plus lists of cards and offers. Each list can be read as its
 * model type or through a wider element type.
 */
package com.evvemex.sdk.model;

import java.util.List;

import api.Card;

public class LoginResponseModel {

    private String accessToken;
    private List<CardModel> cards;
    private List<OfferModel> offers;

    public LoginResponseModel() {
    }

    public LoginResponseModel(String accessToken, List<CardModel> cards, List<OfferModel> offers) {
        this.accessToken = accessToken;
        this.cards = cards;
        this.offers = offers;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public List<CardModel> getCardModels() {
        return cards;
    }

    @SuppressWarnings("unchecked")
    public List<Card> getCards() {
        return (List<Card>) (List) cards;
    }

    public List<OfferModel> getOfferModels() {
        return offers;
    }

    @SuppressWarnings("unchecked")
    public List<Object> getOffers() {
        return (List<Object>) (List) offers;
    }

    public boolean isComplete() {
        // Only the token is checked. ClaimResponseModel adds its own condition on top of this.
        return accessToken != null;
    }
}
