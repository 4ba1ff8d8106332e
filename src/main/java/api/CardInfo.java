package api;

/**
 * A card's details, as DipActivity shows them.
 */
public interface CardInfo {
    String getCardNumber();

    String getExpiryMonth();

    String getExpiryYear();

    String getSecurityCode();

    String getTermsUrl();

    String getWebUrl();

    String getCardBackText();
}
