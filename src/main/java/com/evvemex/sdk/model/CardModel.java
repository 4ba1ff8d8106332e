/*
 * Identifies a card by company id, config id, external account id and processor. It has value
 * equality over those four fields, so instances can be compared or used as keys.
 */
package com.evvemex.sdk.model;

import api.Card;

public class CardModel implements Card {

    private String companyId;
    private String mdesConfigId;
    private String externalAccountId;
    private String processor;

    public CardModel() {
    }

    public CardModel(String companyId, String mdesConfigId, String externalAccountId, String processor) {
        this.companyId = companyId;
        this.mdesConfigId = mdesConfigId;
        this.externalAccountId = externalAccountId;
        this.processor = processor;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getMDESConfigId() {
        return mdesConfigId;
    }

    public String getExternalAccountId() {
        return externalAccountId;
    }

    public String getProcessor() {
        // A null processor is reported as "au", but the field itself stays null.
        if (processor == null) {
            return "au";
        }
        return processor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || CardModel.class != o.getClass())
            return false;

        CardModel cardModel = (CardModel) o;

        // Each field is compared null-safely on its raw value. So a card with a null processor
        // does not equal one with "au", even though getProcessor returns "au" for both.
        if (companyId != null ? !companyId.equals(cardModel.companyId) : cardModel.companyId != null)
            return false;
        if (mdesConfigId != null ? !mdesConfigId.equals(cardModel.mdesConfigId) : cardModel.mdesConfigId != null)
            return false;
        if (externalAccountId != null ? !externalAccountId.equals(cardModel.externalAccountId) : cardModel.externalAccountId != null)
            return false;
        return processor != null ? processor.equals(cardModel.processor) : cardModel.processor == null;
    }

    @Override
    public int hashCode() {
        // Starts at 0. For each field in turn it adds that field's hash (0 if null), multiplying
        // by 31 between fields. For example, with only processor "a" set the result is 97; with
        // only externalAccountId "a" set it is 97 * 31 = 3007.
        int result = 0;
        if (companyId != null) {
            result = companyId.hashCode();
        }
        result *= 31;

        if (mdesConfigId != null) {
            result += mdesConfigId.hashCode();
        }
        result *= 31;

        if (externalAccountId != null) {
            result += externalAccountId.hashCode();
        }
        result *= 31;

        if (processor != null) {
            result += processor.hashCode();
        }
        return result;
    }
}
