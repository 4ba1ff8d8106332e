package com.evvemex.sdk.model;

import java.util.Date;

import api.Currency;

/**
 * Representation of a signed Offer
 */
public class OfferModel {

    /** id of the original offer */
    private String id;
    /** Company associated with the offer */
    private String companyId;
    /** DigitalConfigId to initialise MDES */
    private String mdesConfigId;
    /** Payment processor associated with the offer */
    private String processor;
    /** Offer value */
    private CurrencyModel value;
    /** Offer expiry timestamp */
    private Date exp;

    /**
     * Leaves every field null, so every getter returns null except getProcessor, which falls back
     * to "au".
     */
    public OfferModel() { }

    public OfferModel(final String id, final String companyId, final String mdesConfigId, final String processor,
                      final CurrencyModel value, final Date exp) {
        this.id = id;
        this.companyId = companyId;
        this.mdesConfigId = mdesConfigId;
        this.processor = processor;
        this.value = value;
        this.exp = exp;
    }

    /**
     * Determine whether this offer model is to be considered
     * equivalent to another.
     * @param o Object to compare against.
     * @return true if offer is equivalent.
     * @see Object#equals(Object)
     */
    @Override
    public boolean equals(Object o) {
        // Compares all six fields null-safely, including the stored processor and the expiry
        // instant. Two fields that are both null count as equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        OfferModel offerModel = (OfferModel) o;

        if (id != null ? !id.equals(offerModel.id) : offerModel.id != null) return false;
        if (companyId != null ? !companyId.equals(offerModel.companyId) : offerModel.companyId != null)
            return false;
        if (mdesConfigId != null ? !mdesConfigId.equals(offerModel.mdesConfigId) : offerModel.mdesConfigId != null)
            return false;
        if (processor != null ? !processor.equals(offerModel.processor) : offerModel.processor != null)
            return false;
        if (value != null ? !value.equals(offerModel.value) : offerModel.value != null) return false;
        return exp != null ? exp.equals(offerModel.exp) : offerModel.exp == null;
    }

    public String getCompanyId() {
        return companyId;
    }

    public Date getExpiry() {
        return exp;
    }

    /**
     * Retrieve the id of the offer.
     * @return Offer id
     */
    public String getId() {
        return id;
    }

    public String getMDESConfigId() {
        return mdesConfigId;
    }

    /**
     * Retrieve the payment processor, defaulting to "au" when none is set.
     * @return Payment processor
     */
    public String getProcessor() {
        // Only a null processor is replaced, and an empty string is returned unchanged. equals and
        // hashCode read the stored field, so an offer with no processor is not equal to one
        // holding "au".
        if (processor == null) return "au";
        return processor;
    }

    public Currency getValue() {
        return value;
    }


    /**
     * Produce a hash for the Offer
     * @return Hash code
     * @see Object#hashCode() ()
     */
    @Override
    public int hashCode() {
        // Combines the same six fields as equals with the 31 multiplier, hashing null as 0, so
        // equal offers hash alike. Add any new field to both methods.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (companyId != null ? companyId.hashCode() : 0);
        result = 31 * result + (mdesConfigId != null ? mdesConfigId.hashCode() : 0);
        result = 31 * result + (processor != null ? processor.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (exp != null ? exp.hashCode() : 0);
        return result;
    }
}
