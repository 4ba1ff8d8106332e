package com.evvemex.sdk.model;

/**
 * Card details: the encrypted AU payload in dip, or the US web card.
 */
public class DipResponseModel {
    public String dip;
    public String cardUrl;
    public String termsUrl;
    public String cardBackText;
    public String securityCode;
}
