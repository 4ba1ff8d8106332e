/*
 * The other CardInfo form. It holds a web URL, a terms URL, card-back text and a security code,
 * and returns null for the card number and expiry fields. It has value equality over its four
 * fields.
 */
package com.evvemex.sdk.model;

import api.CardInfo;

public class DipModelUs implements CardInfo {

    private String webUrl;
    private String termsUrl;
    private String cardBackText;
    private String securityCode;

    public DipModelUs(String webUrl, String termsUrl, String cardBackText, String securityCode) {
        this.webUrl = webUrl;
        this.termsUrl = termsUrl;
        this.cardBackText = cardBackText;
        this.securityCode = securityCode;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || DipModelUs.class != o.getClass())
            return false;

        DipModelUs dipModel = (DipModelUs) o;

        // Fields are compared null-safely, in a different order from hashCode. This has no effect
        // because both cover the same four fields.
        if (securityCode != null ? !securityCode.equals(dipModel.securityCode) : dipModel.securityCode != null)
            return false;
        if (termsUrl != null ? !termsUrl.equals(dipModel.termsUrl) : dipModel.termsUrl != null)
            return false;
        if (cardBackText != null ? !cardBackText.equals(dipModel.cardBackText) : dipModel.cardBackText != null)
            return false;
        return webUrl != null ? webUrl.equals(dipModel.webUrl) : dipModel.webUrl == null;
    }

    @Override
    public int hashCode() {
        // Hashes securityCode first, then webUrl, termsUrl and cardBackText, adding each hash (0
        // if null) and multiplying by 31 between them. With only cardBackText "1" set the result
        // is 49; with only termsUrl "1" set it is 49 * 31 = 1519.
        int result = 0;
        if (securityCode != null) {
            result = securityCode.hashCode();
        }
        result *= 31;

        if (webUrl != null) {
            result += webUrl.hashCode();
        }
        result *= 31;

        if (termsUrl != null) {
            result += termsUrl.hashCode();
        }
        result *= 31;

        if (cardBackText != null) {
            result += cardBackText.hashCode();
        }
        return result;
    }

    @Override
    public String getCardNumber() {
        return null;
    }

    @Override
    public String getExpiryMonth() {
        return null;
    }

    @Override
    public String getExpiryYear() {
        return null;
    }

    @Override
    public String getSecurityCode() {
        return securityCode;
    }

    @Override
    public String getTermsUrl() {
        return termsUrl;
    }

    @Override
    public String getWebUrl() {
        return webUrl;
    }

    @Override
    public String getCardBackText() {
        return cardBackText;
    }
}
