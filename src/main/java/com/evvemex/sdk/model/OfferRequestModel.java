package com.evvemex.sdk.model;

/**
 * For network communications requesting/confirming wallet offers.
 */
public class OfferRequestModel {
    /**
     * The Offer's ID
     */
    private String id;

    /**
     * Basic constructor
     * @param id Id of the offer
     */
    public OfferRequestModel(String id) {
        this.id = id;
    }

    /**
     * Equality rests on the id alone. Two null ids count as equal, and a null id hashes to 0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OfferRequestModel that = (OfferRequestModel) o;

        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
