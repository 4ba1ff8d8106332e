package api;

/**
 * The card that a call is about.
 */
public interface Card {
    String getCompanyId();

    String getExternalAccountId();

    String getProcessor();
}
