/*
 * Holds app-wide settings: store and card-art URLs, FAQ, support and terms text, version numbers
 * and feature switches. Getters return the fields as stored. Unset switches read false and unset
 * versions read 0.
 */
package com.evvemex.sdk.model;

import java.util.List;

public class ConfigModel {

    private String cardArtBaseUrl;
    private String appleStoreUrl;
    private String playStoreUrl;
    private List<TextModel> faqs;
    private List<LinkModel> supportLinks;
    private String supportTitle;
    private List<TextModel> terms;
    private int termsVersion;
    private int minApiVersion;

    private boolean isPasswordless;
    private boolean isGiftCard;
    private boolean isSmsEnabled;

    private boolean hideManagePinFeature;
    private boolean showCardDetailsButton;

    public String getCardArtBaseUrl() {
        return cardArtBaseUrl;
    }

    public String getAppleStoreUrl() {
        return appleStoreUrl;
    }

    public String getPlayStoreUrl() {
        return playStoreUrl;
    }

    @SuppressWarnings("unchecked")
    public List<Object> getFaqs() {
        return (List<Object>) (List) faqs;
    }

    @SuppressWarnings("unchecked")
    public List<Object> getSupportLinks() {
        // Same raw-type cast as getFaqs: the result is the stored list itself, not a copy.
        return (List<Object>) (List) supportLinks;
    }

    public String getSupportTitle() {
        return supportTitle;
    }

    @SuppressWarnings("unchecked")
    public List<Object> getTerms() {
        // Same raw-type cast as getFaqs: the result is the stored list itself, not a copy.
        return (List<Object>) (List) terms;
    }

    public int getTermsVersion() {
        return termsVersion;
    }

    public int getMinApiVersion() {
        return minApiVersion;
    }

    public boolean isPasswordless() {
        return isPasswordless;
    }

    public boolean isGiftCard() {
        return isGiftCard;
    }

    public boolean isSmsEnabled() {
        return isSmsEnabled;
    }

    public boolean hideManagePinFeature() {
        return hideManagePinFeature;
    }

    public boolean showCardDetailsButton() {
        return showCardDetailsButton;
    }
}
